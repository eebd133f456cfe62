/*
 * Represents one block of a figure and converts it to and from file lines: x,y,z followed by a
 * full state string or a material name, with an optional trailing |tag. Stateless blocks keep data
 * null and are written by material name. blockData rebuilds the state and rotates it.
 */
package jp.sellavik.atelier.scan;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.StructureRotation;

/**
 * 形を構成する1ブロック。{@code x,y,z} はキャンバスの最小角からの座標、
 * {@code data} はブロック状態の完全文字列（状態を持たなければnull）。
 */
public record FigureVoxel(int x, int y, int z, Material material, String data) {

    public FigureVoxel(int x, int y, int z, Material material) {
        this(x, y, z, material, null);
    }

    /** ブロック状態の完全文字列。状態を持たない（{@code [} を含まない）ならnull。 */
    public static String stateOf(BlockData b) {
        String s = b.getAsString();
        // A string without "[" has no properties, so only the material is kept.
        return s.indexOf('[') >= 0 ? s : null;
    }

    /** ファイル1行（{@code x,y,z,状態または材質名}）を読む。読めなければnull。 */
    public static FigureVoxel parse(String line) {
        // Only the last bar splits off the tag, so the text before it may itself contain bars.
        int bar = line.lastIndexOf('|');
        if (bar >= 0) line = line.substring(0, bar); // 行末の |タグは読み飛ばす
        // A limit of 4 keeps commas inside the state:
        // "1,2,3,minecraft:oak_stairs[facing=east,half=top]" gives a fourth field holding the
        // whole state.
        String[] p = line.split(",", 4);
        if (p.length != 4) return null;
        String data = null;
        Material m;
        if (p[3].indexOf('[') >= 0) {
            try {
                BlockData b = Bukkit.createBlockData(p[3]);
                m = b.getMaterial();
                data = stateOf(b);
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            m = Material.matchMaterial(p[3]); // 材質名のみなら既定状態
        }
        // Covers an unknown name, for which matchMaterial returns null, and materials that are not
        // blocks.
        if (m == null || !m.isBlock()) return null;
        try {
            return new FigureVoxel(
                    Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), m, data);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 行末の {@code |} 以降のタグ。無ければnull。 */
    public static String tagOf(String line) {
        int bar = line.lastIndexOf('|');
        return bar < 0 ? null : line.substring(bar + 1);
    }

    /** ファイル1行（x,y,z,状態または材質名）。 */
    public String line() {
        return x + "," + y + "," + z + "," + (data != null ? data : material.name());
    }

    /** 状態を向き {@code q}（0..3）へ回して復元する。 */
    public BlockData blockData(int q) {
        BlockData b;
        try {
            b = data != null ? Bukkit.createBlockData(data) : material.createBlockData();
        } catch (IllegalArgumentException e) {
            b = material.createBlockData(); // 読めない状態は既定に落とす
        }
        // q & 3 wraps any int, so -1 acts as 3.
        var rot = switch (q & 3) {
            case 1 -> StructureRotation.CLOCKWISE_90;
            case 2 -> StructureRotation.CLOCKWISE_180;
            case 3 -> StructureRotation.COUNTERCLOCKWISE_90;
            default -> StructureRotation.NONE;
        };
        if (rot != StructureRotation.NONE) b.rotate(rot);
        return b;
    }
}
