package jp.sellavik.atelier.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.sellavik.atelier.PlayerTest;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.type.Chest;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SalvageChestTest extends PlayerTest {

    @BeforeEach
    void makeCanvas() {
        sharedAtelierCanvas();
    }

    @Test
    void clearPutsTheBlocksIntoALargeChestBesideTheCanvas() {
        host.type("place 7 -60 7 STONE");
        host.type("place 8 -60 7 STONE");
        host.type("place 7 -59 7 OAK_PLANKS");
        host.type("/rkgk canvas clear");
        host.tick(5);

        saw("素材をラージチェストに入れました");
        World world = host.player().getWorld();
        assertEquals(Material.AIR, world.getBlockAt(7, -60, 7).getType());
        assertEquals(0, session().placedCount());
        // The frame's east side is x 10; the chest stands at x 12, z 5 and 6, on the canvas floor.
        Chest left = (Chest) world.getBlockAt(12, -60, 5).getBlockData();
        Chest right = (Chest) world.getBlockAt(12, -60, 6).getBlockData();
        assertEquals(Chest.Type.LEFT, left.getType());
        assertEquals(Chest.Type.RIGHT, right.getType());
        org.bukkit.block.Chest state = (org.bukkit.block.Chest) world.getBlockAt(12, -60, 5).getState();
        assertTrue(state.getBlockInventory().containsAtLeast(new ItemStack(Material.STONE), 2));
        assertTrue(state.getBlockInventory().containsAtLeast(new ItemStack(Material.OAK_PLANKS), 1));
    }

    @Test
    void clearingAnEmptyCanvasPlacesNoChest() {
        host.type("/rkgk canvas clear");
        host.tick(5);
        saw("キャンバスを空にしました。");
        assertEquals(Material.AIR, host.player().getWorld().getBlockAt(12, -60, 5).getType());
    }
}
