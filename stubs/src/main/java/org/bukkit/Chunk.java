// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * load always returns true here, where Bukkit reports whether loading succeeded.
 */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean load() { world.loadChunk(x, z); return true; }
    public Block getBlock(int bx, int y, int bz) { return world.getBlockAt((x << 4) + bx, y, (z << 4) + bz); }
    public org.bukkit.block.BlockState[] getTileEntities() {
        return world.tiles().stream().filter(s -> s.getX() >> 4 == x && s.getZ() >> 4 == z).toArray(org.bukkit.block.BlockState[]::new);
    }

    public Entity[] getEntities() { return entities().toArray(Entity[]::new); }

    /** Host side: the entities standing in this chunk. */
    public List<Entity> entities() {
        return world.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == x
                && e.getLocation().getBlockZ() >> 4 == z).toList();
    }

    @Override
    public boolean equals(Object o) { return o instanceof Chunk c && c.world == world && c.x == x && c.z == z; }

    @Override
    public int hashCode() { return java.util.Objects.hash(world, x, z); }
}
