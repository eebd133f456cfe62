/*
 * Tests that a tournament lets its entrant go when its host can no longer run a match. Setup marks
 * out an arena, and gives the second player a crafted drawing and two diamonds. The host opens a
 * tournament through menu book presses, and the second player enters with his drawing. Each test
 * starts the first match with the same button pair, then uses bobReleased to confirm the entrant
 * has his diamonds, his starting place and his freedom to battle again. One test has the host
 * leave mid-match; the other cancels every host teleport so the move into the arena fails.
 */
package jp.sellavik.atelier.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jp.sellavik.atelier.PlayerTest;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Alice opens a tournament with her 「スライム」, Bob enters his 「カエル」 and pilots it in the first match. */
class TournamentTest extends PlayerTest {

    private Player bob;

    @BeforeEach
    void openWithTwoEntries() {
        // The two corners span 40..100 on x and z. The entrant is then put at x 0.5, the place
        // bobReleased later expects him to be returned to.
        run("tp 40 -60 40", "/rkgk area pos1", "tp 100 -60 100", "/rkgk area pos2", "/rkgk area arena", "200",
                "tp 0.5 -60 0.5", "as Bob give BOOK", "as Bob give WHITE_WOOL", "as Bob craft BOOK WHITE_WOOL");
        bob = host.server().getPlayerExact("Bob");
        menuBook();
        press("12", "0");
        press("12", "2", "0");
        // The two diamonds are given after entering, so bobReleased can tell whether the entrant
        // kept what he held through the match.
        run("as Bob use", "as Bob click 12", "5", "as Bob click 2", "5", "as Bob click 1", "20", "as Bob give DIAMOND 2");
    }

    private void start() {
        press("12", "5");
    }

    /** Bob has his diamonds back where he stood and is in no battle any more. */
    private void bobReleased() {
        assertEquals("DIAMOND x2", String.valueOf(bob.getInventory().getItem(1)));
        assertEquals(0.5, bob.getLocation().getX(), 1e-6);
        // Asking for a battle must not bring the already-in-battle refusal; a count of zero shows
        // his battle state was cleared.
        run("as Bob /rkgk battle");
        assertEquals(0, count(bob, "もうバトル中です。"));
    }

    @Test
    void theCrowdIsReleasedWhenTheHostLeavesDuringAMatch() {
        start();
        saw("━━ ラクガキ大会 決勝 第1試合 ━━");
        // During the match the entrant stands at x 70.5, inside the 40..100 arena, so finding him
        // at 0.5 later proves a move back.
        assertEquals(70.5, bob.getLocation().getX(), 1e-6);
        run("leave", "20");
        bobReleased();
    }

    @Test
    void aMatchTheHostCannotReachStopsTheTournament() {
        Player alice = host.player();
        host.server().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void refuse(PlayerTeleportEvent event) {
                // Only the host's teleports are cancelled; the entrant can still be moved, so only
                // the host fails to reach the arena.
                if (event.getPlayer() == alice) event.setCancelled(true);
            }
        }, host.plugin());
        start();
        host.tick(20);
        // Two messages are expected in turn: the failed move is undone, and then the whole
        // tournament is called off.
        saw("闘技場へ移動できなかったので、元に戻しました。");
        saw("闘技場へ移動できなかったので、大会は中止になりました。");
        bobReleased();
    }
}
