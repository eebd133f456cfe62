package jp.sellavik.atelier.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;

/**
 * The shared atelier and arena areas, each player's own areas of every kind, the players'
 * pending corner picks, and the void worlds opened here. Stored in areas.yml.
 */
public final class RakugakiAreas {

    /** A box in block coordinates, both ends inclusive. */
    public record Box(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

        /**
         * Corners are taken in any order and sorted per axis. The world comes from a.
         */
        static Box of(Location a, Location b) {
            return new Box(
                    a.getWorld().getName(),
                    Math.min(a.getBlockX(), b.getBlockX()),
                    Math.min(a.getBlockY(), b.getBlockY()),
                    Math.min(a.getBlockZ(), b.getBlockZ()),
                    Math.max(a.getBlockX(), b.getBlockX()),
                    Math.max(a.getBlockY(), b.getBlockY()),
                    Math.max(a.getBlockZ(), b.getBlockZ()));
        }

        public int width() {
            // Both ends count, so a box from 10 to 12 is 3 wide.
            return maxX - minX + 1;
        }

        public int height() {
            return maxY - minY + 1;
        }

        public int depth() {
            return maxZ - minZ + 1;
        }

        /**
         * Computed as long so large boxes do not overflow int. For example, 100000 × 384 × 100000
         * is far past 2^31.
         */
        public long volume() {
            return (long) width() * height() * depth();
        }

        /**
         * The bounds are inclusive, so two boxes that share one block layer overlap. A null box or
         * another world never overlaps.
         */
        public boolean overlaps(Box other) {
            return other != null
                    && world.equals(other.world)
                    && minX <= other.maxX
                    && maxX >= other.minX
                    && minY <= other.maxY
                    && maxY >= other.minY
                    && minZ <= other.maxZ
                    && maxZ >= other.minZ;
        }

        public String describe() {
            return world + " (" + minX + ", " + minY + ", " + minZ + ")"
                    + " 〜 (" + maxX + ", " + maxY + ", " + maxZ + ")"
                    + "  横 " + width() + " × 高さ " + height() + " × 奥 " + depth();
        }

        private void write(ConfigurationSection section) {
            section.set("world", world);
            section.set("from", List.of(minX, minY, minZ));
            section.set("to", List.of(maxX, maxY, maxZ));
        }

        private static Box read(ConfigurationSection section) {
            if (section == null) {
                return null;
            }
            List<Integer> from = section.getIntegerList("from");
            List<Integer> to = section.getIntegerList("to");
            String world = section.getString("world");
            // A missing world or a corner list without exactly three numbers reads as no box, and
            // the area counts as unset.
            if (world == null || from.size() != 3 || to.size() != 3) {
                return null;
            }
            return new Box(
                    world, from.get(0), from.get(1), from.get(2), to.get(0), to.get(1), to.get(2));
        }
    }

    private final Plugin plugin;
    private final File file;
    private final YamlConfiguration yaml;

    /** Each player's pending corners from {@code /rkgk area pos1} and {@code pos2}. In memory only. */
    private final Map<UUID, Location[]> picks = new ConcurrentHashMap<>();

    /** The shared areas. */
    private volatile Box atelier;

    private volatile Box arena;

    /** The kinds of area a player can own. */
    public enum Kind {
        ATELIER("アトリエ"),
        ARENA("闘技場"),
        RANCH("牧場");

        private final String label;

        Kind(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /** The setting's name on disk. */
        private String key() {
            return name().toLowerCase();
        }
    }

    /** Each player's own boxes, per kind. */
    private final Map<Kind, Map<UUID, Box>> owned = new EnumMap<>(Kind.class);

    /** Players with an operation in progress. */
    private final Set<UUID> busy = ConcurrentHashMap.newKeySet();

    public RakugakiAreas(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "areas.yml");
        // Without a file, the configuration starts empty; the first save() creates it.
        this.yaml = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        this.atelier = Box.read(yaml.getConfigurationSection("atelier"));
        this.arena = Box.read(yaml.getConfigurationSection("arena"));
        // Every kind gets a map before anything reads it, so ownedOf() never returns null.
        for (Kind kind : Kind.values()) {
            owned.put(kind, new ConcurrentHashMap<>());
        }
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players != null) {
            for (String id : players.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(id);
                    for (Kind kind : Kind.values()) {
                        // The path is players.<uuid>.<kind key>, for example "atelier", "arena" or
                        // "ranch".
                        Box own = Box.read(players.getConfigurationSection(id + "." + kind.key()));
                        if (own != null) {
                            ownedOf(kind).put(uuid, own);
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                    // Not a UUID: skip the entry.
                }
            }
        }
        // Reopen the void worlds made earlier whose saves are still on disk.
        for (String name : yaml.getStringList("void-worlds")) {
            // A listed world is reopened only when it is not loaded yet and some saved data for it
            // is found.
            if (Bukkit.getWorld(name) == null && saved(name)) {
                openVoid(name);
            }
        }
    }

    public Box atelier() {
        return atelier;
    }

    public Box arena() {
        return arena;
    }

    /** This player's own atelier if they have one, else the shared one. */
    public Box atelierFor(UUID playerId) {
        Box own = ownedOf(Kind.ATELIER).get(playerId);
        return own != null ? own : atelier;
    }

    /** The arena analogue of {@link #atelierFor}. */
    public Box arenaFor(UUID playerId) {
        Box own = ownedOf(Kind.ARENA).get(playerId);
        return own != null ? own : arena;
    }

    private Map<UUID, Box> ownedOf(Kind kind) {
        return owned.get(kind);
    }

    /** A read-only view of one kind's boxes. */
    public Map<UUID, Box> allOwn(Kind kind) {
        return Collections.unmodifiableMap(ownedOf(kind));
    }

    /** This player's own box, or null. */
    public Box own(UUID playerId, Kind kind) {
        return ownedOf(kind).get(playerId);
    }

    /** Whether {@code box} is this player's own atelier. */
    public boolean isOwnAtelier(UUID playerId, Box box) {
        return box != null && box.equals(ownedOf(Kind.ATELIER).get(playerId));
    }

    /** Sets and saves the player's box of this kind. */
    public synchronized void setOwn(UUID playerId, Kind kind, Box box) {
        ownedOf(kind).put(playerId, box);
        // createSection replaces any earlier section at this path.
        box.write(yaml.createSection("players." + playerId + "." + kind.key()));
        save();
    }

    /** Removes the player's box of this kind and saves. */
    public synchronized void removeOwn(UUID playerId, Kind kind) {
        ownedOf(kind).remove(playerId);
        yaml.set("players." + playerId + "." + kind.key(), null);
        save();
    }

    /** Where a player's area snapshot is saved: area-snapshots/ in the data folder, named by player and kind. */
    public File snapshotFile(UUID playerId, Kind kind) {
        // The file is named "<uuid>-<kind key>.dat", so each player has one snapshot per kind.
        return new File(plugin.getDataFolder(), "area-snapshots/" + playerId + "-" + kind.key() + ".dat");
    }

    /**
     * Why this box overlaps a shared area or an owned box, or null if it overlaps none. The
     * player's own box of the same kind is ignored.
     */
    public String overlap(Box box, UUID playerId, Kind kind) {
        // The shared areas are checked first. After that, the first owned box hit in Kind order
        // gives the message, including the player's own boxes of other kinds.
        if (box.overlaps(atelier)) {
            return "みんなのアトリエの範囲と重なっています。";
        }
        if (box.overlaps(arena)) {
            return "みんなの闘技場の範囲と重なっています。";
        }
        for (Kind other : Kind.values()) {
        for (Map.Entry<UUID, Box> entry : ownedOf(other).entrySet()) {
            boolean self = entry.getKey().equals(playerId);
            if (self && other == kind) {
                continue;
            }
            if (box.overlaps(entry.getValue())) {
                return self
                        ? "自分の" + other.label() + "の範囲と重なっています。"
                        : "ほかの人の" + other.label() + "の範囲と重なっています。";
            }
        }
        }
        return null;
    }

    /** Marks this player busy; false if they already are. */
    public boolean begin(UUID playerId) {
        // Set.add is atomic, so only one of two concurrent begin calls gets true.
        return busy.add(playerId);
    }

    public void end(UUID playerId) {
        busy.remove(playerId);
    }

    public boolean isBusy(UUID playerId) {
        return busy.contains(playerId);
    }

    /** Records corner 1 or 2 at the block location of {@code at}. */
    public void pick(UUID playerId, int which, Location at) {
        // which must be 1 or 2. The location is snapped to block coordinates.
        picks.computeIfAbsent(playerId, id -> new Location[2])[which - 1] = at.toBlockLocation();
    }

    /** This player's corner, or null if they have not picked it. */
    public Location corner(UUID playerId, int which) {
        Location[] both = picks.get(playerId);
        return both == null ? null : both[which - 1];
    }

    /**
     * Why this player's two corners cannot make a box - a corner is missing, or they are in
     * two different worlds - or null if they can.
     */
    public String selectionProblem(UUID playerId) {
        Location[] both = picks.get(playerId);
        if (both == null || both[0] == null || both[1] == null) {
            return "先に /rkgk area pos1 と /rkgk area pos2 で、範囲の 2 つの角に立って指定してください。";
        }
        if (!both[0].getWorld().equals(both[1].getWorld())) {
            return "2 つの角が別のワールドにあります。同じワールドで指定してください。";
        }
        return null;
    }

    /** A one-block-high box just below the lower of this player's two corners, spanning them in X and Z. */
    public Box selection(UUID playerId) {
        // Call only after selectionProblem has returned null; it does no checks of its own.
        Location[] both = picks.get(playerId);
        Box box = Box.of(both[0], both[1]);
        // The corners are where the player stands, so the floor is the layer below. Corners at y
        // 64 and 70 give a floor at y 63.
        int floor = box.minY() - 1;
        return new Box(box.world(), box.minX(), floor, box.minZ(), box.maxX(), floor, box.maxZ());
    }

    /**
     * A box of the requested size centered on {@code floor} in X and Z, limited to its width
     * and depth, rising {@code height} blocks from its bottom.
     */
    public static Box shape(Box floor, int width, int height, int depth) {
        // Width and depth are capped by the floor, but height is not. An odd leftover puts the
        // extra column on the max side: a floor 20 wide with width 15 starts at minX + 2.
        int w = Math.min(floor.width(), width);
        int d = Math.min(floor.depth(), depth);
        int x = floor.minX() + (floor.width() - w) / 2;
        int z = floor.minZ() + (floor.depth() - d) / 2;
        // The height counts from the floor layer itself, so height 1 is the floor alone.
        return new Box(floor.world(), x, floor.minY(), z, x + w - 1, floor.minY() + height - 1, z + d - 1);
    }

    public synchronized void setAtelier(Box box) {
        atelier = box;
        box.write(yaml.createSection("atelier"));
        save();
    }

    public synchronized void setArena(Box box) {
        arena = box;
        box.write(yaml.createSection("arena"));
        save();
    }

    /** The world a box lives in, if it is loaded. */
    public static World worldOf(Box box) {
        return box == null ? null : Bukkit.getWorld(box.world());
    }

    /**
     * The void world of this name, opened if needed and remembered in areas.yml so it is
     * reopened on start; null if it cannot be opened.
     */
    public synchronized World createVoid(String name) {
        // A world that is already loaded is returned as it is, and its rules and time are not
        // reset.
        World world = Bukkit.getWorld(name);
        if (world == null) {
            if ((world = openVoid(name)) == null) {
                return null;
            }
            // Fixed time and no weather cycle, set only when first opened.
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
            world.setTime(6000L);
        }
        // The name is added only once. areas.yml is saved only when the list grows.
        List<String> names = new ArrayList<>(yaml.getStringList("void-worlds"));
        if (!names.contains(name)) {
            names.add(name);
            yaml.set("void-worlds", names);
            save();
        }
        return world;
    }

    /** Whether a world of this name has saved data on disk. */
    private static boolean saved(String name) {
        // Any of three layouts counts as saved data: a level.dat in the world container, a
        // dimensions folder under the first loaded world, or a region folder beside that world's
        // folder.
        if (new File(Bukkit.getWorldContainer(), name + "/level.dat").isFile()) {
            return true;
        }
        World main = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().getFirst();
        if (main == null) {
            return false;
        }
        File folder = main.getWorldFolder();
        return new File(folder, "dimensions/minecraft/" + name).isDirectory()
                || (folder.getParentFile() != null && new File(folder.getParentFile(), name + "/region").isDirectory());
    }

    /** Opens a void world of this name without structures, or returns null if it cannot. */
    private World openVoid(String name) {
        try {
            // A ChunkGenerator that overrides nothing generates empty chunks.
            World world = new WorldCreator(name)
                    .generator(new ChunkGenerator() {})
                    .generateStructures(false)
                    .createWorld();
            if (world != null) {
                plugin.getLogger().info("空のワールド「" + name + "」を読み込みました。");
            }
            return world;
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("空のワールド「" + name + "」を用意できませんでした（" + ex.getMessage() + "）。");
            return null;
        }
    }

    /**
     * A failed save is only logged. Memory keeps the change, so memory and areas.yml differ until
     * a later save succeeds.
     */
    private void save() {
        try {
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("areas.yml を保存できませんでした: " + ex.getMessage());
        }
    }
}
