// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;

/** Trapdoors sit in the top or bottom half of one block. */
public interface TrapDoor extends Bisected {
}
