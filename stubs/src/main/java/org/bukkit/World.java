// Stand-in of the Paper API for running the plugin here; not the real server.
// A world keeps its changed blocks and its entities; unchanged blocks come from a flat plain (grass at
// y -61) or, with a generator, from nothing. save() writes the changed blocks to level.dat in its folder,
// and what chests hold to chests.yml.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    private final String name;
    private final UUID uid;
    private final File folder;
    private final boolean empty;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Map<Long, BlockState> tiles = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Set<Long> loaded = new HashSet<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private long time = 6000;
    private boolean storm;
    private boolean thundering;

    public World(String name, File folder, ChunkGenerator generator) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.folder = folder;
        this.empty = generator != null;
        load();
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public File getWorldFolder() { return folder; }
    /**
     * These bounds are fixed here, while on the server they come from the world's dimension type.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return new Location(this, 0.5, empty ? 64 : -60, 0.5); }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time % 24000; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    public <T> boolean setGameRule(GameRule<T> rule, T value) { rules.put(rule, value); return true; }

    // ---- blocks ----

    public static long key(int x, int y, int z) {
        return ((long) x & 0x7FFFFFF) | (((long) z & 0x7FFFFFF) << 27) | ((long) y << 54);
    }

    public Block getBlockAt(int x, int y, int z) {
        loadChunk(x >> 4, z >> 4);
        return new Block(this, x, y, z);
    }


    /** Host side: the state of a block. */
    public BlockData data(int x, int y, int z) {
        BlockData d = blocks.get(key(x, y, z));
        if (d != null) return d;
        Material m = Material.AIR;
        if (!empty && y >= -64 && y <= -61) {
            m = y == -64 ? Material.BEDROCK : y == -61 ? Material.GRASS_BLOCK : Material.DIRT;
        }
        return m.createBlockData();
    }

    /** Host side: sets the state of a block; a new state drops the block's tile data. */
    public void setData(int x, int y, int z, BlockData data) {
        long k = key(x, y, z);
        if (!data.getMaterial().equals(data(x, y, z).getMaterial())) tiles.remove(k);
        blocks.put(k, data.clone());
    }

    /** Host side: the tile data (containers, persistent data) of a block, made on first use. */
    public BlockState tile(Block block) {
        return tiles.computeIfAbsent(key(block.getX(), block.getY(), block.getZ()), k -> BlockState.create(block));
    }

    /** Host side: every kept tile state. */
    public List<BlockState> tiles() { return List.copyOf(tiles.values()); }

    public int getHighestBlockYAt(int x, int z) {
        int top = getMinHeight();
        for (Map.Entry<Long, BlockData> e : blocks.entrySet()) {
            long k = e.getKey();
            int bx = (int) (k << 37 >> 37), bz = (int) (k << 10 >> 37), by = (int) (k >> 54);
            if (bx == x && bz == z && !e.getValue().getMaterial().isAir()) top = Math.max(top, by);
        }
        if (!empty) top = Math.max(top, data(x, -61, z).getMaterial().isAir() ? top : -61);
        return top;
    }

    /** Walks the blocks along the ray and stops at the first one that is not passable, at the face it enters. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassable) {
        Vector dir = direction.clone().normalize();
        double[] o = {start.getX(), start.getY(), start.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        int[] cell = {start.getBlockX(), start.getBlockY(), start.getBlockZ()};
        int[] step = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            delta[i] = d[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d[i]);
            double edge = step[i] > 0 ? cell[i] + 1 - o[i] : o[i] - cell[i];
            next[i] = d[i] == 0 ? Double.POSITIVE_INFINITY : edge * delta[i];
        }
        BlockFace[][] faces = {{BlockFace.EAST, BlockFace.WEST}, {BlockFace.UP, BlockFace.DOWN}, {BlockFace.SOUTH, BlockFace.NORTH}};
        double t = 0;
        BlockFace face = BlockFace.SELF;
        while (t <= maxDistance) {
            Material m = data(cell[0], cell[1], cell[2]).getMaterial();
            // Fluids always pass here whatever the fluid mode, and each other block counts as a
            // full cube, while on the server the other fluid modes stop at fluids and hits follow
            // the blocks' real collision shapes.
            boolean passable = m.isAir() || m == Material.WATER || m == Material.LAVA || m == Material.LIGHT
                    || ignorePassable && !m.isSolid();
            if (!passable) {
                Vector at = new Vector(o[0] + d[0] * t, o[1] + d[1] * t, o[2] + d[2] * t);
                return new RayTraceResult(at, getBlockAt(cell[0], cell[1], cell[2]), face);
            }
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[axis];
            next[axis] += delta[axis];
            cell[axis] += step[axis];
            face = faces[axis][step[axis] > 0 ? 1 : 0];
        }
        return null;
    }

    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        return rayTraceBlocks(start, direction, maxDistance, FluidCollisionMode.NEVER, false);
    }

    // ---- chunks ----

    public Chunk getChunkAt(int x, int z) {
        loadChunk(x, z);
        return new Chunk(this, x, z);
    }

    public boolean isChunkLoaded(int x, int z) { return loaded.contains(key(x, 0, z)); }

    public Chunk[] getLoadedChunks() {
        return loaded.stream().map(k -> new Chunk(this, (int) (k << 37 >> 37), (int) (k << 10 >> 37))).toArray(Chunk[]::new);
    }

    /** Host side: loads a chunk, telling the plugins as the server does. */
    public void loadChunk(int x, int z) {
        if (loaded.add(key(x, 0, z))) {
            Chunk chunk = new Chunk(this, x, z);
            // Each load is reported as not new here, while the server marks a chunk as new on the
            // load that first generates it.
            Bukkit.getServer().getPluginManager().callEvent(new ChunkLoadEvent(chunk, false));
            Bukkit.getServer().getPluginManager().callEvent(new EntitiesLoadEvent(chunk, chunk.entities()));
        }
    }

    // ---- entities ----

    public List<Entity> getEntities() { return List.copyOf(entities.values()); }
    public Entity getEntity(UUID id) { return entities.get(id); }

    public List<Player> getPlayers() {
        return Bukkit.getServer().getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : everything()) if (type.isInstance(e)) out.add((T) e);
        return out;
    }

    private List<Entity> everything() {
        List<Entity> all = new ArrayList<>(entities.values());
        all.addAll(getPlayers());
        return all;
    }

    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        return getNearbyEntities(at, dx, dy, dz, e -> true);
    }

    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : everything()) {
            Location l = e.getLocation();
            // Only the entity's position is tested here, while Bukkit keeps the entities whose
            // bounding boxes overlap the box around the location.
            if (Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy
                    && Math.abs(l.getZ() - at.getZ()) <= dz && filter.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> before) {
        try {
            T entity = type.getDeclaredConstructor().newInstance();
            entity.place(at.clone());
            if (before != null) before.accept(entity);
            loadChunk(at.getBlockX() >> 4, at.getBlockZ() >> 4);
            entities.put(entity.getUniqueId(), entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot spawn " + type.getSimpleName(), e);
        }
    }

    public <T extends Entity> T spawn(Location at, Class<T> type) { return spawn(at, type, null); }

    public org.bukkit.entity.Item dropItem(Location at, org.bukkit.inventory.ItemStack item) {
        return spawn(at, org.bukkit.entity.Item.class, e -> e.setItemStack(item));
    }

    /**
     * There is no random offset here, while Bukkit drops the item slightly off the location.
     */
    public org.bukkit.entity.Item dropItemNaturally(Location at, org.bukkit.inventory.ItemStack item) { return dropItem(at, item); }

    public Entity spawnEntity(Location at, EntityType type) { return spawn(at, type.getEntityClass()); }

    /** Host side: an entity that moved in from another world, or left this one. */
    public void adopt(Entity entity) { if (!(entity instanceof Player)) entities.put(entity.getUniqueId(), entity); }
    public void forget(Entity entity) { entities.remove(entity.getUniqueId()); }

    /** Host side: one tick of the world: its clock and its entities. */
    public void tick() {
        if (!Boolean.FALSE.equals(rules.get(GameRule.DO_DAYLIGHT_CYCLE))) time = (time + 1) % 24000;
        for (Entity e : List.copyOf(entities.values())) {
            if (e.isValid()) e.tick();
        }
    }

    // ---- effects: nothing to show here ----

    public void spawnParticle(Particle particle, Location at, int count) { }
    /**
     * These effect methods do nothing here, while the server shows the particles, sounds and
     * lightning to players nearby.
     */
    public void spawnParticle(Particle particle, Location at, int count, double ox, double oy, double oz, double extra) { }
    public void playSound(Location at, Sound sound, float volume, float pitch) { }
    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) { }
    public void playSound(Entity at, Sound sound, float volume, float pitch) { }
    public void strikeLightningEffect(Location at) { }

    // ---- saving ----

    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add(empty ? "empty" : "flat");
        blocks.forEach((k, d) -> lines.add((int) (k << 37 >> 37) + " " + (int) (k >> 54) + " " + (int) (k << 10 >> 37)
                + " " + d.getAsString()));
        YamlConfiguration chests = new YamlConfiguration();
        for (BlockState tile : tiles.values()) {
            if (!(tile instanceof Chest chest)) continue;
            ItemStack[] items = chest.getInventory().getContents();
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) chests.set(tile.getX() + "," + tile.getY() + "," + tile.getZ() + "." + i, items[i]);
            }
        }
        try {
            Files.createDirectories(folder.toPath());
            Files.write(new File(folder, "level.dat").toPath(), lines, StandardCharsets.UTF_8);
            chests.save(new File(folder, "chests.yml"));
        } catch (IOException e) {
            throw new IllegalStateException("could not save world " + name, e);
        }
    }

    private void load() {
        File level = new File(folder, "level.dat");
        if (!level.isFile()) {
            save();
            return;
        }
        try {
            for (String line : Files.readAllLines(level.toPath(), StandardCharsets.UTF_8)) {
                String[] p = line.split(" ", 4);
                if (p.length == 4) {
                    blocks.put(key(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])), BlockData.parse(p[3]));
                }
            }
            // Chests get their contents back; the block is made directly so that no chunk counts as loaded yet.
            YamlConfiguration chests = YamlConfiguration.loadConfiguration(new File(folder, "chests.yml"));
            for (String at : chests.getKeys(false)) {
                String[] c = at.split(",");
                if (!(tile(new Block(this, Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]))) instanceof Chest chest)) continue;
                for (String slot : chests.getConfigurationSection(at).getKeys(false)) {
                    chest.getInventory().setItem(Integer.parseInt(slot), chests.getItemStack(at + "." + slot));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not load world " + name, e);
        }
    }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
