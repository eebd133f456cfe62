/*
 * Reads config.yml into one immutable record, replacing out-of-range numbers and unusable material
 * names with defaults. load clamps the canvas, summon, arena and atelier values, and hands the
 * block catalog to BlockCatalog.load on the same config. It then builds one CoreOverride per
 * CorePart from the enum's defaults and the optional cores section, which is keyed by constant
 * name.
 */
package jp.sellavik.atelier.config;

import java.util.EnumMap;
import java.util.Map;

import jp.sellavik.atelier.core.CorePart;
import jp.sellavik.atelier.status.BlockCatalog;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * {@code config.yml} の設定を不変の値としてまとめる。
 */
public record RakugakiSettings(
        int minSize,
        int maxSize,
        double blockLimitRatio,
        Material frameMaterial,
        int gapBlocks,
        float summonScale,
        int summonBatchSize,
        int arenaSpacing,
        int arenaViewDistance,
        int atelierSpacing,
        BlockCatalog catalog,
        Map<CorePart, CoreOverride> cores) {

    /**
     * {@code cores} の上書き。既定値は {@link CorePart} 側が持つ。
     *
     * @param displayName 表示名
     * @param material 詰める素材
     */
    public record CoreOverride(String displayName, Material material) { }

    /**
     * 設定を読み直してまとめる。
     *
     * @param plugin このプラグイン
     * @return 検証済みの設定
     */
    public static RakugakiSettings load(JavaPlugin plugin) {
        // saveDefaultConfig writes the bundled file only when none exists, and reloadConfig
        // rereads the disk, so calling load again picks up edits made since startup.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        int minSize = Math.max(1, config.getInt("canvas.min-size", 3));
        // maxSize is raised to at least minSize; for example, min-size 10 with max-size 5 gives 10
        // for both.
        int maxSize = Math.max(minSize, config.getInt("canvas.max-size", 48));
        double ratio = config.getDouble("canvas.block-limit-ratio", 0.3);
        // A zero or negative ratio falls back to 0.3; a larger value is kept as read.
        if (ratio <= 0) {
            ratio = 0.3;
        }
        Material frame = enumMaterial(plugin, config.getString("canvas.frame-material"), Material.GLASS);
        int gap = Math.max(1, config.getInt("canvas.gap-blocks", 2));

        float scale = (float) config.getDouble("summon.scale", 0.25);
        // Scale must lie in (0, 1]; for example, 1.5 or 0 both become 0.25.
        if (scale <= 0f || scale > 1f) {
            scale = 0.25f;
        }
        int batch = Math.max(1, config.getInt("summon.batch-size", 40));

        int arenaSpacing = Math.max(2, config.getInt("arena.spacing", 4));
        // The atelier spacing below is forced to at least maxSize + 10, so maxSize 60 with spacing
        // 64 gives 70.
        int arenaView = Math.max(3, config.getInt("arena.view-distance", 8));
        // 個体の最大立方体（maxSize）より確実に大きい間隔にする
        int atelierSpacing = Math.max(maxSize + 10, config.getInt("atelier.spacing", 64));

        Map<CorePart, CoreOverride> cores = new EnumMap<>(CorePart.class);
        ConfigurationSection section = config.getConfigurationSection("cores");
        for (CorePart part : CorePart.values()) {
            String display = part.defaultDisplayName();
            Material material = part.defaultMaterial();
            if (section != null) {
                String path = part.name();
                display = section.getString(path + ".display-name", display);
                material = enumMaterial(
                        plugin, section.getString(path + ".material"), material);
            }
            cores.put(part, new CoreOverride(display, material));
        }

        return new RakugakiSettings(minSize, maxSize, ratio, frame, gap,
                scale, batch, arenaSpacing, arenaView, atelierSpacing,
                BlockCatalog.load(plugin, config), Map.copyOf(cores));
    }

    /** 名前からブロックの素材を解決する。空や不明なら fallback。 */
    private static Material enumMaterial(JavaPlugin plugin, String name, Material fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        Material parsed = Material.matchMaterial(name);
        // matchMaterial also knows non-block materials such as items; those are rejected the same
        // way as unknown names.
        if (parsed == null || !parsed.isBlock()) {
            // 設定ミスは警告して既定値に戻す
            plugin.getLogger().warning("不明なブロックです: " + name
                    + "（" + fallback + " を使います）");
            return fallback;
        }
        return parsed;
    }
}
