/*
 * Maps block materials to an Element and a WeightClass, read once from the "elements" and
 * "weights" config sections, where each subsection is named after an enum constant and holds a
 * "materials" string list. Lookups try the explicit map first and fall back to prefix and
 * substring tests on the material name. Both maps are copied into unmodifiable maps at load, so a
 * built catalog does not change.
 */
package jp.sellavik.atelier.status;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ブロック種類 → 属性 / 重量類 の対応。config.yml から読み込む。
 *
 * 未分類のブロックは名前から推定する（燃えそう=炎、水色=水、…）が、
 * config で明示すれば上書きできる。
 */
public final class BlockCatalog {

    private final Map<Material, Element> elements;
    private final Map<Material, WeightClass> weights;

    private BlockCatalog(Map<Material, Element> elements, Map<Material, WeightClass> weights) {
        this.elements = elements;
        this.weights = weights;
    }

    public static BlockCatalog load(JavaPlugin plugin, FileConfiguration config) {
        Map<Material, Element> elements = new HashMap<>();
        Map<Material, WeightClass> weights = new HashMap<>();

        // A missing section just leaves that map empty, so every material falls back to name
        // guessing.
        ConfigurationSection elementSection = config.getConfigurationSection("elements");
        if (elementSection != null) {
            // Subsections are looked up by exact constant name such as FIRE; any other keys in the
            // section are ignored.
            for (Element element : Element.values()) {
                ConfigurationSection section = elementSection.getConfigurationSection(element.name());
                if (section == null) {
                    continue;
                }
                // put overwrites, so a material listed under two elements keeps the later one in
                // Element.values() order; listed under both FIRE and WATER, it ends up WATER.
                putMaterials(plugin, elements, element, section.getStringList("materials"));
            }
        }
        ConfigurationSection weightSection = config.getConfigurationSection("weights");
        if (weightSection != null) {
            for (WeightClass weight : WeightClass.values()) {
                ConfigurationSection section = weightSection.getConfigurationSection(weight.name());
                if (section == null) {
                    continue;
                }
                putMaterials(plugin, weights, weight, section.getStringList("materials"));
            }
        }
        // Map.copyOf returns unmodifiable maps, so the catalog's maps cannot be changed after
        // load.
        return new BlockCatalog(Map.copyOf(elements), Map.copyOf(weights));
    }

    public Element elementOf(Material material) {
        Element specified = elements.get(material);
        return specified != null ? specified : guessElement(material.name());
    }

    public WeightClass weightOf(Material material) {
        WeightClass specified = weights.get(material);
        if (specified != null) {
            return specified;
        }
        // guessWeight returns null for names it does not recognise, so weightOf can return null;
        // callers must treat that as neither light nor heavy.
        return guessWeight(material.name());
    }

    private static <T> void putMaterials(JavaPlugin plugin, Map<Material, T> into, T group, List<String> names) {
        for (String name : names) {
            // Unknown names and non-block materials are logged and skipped instead of failing the
            // whole load.
            Material material = Material.matchMaterial(name);
            if (material == null || !material.isBlock()) {
                plugin.getLogger().warning("分類できないブロックです: " + name);
                continue;
            }
            into.put(material, group);
        }
    }

    /** 名前（色・素材）から属性を推定。どれにも当てはまらなければ無属性。 */
    private static Element guessElement(String name) {
        // Tests run in order and the first match wins, so RED_STAINED_GLASS is FIRE. LIGHT_BLUE_
        // needs its own test because startsWith("BLUE_") does not match it.
        String n = name.toUpperCase(Locale.ROOT);
        if (n.contains("MAGMA") || n.contains("LAVA") || n.contains("FIRE")
                || n.startsWith("RED_") || n.startsWith("ORANGE_")) {
            return Element.FIRE;
        }
        if (n.contains("ICE") || n.contains("LAPIS") || n.contains("PRISMARINE")
                || n.contains("WATER") || n.startsWith("BLUE_") || n.startsWith("LIGHT_BLUE_")
                || n.startsWith("CYAN_")) {
            return Element.WATER;
        }
        if (n.contains("LEAVES") || n.contains("SLIME") || n.contains("MOSS")
                || n.startsWith("GREEN_") || n.startsWith("LIME_")) {
            return Element.NATURE;
        }
        if (n.contains("GOLD") || n.contains("SPONGE") || n.contains("HONEY")
                || n.startsWith("YELLOW_")) {
            return Element.LIGHTNING;
        }
        return Element.NEUTRAL;
    }

    /** 名前から重量類を推定。どちらにも当てはまらなければ null。 */
    private static WeightClass guessWeight(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        // Light is tested before heavy, so a name matching both gets LIGHT; WHITE_WOOL is LIGHT.
        if (n.endsWith("_WOOL") || n.endsWith("_CARPET") || n.endsWith("LEAVES")
                || n.equals("GLASS") || n.endsWith("_GLASS") || n.endsWith("_GLASS_PANE")) {
            return WeightClass.LIGHT;
        }
        // contains("STONE") is broad: COBBLESTONE and GLOWSTONE both count as heavy, as does
        // DEEPSLATE_BRICKS.
        if (n.equals("OBSIDIAN") || n.equals("IRON_BLOCK") || n.contains("STONE")
                || n.contains("DEEPSLATE") || n.endsWith("_BRICKS")) {
            return WeightClass.HEAVY;
        }
        return null;
    }
}
