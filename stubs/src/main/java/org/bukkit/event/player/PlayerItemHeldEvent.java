// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemHeldEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final Player player;

    public PlayerItemHeldEvent(Player player, int previous, int current) {
        this.player = player;
    }

    public Player getPlayer() { return player; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
