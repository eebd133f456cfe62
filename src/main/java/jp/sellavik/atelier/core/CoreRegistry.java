/*
 * Turns the per-part overrides from RakugakiSettings into three unmodifiable lookups: part to
 * display name, part to material, and material back to part. load walks CorePart in declaration
 * order, so when two parts share a material the earlier one wins the reverse lookup and a warning
 * is logged. identify uses that reverse map to tell whether a block material is a core.
 */
package jp.sellavik.atelier.core;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import jp.sellavik.atelier.config.RakugakiSettings;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 種別と詰め素材の対応。{@link RakugakiSettings} の上書きを重ねてある。
 */
public final class CoreRegistry {

    private final Map<CorePart, String> displayNames;
    private final Map<CorePart, Material> materials;
    private final Map<Material, CorePart> byMaterial;

    private CoreRegistry(Map<CorePart, String> displayNames,
            Map<CorePart, Material> materials, Map<Material, CorePart> byMaterial) {
        this.displayNames = displayNames;
        this.materials = materials;
        this.byMaterial = byMaterial;
    }

    /**
     * 設定から対応表を作る。
     *
     * @param plugin 重複の警告を出す先
     * @param settings 既定値と上書き
     * @return 対応表
     */
    public static CoreRegistry load(JavaPlugin plugin, RakugakiSettings settings) {
        Map<CorePart, String> names = new EnumMap<>(CorePart.class);
        Map<CorePart, Material> materials = new EnumMap<>(CorePart.class);
        Map<Material, CorePart> byMaterial = new EnumMap<>(Material.class);
        for (CorePart part : CorePart.values()) {
            // Settings built by RakugakiSettings.load hold an entry for every part, so override is
            // not null here.
            RakugakiSettings.CoreOverride override = settings.cores().get(part);
            names.put(part, override.displayName());
            materials.put(part, override.material());
            // putIfAbsent keeps the first claim: if CORE_ARM is configured as STONE, CORE_HORN's
            // default STONE is not added, and identify(STONE) yields CORE_ARM.
            CorePart previous = byMaterial.putIfAbsent(override.material(), part);
            if (previous != null) {
                // 同じ素材が重複したら先に割り当てた種別を残し、黙らずに警告する
                plugin.getLogger().warning(override.material()
                        + " は " + previous + " と " + part + " の両方に割り当てられています。"
                        + previous + " を優先します。");
            }
        }
        return new CoreRegistry(Map.copyOf(names), Map.copyOf(materials), Map.copyOf(byMaterial));
    }

    /** 詰め素材から種別を引く。核ブロック以外なら空。 */
    public Optional<CorePart> identify(Material material) {
        return Optional.ofNullable(byMaterial.get(material));
    }

    /** 種別の表示名。 */
    public String displayName(CorePart part) {
        return displayNames.get(part);
    }

    /** 詰めさせる素材。 */
    public Material material(CorePart part) {
        return materials.get(part);
    }
}
