/*
 * Tests canvas clear. With blocks and paint on the shared canvas, clearing moves the blocks into a
 * double chest just east of the frame and resets the placed count to zero. It also empties the
 * paint in memory, in canvases.yml and in block displays. On an empty canvas, clear only reports
 * the plain emptied message and places no chest.
 */
package jp.sellavik.atelier.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import jp.sellavik.atelier.PlayerTest;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.type.Chest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.BlockDisplay;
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
        host.player().getInventory().setItemInMainHand(CanvasPainter.pen(15));
        // Standing south at z 3.5, looking down and using pen 15 gives the canvas paint to be
        // cleared.
        run("tp 7.5 -60 3.5", "look 0 17.7", "use", "5");
        assertFalse(session().paint().isEmpty(), "painted before the clear");
        host.type("/rkgk canvas clear");
        // 45 ticks give the clear's sweep time to run before anything is checked.
        host.tick(45);

        saw("素材をラージチェストに入れました");
        World world = host.player().getWorld();
        assertEquals(Material.AIR, world.getBlockAt(7, -60, 7).getType());
        assertEquals(0, session().placedCount());
        // The paint goes with the blocks: none kept, saved or shown once the sweep has run.
        assertTrue(session().paint().isEmpty());
        assertEquals(List.of(), YamlConfiguration.loadConfiguration(new File(host.plugin().getDataFolder(), "canvases.yml"))
                .getStringList("canvases." + host.player().getUniqueId() + ".paint"));
        assertTrue(world.getEntitiesByClass(BlockDisplay.class).isEmpty());
        // The frame's east side is x 10; the chest stands at x 12, z 5 and 6, on the canvas floor.
        Chest left = (Chest) world.getBlockAt(12, -60, 5).getBlockData();
        Chest right = (Chest) world.getBlockAt(12, -60, 6).getBlockData();
        // The two chest halves must be joined as one large chest, left half at z 5 and right at z
        // 6.
        assertEquals(Chest.Type.LEFT, left.getType());
        assertEquals(Chest.Type.RIGHT, right.getType());
        org.bukkit.block.Chest state = (org.bukkit.block.Chest) world.getBlockAt(12, -60, 5).getState();
        // Each placed block comes back as one item: two stone and one plank.
        assertTrue(state.getBlockInventory().containsAtLeast(new ItemStack(Material.STONE), 2));
        assertTrue(state.getBlockInventory().containsAtLeast(new ItemStack(Material.OAK_PLANKS), 1));
    }

    @Test
    void clearingAnEmptyCanvasPlacesNoChest() {
        host.type("/rkgk canvas clear");
        host.tick(5);
        saw("キャンバスを空にしました。");
        // No block appears where the other test finds the chest.
        assertEquals(Material.AIR, host.player().getWorld().getBlockAt(12, -60, 5).getType());
    }
}
