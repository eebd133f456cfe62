package jp.sellavik.atelier.canvas;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import jp.sellavik.atelier.config.RakugakiAreas;
import jp.sellavik.atelier.config.RakugakiSettings;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Assigning building sites for canvases: centered in a player's own atelier
 * area, or one cell of the shared {@code atelier} area's grid, which is laid
 * out in cells of the configured spacing. Shared cells are remembered per
 * player in {@code atelier-plots.yml}.
 */
public final class AtelierPlots {

    /** Offset of a shared-grid canvas from its cell's corner. */
    private static final int PAD = 5;

    private final Plugin plugin;
    private final RakugakiSettings settings;
    private final RakugakiAreas areas;
    private final File file;
    private final YamlConfiguration yaml;

    public AtelierPlots(Plugin plugin, RakugakiSettings settings, RakugakiAreas areas) {
        this.plugin = plugin;
        this.settings = settings;
        this.areas = areas;
        this.file = new File(plugin.getDataFolder(), "atelier-plots.yml");
        // Loads earlier assignments when the file exists, so slots survive restarts.
        this.yaml = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
    }

    /** The world of the configured atelier area. */
    public World world() {
        return RakugakiAreas.worldOf(areas.atelier());
    }

    /** The world a PLAYER's atelier lives in - their own area wins. */
    public World world(UUID playerId) {
        return RakugakiAreas.worldOf(areas.atelierFor(playerId));
    }

    /** Side room left around the canvas on each horizontal side, and above it. */
    private static final int EDGE = 4;

    /**
     * The smallest area that holds a [size]-cubed canvas, as width, height
     * and depth.
     */
    public static int[] needFor(int size) {
        // With size 16 this gives 25 wide, 20 high and 25 deep.
        int side = size + 2 * EDGE + 1;
        return new int[] { side, size + EDGE, side };
    }

    /**
     * The size the player's own atelier area fits: the requested size when it
     * fits, else the largest one that does, but never below the configured
     * minimum.
     */
    public int fit(UUID playerId, int wanted) {
        RakugakiAreas.Box own = areas.own(playerId, RakugakiAreas.Kind.ATELIER);
        // Without an own area, the shared grid sets no limit here.
        if (own == null) return wanted;
        // needFor(0) is the fixed overhead per axis: 9 wide, 4 high, 9 deep. An area 30 x 25 x 40
        // fits at most min(21, 21, 31) = 21.
        int[] overhead = needFor(0);
        int most = Math.min(Math.min(own.width() - overhead[0], own.depth() - overhead[2]),
                own.height() - overhead[1]);
        // The minimum wins even when it is larger than what fits. plot() then returns null.
        return Math.max(settings.minSize(), Math.min(wanted, most));
    }

    /**
     * Why working on [size] cannot proceed for the player, or null when it can.
     */
    public String problem(UUID playerId, int size) {
        RakugakiAreas.Box box = areas.atelierFor(playerId);
        if (box == null) {
            return "アトリエの場所がまだ決まっていません。/rkgk area pos1・pos2 で範囲を選んで、/rkgk area atelier で決めてください。";
        }
        if (RakugakiAreas.worldOf(box) == null) {
            return "アトリエのワールド「" + box.world() + "」が読み込まれていません。";
        }
        if (areas.isBusy(playerId)) {
            return "アトリエの範囲を準備しています。少し待ってください。";
        }
        // Reached only after the checks above pass. On first call for a shared-grid player, this
        // assigns and saves a slot.
        if (plot(playerId, size) == null) {
            if (areas.isOwnAtelier(playerId, box)) {
                int[] need = needFor(size);
                return "自分のアトリエの範囲が小さくて、" + size + "×" + size + "×" + size
                        + " のキャンバスが入りません（横 " + need[0] + " × 高さ " + need[1]
                        + " × 奥 " + need[2] + " 以上が要ります）。/rkgk area で置き直すか、キャンバスを小さくしてください。";
            }
            return "アトリエの区画がいっぱいです。/rkgk area で自分のアトリエの範囲を決めてください。";
        }
        return null;
    }

    /** What an area must provide to hold an atelier: the width and depth of
     *  one cell, and the height. */
    public int[] need() {
        // Same height that check() demands.
        return new int[] { settings.atelierSpacing(), settings.maxSize() + 6 };
    }

    /**
     * Why [box] cannot be a shared atelier area, or null when it can.
     */
    public String check(RakugakiAreas.Box box, World world) {
        int spacing = settings.atelierSpacing();
        if (box.width() < spacing || box.depth() < spacing) {
            return "横と奥はそれぞれ " + spacing + " ブロック以上にしてください（今は 横 " + box.width()
                    + " × 奥 " + box.depth() + "）。";
        }
        int need = settings.maxSize() + 6;
        if (box.height() < need) {
            return "高さは " + need + " ブロック以上にしてください（今は " + box.height() + "）。";
        }
        // The bottom of the box must lie above the world's lowest block.
        if (box.minY() <= world.getMinHeight() || box.maxY() >= world.getMaxHeight()) {
            return "ワールドの高さ（" + world.getMinHeight() + "〜" + (world.getMaxHeight() - 1)
                    + "）の中に収めてください。";
        }
        return null;
    }

    public int capacity(RakugakiAreas.Box box) {
        int spacing = settings.atelierSpacing();
        // Partial cells are dropped. 100 x 70 with spacing 32 holds 3 x 2 = 6.
        return (box.width() / spacing) * (box.depth() / spacing);
    }

    /**
     * The plot for the player, assigned on first ask and kept. Null when their
     * own area is too small or the shared grid is full.
     */
    public synchronized CanvasBounds plot(UUID playerId, int size) {
        // Their own atelier area wins, with the canvas centered in it.
        RakugakiAreas.Box own = areas.own(playerId, RakugakiAreas.Kind.ATELIER);
        if (own != null) {
            World ownWorld = RakugakiAreas.worldOf(own);
            int[] need = needFor(size);
            if (ownWorld == null || own.width() < need[0] || own.height() < need[1]
                    || own.depth() < need[2]) {
                return null;
            }
            // Leftover room is split evenly, rounding down. Width 25 and size 16 put minX at
            // own.minX + 4.
            return new CanvasBounds(ownWorld.getUID(),
                    own.minX() + (own.width() - size) / 2,
                    own.minY() + 1,
                    own.minZ() + (own.depth() - size) / 2,
                    size);
        }
        // Otherwise a cell of the shared atelier area's grid.
        RakugakiAreas.Box box = areas.atelier();
        World world = world();
        if (box == null || world == null) return null;
        int spacing = settings.atelierSpacing();
        // At least 1, so slot % columns never divides by zero.
        int columns = Math.max(1, box.width() / spacing);
        String path = "plots." + playerId;
        int slot;
        if (yaml.contains(path)) {
            slot = yaml.getInt(path);
        } else {
            // Slots are handed out in order and never reused, since "next" only grows. The method
            // is synchronized so two players never get the same slot.
            slot = yaml.getInt("next", 0);
            if (slot >= capacity(box)) return null;
            yaml.set(path, slot);
            yaml.set("next", slot + 1);
            // Saved at once, so a restart does not hand the slot out again.
            save();
        }
        // A kept slot can lie outside a box or spacing changed since it was given. It then yields
        // null but stays recorded.
        if (slot >= capacity(box)) return null;

        // Row-major order. With 3 columns, slot 4 is column 1, row 1.
        int column = slot % columns;
        int row = slot / columns;
        return new CanvasBounds(world.getUID(),
                box.minX() + PAD + column * spacing,
                box.minY() + 1,
                box.minZ() + PAD + row * spacing,
                size);
    }

    private void save() {
        try {
            file.getParentFile().mkdirs();
            // A failed save is only logged. The assignment still holds in memory until restart.
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("アトリエの区画を保存できませんでした: " + ex.getMessage());
        }
    }
}
