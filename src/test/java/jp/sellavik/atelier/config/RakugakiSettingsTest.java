package jp.sellavik.atelier.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import jp.sellavik.atelier.PlayerTest;
import jp.sellavik.atelier.core.CorePart;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class RakugakiSettingsTest extends PlayerTest {

    /**
     * Overwrites config.yml before each load, so the settings read only the given yaml.
     */
    private RakugakiSettings loadWith(String yaml) throws Exception {
        JavaPlugin plugin = host.plugin();
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), yaml);
        return RakugakiSettings.load(plugin);
    }

    @Test
    void outOfRangeValuesFallBack() throws Exception {
        RakugakiSettings s = loadWith("""
                canvas:
                  min-size: 10
                  max-size: 5
                  block-limit-ratio: -1
                  frame-material: DIAMOND
                summon:
                  scale: 1.5
                cores:
                  CORE_ARM:
                    material: PAPER
                """);
        assertEquals(10, s.minSize());
        // A max-size of 5 below the min-size of 10 is raised to 10.
        assertEquals(10, s.maxSize());
        // A negative block-limit ratio falls back to 0.3.
        assertEquals(0.3, s.blockLimitRatio());
        // DIAMOND is an item, not a block, and PAPER likewise: both fall back.
        assertEquals(Material.GLASS, s.frameMaterial());
        // A summon scale of 1.5 is replaced by 0.25.
        assertEquals(0.25f, s.summonScale());
        assertEquals(Material.LAPIS_BLOCK, s.cores().get(CorePart.CORE_ARM).material());
    }
}
