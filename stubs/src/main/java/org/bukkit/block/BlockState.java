// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class BlockState {
    private final Block block;
    private BlockData data;

    public BlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    /** Host side: the kept state of a tile block. */
    public static BlockState create(Block block) {
        return switch (block.getType()) {
            case CHEST -> new Chest(block);
            default -> new TileState(block);
        };
    }

    /** Host side: whether blocks of this material keep a tile state. */
    public static boolean isTile(Material m) {
        return m == Material.CHEST || m == Material.BARREL || m.name().endsWith("BANNER") || m.name().endsWith("BED");
    }

    public Block getBlock() { return block; }
    public World getWorld() { return block.getWorld(); }
    public int getX() { return block.getX(); }
    public int getY() { return block.getY(); }
    public int getZ() { return block.getZ(); }
    public Location getLocation() { return block.getLocation(); }
    public Material getType() { return data.getMaterial(); }
    public BlockData getBlockData() { return data.clone(); }
    public void setType(Material type) { data = type.createBlockData(); }
    public void setBlockData(BlockData data) { this.data = data.clone(); }
}
