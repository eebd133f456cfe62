// Stand-in of the Paper API for running the plugin here; not the real server.
package io.papermc.paper.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerFailMoveEvent extends org.bukkit.event.Event {
    private final Player player;
    private final Location to;
    private boolean logWarning = true;

    public PlayerFailMoveEvent(Player player, boolean allowed, Location from, Location to) {
        this.player = player;
        this.to = to;
    }

    public Player getPlayer() { return player; }
    public Location getTo() { return to; }
    public void setLogWarning(boolean logWarning) { this.logWarning = logWarning; }
}
