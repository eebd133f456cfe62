// Stand-in of the Paper API for running the plugin here; not the real server.
// Block states are a material and its properties, written as minecraft:name[key=value,...].
package org.bukkit.block.data;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.type.Light;
import org.bukkit.block.structure.StructureRotation;

public class BlockData implements Cloneable {
    private static final List<String> HORIZONTAL = List.of("north", "east", "south", "west");
    private static final Set<String> BOOLEANS = Set.of("true", "false");

    private final Material material;
    protected TreeMap<String, String> properties;

    protected BlockData(Material material, TreeMap<String, String> properties) {
        this.material = material;
        this.properties = properties;
    }

    /** The default state of a block material. */
    public static BlockData of(Material material) {
        TreeMap<String, String> p = defaults(material);
        if (material == Material.CHEST) return new org.bukkit.block.data.type.Chest(material, p);
        if (material.name().endsWith("_DOOR")) return new org.bukkit.block.data.type.Door(material, p);
        if (material.name().endsWith("_BED")) return new org.bukkit.block.data.type.Bed(material, p);
        return material == Material.LIGHT ? new Light(material, p) : new BlockData(material, p);
    }

    /** Reads minecraft:name[key=value,...]; unknown names, keys or values are refused. */
    public static BlockData parse(String text) {
        String t = text.trim();
        int open = t.indexOf('[');
        String name = open < 0 ? t : t.substring(0, open);
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Could not parse data: " + text);
        }
        BlockData data = of(material);
        if (open >= 0) {
            if (!t.endsWith("]")) {
                throw new IllegalArgumentException("Could not parse data: " + text);
            }
            String inner = t.substring(open + 1, t.length() - 1);
            for (String pair : inner.isEmpty() ? new String[0] : inner.split(",")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq).trim();
                String value = eq < 0 ? "" : pair.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
                String def = data.properties.get(key);
                if (def == null || !valid(key, def, value)) {
                    throw new IllegalArgumentException("Could not parse data: " + text);
                }
                data.properties.put(key, value);
            }
        }
        return data;
    }

    private static boolean valid(String key, String def, String value) {
        if (BOOLEANS.contains(def)) return BOOLEANS.contains(value);
        // Numbers are checked only for digits, so level=99 or rotation=40 pass here where the
        // server refuses values out of range; facing, half and type are likewise checked against
        // one list for every block, not per block.
        if (def.chars().allMatch(Character::isDigit)) return !value.isEmpty() && value.chars().allMatch(Character::isDigit);
        return switch (key) {
            case "facing" -> HORIZONTAL.contains(value) || value.equals("up") || value.equals("down");
            case "axis" -> value.equals("x") || value.equals("y") || value.equals("z");
            case "half" -> value.equals("top") || value.equals("bottom") || value.equals("upper") || value.equals("lower");
            case "shape" -> Set.of("straight", "inner_left", "inner_right", "outer_left", "outer_right").contains(value);
            case "type" -> Set.of("top", "bottom", "double", "single", "left", "right").contains(value);
            case "part" -> value.equals("head") || value.equals("foot");
            case "hinge" -> value.equals("left") || value.equals("right");
            default -> true;
        };
    }

    /**
     * Materials outside these families get no properties at all here, so parsing them refuses any
     * key=value pair, whereas the server gives every block its full property set.
     */
    private static TreeMap<String, String> defaults(Material m) {
        String n = m.name();
        TreeMap<String, String> p = new TreeMap<>();
        if (n.endsWith("_STAIRS")) {
            p.putAll(Map.of("facing", "north", "half", "bottom", "shape", "straight", "waterlogged", "false"));
        } else if (n.endsWith("_SLAB")) {
            p.putAll(Map.of("type", "bottom", "waterlogged", "false"));
        } else if (n.endsWith("_LOG") || n.endsWith("_WOOD") || n.endsWith("_PILLAR") || m == Material.HAY_BLOCK
                || m == Material.BONE_BLOCK || m == Material.CHAIN) {
            p.put("axis", "y");
        } else if (n.endsWith("_FENCE") || n.endsWith("GLASS_PANE") || m == Material.IRON_BARS) {
            p.putAll(Map.of("north", "false", "east", "false", "south", "false", "west", "false", "waterlogged", "false"));
        } else if (n.endsWith("_BED")) {
            p.putAll(Map.of("facing", "north", "occupied", "false", "part", "foot"));
        } else if (n.endsWith("_WALL_BANNER")) {
            p.put("facing", "north");
        } else if (n.endsWith("_BANNER")) {
            p.put("rotation", "0");
        } else if (n.endsWith("_LEAVES")) {
            p.putAll(Map.of("distance", "7", "persistent", "false", "waterlogged", "false"));
        } else if (n.endsWith("_DOOR")) {
            p.putAll(Map.of("facing", "north", "half", "lower", "hinge", "left", "open", "false", "powered", "false"));
        } else if (n.endsWith("_TRAPDOOR")) {
            p.putAll(Map.of("facing", "north", "half", "bottom", "open", "false", "powered", "false", "waterlogged", "false"));
        } else if (n.endsWith("CANDLE")) {
            p.putAll(Map.of("candles", "1", "lit", "false", "waterlogged", "false"));
        } else if (n.endsWith("GLAZED_TERRACOTTA") || m == Material.CARVED_PUMPKIN || m == Material.JACK_O_LANTERN
                || m == Material.WALL_TORCH) {
            p.put("facing", "north");
        } else if (m == Material.FURNACE) {
            p.putAll(Map.of("facing", "north", "lit", "false"));
        } else if (m == Material.CHEST) {
            p.putAll(Map.of("facing", "north", "type", "single", "waterlogged", "false"));
        } else if (m == Material.BARREL) {
            p.putAll(Map.of("facing", "north", "open", "false"));
        } else if (m == Material.LADDER) {
            p.putAll(Map.of("facing", "north", "waterlogged", "false"));
        } else if (m == Material.END_ROD) {
            p.put("facing", "up");
        } else if (m == Material.LIGHT) {
            p.putAll(Map.of("level", "15", "waterlogged", "false"));
        } else if (m == Material.REDSTONE_LAMP) {
            p.put("lit", "false");
        } else if (m == Material.LANTERN) {
            p.putAll(Map.of("hanging", "false", "waterlogged", "false"));
        } else if (m == Material.WATER || m == Material.LAVA) {
            p.put("level", "0");
        }
        return p;
    }

    public Material getMaterial() { return material; }

    /** The item that places this block. */
    public Material getPlacementMaterial() {
        return switch (material) {
            case WALL_TORCH -> Material.TORCH;
            case WATER -> Material.WATER_BUCKET;
            case LAVA -> Material.LAVA_BUCKET;
            // Other materials give themselves, whereas the server names the placing item even when
            // it differs, as with wall signs.
            default -> {
                String n = material.name();
                yield n.endsWith("_WALL_BANNER") ? Material.valueOf(n.replace("_WALL_BANNER", "_BANNER")) : material;
            }
        };
    }

    public String getAsString() {
        StringBuilder b = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (!properties.isEmpty()) {
            b.append('[');
            properties.forEach((k, v) -> b.append(k).append('=').append(v).append(','));
            b.setCharAt(b.length() - 1, ']');
        }
        return b.toString();
    }

    /** Turns the state clockwise by the rotation, as a structure placed turned. */
    public void rotate(StructureRotation rotation) {
        int quarter = rotation.ordinal();
        if (quarter == 0) return;
        TreeMap<String, String> turned = new TreeMap<>(properties);
        String facing = properties.get("facing");
        if (facing != null && HORIZONTAL.contains(facing)) {
            turned.put("facing", HORIZONTAL.get((HORIZONTAL.indexOf(facing) + quarter) % 4));
        }
        String axis = properties.get("axis");
        if (axis != null && quarter % 2 == 1 && !axis.equals("y")) {
            turned.put("axis", axis.equals("x") ? "z" : "x");
        }
        String rot = properties.get("rotation");
        if (rot != null) {
            turned.put("rotation", Integer.toString((Integer.parseInt(rot) + 4 * quarter) % 16));
        }
        if (properties.containsKey("north") && properties.containsKey("west")) {
            for (int i = 0; i < 4; i++) {
                turned.put(HORIZONTAL.get((i + quarter) % 4), properties.get(HORIZONTAL.get(i)));
            }
        }
        properties = turned;
    }

    /**
     * Plain equality here; for parsed data the server's matches compares only the material and the
     * states written in the string.
     */
    public boolean matches(BlockData other) { return equals(other); }

    @Override
    public BlockData clone() {
        try {
            BlockData copy = (BlockData) super.clone();
            copy.properties = new TreeMap<>(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData d && d.material == material && d.properties.equals(properties);
    }

    @Override
    public int hashCode() { return material.hashCode() * 31 + properties.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
