// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public long getBlockKey() { return World.key(x, y, z); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Material getType() { return world.data(x, y, z).getMaterial(); }
    public BlockData getBlockData() { return world.data(x, y, z).clone(); }
    public boolean isEmpty() { return getType().isAir(); }
    public boolean isSolid() { return getType().isSolid(); }
    public void setType(Material type) { setType(type, true); }
    /**
     * The physics argument is ignored: the data is written with no block updates either way, while
     * the server applies physics when it is true.
     */
    public void setType(Material type, boolean physics) { world.setData(x, y, z, type.createBlockData()); }
    public void setBlockData(BlockData data) { setBlockData(data, true); }
    public void setBlockData(BlockData data, boolean physics) { world.setData(x, y, z, data); }
    /**
     * Light is fixed here, full sky light and no block light, where the server reports the block's
     * real levels.
     */
    public byte getLightFromSky() { return 15; }
    public byte getLightFromBlocks() { return 0; }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    public BlockFace getFace(Block other) {
        for (BlockFace face : BlockFace.values()) {
            if (other.x == x + face.getModX() && other.y == y + face.getModY() && other.z == z + face.getModZ()) {
                return face;
            }
        }
        return null;
    }

    public BlockState getState() { return getState(true); }

    /** Containers and other tile blocks give their kept state; other blocks a snapshot. */
    public BlockState getState(boolean useSnapshot) {
        // useSnapshot is ignored, so tile blocks give their kept state even when the server would
        // hand out a copy.
        return BlockState.isTile(getType()) ? world.tile(this) : new BlockState(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return Long.hashCode(getBlockKey()) * 31 + world.hashCode(); }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
