// Stand-in of the Paper API for running the plugin here; not the real server.
// A generator that overrides nothing gives empty chunks; a world without one is a flat grass plain here.
package org.bukkit.generator;

public abstract class ChunkGenerator {
}
