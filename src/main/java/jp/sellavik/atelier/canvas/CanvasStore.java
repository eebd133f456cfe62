/*
 * Saves every open canvas session to canvases.yml in the plugin's data folder and rebuilds the
 * sessions at startup. Each session sits under canvases.<owner id> with its corner, size, limit,
 * frame, counts, label, front, chosen size, role positions grouped by part, plain positions and
 * paint lines, and read undoes what write does. saveSoon folds a burst of changes into one delayed
 * write on the global region scheduler, while save writes at once. Each save rewrites the whole
 * file from the sessions passed in, so a session left out of that collection is gone from the
 * file.
 */
package jp.sellavik.atelier.canvas;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import jp.sellavik.atelier.core.CorePart;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * 開いているキャンバスの台帳（canvases.yml）。
 *
 * <p>オーナーごとに区画・ブロック数上限・枠素材・配置数・名前・前の向き・選んだ大きさ、
 * 部位割当とプレーン印、面ペイントを持ち、再起動をまたいでセッションを戻す。
 */
public final class CanvasStore {

    /** Ticks a delayed save waits, so a burst of changes is written once. */
    private static final long SAVE_DELAY = 40L;

    private final Plugin plugin;
    /**
     * Used only by read, for an entry that has no max-blocks key.
     */
    private final double blockLimitRatio;
    /**
     * Fallback frame for an entry whose stored frame name is missing or is not a known Material.
     */
    private final Material frameMaterial;
    private final File file;
    /**
     * True from the moment a delayed save is scheduled until that save starts, so at most one
     * delayed save waits at a time.
     */
    private final AtomicBoolean queued = new AtomicBoolean();

    public CanvasStore(Plugin plugin, double blockLimitRatio, Material frameMaterial) {
        this.plugin = plugin;
        this.blockLimitRatio = blockLimitRatio;
        this.frameMaterial = frameMaterial;
        this.file = new File(plugin.getDataFolder(), "canvases.yml");
    }

    /** 保存されたセッションを 1 枚ずつ渡す。 */
    public void loadInto(Consumer<CanvasSession> register) {
        // With no file yet, there is nothing to restore.
        if (!file.isFile()) {
            return;
        }
        ConfigurationSection all = YamlConfiguration.loadConfiguration(file).getConfigurationSection("canvases");
        // Saving an empty collection writes no canvases section, so this case comes from a file
        // written with no open canvases.
        if (all == null) {
            return;
        }
        for (String key : all.getKeys(false)) {
            try {
                // A malformed owner key, an empty or malformed world id, or an unknown part name
                // all throw IllegalArgumentException, so any of them drops only this entry.
                register.accept(read(UUID.fromString(key), all.getConfigurationSection(key)));
            } catch (IllegalArgumentException ex) {
                // A broken entry is skipped so the other canvases still come back.
                plugin.getLogger().warning("キャンバスの台帳を読み飛ばしました: " + key);
            }
        }
    }

    /** 少し待ってから台帳を保存する。待っている間の変更は 1 回の保存にまとめる。 */
    public void saveSoon(Supplier<Collection<CanvasSession>> sessions) {
        // Calls made while a save is already waiting return here; their changes are still written,
        // because the supplier is read only when the task runs.
        if (!queued.compareAndSet(false, true)) {
            return;
        }
        // 40 ticks is two seconds at the normal 20 ticks per second.
        plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, task -> {
            // Cleared before the save, so a change made while writing queues another save.
            queued.set(false);
            // The sessions come from the supplier now, so the write holds the state at save time,
            // not the state when the save was queued.
            save(sessions.get());
        }, SAVE_DELAY);
    }

    /** 台帳をすぐに保存する（書き終えてから戻る）。 */
    public synchronized void save(Collection<CanvasSession> sessions) {
        // A fresh configuration each time means nothing from the old file survives unless it is
        // written again.
        YamlConfiguration yaml = new YamlConfiguration();
        for (CanvasSession session : sessions) {
            // Keyed by owner, so two sessions with the same owner leave only the later one.
            write(yaml, "canvases." + session.ownerId(), session);
        }
        try {
            // Creates the data folder on the first save; if that fails, yaml.save throws the
            // IOException handled below.
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException ex) {
            // The failure is only logged; callers of save and saveSoon are not told.
            plugin.getLogger().warning("キャンバスの台帳を保存できませんでした: " + ex.getMessage());
        }
    }

    private static void write(YamlConfiguration yaml, String path, CanvasSession session) {
        CanvasBounds bounds = session.bounds();
        yaml.set(path + ".world", bounds.worldId().toString());
        yaml.set(path + ".x", bounds.minX());
        yaml.set(path + ".y", bounds.minY());
        yaml.set(path + ".z", bounds.minZ());
        yaml.set(path + ".size", bounds.size());
        yaml.set(path + ".max-blocks", session.maxBlocks());
        yaml.set(path + ".frame", session.frameMaterial().name());
        yaml.set(path + ".placed", session.placedCount());
        yaml.set(path + ".label", session.label());
        yaml.set(path + ".front", session.front());
        yaml.set(path + ".chosen-size", session.chosenSize());
        // Turns position→part into part→positions, so each part is stored as one YAML list of
        // longs under roles.
        Map<String, List<Long>> roles = new HashMap<>();
        session.rolesSnapshot().forEach((pos, part) ->
                roles.computeIfAbsent(part.name(), k -> new ArrayList<>()).add(pos));
        roles.forEach((part, positions) -> yaml.set(path + ".roles." + part, positions));
        yaml.set(path + ".plain", new ArrayList<>(session.plainSnapshot()));
        // Paint is kept relative to the canvas corner, as in saved drawings.
        CanvasPaint relative = new CanvasPaint();
        // The corner is subtracted here, and read passes the same corner back to load.
        relative.copyFrom(session.paint(), -bounds.minX(), -bounds.minY(), -bounds.minZ());
        List<String> paint = new ArrayList<>();
        for (CanvasPaint.Face face : relative.faces()) {
            paint.add(face.line());
        }
        yaml.set(path + ".paint", paint);
    }

    private CanvasSession read(UUID ownerId, ConfigurationSection section) {
        // A missing world gives an empty string, which UUID.fromString rejects, so loadInto skips
        // the entry; missing coordinates read as 0.
        CanvasBounds bounds = new CanvasBounds(UUID.fromString(section.getString("world", "")),
                section.getInt("x"), section.getInt("y"), section.getInt("z"), section.getInt("size"));
        Material stored = Material.getMaterial(section.getString("frame", ""));
        Material frame = stored != null ? stored : frameMaterial;
        int placed = section.getInt("placed");
        CanvasSession session;
        // With a stored limit, the session comes back with it and the placed count; without one,
        // it gets a new limit from the ratio and then the count.
        if (section.contains("max-blocks")) {
            session = CanvasSession.restore(ownerId, bounds, section.getInt("max-blocks"), frame, placed);
        } else {
            // Without a stored limit the configured share of the volume applies.
            session = CanvasSession.create(ownerId, bounds, blockLimitRatio, frame);
            session.setCount(placed);
        }
        session.setLabel(section.getString("label"));
        // Missing keys read as 0 here and as null for the label.
        session.setFront(section.getInt("front"));
        session.setChosenSize(section.getInt("chosen-size"));
        Map<Long, CorePart> roles = new HashMap<>();
        ConfigurationSection roleSection = section.getConfigurationSection("roles");
        if (roleSection != null) {
            for (String part : roleSection.getKeys(false)) {
                // valueOf throws for an unknown part name, which makes loadInto drop the whole
                // entry.
                CorePart role = CorePart.valueOf(part);
                for (long pos : roleSection.getLongList(part)) {
                    roles.put(pos, role);
                }
            }
        }
        // A missing plain list reads as empty, so an entry without it has no plain marks.
        session.restoreTags(roles, section.getLongList("plain"));
        for (String line : section.getStringList("paint")) {
            CanvasPaint.Face face = CanvasPaint.parse(line);
            // Lines that parse returns null for are skipped, and the rest of the paint still
            // loads.
            if (face != null) {
                session.paint().load(face, bounds.minX(), bounds.minY(), bounds.minZ());
            }
        }
        return session;
    }
}
