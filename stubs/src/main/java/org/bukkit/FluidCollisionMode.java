// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER,
    SOURCE_ONLY,
    ALWAYS
}
