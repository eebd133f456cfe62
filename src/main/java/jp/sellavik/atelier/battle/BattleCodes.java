/*
 * Stores figure build data in a YAML file under random six-character codes and reads it back.
 * create draws a code with SecureRandom, retries until the code is unused, writes author, name,
 * size, part counts and one text line per voxel, and then saves the whole file. find normalizes
 * the input and rebuilds an Entry. Both methods are synchronized on the instance and share one
 * YAML tree that is loaded lazily from disk on first use.
 */
package jp.sellavik.atelier.battle;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import jp.sellavik.atelier.core.CorePart;
import jp.sellavik.atelier.scan.FigureVoxel;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * 「対戦コード」の発行と引き当て。フィギュアの造形データをコードで受け渡す。
 *
 * 6桁（紛らわしい文字を除いた A-Z 2-9）で衝突はまず起きないが、衝突時は引き直す。
 */
public final class BattleCodes {

    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * With 32 symbols this gives 32^6 = 1,073,741,824 possible codes.
     */
    private static final int LENGTH = 6;

    private final Plugin plugin;
    private final File file;
    private final SecureRandom random = new SecureRandom();
    private YamlConfiguration cached;

    public BattleCodes(final Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "battle-codes.yml");
    }

    public record Entry(
        String author,
        String name,
        int size,
        Map<CorePart, Integer> parts,
        List<FigureVoxel> voxels
    ) {
    }

    /**
     * コードを発行して保存する。
     *
     * @return 発行したコード
     */
    public synchronized String create(final Entry entry) {
        final YamlConfiguration data = this.yaml();
        String code;
        do {
            final StringBuilder builder = new StringBuilder(LENGTH);
            for (int i = 0; i < LENGTH; i++) {
                builder.append(ALPHABET.charAt(this.random.nextInt(ALPHABET.length())));
            }
            code = builder.toString();
        } while (data.contains("codes." + code));

        final String path = "codes." + code;
        data.set(path + ".author", entry.author());
        data.set(path + ".name", entry.name());
        data.set(path + ".size", entry.size());
        // Only parts present in the map are written; find fills in any missing part with 0.
        entry.parts().forEach((part, amount) -> data.set(path + ".parts." + part.name(), amount));
        final List<String> lines = new ArrayList<>(entry.voxels().size());
        for (final FigureVoxel voxel : entry.voxels()) {
            lines.add(voxel.line());
        }
        data.set(path + ".blocks", lines);
        // A failed save is only logged, and the code is still returned; the entry stays in the
        // cache, so find returns it until the cache is rebuilt.
        try {
            this.file.getParentFile().mkdirs();
            data.save(this.file);
        } catch (final IOException ex) {
            this.plugin.getLogger().warning("対戦コードを保存できませんでした: " + ex.getMessage());
        }
        return code;
    }

    public synchronized Optional<Entry> find(final String raw) {
        final String code = normalize(raw);
        final ConfigurationSection section = this.yaml().getConfigurationSection("codes." + code);
        if (section == null) {
            return Optional.empty();
        }
        // If the parts section exists, every CorePart gets a value, defaulting to 0; if it is
        // absent, the map stays empty.
        final Map<CorePart, Integer> parts = new EnumMap<>(CorePart.class);
        final ConfigurationSection partSection = section.getConfigurationSection("parts");
        if (partSection != null) {
            for (final CorePart part : CorePart.values()) {
                parts.put(part, partSection.getInt(part.name(), 0));
            }
        }
        final List<FigureVoxel> voxels = new ArrayList<>();
        // Lines that FigureVoxel.parse rejects with null are dropped, and a code with no usable
        // voxels is reported as not found.
        for (final String line : section.getStringList("blocks")) {
            final FigureVoxel voxel = FigureVoxel.parse(line);
            if (voxel != null) {
                voxels.add(voxel);
            }
        }
        if (voxels.isEmpty()) {
            return Optional.empty();
        }
        // Defaults apply to missing fields, and size is raised to at least 1.
        return Optional.of(new Entry(
            section.getString("author", "?"),
            section.getString("name", "ラクガキ"),
            Math.max(1, section.getInt("size", 5)),
            parts,
            voxels
        ));
    }

    /** 入力のブレ（空白・ハイフン・小文字）を吸収する。 */
    public static String normalize(final String raw) {
        // For example, " ab-cd 12" becomes "ABCD12"; null becomes an empty string.
        return raw == null ? "" : raw.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    private YamlConfiguration yaml() {
        // Loaded only once, so later edits to the file on disk are not seen until a new instance
        // is created.
        if (this.cached == null) {
            this.cached = this.file.isFile() ? YamlConfiguration.loadConfiguration(this.file) : new YamlConfiguration();
        }
        return this.cached;
    }
}
