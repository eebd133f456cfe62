package jp.sellavik.atelier.progress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.sellavik.atelier.core.CorePart;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Per-player battle tower progress.
 *
 * <p>Clearing floors grows a player's limits: the block budget rises with every
 * floor, the canvas widens every 10 floors, and core parts unlock at fixed
 * floors. Persisted to {@code tower.yml}.
 */
public final class TowerProgress {
    /** The highest floor there is. */
    public static final int TOP_FLOOR = 100;

    private static final int FIRST_SIZE = 5;
    private static final int FIRST_BLOCKS = 15;
    private static final int TRIAL_SIZE = 40;
    private static final int TRIAL_BLOCKS = 3000;

    /**
     * Every CorePart needs an entry: unlocked and unlockFloor unbox the looked-up value.
     */
    private static final Map<CorePart, Integer> PART_UNLOCK = new EnumMap<>(Map.of(
            CorePart.CORE_BODY, 0,
            CorePart.CORE_HEAD, 3,
            CorePart.CORE_ARM, 6,
            CorePart.CORE_LEG, 10,
            CorePart.CORE_WING, 20,
            CorePart.CORE_HORN, 30));

    private final Plugin plugin;
    private final int maxSize;
    private final File file;
    /**
     * Concurrent map because the getters read without the lock, while the writers are
     * synchronized.
     */
    private final Map<UUID, Integer> cleared = new ConcurrentHashMap<>();
    private volatile boolean unlockAll;

    public TowerProgress(Plugin plugin, int maxSize) {
        this.plugin = plugin;
        this.maxSize = maxSize;
        this.file = new File(plugin.getDataFolder(), "tower.yml");
        load();
    }

    /** Highest floor cleared (0 = nothing cleared yet). */
    public int cleared(UUID playerId) {
        return cleared.getOrDefault(playerId, 0);
    }

    /** The floor you play next. */
    public int nextFloor(UUID playerId) {
        return Math.min(TOP_FLOOR, cleared(playerId) + 1);
    }

    /** Canvas size limit for this player. */
    public int canvasSize(UUID playerId) {
        // Unlock-all mode is still capped by the server's maxSize.
        return unlockAll ? Math.min(maxSize, TRIAL_SIZE) : sizeAt(cleared(playerId));
    }

    /** Block budget for this player. */
    public int maxBlocks(UUID playerId) {
        return unlockAll ? TRIAL_BLOCKS : blocksAt(cleared(playerId));
    }

    /** Whether a core part is unlocked for this player. */
    public boolean unlocked(UUID playerId, CorePart part) {
        return unlockedFloors(playerId) >= PART_UNLOCK.get(part);
    }

    private int unlockedFloors(UUID playerId) {
        // With unlock-all on, parts behave as if every floor were cleared.
        return unlockAll? TOP_FLOOR : cleared(playerId);
    }

    /** Whether the unlock-all mode is on. */
    public boolean unlockAll() {
        return unlockAll;
    }

    /** Sets the unlock-all mode. */
    public synchronized void setUnlockAll(boolean on) {
        unlockAll = on;
        save();
    }

    /** Parts unlocked for this player. */
    public Set<CorePart> unlockedParts(UUID playerId) {
        Set<CorePart> parts = EnumSet.noneOf(CorePart.class);
        for (CorePart part : CorePart.values()) {
            if (unlocked(playerId, part)) {
                parts.add(part);
            }
        }
        return parts;
    }

    /** Clears required to first unlock a part; 0 means available from the start. */
    public static int unlockFloor(CorePart part) {
        return PART_UNLOCK.get(part);
    }

    /** A human reason the submission breaches the limits, or null if it's fine. */
    public String check(UUID playerId, int size, int blocks) {
        // Limits are computed fresh on each call, so a win or a mode change takes effect on the
        // next check.
        if (size > canvasSize(playerId)) {
            return "キャンバスの大きさ " + size + " はまだ使えません（今は " + canvasSize(playerId)
                    + " まで）。バトルタワーを進めましょう。";
        }
        if (blocks > maxBlocks(playerId)) {
            return "ブロックが多すぎます（" + blocks + "/" + maxBlocks(playerId)
                    + "）。バトルタワーを進めると増えます。";
        }
        return null;
    }

    /**
     * Clears a floor (raising the floor to at least the one just won) and returns
     * what that unlocked, for a celebration line. Idempotent: hitting an
     * already-cleared floor changes nothing and returns none.
     */
    public synchronized List<String> recordWin(UUID playerId, int floor) {
        int before = cleared(playerId);
        // Floors already cleared change nothing.
        if (floor <= before) {
            return List.of();
        }
        // Floors above TOP_FLOOR count as TOP_FLOOR.
        int after = Math.min(TOP_FLOOR, floor);
        cleared.put(playerId, after);
        save();
        List<String> gained = new ArrayList<>();
        // Example: going from 9 to 10 floors gives 90 - 60 = 30, which includes the 25 bonus at
        // each tenth floor.
        int blocks = blocksAt(after) - blocksAt(before);
        if (blocks > 0) {
            gained.add("使えるブロック +" + blocks + "（" + blocksAt(after) + " 個まで）");
        }
        if (sizeAt(after) > sizeAt(before)) {
            gained.add("キャンバスが " + sizeAt(after) + "×" + sizeAt(after) + "×" + sizeAt(after) + " に広がった！");
        }
        for (CorePart part : CorePart.values()) {
            int at = PART_UNLOCK.get(part);
            // A part is reported only when this win crosses its floor; a jump from 2 to 12 reports
            // head, arm and leg together.
            if (before < at && after >= at) {
                gained.add("部位「" + part.defaultDisplayName() + "」が使えるようになった！");
            }
        }
        return gained;
    }

    /** Sets cleared floors directly (admin). */
    public synchronized void setCleared(UUID playerId, int floors) {
        // Clamped to 0..TOP_FLOOR. Unlike recordWin, this can also lower progress.
        cleared.put(playerId, Math.max(0, Math.min(TOP_FLOOR, floors)));
        save();
    }

    private int sizeAt(int floors) {
        // Example: 0 floors gives 5, 25 floors gives 7, and 100 floors gives 15 unless maxSize is
        // smaller.
        return Math.min(maxSize, FIRST_SIZE + floors / 10);
    }

    /** Block budget at a given number of cleared floors. */
    public static int blocksAt(int floors) {
        // Example: 0 floors gives 15, 10 floors gives 15 + 50 + 25 = 90, and 100 floors gives 15 +
        // 500 + 250 = 765.
        return FIRST_BLOCKS + floors * 5 + (floors / 10) * 25;
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        unlockAll = yaml.getBoolean("unlock-all", false);
        ConfigurationSection section = yaml.getConfigurationSection("cleared");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            try {
                // Stored values are clamped into range. Keys that are not UUIDs are skipped with a
                // warning.
                cleared.put(UUID.fromString(key), Math.max(0, Math.min(TOP_FLOOR, section.getInt(key))));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("タワー記録を読み飛ばしました: " + key);
            }
        }
    }

    /**
     * Rewrites the whole file from memory on every change. A write failure is only logged, and the
     * in-memory state stays.
     */
    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("unlock-all", unlockAll);
        cleared.forEach((id, floors) -> yaml.set("cleared." + id, floors));
        try {
            // Creates the data folder for the first save.
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("タワー記録を保存できませんでした: " + ex.getMessage());
        }
    }
}
