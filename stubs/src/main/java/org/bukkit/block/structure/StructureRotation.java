// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.block.structure;

public enum StructureRotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90
}
