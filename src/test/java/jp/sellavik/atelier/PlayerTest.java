package jp.sellavik.atelier;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import jp.sellavik.atelier.canvas.CanvasBounds;
import jp.sellavik.atelier.canvas.CanvasManager;
import jp.sellavik.atelier.canvas.CanvasSession;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The server with the plugin enabled and Alice joined, in a fresh folder for each test; stopped after it. */
public abstract class PlayerTest {

    @TempDir
    protected Path dir;
    protected Host host;

    @BeforeEach
    protected void startHost() throws Exception {
        beforeStart();
        host = Host.start(dir.toFile(), getClass().getClassLoader(), "Alice");
    }

    /** Lays files into the server folder before the server starts; nothing unless overridden. */
    protected void beforeStart() throws Exception {
    }

    @AfterEach
    protected void stopHost() {
        if (host != null) host.stop();
    }

    /** How many lines the player was shown contain the text. */
    protected static long count(Player player, String text) {
        return player.shown().stream().filter(line -> line.contains(text)).count();
    }

    protected long count(String text) {
        return count(host.player(), text);
    }

    /** Asserts that Alice was shown a line containing the text. */
    protected void saw(String text) {
        assertTrue(count(text) > 0, () -> "not shown: " + text + "\n" + String.join("\n", host.player().shown()));
    }

    /** Types each line (a number waits that many ticks) and returns what the player was shown meanwhile. */
    protected String run(String... lines) {
        int from = host.player().shown().size();
        for (String line : lines) {
            if (line.matches("\\d+")) {
                host.tick(Integer.parseInt(line));
            } else {
                host.type(line);
                host.tick(1);
            }
        }
        List<String> shown = host.player().shown();
        return String.join("\n", shown.subList(from, shown.size()));
    }

    /** Crafts the menu book 「ラクガキ帳」 from a book and wool into the held slot. */
    protected void menuBook() {
        host.type("give BOOK");
        host.type("give WHITE_WOOL");
        host.type("craft BOOK WHITE_WOOL");
    }

    /** Uses the held menu book, then clicks the given slots ("slot" or "slot shift|right|drop") page after page. */
    protected void press(String... clicks) {
        host.type("use");
        for (String click : clicks) {
            host.type("click " + click);
            host.tick(5);
        }
        host.tick(60);
    }

    /** Picks Alice's own atelier from where she stands to (to, -60, to) with /rkgk area, then waits the ticks. */
    protected void ownAtelier(double to, int ticks) {
        host.type("/rkgk area pos1");
        host.type("move " + to + " -60 " + to);
        host.type("/rkgk area pos2");
        host.type("/rkgk area atelier");
        host.tick(ticks);
    }

    /** Chooses a 31 x 31 own atelier, enters it from the menu (the book held) and returns its canvas. */
    protected CanvasBounds enterAtelier() {
        ownAtelier(30, 100);
        press("0");
        host.tick(200);
        return session().bounds();
    }

    /** An op sets up the shared atelier (0..63 by 0..63, floor y -61) and opens a 5-block canvas at 5,-60,5. */
    protected void sharedAtelierCanvas() {
        host.type("op");
        host.type("tp 0.5 -60 0.5");
        host.type("/rkgk area pos1");
        host.type("tp 63.5 -60 63.5");
        host.type("/rkgk area pos2");
        host.type("/rkgk admin atelier");
        host.type("/rkgk canvas 5");
        host.tick(20);
    }

    protected CanvasManager canvases() {
        return ((RakugakiPlugin) host.plugin()).canvases();
    }

    /** Alice's canvas. */
    protected CanvasSession session() {
        return canvases().findByOwner(host.player().getUniqueId()).orElseThrow();
    }
}
