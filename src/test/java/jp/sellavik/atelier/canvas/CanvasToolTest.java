/*
 * Checks that the held hotbar slot decides a placed block's core part. Slot 2 marks number 3 (うで)
 * in the sidebar and places an arm core. Slot 7 places a plain block that leaves the arm count at
 * 1.
 */
package jp.sellavik.atelier.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import jp.sellavik.atelier.PlayerTest;
import jp.sellavik.atelier.core.CorePart;

import org.junit.jupiter.api.Test;

class CanvasToolTest extends PlayerTest {

    @Test
    void theHeldNumberPicksThePartOfAPlacedBlock() {
        // Op rights are needed for the admin tower command that follows.
        host.type("op");
        host.type("/rkgk admin tower 10");
        ownAtelier(20.5, 40);
        host.type("/rkgk canvas 5");
        host.tick(60);
        CanvasSession session = session();
        CanvasBounds b = session.bounds();

        host.type("slot 2");
        host.tick(2);
        // The sidebar follows the new slot: number 3 (うで) is marked.
        assertTrue(host.player().getScoreboard().sidebar().stream().anyMatch(l -> l.startsWith("▶ 3")),
                host.player().getScoreboard().sidebar().toString());
        host.type("place " + b.minX() + " " + b.minY() + " " + b.minZ() + " stone");
        // Slot 2 maps to part number 3, which is CORE_ARM.
        assertEquals(Optional.of(CorePart.CORE_ARM), session.roleAt(b.minX(), b.minY(), b.minZ()));

        host.type("slot 7");
        host.type("place " + (b.minX() + 1) + " " + b.minY() + " " + b.minZ() + " stone");
        assertTrue(session.isPlain(b.minX() + 1, b.minY(), b.minZ()));
        // The plain block from slot 7 does not add to the arm count.
        assertEquals(1, session.coreCount(CorePart.CORE_ARM));
    }
}
