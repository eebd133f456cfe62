package jp.sellavik.atelier.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import jp.sellavik.atelier.RakugakiPlugin;
import jp.sellavik.atelier.core.CorePart;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class CanvasStoreTest {

    @TempDir
    Path dir;
    private Host host;

    /** An op sets up the shared atelier (0..63 by 0..63, floor y -61) and opens a 5-block canvas at 5,-60,5. */
    static Host withCanvas(Path dir) {
        Host host = Host.start(dir.toFile(), CanvasStoreTest.class.getClassLoader(), "Alice");
        host.type("op");
        host.type("tp 0.5 -60 0.5");
        host.type("/rkgk area pos1");
        host.type("tp 63.5 -60 63.5");
        host.type("/rkgk area pos2");
        host.type("/rkgk admin atelier");
        host.type("/rkgk canvas 5");
        host.tick(20);
        return host;
    }

    static Optional<CanvasSession> session(Host host) {
        return ((RakugakiPlugin) host.plugin()).canvases().findByOwner(host.player().getUniqueId());
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
        Server.console(s -> { });
    }

    @Test
    void canvasWithPartsAndPaintSurvivesRestart() {
        host = withCanvas(dir);
        host.type("slot 0");
        host.type("place 7 -60 7 STONE");
        host.type("slot 1");
        host.type("place 8 -60 7 STONE");
        host.player().getInventory().setItemInMainHand(CanvasPainter.pen(15));
        host.type("tp 7.5 -60 3.5");
        host.type("look 0 17.7");
        host.type("use");
        host.tick(5);
        assertNotNull(session(host).orElseThrow().paint().pixels(7, -60, 7, 2), "painted before the restart");
        host.stop();

        host = Host.start(dir.toFile(), getClass().getClassLoader(), "Alice");
        CanvasSession back = session(host).orElseThrow();
        assertEquals(new CanvasBounds(back.bounds().worldId(), 5, -60, 5, 5), back.bounds());
        assertEquals(2, back.placedCount());
        assertEquals(Optional.of(CorePart.CORE_BODY), back.roleAt(7, -60, 7));
        assertEquals(1, back.coreCount(CorePart.CORE_BODY));
        assertTrue(back.isPlain(8, -60, 7));
        assertNotNull(back.paint().pixels(7, -60, 7, 2));
        host.type("/rkgk canvas");
        host.tick(2);
        assertTrue(host.player().shown().stream().anyMatch(l -> l.contains("ブロック 2/15")), host.player().shown().toString());
    }

    @Test
    void changesAreWrittenAfterTheDelay() {
        host = withCanvas(dir);
        File file = new File(host.plugin().getDataFolder(), "canvases.yml");
        String path = "canvases." + host.player().getUniqueId() + ".placed";
        host.type("place 7 -60 7 STONE");
        host.tick(1);
        assertEquals(0, YamlConfiguration.loadConfiguration(file).getInt(path));
        host.tick(40);
        assertEquals(1, YamlConfiguration.loadConfiguration(file).getInt(path));
    }

    @Test
    void brokenEntryIsSkippedAndTheRestLoads() throws IOException {
        host = withCanvas(dir);
        File file = new File(host.plugin().getDataFolder(), "canvases.yml");
        host.stop();
        Files.writeString(file.toPath(), "  not-a-player:\n    size: 5\n", StandardOpenOption.APPEND);
        List<String> log = new ArrayList<>();
        Server.console(log::add);

        host = Host.start(dir.toFile(), getClass().getClassLoader(), "Alice");
        assertTrue(log.stream().anyMatch(l -> l.contains("キャンバスの台帳を読み飛ばしました: not-a-player")), log.toString());
        assertTrue(session(host).isPresent());
    }
}
