// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

public class BlockDropItemEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final Block block;
    private final Player player;
    private final List<Item> items;

    /**
     * The state argument is ignored here, though the real event keeps it and returns it from
     * getBlockState.
     */
    public BlockDropItemEvent(Block block, BlockState state, Player player, List<Item> items) {
        this.block = block;
        this.player = player;
        this.items = items;
    }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public List<Item> getItems() { return items; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
