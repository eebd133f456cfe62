/*
 * Works out the arena dimensions once, in the constructor, from the summon size, scale, spacing
 * and view distance. need, check and origin use those dimensions to test whether an area box is
 * large enough and where to place the arena inside it. build visits every column of the footprint
 * and groups the columns by chunk. It schedules one region task per chunk to place the floor, the
 * ceiling and, on the perimeter, the walls. A shared counter runs the callback once, after the
 * last chunk task finishes.
 */
package jp.sellavik.atelier.battle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.sellavik.atelier.config.RakugakiAreas;
import jp.sellavik.atelier.config.RakugakiSettings;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;

/**
 * 闘技場の建築屋。設定と召喚サイズから寸法を割り出し、床・天井・外壁を建てる。
 */
public final class ArenaHall {

    private static final Material FLOOR = Material.QUARTZ_BLOCK;
    private static final Material WALL = Material.SMOOTH_QUARTZ;
    private static final Material PILLAR = Material.QUARTZ_PILLAR;
    private static final Material WINDOW = Material.GLASS;
    private static final Material LAMP = Material.SEA_LANTERN;
    /**
     * Pillars along the walls and lamps in the floor and ceiling repeat every STEP blocks, counted
     * from the origin.
     */
    private static final int STEP = 5;

    private final Plugin plugin;
    /** 原点から左右の外壁までの距離。 */
    private final int halfX;
    /** 原点から背の壁までの距離。 */
    private final int back;
    /** 原点から正面の壁までの距離。 */
    private final int front;
    /** 床から天井までの高さ。 */
    private final int height;

    public ArenaHall(Plugin plugin, RakugakiSettings settings) {
        this.plugin = plugin;
        // 拡大率込みの見かけのサイズから寸法を割り出す
        float reach = Math.max(settings.maxSize(), 11) * settings.summonScale();
        int gap = Math.max(settings.arenaSpacing(), (int) Math.ceil(reach) + 2);
        int body = (int) Math.ceil(reach * 0.8F);
        halfX = gap + body + 4;
        back = body + 4;
        int camera = (int) Math.ceil(gap * 2 * 0.9 + 3);
        front = Math.max(Math.max(settings.arenaViewDistance(), gap + 2), camera) + 3;
        height = Math.max(10, (int) Math.ceil(reach * 1.3F) + 4);
    }

    /** 必要な区画寸法 {横, 高さ, 奥}。 */
    public int[] need() {
        // The +1 values count the origin column and both end layers. With the example numbers
        // above this gives {53, 20, 44}.
        return new int[]{halfX * 2 + 1, height + 1, back + front + 1};
    }

    /**
     * 区画が闘技場に足りるかを返す（足りているなら null、足りなければ説明文）。
     */
    public String check(RakugakiAreas.Box box) {
        int[] need = need();
        if (box.width() >= need[0] && box.height() >= need[1] && box.depth() >= need[2]) return null;
        return "闘技場には 横 " + need[0] + " × 高さ " + need[1] + " × 奥 " + need[2]
                + " 以上が要ります（今は 横 " + box.width() + " × 高さ " + box.height()
                + " × 奥 " + box.depth() + "）。";
    }

    /**
     * 区画の中に闘技場が収まるように置いた原点 {x, y, z}（高さは区画の下端）。
     */
    public int[] origin(RakugakiAreas.Box box) {
        int[] need = need();
        int ox = box.minX() + box.width() / 2;
        // Centres the leftover depth and then shifts by back, so the back wall sits at the margin.
        // Example: minZ 0, depth 50 and needed depth 44 give oz = 3 + 13 = 16, with the walls at z
        // 3 and z 46. The result fits inside the box only if check returned null.
        int oz = box.minZ() + (box.depth() - need[2]) / 2 + back;
        return new int[]{ox, box.minY(), oz};
    }

    /** 壁・天井・床をチャンクごとに建て、すべて終わったら after を呼ぶ。 */
    public void build(World world, int ox, int oy, int oz, Runnable after) {
        Map<Long, List<int[]>> chunks = new HashMap<>();
        for (int x = ox - halfX; x <= ox + halfX; x++) {
            for (int z = oz - back; z <= oz + front; z++) {
                // The chunk X goes in the high 32 bits and the chunk Z in the low 32 bits. The Z
                // value is masked so that a negative chunk Z does not sign-extend over the X half.
                chunks.computeIfAbsent(
                        (long) (x >> 4) << 32 | (z >> 4) & 0xffffffffL, k -> new ArrayList<>()
                ).add(new int[]{x, z});
            }
        }
        // The footprint always includes the origin column, so there is at least one chunk. after
        // runs exactly once, on the thread of whichever chunk task finishes last.
        AtomicInteger left = new AtomicInteger(chunks.size());
        for (List<int[]> columns : chunks.values()) {
            // Every column in a group lies in the same chunk, so any one of them gives the chunk
            // coordinates the scheduler needs.
            int[] sample = columns.getFirst();
            plugin.getServer().getRegionScheduler().execute(plugin, world,
                    sample[0] >> 4, sample[1] >> 4, () -> {
                        for (int[] column : columns) { // チャンク単位＝そのリージョン内なので触ってよい
                            buildColumn(world, ox, oy, oz, column[0], column[1]);
                        }
                        if (left.decrementAndGet() == 0) after.run();
                    });
        }
    }

    private void buildColumn(World world, int ox, int oy, int oz, int x, int z) {
        int dx = x - ox;
        int dz = z - oz;
        // 床と天井（照明の格子）
        boolean lampSpot = Math.floorMod(dx, STEP) == 0 && Math.floorMod(dz, STEP) == 0;
        place(world, x, oy, z, lampSpot ? LAMP : FLOOR);
        place(world, x, oy + height, z, lampSpot ? LAMP : WALL);
        // 外壁：左右の側面と前後の壁（柱・窓・照明）
        boolean sideX = Math.abs(dx) == halfX;
        boolean sideZ = dz == -back || dz == front;
        // Columns that are not on the perimeter stop here, with only the floor and ceiling placed.
        if (!sideX && !sideZ) return;
        int along = sideX ? dz : dx;
        // Corners are always pillars. On a side wall, dz 10 gives a pillar while dz 7 gets the
        // window band.
        boolean pillar = (sideX && sideZ) || Math.floorMod(along, STEP) == 0;
        int windowLow = 3;
        int windowHigh = Math.min(height - 3, 9);
        // With height 19 the windows run from dy 3 to 9 and the lamp sits at dy 11. With height 10
        // the windows run from 3 to 7 and the lamp sits at 8.
        int lampRow = Math.min(height - 2, windowHigh + 2);
        for (int dy = 1; dy < height; dy++) {
            Material material;
            if (pillar) {
                material = dy == lampRow ? LAMP : PILLAR;
            } else if (dy >= windowLow && dy <= windowHigh) {
                material = WINDOW;
            } else {
                material = WALL;
            }
            place(world, x, oy + dy, z, material);
        }
    }

    private static void place(World world, int x, int y, int z, Material material) {
        Block block = world.getBlockAt(x, y, z);
        // Blocks that already have the right type are skipped, so rebuilding over an existing hall
        // changes little. Passing false skips physics updates.
        if (block.getType() != material) block.setType(material, false);
    }
}
