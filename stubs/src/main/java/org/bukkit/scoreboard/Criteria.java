// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.scoreboard;

public interface Criteria {
    Criteria DUMMY = () -> "dummy";

    String getName();
}
