// Stand-in of the Paper API for running the plugin here; not the real server.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class PlayerStopSpectatingEntityEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final Player player;
    private final Entity spectatorTarget;

    public PlayerStopSpectatingEntityEvent(Player player, Entity spectatorTarget) {
        this.player = player;
        this.spectatorTarget = spectatorTarget;
    }

    public Player getPlayer() { return player; }
    public Entity getSpectatorTarget() { return spectatorTarget; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
