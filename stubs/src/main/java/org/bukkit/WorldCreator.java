// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private ChunkGenerator generator;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() { return name; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }
    public WorldCreator generateStructures(boolean generate) { return this; }
    public World createWorld() { return Bukkit.createWorld(this); }
}
