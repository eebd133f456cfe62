// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR,
    PLAYER_LIST,
    BELOW_NAME
}
