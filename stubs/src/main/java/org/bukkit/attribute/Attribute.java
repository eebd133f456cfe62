// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.attribute;

public enum Attribute {
    SCALE,
    MAX_HEALTH,
    MOVEMENT_SPEED
}
