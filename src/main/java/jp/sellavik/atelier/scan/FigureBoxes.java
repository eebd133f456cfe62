/*
 * Greedily packs voxels into axis-aligned boxes of one material. Voxels whose limit is 1 become
 * unit boxes at once. The rest go into a map keyed by packed position and are visited in y, z, x
 * order. From each start still in the map, a box grows along x, then by whole rows along z, then
 * by whole layers along y, each up to the limit. The voxels it absorbs are removed from the map.
 * Box.turned rotates a box's footprint with FigureTurn.
 */
package jp.sellavik.atelier.scan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sellavik.atelier.canvas.BlockPos;

import org.bukkit.Material;

/**
 * 採取した形の同じ材質の連続ブロックを直方体に束ねる。
 * コンクリートは各辺16、羊毛・テラコッタ（彩釉を除く）は各辺4まで。
 * 状態付きのブロックやその他の材質は単一ブロックの箱にする。
 */
public final class FigureBoxes {

    private FigureBoxes() {}

    /** 直方体（{@code voxel}は起点のブロック）。 */
    public record Box(int x, int y, int z, int w, int h, int d, FigureVoxel voxel) {
        /** 向き {@code quarter}（0..3）に回した後の箱 */
        public Box turned(int span, int quarter) {
            // Rotates two opposite corners and rebuilds the box from their minimum and their
            // distance. With span 15 and quarter 1, a box at x=0, z=0 with w=2, d=3 has corners
            // (15,0) and (13,1), so it becomes x=13, z=0, w=3, d=2.
            int[] a = FigureTurn.xz(x, z, span, quarter);
            int[] b = FigureTurn.xz(x + w - 1, z + d - 1, span, quarter);
            return new Box(Math.min(a[0], b[0]), y, Math.min(a[1], b[1]),
                    Math.abs(a[0] - b[0]) + 1, h, Math.abs(a[1] - b[1]) + 1, voxel);
        }
    }

    public static List<Box> merge(List<FigureVoxel> raw) {
        Map<Long, FigureVoxel> open = new HashMap<>();
        List<Box> boxes = new ArrayList<>();
        for (FigureVoxel v : raw) {
            if (limit(v) <= 1) {
                boxes.add(new Box(v.x(), v.y(), v.z(), 1, 1, 1, v));
                continue;
            }
            // If two voxels share a position, the later one replaces the earlier.
            open.put(BlockPos.pack(v.x(), v.y(), v.z()), v);
        }
        List<FigureVoxel> sorted = new ArrayList<>(open.values());
        sorted.sort(Comparator.<FigureVoxel>comparingInt(FigureVoxel::y)
                .thenComparingInt(FigureVoxel::z).thenComparingInt(FigureVoxel::x));
        // The order makes each start the lowest remaining corner, so growth only needs to go in
        // positive directions.
        for (FigureVoxel start : sorted) {
            if (!open.containsKey(BlockPos.pack(start.x(), start.y(), start.z()))) continue; // 他箱に吸収済み
            Material m = start.material();
            int cap = limit(start);
            int w = 1, d = 1, h = 1;
            while (w < cap && same(open, m, start.x() + w, start.y(), start.z())) w++;
            while (d < cap && row(open, m, start.x(), start.y(), start.z() + d, w)) d++;
            while (h < cap && layer(open, m, start.x(), start.y() + h, start.z(), w, d)) h++;
            // Removing the absorbed voxels keeps them from being reused as starts or added to
            // another box.
            for (int dy = 0; dy < h; dy++)
                for (int dz = 0; dz < d; dz++)
                    for (int dx = 0; dx < w; dx++)
                        open.remove(BlockPos.pack(start.x() + dx, start.y() + dy, start.z() + dz));
            boxes.add(new Box(start.x(), start.y(), start.z(), w, h, d, start));
        }
        return boxes;
    }

    private static int limit(FigureVoxel v) {
        // Any state string forces a single block, since merged boxes keep only the start voxel.
        if (v.data() != null) return 1;
        String n = v.material().name();
        if (n.endsWith("_CONCRETE")) return 16;
        // Plain TERRACOTTA also ends with the suffix and gets 4, while glazed variants fall
        // through to 1.
        if (n.endsWith("_WOOL") || (n.endsWith("TERRACOTTA") && !n.contains("GLAZED"))) return 4;
        return 1;
    }

    private static boolean same(Map<Long, FigureVoxel> open, Material m, int x, int y, int z) {
        FigureVoxel v = open.get(BlockPos.pack(x, y, z));
        return v != null && v.material() == m;
    }

    private static boolean row(Map<Long, FigureVoxel> open, Material m, int x, int y, int z, int w) {
        for (int dx = 0; dx < w; dx++) if (!same(open, m, x + dx, y, z)) return false;
        return true;
    }

    private static boolean layer(Map<Long, FigureVoxel> open, Material m, int x, int y, int z, int w, int d) {
        for (int dz = 0; dz < d; dz++) if (!row(open, m, x, y, z + dz, w)) return false;
        return true;
    }
}
