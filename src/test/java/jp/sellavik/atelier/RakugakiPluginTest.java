/*
 * Starts the server host with the plugin in a temporary folder and checks that it enables, logs
 * its enable message and writes config.yml and guide.yml into its data folder. It then stops the
 * host and checks that the plugin is disabled and has logged its teardown message.
 */
package jp.sellavik.atelier;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class RakugakiPluginTest {

    @Test
    void enablesWithBundledFilesAndDisables(@TempDir Path dir) {
        List<String> log = new ArrayList<>();
        // Console lines go into the list, so both log messages can be searched after the host
        // stops.
        Server.console(log::add);
        Host host = Host.start(dir.toFile(), getClass().getClassLoader(), "Alice");
        try {
            assertTrue(host.plugin().isEnabled());
            assertTrue(log.stream().anyMatch(l -> l.contains("アトリエ機能を有効化しました")), log.toString());
            File data = host.plugin().getDataFolder();
            assertTrue(new File(data, "config.yml").isFile());
            assertTrue(new File(data, "guide.yml").isFile());
        } finally {
            host.stop();
            // Resets the console sink so that later output no longer lands in this list.
            Server.console(s -> { });
        }
        assertFalse(host.plugin().isEnabled());
        assertTrue(log.stream().anyMatch(l -> l.contains("アトリエの登録を破棄しました")), log.toString());
    }
}
