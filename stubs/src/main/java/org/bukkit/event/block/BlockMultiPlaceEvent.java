// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> states;

    public BlockMultiPlaceEvent(List<BlockState> states, Block against, ItemStack item, Player player, boolean canBuild) {
        // The hand is fixed to the main hand, whereas Bukkit also offers a constructor taking the
        // hand.
        super(states.getFirst().getBlock(), states.getFirst(), against, item, player, canBuild, EquipmentSlot.HAND);
        this.states = List.copyOf(states);
    }

    public List<BlockState> getReplacedBlockStates() { return states; }
}
