// Stand-in of the Paper API for running the plugin here; not the real server.
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The willAttack argument is dropped here, where Paper's event reports it through willAttack().
 */
public class PrePlayerAttackEntityEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final Player player;
    private final Entity attacked;

    public PrePlayerAttackEntityEvent(Player player, Entity attacked, boolean willAttack) {
        this.player = player;
        this.attacked = attacked;
    }

    public Player getPlayer() { return player; }
    public Entity getAttacked() { return attacked; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
