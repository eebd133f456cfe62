package jp.sellavik.atelier.canvas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Chest;
import org.bukkit.inventory.ItemStack;

/**
 * キャンバスから取り出した素材を、キャンバスの横に置くラージチェストへ入れる。
 */
public final class SalvageChest {

    /** Blocks between the frame's east side and the chest, leaving a one-block walkway. */
    private static final int GAP = 2;

    private SalvageChest() {
    }

    /** 素材をアイテムにしてラージチェストへ入れる。素材が無ければ何も置かない。 */
    public static void place(World world, CanvasBounds bounds, ConcurrentMap<Material, Integer> loot) {
        if (loot.isEmpty()) {
            return;
        }
        List<ItemStack> stacks = new ArrayList<>();
        loot.forEach((material, count) -> {
            for (int left = count; left > 0; left -= material.getMaxStackSize()) {
                stacks.add(new ItemStack(material, Math.min(left, material.getMaxStackSize())));
            }
        });
        // Both halves stand on the platform at the canvas floor, east of the frame and facing
        // away from it. Facing east, the left half's partner is the block to its south.
        Block left = world.getBlockAt(bounds.outerMaxX() + GAP, bounds.minY(), bounds.minZ());
        Block right = left.getRelative(BlockFace.SOUTH);
        half(left, Chest.Type.LEFT);
        half(right, Chest.Type.RIGHT);
        Collection<ItemStack> rest = stacks;
        for (Block block : List.of(left, right)) {
            org.bukkit.block.Chest chest = (org.bukkit.block.Chest) block.getState();
            rest = chest.getBlockInventory().addItem(rest.toArray(new ItemStack[0])).values();
        }
        // What the 54 slots cannot hold is dropped on top of the chest.
        for (ItemStack stack : rest) {
            world.dropItem(left.getLocation().add(0.5, 1.0, 0.5), stack);
        }
    }

    private static void half(Block block, Chest.Type type) {
        Chest data = (Chest) Material.CHEST.createBlockData();
        data.setFacing(BlockFace.EAST);
        data.setType(type);
        block.setBlockData(data, false);
    }
}
