// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleSneakEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final Player player;
    private final boolean sneaking;

    public PlayerToggleSneakEvent(Player player, boolean sneaking) {
        this.player = player;
        this.sneaking = sneaking;
    }

    public Player getPlayer() { return player; }
    public boolean isSneaking() { return sneaking; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
