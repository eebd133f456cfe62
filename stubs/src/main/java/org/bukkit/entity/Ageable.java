// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

public interface Ageable {
    void setAdult();
}
