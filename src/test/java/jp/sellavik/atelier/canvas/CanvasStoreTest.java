/*
 * Tests how canvas sessions persist to canvases.yml. A canvas holding a core block, a plain block
 * and paint must come back identical after the host stops and restarts on the same directory. A
 * placement must reach the file only after a delay. An entry whose key is not a player id must be
 * logged and skipped while the real entry still loads. Every test starts from the shared atelier
 * canvas, and afterwards the console sink is reset.
 */
package jp.sellavik.atelier.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import jp.sellavik.atelier.PlayerTest;
import jp.sellavik.atelier.core.CorePart;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class CanvasStoreTest extends PlayerTest {

    @BeforeEach
    void makeCanvas() {
        sharedAtelierCanvas();
    }

    @AfterEach
    void quiet() {
        // Swaps in a console sink that discards lines, so the list collector set up in
        // brokenEntryIsSkippedAndTheRestLoads does not outlive its test.
        Server.console(s -> { });
    }

    @Test
    void canvasWithPartsAndPaintSurvivesRestart() {
        // Slot 0 places a core part and slot 1 a plain block, so both kinds must survive the
        // restart.
        host.type("slot 0");
        host.type("place 7 -60 7 STONE");
        host.type("slot 1");
        host.type("place 8 -60 7 STONE");
        host.player().getInventory().setItemInMainHand(CanvasPainter.pen(15));
        // Stands south of the block at z 3.5 and looks down onto it, so the pen use paints that
        // block.
        host.type("tp 7.5 -60 3.5");
        host.type("look 0 17.7");
        host.type("use");
        host.tick(5);
        assertNotNull(session().paint().pixels(7, -60, 7, 2), "painted before the restart");
        host.stop();

        // A new host on the same directory can only see the canvas by reading what the previous
        // stop wrote.
        host = Host.start(dir.toFile(), getClass().getClassLoader(), "Alice");
        CanvasSession back = session();
        // The canvas is expected back at origin 5, -60, 5 with size 5 in the same world.
        assertEquals(new CanvasBounds(back.bounds().worldId(), 5, -60, 5, 5), back.bounds());
        assertEquals(2, back.placedCount());
        assertEquals(Optional.of(CorePart.CORE_BODY), back.roleAt(7, -60, 7));
        assertEquals(1, back.coreCount(CorePart.CORE_BODY));
        assertTrue(back.isPlain(8, -60, 7));
        assertNotNull(back.paint().pixels(7, -60, 7, 2));
        host.type("/rkgk canvas");
        host.tick(2);
        // The status line shows the 2 restored blocks out of the size-5 limit of 15.
        saw("ブロック 2/15");
    }

    @Test
    void changesAreWrittenAfterTheDelay() {
        File file = new File(host.plugin().getDataFolder(), "canvases.yml");
        String path = "canvases." + host.player().getUniqueId() + ".placed";
        host.type("place 7 -60 7 STONE");
        host.tick(1);
        // One tick after placing, the file still reads 0 placed blocks.
        assertEquals(0, YamlConfiguration.loadConfiguration(file).getInt(path));
        host.tick(40);
        // After 40 more ticks the delayed write has run and the count is 1.
        assertEquals(1, YamlConfiguration.loadConfiguration(file).getInt(path));
    }

    @Test
    void brokenEntryIsSkippedAndTheRestLoads() throws IOException {
        File file = new File(host.plugin().getDataFolder(), "canvases.yml");
        host.stop();
        // Appends a two-space-indented entry with a non-player key to the file written at stop, so
        // it is read alongside the real entry.
        Files.writeString(file.toPath(), "  not-a-player:\n    size: 5\n", StandardOpenOption.APPEND);
        List<String> log = new ArrayList<>();
        Server.console(log::add);

        host = Host.start(dir.toFile(), getClass().getClassLoader(), "Alice");
        assertTrue(log.stream().anyMatch(l -> l.contains("キャンバスの台帳を読み飛ばしました: not-a-player")), log.toString());
        // The owner's canvas still loads despite the bad entry.
        assertTrue(canvases().findByOwner(host.player().getUniqueId()).isPresent());
    }
}
