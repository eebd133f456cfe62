package jp.sellavik.atelier.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.sellavik.atelier.PlayerTest;
import jp.sellavik.atelier.canvas.CanvasBounds;

import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 8: furniture drawn with the wrong blocks, and empty drawings with a turned front stored. */
class FurnitureSlipsTest extends PlayerTest {

    private CanvasBounds b;

    /** Menu book in hand, an own 31 x 31 atelier entered from the menu. */
    @BeforeEach
    void start() {
        menuBook();
        b = enterAtelier();
    }

    /** Draws the blocks in a row on the canvas floor, saves it as furniture of the kind, places it at 40 -60 40. */
    private List<String> furniture(int kindSlot, Material icon, String yaw, String... blocks) {
        for (int i = 0; i < blocks.length; i++) {
            host.type("place " + (b.minX() + i) + " " + b.minY() + " " + b.minZ() + " " + blocks[i]);
        }
        host.type("/rkgk canvas save mebel");
        host.tick(40);
        press("11", kindSlot + "");
        saw("「mebel」を");
        int slot = 0;
        while (host.player().getInventory().getItem(slot) == null
                || host.player().getInventory().getItem(slot).getType() != icon) slot++;
        host.type("slot " + slot);
        host.type("tp 40 -60 38");
        host.type("look " + yaw + " 0");
        host.type("place 40 -60 40");
        host.tick(20);
        return host.player().getWorld().getEntitiesByClass(BlockDisplay.class).stream()
                .map(d -> d.getBlock().getAsString()).toList();
    }

    @Test
    void turnedChairShowsItsStairsTurnedOnce() {
        // Looking east (yaw -90) the chair turns a quarter toward the player: north-facing stairs face east.
        List<String> shown = furniture(45, Material.OAK_STAIRS, "-90", "oak_stairs");
        assertEquals(List.of("minecraft:oak_stairs[facing=east,half=bottom,shape=straight,waterlogged=false]"), shown);
    }

    @Test
    void carpetKeepsStatefulBlocksApart() {
        // Stairs and slab states both end in waterlogged=false; each still gets a sheet of its own block.
        List<String> shown = furniture(48, Material.WHITE_CARPET, "0", "oak_stairs", "oak_slab");
        assertEquals(List.of("oak_slab", "oak_stairs"),
                shown.stream().map(s -> s.replaceAll("minecraft:|\\[.*", "")).sorted().toList(), shown.toString());
    }

    /** Turning the front must not make an empty canvas count as a drawing when saved or put away. */
    @Test
    void emptyCanvasWithATurnedFrontIsNotStored() throws Exception {
        press("3");
        host.type("/rkgk canvas save neko");
        host.tick(40);
        host.type("/rkgk canvas remove neko");
        host.tick(100);
        saw("中身が無いので保存しませんでした。");
        saw("中身が無いので「neko」は保存していません。");
        File saved = new File(host.plugin().getDataFolder(), "canvas-contents.yml");
        assertFalse(saved.isFile() && Files.readString(saved.toPath()).contains("neko"), "an empty drawing was stored");
    }
}
