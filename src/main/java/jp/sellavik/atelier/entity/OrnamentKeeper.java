/*
 * Keeps figures as ornaments: each is a set of BlockDisplay entities spawned at a block centre,
 * and that block is held as a barrier. Every ornament has a random UUID string id mapped to a
 * Saved record; the whole map is rewritten to ornaments.yml after each change and read back by the
 * constructor. attach and restore put an ornament into the world, and give turns it into a tagged
 * glass item while keeping its entry as unplaced. ensureChunk and reconcile rebuild barriers,
 * ledger marks and displays when a chunk and its entities load, and OrnamentBlocks mirrors the
 * positions of placed entries.
 */
package jp.sellavik.atelier.entity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.sellavik.atelier.scan.FigureBoxes;
import jp.sellavik.atelier.scan.FigureVoxel;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 個体を BlockDisplay のボクセルで台に飾る置物として扱う。
 *
 * <p>置く・持ち出す・戻すの入口を持ち、置かれた状態は {@code ornaments.yml} に保存する。
 */
public final class OrnamentKeeper {

    private final Plugin plugin;
    /**
     * itemKey stores the ornament id on an item, displayKey stores the id on each display entity,
     * and styleKey marks displays made by spawnDisplays; reconcile rebuilds any display that lacks
     * styleKey.
     */
    private final NamespacedKey itemKey;
    private final NamespacedKey styleKey;
    private final NamespacedKey displayKey;
    private final File file;

    /**
     * Entries are keyed by id and stay after give with placed set to false, so the item can later
     * be restored; no method here removes an entry.
     */
    private final Map<String, Saved> saved = new HashMap<>();

    public OrnamentKeeper(Plugin plugin) {
        this.plugin = plugin;
        this.itemKey = new NamespacedKey(plugin, "ornament_item");
        this.displayKey = new NamespacedKey(plugin, "ornament_display");
        this.styleKey = new NamespacedKey(plugin, "ornament_style");
        this.file = new File(plugin.getDataFolder(), "ornaments.yml");
        // Loading in the constructor marks every placed entry in OrnamentBlocks as soon as the
        // keeper exists.
        load();
    }

    public NamespacedKey displayKey() {
        return displayKey;
    }

    /** その座標に置かれている置物の id。無ければ空文字。 */
    public String idAt(Location base) {
        String found = findId(base.getWorld().getUID(), base.getBlockX(), base.getBlockY(), base.getBlockZ());
        return found == null ? "" : found;
    }

    /** 台に置物を据える。すぐ描画し、世界は barrier の見えない壁にする。 */
    public void attach(World world, int x, int y, int z, float scale, int span, int quarter,
            String label, List<FigureVoxel> voxels) {
        String id = UUID.randomUUID().toString();
        saved.put(id,
                new Saved(world.getUID(), x, y, z, scale, span, quarter, label, List.copyOf(voxels), true));
        // The position is marked before placeSolid because its one-tick check re-sets the barrier
        // only for marked positions; the file is written before the world changes.
        OrnamentBlocks.mark(world.getUID(), x, y, z);
        store();
        placeSolid(world, x, y, z);
        spawnDisplays(world, new Location(world, x + 0.5, y, z + 0.5), id, saved.get(id));
    }

    /** 登録済みの座標にあり、置物のブロックであるか。 */
    public boolean isOrnament(Block block) {
        // The ledger and the block type must both agree; a marked position holding anything other
        // than glass or barrier does not count.
        return OrnamentBlocks.is(block) && (block.getType() == Material.GLASS
                || block.getType() == Material.BARRIER);
    }

    /** ブロックにある置物をアイテムにして返す。置物でなければ null。 */
    public ItemStack item(Block block) {
        String id = findId(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        if (id == null) {
            return null;
        }
        // The ornament is identified by the id stored under itemKey, which itemId reads back; the
        // name comes from the saved label.
        ItemStack item = new ItemStack(Material.GLASS);
        ItemMeta meta = item.getItemMeta();
        String label = saved.get(id).label();
        meta.displayName(Component.text(label));
        meta.lore(List.of(Component.text("ラクガキの置物")));
        meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, id);
        item.setItemMeta(meta);
        return item;
    }

    /** 置物アイテムの id。置物でなければ null。 */
    public String itemId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer()
                .get(itemKey, PersistentDataType.STRING);
    }

    /** ブロックとディスプレイを除去し、置物をプレイヤーのメインハンドに持たせる。 */
    public void give(Player player, Block block) {
        ItemStack item = item(block);
        if (item == null) {
            return;
        }
        String id = findId(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        removeDisplays(block, id);
        OrnamentBlocks.clear(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        Saved current = saved.get(id);
        if (current != null) {
            // The entry is kept with placed set to false, so findId stops matching it while
            // restore can still find it by id.
            saved.put(id, new Saved(current.worldId(), current.x(), current.y(), current.z(),
                    current.scale(), current.span(), current.quarter(), current.label(),
                    current.voxels(), false));
            store();
        }
        block.setType(Material.AIR, false);
        player.sendBlockDamage(block.getLocation(), 0f);
        ItemStack holding = player.getInventory().getItemInMainHand();
        // Whatever was held moves into the inventory, and any part that addItem cannot fit is
        // dropped at the player's feet.
        player.getInventory().setItemInMainHand(item);
        if (holding != null && !holding.getType().isAir()) {
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(holding);
            for (ItemStack extra : leftover.values()) {
                player.getWorld().dropItem(player.getLocation(), extra);
            }
        }
    }

    /**
     * 保存済みの置物を指定の座標と向きで置き直す。
     *
     * @return 置物が見つかり置き直したとき true
     */
    public boolean restore(World world, int x, int y, int z, String id, int quarter) {
        Saved pieces = saved.get(id);
        if (pieces == null) {
            return false;
        }
        OrnamentBlocks.clear(pieces.worldId(), pieces.x(), pieces.y(), pieces.z());
        // A still placed entry also leaves its old barrier and displays, cleared on their region.
        World oldWorld = Bukkit.getWorld(pieces.worldId());
        if (pieces.placed() && oldWorld != null) {
            Block old = oldWorld.getBlockAt(pieces.x(), pieces.y(), pieces.z());
            // x >> 4 floors to the chunk index, so x = -1 gives -1 and x = 17 gives 1; the old
            // block's cleanup is handed to the region scheduler for that chunk.
            plugin.getServer().getRegionScheduler().execute(plugin, oldWorld, pieces.x() >> 4, pieces.z() >> 4, () -> {
                removeDisplays(old, id);
                old.setType(Material.AIR, false);
            });
        }
        // Scale, span, label and voxels carry over, while world, position and quarter come from
        // the call, and the entry is placed again.
        Saved moved = new Saved(world.getUID(), x, y, z, pieces.scale(), pieces.span(), quarter,
                pieces.label(), pieces.voxels(), true);
        saved.put(id, moved);
        OrnamentBlocks.mark(world.getUID(), x, y, z);
        store();
        placeSolid(world, x, y, z);
        spawnDisplays(world, new Location(world, x + 0.5, y, z + 0.5), id, moved);
        return true;
    }

    /** 置物の座標に barrier を敷き、1 tick 後にもまだ置物なら敷き直す。 */
    private void placeSolid(World world, int x, int y, int z) {
        // The first set runs with physics off. The delayed pass re-sets the barrier only while the
        // ledger still marks the position, so a change to the block during that tick is
        // overwritten, but a position cleared by give is left alone.
        world.getBlockAt(x, y, z).setType(Material.BARRIER, false);
        plugin.getServer().getRegionScheduler().runDelayed(plugin, world, x >> 4, z >> 4, task -> {
            if (OrnamentBlocks.is(world.getBlockAt(x, y, z))) {
                world.getBlockAt(x, y, z).setType(Material.BARRIER, false);
            }
        }, 1L);
    }

    /** チャンク内の置かれた置物について barrier と台帳の登録を戻す。 */
    public void ensureChunk(Chunk chunk) {
        // Every saved entry is checked, keeping only placed ones in this world whose chunk
        // coordinates, x >> 4 and z >> 4, match this chunk.
        UUID worldId = chunk.getWorld().getUID();
        for (Saved pieces : saved.values()) {
            if (!pieces.placed() || !pieces.worldId().equals(worldId)
                    || pieces.x() >> 4 != chunk.getX() || pieces.z() >> 4 != chunk.getZ()) {
                continue;
            }
            Block block = chunk.getWorld().getBlockAt(pieces.x(), pieces.y(), pieces.z());
            if (block.getType() != Material.BARRIER) {
                block.setType(Material.BARRIER, false);
            }
            OrnamentBlocks.mark(worldId, pieces.x(), pieces.y(), pieces.z());
        }
    }

    /**
     * 読み込まれたディスプレイを保存内容と突き合わせる。
     *
     * <p>置かれていない置物のディスプレイは消し、数が合わないか旧式のものは作り直す。
     * ディスプレイの無いこのチャンクの置物は新たに出す。
     */
    public void reconcile(Chunk chunk, List<Entity> loaded) {
        // Loaded entities are grouped by their displayKey id; entities without that tag are
        // ignored.
        Map<String, List<Entity>> displays = new HashMap<>();
        for (Entity entity : loaded) {
            String id = entity.getPersistentDataContainer().get(displayKey, PersistentDataType.STRING);
            if (id != null) {
                displays.computeIfAbsent(id, key -> new ArrayList<>()).add(entity);
            }
        }
        UUID worldId = chunk.getWorld().getUID();
        Set<String> stale = new HashSet<>();
        for (Map.Entry<String, List<Entity>> displayed : displays.entrySet()) {
            Saved pieces = saved.get(displayed.getKey());
            List<Entity> shown = displayed.getValue();
            // Displays for unknown ids, or for ornaments taken as items, are removed outright.
            if (pieces == null || !pieces.placed()) {
                shown.forEach(Entity::remove);
                continue;
            }
            // One display is expected per box from FigureBoxes.merge. For example, if merge yields
            // 5 boxes but only 4 displays loaded, all 4 are removed and the id is marked stale, so
            // the loop below spawns 5 anew.
            int needed = FigureBoxes.merge(pieces.voxels()).size();
            boolean legacy = shown.stream().anyMatch(e -> !e.getPersistentDataContainer()
                    .has(styleKey, PersistentDataType.BYTE));
            if (shown.size() != needed || legacy) {
                shown.forEach(Entity::remove);
                stale.add(displayed.getKey());
            }
        }
        // Placed entries in this chunk are spawned when none of their displays loaded, or when
        // theirs were just removed as stale.
        for (Map.Entry<String, Saved> entry : saved.entrySet()) {
            Saved pieces = entry.getValue();
            if (pieces.placed() && pieces.worldId().equals(worldId)
                    && pieces.x() >> 4 == chunk.getX() && pieces.z() >> 4 == chunk.getZ()
                    && (!displays.containsKey(entry.getKey()) || stale.contains(entry.getKey()))) {
                spawnDisplays(chunk.getWorld(),
                        new Location(chunk.getWorld(), pieces.x() + 0.5, pieces.y(), pieces.z() + 0.5),
                        entry.getKey(), pieces);
            }
        }
    }

    private void spawnDisplays(World world, Location base, String id, Saved pieces) {
        float scale = pieces.scale();
        int span = pieces.span();
        int quarter = pieces.quarter();
        // Each merged box is turned by span and quarter before use, and its block data is turned
        // by the same quarter.
        for (FigureBoxes.Box raw : FigureBoxes.merge(pieces.voxels())) {
            FigureBoxes.Box box = raw.turned(span, quarter);
            FigureVoxel voxel = box.voxel();
            world.spawn(base, BlockDisplay.class, display -> {
                display.setBlock(voxel.blockData(quarter));
                // base is the block centre, so -0.5 shifts x and z back to the corner before
                // scaling. With scale 0.25, a box at x = 2 sits at -0.5 + 0.5 = 0, and a box 4
                // wide spans 1 block; both rotations are identity.
                display.setTransformation(new Transformation(
                        new Vector3f(-0.5f + box.x() * scale, box.y() * scale, -0.5f + box.z() * scale),
                        new Quaternionf(),
                        new Vector3f(box.w() * scale, box.h() * scale, box.d() * scale),
                        new Quaternionf()));
                // Persistent displays are saved with the chunk, which is why reconcile checks them
                // on load; the id and style tags let it tell them apart.
                display.setPersistent(true);
                display.getPersistentDataContainer().set(displayKey, PersistentDataType.STRING, id);
                display.getPersistentDataContainer().set(styleKey, PersistentDataType.BYTE, (byte) 2);
                display.setViewRange(0.5f);
            });
        }
    }

    private void removeDisplays(Block block, String id) {
        Location base = block.getLocation().add(0.5, 0, 0.5);
        // Only entities in the block's own chunk, within 0.2 blocks of the base (0.04 squared) and
        // tagged with this id, are removed; every display spawns exactly at the base, with its
        // offset held in the transformation.
        for (Entity entity : block.getChunk().getEntities()) {
            if (entity.getLocation().distanceSquared(base) > 0.04) {
                continue;
            }
            String found = entity.getPersistentDataContainer().get(displayKey, PersistentDataType.STRING);
            if (id.equals(found)) {
                entity.remove();
            }
        }
    }

    private void load() {
        // A missing file, or a file without an ornaments section, leaves the map empty.
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = yaml.getConfigurationSection("ornaments");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            String path = "ornaments." + id;
            List<FigureVoxel> voxels = new ArrayList<>();
            for (String line : yaml.getStringList(path + ".voxels")) {
                FigureVoxel voxel = FigureVoxel.parse(line);
                if (voxel != null) {
                    voxels.add(voxel);
                }
            }
            // Numeric fields default to 0 when absent, the label defaults to a fixed text and
            // placed defaults to true; world must be a UUID string for UUID.fromString.
            Saved pieces = new Saved(UUID.fromString(yaml.getString(path + ".world")),
                    yaml.getInt(path + ".x"),
                    yaml.getInt(path + ".y"),
                    yaml.getInt(path + ".z"),
                    (float) yaml.getDouble(path + ".scale"),
                    yaml.getInt(path + ".span"),
                    yaml.getInt(path + ".quarter"),
                    yaml.getString(path + ".label", "ラクガキの置物"),
                    voxels,
                    yaml.getBoolean(path + ".placed", true));
            saved.put(id, pieces);
            if (pieces.placed()) {
                OrnamentBlocks.mark(pieces.worldId(), pieces.x(), pieces.y(), pieces.z());
            }
        }
    }

    private String findId(UUID worldId, int x, int y, int z) {
        for (Map.Entry<String, Saved> entry : saved.entrySet()) {
            Saved pieces = entry.getValue();
            // The first placed entry at this exact block wins, and entries held as items never
            // match.
            if (pieces.placed() && pieces.worldId().equals(worldId)
                    && pieces.x() == x && pieces.y() == y && pieces.z() == z) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void store() {
        // The file is rebuilt from the whole map each time, so after a successful save it matches
        // memory.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<String, Saved> entry : saved.entrySet()) {
            Saved pieces = entry.getValue();
            String path = "ornaments." + entry.getKey();
            yaml.set(path + ".world", pieces.worldId().toString());
            yaml.set(path + ".x", pieces.x());
            yaml.set(path + ".y", pieces.y());
            yaml.set(path + ".z", pieces.z());
            yaml.set(path + ".scale", pieces.scale());
            yaml.set(path + ".span", pieces.span());
            yaml.set(path + ".quarter", pieces.quarter());
            yaml.set(path + ".label", pieces.label());
            yaml.set(path + ".placed", pieces.placed());
            // Each voxel becomes one text line from line(), the same form that load passes to
            // FigureVoxel.parse.
            List<String> lines = new ArrayList<>(pieces.voxels().size());
            for (FigureVoxel voxel : pieces.voxels()) {
                lines.add(voxel.line());
            }
            yaml.set(path + ".voxels", lines);
        }
        try {
            // A failed write is logged and not retried, and the in-memory map keeps the change.
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("置物の保存に失敗しました: " + e.getMessage());
        }
    }

    /**
     * placed set to false means the ornament is currently an item; quarter and span drive the turn
     * in spawnDisplays.
     */
    private record Saved(UUID worldId, int x, int y, int z, float scale, int span, int quarter,
                          String label, List<FigureVoxel> voxels, boolean placed) {
    }
}
