// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.block.data;

/** A block that stands as a top and a bottom half. */
public interface Bisected {
    enum Half { TOP, BOTTOM }

    Half getHalf();
}
