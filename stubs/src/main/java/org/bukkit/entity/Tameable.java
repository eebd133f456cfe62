// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

public interface Tameable {
    boolean isTamed();

    void setTamed(boolean tamed);

    AnimalTamer getOwner();

    void setOwner(AnimalTamer owner);
}
