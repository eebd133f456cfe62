package jp.sellavik.atelier.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.sellavik.atelier.PlayerTest;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CanvasModeTest extends PlayerTest {

    /** Own atelier on x/z 0..20, then the player walks to 30,30 and makes a size-5 canvas. */
    @BeforeEach
    void makeCanvas() {
        ownAtelier(20.5, 40);
        host.type("move 30.5 -60 30.5");
        host.type("/rkgk canvas 5");
        host.tick(60);
    }

    private static void assertAt(double x, double y, double z, Location at) {
        assertEquals(x, at.getX(), 1e-6);
        assertEquals(y, at.getY(), 1e-6);
        assertEquals(z, at.getZ(), 1e-6);
    }

    @Test
    void creatingBringsThePlayerBeforeTheFrontAndRemovingTakesThemBack() {
        Player player = host.player();
        CanvasBounds b = session().bounds();
        // Front 0 is south: the middle of the margin on the +z side, looking north.
        assertAt(b.minX() + 2.5, b.minY(), b.minZ() + 7.5, player.getLocation());
        assertEquals(180f, player.getLocation().getYaw(), 1e-3);
        assertFalse(player.getScoreboard().sidebar().isEmpty());

        host.type("/rkgk canvas remove sketch");
        host.tick(60);
        assertAt(30.5, -60, 30.5, player.getLocation());
        assertTrue(player.getScoreboard().sidebar().isEmpty(), player.getScoreboard().sidebar().toString());
    }

    @Test
    void enteringAgainKeepsTheFirstPlaceAndDoesNotMoveAPlayerInTheRoom() {
        CanvasBounds b = session().bounds();
        host.type("move " + (b.outerMaxX() + 2.5) + " -60 " + (b.minZ() + 0.5));
        canvases().enter(host.player());
        host.tick(20);
        assertAt(b.outerMaxX() + 2.5, -60, b.minZ() + 0.5, host.player().getLocation());

        host.stop();
        // Stopping gives every player in the mode back the place from before the first entry.
        assertAt(30.5, -60, 30.5, host.player().getLocation());
        host = null;
    }

    @Test
    void turningTheFrontWalksTheOwnerRoundToIt() {
        CanvasBounds b = session().bounds();
        canvases().turnFront(host.player());
        host.tick(5);
        // Front 1 is west: the -x side, looking east.
        assertAt(b.minX() - 5 + 2.5, b.minY(), b.minZ() + 2.5, host.player().getLocation());
        assertEquals(270f, host.player().getLocation().getYaw(), 1e-3);
    }

    @Test
    void aBattleStartedInTheAtelierGoesOnOnlyAfterLeaving() {
        host.type("/rkgk battle");
        host.tick(60);
        assertAt(30.5, -60, 30.5, host.player().getLocation());
        // The retry ran once, outside the mode: it reached the empty-canvas refusal.
        assertEquals(1, count("アトリエを出て闘技場へ"));
        saw("キャンバスが空です");
    }
}
