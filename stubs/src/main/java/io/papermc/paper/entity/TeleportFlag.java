// Stand-in of the Paper API for running the plugin here; not the real server.
package io.papermc.paper.entity;

public interface TeleportFlag {
    enum EntityState implements TeleportFlag {
        RETAIN_PASSENGERS, RETAIN_VEHICLE
    }
}
