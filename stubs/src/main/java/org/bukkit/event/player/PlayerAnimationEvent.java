// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Like the other events here, it lacks the handler list every Bukkit event carries.
 */
public class PlayerAnimationEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final Player player;
    private final PlayerAnimationType type;

    public PlayerAnimationEvent(Player player, PlayerAnimationType type) {
        this.player = player;
        this.type = type;
    }

    public Player getPlayer() { return player; }
    public PlayerAnimationType getAnimationType() { return type; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
