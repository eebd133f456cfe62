/*
 * Stores and converts per-face pixel paint for canvas blocks: each block key maps to up to six 8x8
 * grids of palette indices, changed through paint, clearBlock, load and copyFrom, and read back as
 * Face snapshots or "#paint" text lines. Each grid is locked on its own array while read or
 * written, and version rises after every change so callers can spot edits. The static helpers turn
 * text lines into Faces, shift, lift and rotate Face lists, and break a grid into same-colour
 * rectangles that placement turns into block-local boxes, coloured through material and colorOf.
 */
package jp.sellavik.atelier.canvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;

/**
 * Canvas の面ペイント。
 *
 * 各ブロックの各面は 8x8 の色グリッド (パレット 16 色) を持つ。
 *
 * テキストでは 1面=1行:
 * #paint x,y,z,face,pixels
 * pixels は 64 文字 (u 方向 → v 方向の順)、'.'=透明、'a'-'p'=パレット色 1-16。
 */
public final class CanvasPaint {

    public static final String MARKER = "#paint ";
    public static final int GRID = 8;

    /** 面の外向き法線: 0上 1下 2北(-z) 3南(+z) 4西(-x) 5東(+x) */
    private static final int[][] NORMALS = {
            {0, 1, 0}, {0, -1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /**
     * Same order as NORMALS, so an index here, in NORMALS and in Face.face all name the same side.
     */
    private static final BlockFace[] FACES = {
            BlockFace.UP, BlockFace.DOWN,
            BlockFace.NORTH, BlockFace.SOUTH,
            BlockFace.WEST, BlockFace.EAST};

    /** 1面 = ブロック座標 + 面番号 + 8x8 の色グリッド (0=透明 / 1-16=パレット)。 */
    public record Face(int x, int y, int z, int face, byte[] pixels) {

        public String line() {
            StringBuilder sb = new StringBuilder(MARKER)
                    .append(x).append(',').append(y).append(',').append(z).append(',')
                    .append(face).append(',');
            // Pixel 0 becomes '.', and 1..16 become 'a'..'p', so 3 is written as 'c'; parse
            // reverses this.
            for (byte p : pixels) sb.append(p == 0 ? '.' : (char) ('a' + p - 1));
            return sb.toString();
        }

        public boolean empty() {
            for (byte p : pixels) if (p != 0) return false;
            return true;
        }
    }

    /** 矩形分割の1板。8x8 グリッド内の座標(左上基点)・幅・高さと色(1-16)。 */
    public record Rect(int u, int v, int w, int h, int color) {
    }

    /** ブロック→各面の8x8グリッド (null = その面はペイントなし)。 */
    private final Map<Long, byte[][]> blocks = new ConcurrentHashMap<>();
    /**
     * Incremented after each successful change, so callers can compare it with a saved value to
     * see if anything changed.
     */
    private volatile int version;

    public int version() {
        return version;
    }

    /** ペイントを置く/消す。変更があれば true。color 0 は消去。 */
    public boolean paint(int x, int y, int z, int face, int u, int v, int color) {
        if (u < 0 || v < 0 || u >= GRID || v >= GRID) return false;
        // face must be 0..5 and color 0..16; a face outside 0..5 throws
        // ArrayIndexOutOfBoundsException.
        // Erasing never adds an entry for a block without paint.
        byte[][] faces = color == 0 ? blocks.get(BlockPos.pack(x, y, z))
                : blocks.computeIfAbsent(BlockPos.pack(x, y, z), k -> new byte[6][]);
        // Only reached when erasing a block that has no entry; nothing is created.
        if (faces == null) return false;
        // Each block's face array is its own lock, so edits to different blocks don't block each
        // other.
        synchronized (faces) {
            if (faces[face] == null) {
                if (color == 0) return false;
                // A face grid is created lazily on the first non-zero paint and is never set back
                // to null here, even when all its pixels are later erased.
                faces[face] = new byte[GRID * GRID];
            }
            // Row-major index with v as the row: u=3, v=2 gives 2*8+3 = 19.
            int i = v * GRID + u;
            if (faces[face][i] == color) return false;
            faces[face][i] = (byte) color;
        }
        version++;
        return true;
    }

    /** ブロック単位の消去。ブロック内の全面ペイントを消す。 */
    public boolean clearBlock(int x, int y, int z) {
        // Removing the map entry drops all six faces at once; version only moves if there was
        // something to remove.
        boolean had = blocks.remove(BlockPos.pack(x, y, z)) != null;
        if (had) version++;
        return had;
    }

    public void clearAll() {
        blocks.clear();
        version++;
    }

    /**
     * Counts block entries, not pixels: a block whose pixels were all erased one by one keeps its
     * entry, so this can be false while faces() returns nothing.
     */
    public boolean isEmpty() {
        return blocks.isEmpty();
    }

    /** 全ペイントを Face リストに (空面は除く)。 */
    public List<Face> faces() {
        List<Face> out = new ArrayList<>();
        for (var e : blocks.entrySet()) {
            int[] pos = unpack(e.getKey());
            byte[][] fs = e.getValue();
            synchronized (fs) {
                for (int f = 0; f < 6; f++) {
                    if (fs[f] == null) continue;
                    // The grid is cloned under the lock so the returned Face is a snapshot that
                    // later paint calls can't change.
                    Face face = new Face(pos[0], pos[1], pos[2], f, fs[f].clone());
                    if (!face.empty()) out.add(face);
                }
            }
        }
        return out;
    }

    /** 指定面のピクセルのコピー (無ければ null)。 */
    public byte[] pixels(int x, int y, int z, int face) {
        byte[][] fs = blocks.get(BlockPos.pack(x, y, z));
        if (fs == null) return null;
        synchronized (fs) {
            // Returns a copy, or null both when the block has no entry and when that face was
            // never painted.
            return fs[face] == null ? null : fs[face].clone();
        }
    }

    /** ブロック1個分の #paint 行 (座標は rx,ry,rz で出す)。 */
    public List<String> linesAt(int x, int y, int z, int rx, int ry, int rz) {
        byte[][] fs = blocks.get(BlockPos.pack(x, y, z));
        if (fs == null) return List.of();
        List<String> out = new ArrayList<>();
        synchronized (fs) {
            for (int f = 0; f < 6; f++) {
                if (fs[f] == null) continue;
                // Uses the live array without cloning; this is safe here only because line() reads
                // it while the lock is still held.
                Face face = new Face(rx, ry, rz, f, fs[f]);
                if (!face.empty()) out.add(face.line());
            }
        }
        return out;
    }

    /** 読み込み: Face をオフセットして1面置く。 */
    public void load(Face face, int ox, int oy, int oz) {
        byte[][] fs = blocks.computeIfAbsent(
                BlockPos.pack(face.x() + ox, face.y() + oy, face.z() + oz), k -> new byte[6][]);
        synchronized (fs) {
            // Replaces the whole grid for that face instead of merging pixels, so a later load of
            // the same face wins.
            fs[face.face()] = face.pixels().clone();
        }
        version++;
    }

    /** 別の CanvasPaint をオフセットして追加。 */
    public void copyFrom(CanvasPaint other, int ox, int oy, int oz) {
        // Reads a cloned snapshot of other, so copying a paint into itself does not see its own
        // new faces while looping.
        for (Face face : other.faces()) load(face, ox, oy, oz);
    }

    public static boolean isLine(String line) {
        return line.startsWith(MARKER);
    }

    public static Face parse(String line) {
        if (!isLine(line)) return null;
        String[] parts = line.substring(MARKER.length()).split(",");
        // split drops trailing empty fields, so a line must have exactly four commas and a
        // 64-character pixel field.
        if (parts.length != 5 || parts[4].length() != GRID * GRID) return null;
        try {
            int face = Integer.parseInt(parts[3]);
            if (face < 0 || face > 5) return null;
            byte[] pixels = new byte[GRID * GRID];
            for (int i = 0; i < pixels.length; i++) {
                char c = parts[4].charAt(i);
                // Letters map as 'a'=1..'p'=16; any other character below 'a' clamps to 0 and any
                // above 'p' clamps to 16.
                pixels[i] = (byte) (c == '.' ? 0 : Math.max(0, Math.min(16, c - 'a' + 1)));
            }
            return new Face(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), face, pixels);
        } catch (NumberFormatException e) {
            // Any non-integer coordinate or face number makes the whole line unreadable rather
            // than partly read.
            return null;
        }
    }

    public static List<Face> parseAll(List<String> lines) {
        List<Face> out = new ArrayList<>();
        for (String l : lines) {
            Face face = parse(l);
            if (face != null) out.add(face);
        }
        return out;
    }

    /** 1行を (dx,dy,dz) シフト。#paint 行でなければ null。 */
    public static String shift(String line, int dx, int dy, int dz) {
        Face face = parse(line);
        // The new Face shares the parsed pixel array, which is fine because it is only used to
        // build the text.
        return face == null ? null
                : new Face(face.x() + dx, face.y() + dy, face.z() + dz, face.face(), face.pixels()).line();
    }

    /** 面群を y 方向に dy 持ち上げる。 */
    public static List<Face> lift(List<Face> faces, int dy) {
        // Returns the same list when there is no shift; otherwise new Faces share the input pixel
        // arrays.
        if (dy == 0) return faces;
        List<Face> out = new ArrayList<>(faces.size());
        for (Face face : faces) {
            out.add(new Face(face.x(), face.y() + dy, face.z(), face.face(), face.pixels()));
        }
        return out;
    }

    /**
     * 面群を y 軸まわりに quarter×90° 回す (範囲 0..span+1 の中心基準)。
     * 法線・ブロック位置・格子uvをピクセル単位で変換し、回転先が同じ
     * ブロックの同じ面になるものは1枚にまとめる。
     */
    public static List<Face> turn(List<Face> faces, int span, int quarter) {
        int q = Math.floorMod(quarter, 4);
        // Quarter is taken mod 4, so -1 acts as 3 and 4 as 0; with 0 the input list is returned
        // untouched.
        if (q == 0) return faces;
        double size = span + 1;
        List<Face> out = new ArrayList<>(faces.size());
        // 出力面を (block,newFace) で集約: 複数入力面の回転先が同じ板に
        // 重なることがあるので上書きせず同じ配列に書き込む。
        Map<Long, byte[]> merged = new LinkedHashMap<>();
        Map<Long, int[]> where = new HashMap<>(); // key → {x,y,z,newFace}
        for (Face face : faces) {
            int[] normal = NORMALS[face.face()];
            int[] nn = turnNormal(normal, q);
            int nf = faceOf(nn);
            for (int v = 0; v < GRID; v++) {
                for (int u = 0; u < GRID; u++) {
                    byte color = face.pixels()[v * GRID + u];
                    if (color == 0) continue;
                    // 格子uv→元ブロックの局所点(少し内側)→世界→回転→所属block
                    double[] local = pointOf(face.face(), (u + 0.5) / GRID, (v + 0.5) / GRID);
                    // Each pixel centre is moved 0.01 inward along the normal so that floor lands
                    // in the block that owns the face, not the neighbour beyond it. Example:
                    // top-face pixel u=0,v=0 of block (2,5,3) gives (2.0625, 5.99, 3.0625).
                    double pxOrig = face.x() + local[0] - normal[0] * 0.01;
                    double pyOrig = face.y() + local[1] - normal[1] * 0.01;
                    double pzOrig = face.z() + local[2] - normal[2] * 0.01;
                    // With span 4 (size 5) and q=1 that point goes to (5-3.0625, 2.0625) =
                    // (1.9375, 2.0625), so block (1,5,2); uvOf then gives u=7, v=0 on the top
                    // face.
                    double[] pt = turnPoint(pxOrig, pzOrig, size, q);
                    int nx = (int) Math.floor(pt[0]);
                    int ny = (int) Math.floor(pyOrig);
                    int nz = (int) Math.floor(pt[1]);
                    int[] uv = uvOf(nf, pt[0] - nx, pyOrig - ny, pt[1] - nz);
                    // The face number is folded into the key so the six faces of one block stay
                    // apart; merged keeps insertion order, so output follows first appearance.
                    long k = BlockPos.pack(nx, ny, nz) * GRID + nf;
                    byte[] px = merged.computeIfAbsent(k, key -> new byte[GRID * GRID]);
                    where.putIfAbsent(k, new int[] {nx, ny, nz, nf});
                    // When two source pixels land on the same target cell, the later one in input
                    // order overwrites the earlier one.
                    px[uv[1] * GRID + uv[0]] = color;
                }
            }
        }
        for (var e : merged.entrySet()) {
            int[] w = where.get(e.getKey());
            out.add(new Face(w[0], w[1], w[2], w[3], e.getValue()));
        }
        return out;
    }

    private static int[] turnNormal(int[] n, int q) {
        return switch (q) {
            // A quarter turn maps (x,y,z) to (-z,y,x), so north (0,0,-1) becomes east (1,0,0),
            // matching turnPoint case 1.
            case 1 -> new int[] {-n[2], n[1], n[0]};
            case 2 -> new int[] {-n[0], n[1], -n[2]};
            case 3 -> new int[] {n[2], n[1], -n[0]};
            default -> n;
        };
    }

    private static double[] turnPoint(double x, double z, double size, int q) {
        return switch (q) {
            // Turning about the centre of 0..size: for q=1 the point (x,z) goes to (size-z, x); y
            // is left to the caller.
            case 1 -> new double[] {size - z, x};
            case 2 -> new double[] {size - x, size - z};
            case 3 -> new double[] {z, size - x};
            default -> new double[] {x, z};
        };
    }

    private static int faceOf(int[] n) {
        for (int i = 0; i < 6; i++) {
            if (NORMALS[i][0] == n[0] && NORMALS[i][1] == n[1] && NORMALS[i][2] == n[2]) return i;
        }
        // The fallback 0 is only reached for a vector that is not one of the six unit normals.
        return 0;
    }

    /** 格子uv(0..1) → ブロック局所点(0..1)。uvOf の逆。 */
    public static double[] pointOf(int face, double a, double b) {
        return switch (face) {
            case 0 -> new double[] {a, 1, b};
            case 1 -> new double[] {a, 0, b};
            case 2 -> new double[] {a, b, 0};
            case 3 -> new double[] {a, b, 1};
            // West and east faces use z as u and y as v, the same axes uvOf reads back for faces 4
            // and 5.
            case 4 -> new double[] {0, b, a};
            default -> new double[] {1, b, a};
        };
    }

    /** ブロック局所点(0..1) → 格子uv(0..7)。 */
    public static int[] uvOf(int face, double lx, double ly, double lz) {
        double a = switch (face) {
            case 0, 1 -> lx;     // 上下: (x,z)
            case 2, 3 -> lx;     // 北南: (x,y)
            default -> lz;     // 西東: (z,y)
        };
        double b = switch (face) {
            case 0, 1 -> lz;
            case 2, 3 -> ly;
            default -> ly;
        };
        // Scaling by 8 and flooring picks the cell; clamp keeps a coordinate of exactly 1.0 in
        // cell 7 instead of 8.
        return new int[] {clamp((int) Math.floor(a * GRID)), clamp((int) Math.floor(b * GRID))};
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(GRID - 1, v));
    }

    public static int faceIndex(BlockFace face) {
        for (int i = 0; i < 6; i++) if (FACES[i] == face) return i;
        // Any BlockFace other than the six axis faces, such as a diagonal or SELF, gives -1.
        return -1;
    }

    /** 1面の8x8 (0=透明/1-16=パレット) を色ごとの矩形に分割 (左上優先の貪欲)。 */
    public static List<Rect> rects(byte[] pixels) {
        boolean[] used = new boolean[pixels.length];
        List<Rect> out = new ArrayList<>();
        for (int v = 0; v < GRID; v++) {
            for (int u = 0; u < GRID; u++) {
                int i = v * GRID + u;
                int color = pixels[i];
                if (color == 0 || used[i]) continue;
                int w = 1;
                while (u + w < GRID && !used[v * GRID + u + w] && pixels[v * GRID + u + w] == color) w++;
                int h = 1;
                expand:
                while (v + h < GRID) {
                    for (int k = 0; k < w; k++) {
                        int j = (v + h) * GRID + u + k;
                        // The rectangle grows down only while every cell of the full width
                        // matches, so w is fixed before h grows.
                        if (used[j] || pixels[j] != color) break expand;
                    }
                    h++;
                }
                // Marks the rectangle as used so later scans skip it; each painted pixel ends up
                // in exactly one rectangle.
                for (int dv = 0; dv < h; dv++)
                    for (int du = 0; du < w; du++)
                        used[(v + dv) * GRID + u + du] = true;
                out.add(new Rect(u, v, w, h, color));
            }
        }
        return out;
    }

    /**
     * 矩形板 → ブロック局所の位置とサイズ {x, y, z, dx, dy, dz}。
     * 板は面から gap 離して厚さ thick で外側に置く。
     */
    public static float[] placement(int face, Rect rect, float thick, float gap) {
        // Grid units become block fractions: Rect(2,0,4,1) gives u=0.25, v=0, w=0.5, h=0.125.
        float u = (float) rect.u() / GRID, v = (float) rect.v() / GRID;
        float w = (float) rect.w() / GRID, h = (float) rect.h() / GRID;
        return switch (face) {
            // The plate sits gap above the top with thickness along y: with thick 0.1 and gap 0.01
            // the example gives {0.25, 1.01, 0, 0.5, 0.1, 0.125}.
            case 0 -> new float[] {u, 1 + gap, v, w, thick, h};     // 上
            case 1 -> new float[] {u, -gap - thick, v, w, thick, h}; // 下
            case 2 -> new float[] {u, v, -gap - thick, w, h, thick};
            case 3 -> new float[] {u, v, 1 + gap, w, h, thick};
            case 4 -> new float[] {-gap - thick, v, u, thick, h, w};
            default -> new float[] {1 + gap, v, u, thick, h, w};
        };
    }

    public static Material material(int color) {
        DyeColor dye = colorOf(color);
        // Enum.valueOf throws IllegalArgumentException if no Material has that name.
        return Material.valueOf(dye.name() + "_CONCRETE");
    }

    public static DyeColor colorOf(int color) {
        DyeColor[] colors = DyeColor.values();
        // Palette 1 picks the first DyeColor constant; 0 or negative clamps to the first, and
        // values past the end clamp to the last.
        return colors[Math.max(0, Math.min(colors.length - 1, color - 1))];
    }

    private static int[] unpack(long packed) {
        // Reads the key as x in the top 26 bits, y in the middle 12 bits and z in the low 26 bits;
        // each shift pair sign-extends its field.
        int x = (int) (packed >> 38);
        int y = (int) ((packed << 26) >> 52);
        int z = (int) ((packed << 38) >> 38);
        return new int[] {x, y, z};
    }
}
