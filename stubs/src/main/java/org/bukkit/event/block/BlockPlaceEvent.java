// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final Block placed;
    private final BlockState replaced;
    private final Block against;
    private final ItemStack item;
    private final Player player;
    private final EquipmentSlot hand;
    private boolean canBuild;

    public BlockPlaceEvent(Block placed, BlockState replaced, Block against, ItemStack item, Player player,
                           boolean canBuild, EquipmentSlot hand) {
        this.placed = placed;
        this.replaced = replaced;
        this.against = against;
        this.item = item;
        this.player = player;
        this.canBuild = canBuild;
        this.hand = hand;
    }

    public Block getBlock() { return placed; }
    public Block getBlockPlaced() { return placed; }
    public BlockState getBlockReplacedState() { return replaced; }
    public Block getBlockAgainst() { return against; }
    public ItemStack getItemInHand() { return item; }
    public Player getPlayer() { return player; }
    public EquipmentSlot getHand() { return hand; }
    /**
     * Fixed by the constructor in this stub, while the real event also offers setBuild to change
     * it.
     */
    public boolean canBuild() { return canBuild; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
