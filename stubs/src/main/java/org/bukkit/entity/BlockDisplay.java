// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    private BlockData block = Material.AIR.createBlockData();

    public BlockData getBlock() { return block.clone(); }
    public void setBlock(BlockData block) { this.block = block.clone(); }

    @Override
    public EntityType getType() { return EntityType.BLOCK_DISPLAY; }
}
