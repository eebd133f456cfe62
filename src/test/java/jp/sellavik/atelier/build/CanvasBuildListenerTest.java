/*
 * Checks the placement rules a size-5 canvas session enforces. A block outside its bounds is
 * refused, and placing stops at the session's maxBlocks with a count message. Breaking a block
 * frees its place, and a two-block door counts as two places, both freed when its upper half is
 * broken.
 */
package jp.sellavik.atelier.build;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jp.sellavik.atelier.PlayerTest;
import jp.sellavik.atelier.canvas.CanvasBounds;
import jp.sellavik.atelier.canvas.CanvasSession;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class CanvasBuildListenerTest extends PlayerTest {

    @Test
    void blocksStayInsideTheCanvasAndUnderItsLimit() {
        ownAtelier(20.5, 40);
        host.type("/rkgk canvas 5");
        host.tick(60);
        CanvasSession session = session();
        CanvasBounds b = session.bounds();
        World world = host.player().getWorld();

        host.type("place " + (b.minX() - 3) + " " + b.minY() + " " + b.minZ() + " stone");
        host.tick(1);
        saw("キャンバスの外には置けません");
        assertEquals(Material.AIR, world.getBlockAt(b.minX() - 3, b.minY(), b.minZ()).getType());

        int limit = session.maxBlocks();
        for (int i = 0; i < limit; i++) {
            // Fills cells in index order: x cycles through 0..4, z steps every 5 and y every 25,
            // so each index gets its own cell. For example, i = 27 lands at x+2, y+1, z+0.
            host.type("place " + (b.minX() + i % 5) + " " + (b.minY() + i / 25) + " " + (b.minZ() + i / 5 % 5) + " stone");
        }
        // Index limit in the same pattern is the first cell past the last one filled, so this
        // placement is the one over the limit.
        int x = b.minX() + limit % 5, y = b.minY() + limit / 25, z = b.minZ() + limit / 5 % 5;
        host.type("place " + x + " " + y + " " + z + " stone");
        host.tick(1);
        // The refusal shows the count against the limit, both equal here.
        saw("ブロック上限です（" + limit + "/" + limit + "）");
        assertEquals(Material.AIR, world.getBlockAt(x, y, z).getType());

        // Breaking one gives its place back to the count.
        host.type("break " + b.minX() + " " + b.minY() + " " + b.minZ());
        // The cell refused before now takes the block, and the count is back at exactly limit, not
        // limit + 1.
        host.type("place " + x + " " + y + " " + z + " stone");
        assertEquals(Material.STONE, world.getBlockAt(x, y, z).getType());
        assertEquals(limit, session.placedCount());
    }

    @Test
    void aDoorTakesTwoPlacesAndGivesBothBack() {
        ownAtelier(20.5, 40);
        host.type("/rkgk canvas 5");
        host.tick(60);
        CanvasBounds b = session().bounds();
        host.type("place " + b.minX() + " " + b.minY() + " " + b.minZ() + " oak_door");
        // A single door placement fills two cells and so counts as two.
        assertEquals(2, session().placedCount());
        // Breaking the upper half takes the lower one with it.
        host.type("break " + b.minX() + " " + (b.minY() + 1) + " " + b.minZ());
        assertEquals(Material.AIR, host.player().getWorld().getBlockAt(b.minX(), b.minY(), b.minZ()).getType());
        assertEquals(0, session().placedCount());
    }
}
