package jp.sellavik.atelier.scan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 採取した形の回転正規化（位置0＝正面）と、ファイル上の方角マーカー行の読み書き。
 * ファイル側は {@link #MARKER} 行に正面を持つ。
 */
public final class FigureFront {

    /** 方角マーカー行の接頭辞（例 {@code #front=1} = 西を正面として保存）。 */
    public static final String MARKER = "#front=";
    private static final String[] NAMES = {"南", "西", "北", "東"};

    private FigureFront() {}

    public static String name(int front) {
        // floorMod maps any int to a direction. For example, -1 gives 東.
        return NAMES[Math.floorMod(front, 4)];
    }

    /** 正面 {@code front}＝位置0に回転正規化したvoxel列（0度は同じインスタンスを返す。size×sizeの立方で） */
    public static List<FigureVoxel> normalize(List<FigureVoxel> voxels, int size, int front) {
        // For example, front 1 (west) needs 3 turns, and front 3 needs 1.
        int q = Math.floorMod(4 - front, 4); // front向きの正面を位置0に戻す回転数
        // With no turn, the caller gets the same list back, not a copy.
        if (q == 0) return voxels;
        // Coordinates run from 0 to size-1. A size of 0 or less gives domain 0.
        int domain = Math.max(0, size - 1);
        List<FigureVoxel> out = new ArrayList<>(voxels.size());
        for (FigureVoxel v : voxels) {
            int[] p = FigureTurn.xz(v.x(), v.z(), domain, q);
            // ブロック状態も同じ向きへ回す
            String data = v.data() == null ? null : FigureVoxel.stateOf(v.blockData(q));
            out.add(new FigureVoxel(p[0], v.y(), p[1], v.material(), data));
        }
        return out;
    }

    /** 行群の最初の方角マーカーから正面 0..3 を読む（無ければ0＝南） */
    public static int frontOf(List<String> lines) {
        for (String l : lines) {
            if (l.startsWith(MARKER))
                try {
                    // Only the first marker counts. If it is malformed, the result is 0 and later
                    // markers are ignored.
                    return Math.floorMod(Integer.parseInt(l.substring(MARKER.length()).trim()), 4);
                } catch (NumberFormatException e) {
                    return 0;
                }
        }
        return 0;
    }

    /** 行群の先頭に方角マーカーを付す（南と空の行群＝マーカー無し） */
    public static List<String> withFront(Collection<String> lines, int front) {
        List<String> out = new ArrayList<>(lines.size() + 1);
        // South writes no marker, which frontOf reads back as the default 0. An empty drawing gets
        // none either, so it stays empty for the callers' checks.
        if (Math.floorMod(front, 4) != 0 && !lines.isEmpty()) out.add(MARKER + Math.floorMod(front, 4));
        out.addAll(lines);
        return out;
    }
}
