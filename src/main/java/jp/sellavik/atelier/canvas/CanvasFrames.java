package jp.sellavik.atelier.canvas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

import jp.sellavik.atelier.entity.OrnamentBlocks;
import jp.sellavik.atelier.scan.FigureVoxel;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Frame geometry over the canvas bounds, plus per-chunk readers and writers
 * of the canvas interior. Saved lines are written by {@code readInterior}
 * in the formats {@code FigureVoxel.parse} and {@code CanvasPaint.parse}
 * read back in {@code groupSaved} and {@code applyTags}.
 */
public final class CanvasFrames {

    private CanvasFrames() {
        // Static utilities only; not instantiated.
    }

    /** The twelve edges of the canvas's outer box. */
    public static List<BlockPos> edges(CanvasBounds canvas) {
        // The x loop covers all four corners at each end, so the y and z loops skip their end
        // values. A 5×5×5 outer box gives 4·5 + 4·3 + 4·3 = 44 positions.
        int x0 = canvas.outerMinX(), x1 = canvas.outerMaxX();
        int y0 = canvas.outerMinY(), y1 = canvas.outerMaxY();
        int z0 = canvas.outerMinZ(), z1 = canvas.outerMaxZ();
        List<BlockPos> out = new ArrayList<>();
        for (int x = x0; x <= x1; x++) {
            out.add(new BlockPos(x, y0, z0));
            out.add(new BlockPos(x, y0, z1));
            out.add(new BlockPos(x, y1, z0));
            out.add(new BlockPos(x, y1, z1));
        }
        for (int y = y0 + 1; y < y1; y++) {
            out.add(new BlockPos(x0, y, z0));
            out.add(new BlockPos(x0, y, z1));
            out.add(new BlockPos(x1, y, z0));
            out.add(new BlockPos(x1, y, z1));
        }
        for (int z = z0 + 1; z < z1; z++) {
            out.add(new BlockPos(x0, y0, z));
            out.add(new BlockPos(x0, y1, z));
            out.add(new BlockPos(x1, y0, z));
            out.add(new BlockPos(x1, y1, z));
        }
        return out;
    }

    /** The frame edges plus the outer bottom plane, extended 3 blocks beyond the frame on each horizontal side. */
    public static List<BlockPos> platform(CanvasBounds canvas) {
        // The set drops bottom-plane positions that repeat an edge, keeping the edges first in
        // order.
        Set<BlockPos> positions = new LinkedHashSet<>(edges(canvas));
        int y = canvas.outerMinY();
        // The plane reaches 3 past the frame, so a frame 5 blocks wide gives an 11×11 plane of 121
        // positions.
        for (int x = canvas.outerMinX() - 3; x <= canvas.outerMaxX() + 3; x++) {
            for (int z = canvas.outerMinZ() - 3; z <= canvas.outerMaxZ() + 3; z++) {
                positions.add(new BlockPos(x, y, z));
            }
        }
        return new ArrayList<>(positions);
    }

    /** Group positions by the chunk they sit in, preserving insertion order. */
    public static Map<ChunkPos, List<BlockPos>> byChunk(List<BlockPos> positions) {
        Map<ChunkPos, List<BlockPos>> out = new LinkedHashMap<>();
        for (BlockPos position : positions) {
            out.computeIfAbsent(position.chunk(), k -> new ArrayList<>()).add(position);
        }
        return out;
    }

    /**
     * Place {@code material} at every position, but never onto an {@link
     * OrnamentBlocks} ornament.
     */
    public static void setAll(World world, List<BlockPos> positions, Material material) {
        for (BlockPos position : positions) {
            Block block = world.getBlockAt(position.x(), position.y(), position.z());
            if (isOrnament(block)) continue;
            // Passing false skips physics updates, so placing frame blocks does not disturb
            // neighbouring blocks.
            block.setType(material, false);
        }
    }

    /**
     * Take up every block of {@code frame} at the positions, leaving air and
     * counting each taken block in {@code into}. Ornaments are left alone as
     * in {@code setAll}.
     */
    public static void takeFrame(World world, List<BlockPos> positions,
                                 Material frame,
                                 ConcurrentMap<Material, Integer> into) {
        for (BlockPos position : positions) {
            Block block = world.getBlockAt(position.x(), position.y(), position.z());
            if (isOrnament(block)) continue;
            if (block.getType() == frame) {
                // Only blocks of the frame material are counted and cleared. merge on a
                // ConcurrentMap is atomic, so several chunk calls can share one map.
                into.merge(frame, 1, Integer::sum);
                block.setType(Material.AIR, false);
            }
        }
    }

    /** Count the non-air interior blocks within one chunk. */
    public static int countInterior(World world, CanvasBounds canvas, ChunkPos chunk) {
        int count = 0;
        // Clip the interior to this chunk. Interior x runs over [minX, minX + size); with minX 20
        // and size 10, chunk 1 (x 16..31) yields 20..29, while chunk 2 (32..47) gives minX 32 and
        // maxX 30, so the loop does not run.
        int minX = Math.max(canvas.minX(), chunk.x() << 4);
        int minZ = Math.max(canvas.minZ(), chunk.z() << 4);
        int maxX = Math.min(canvas.minX() + canvas.size(), (chunk.x() << 4) + 16);
        int maxZ = Math.min(canvas.minZ() + canvas.size(), (chunk.z() << 4) + 16);
        for (int x = minX; x < maxX; x++) {
            for (int z = minZ; z < maxZ; z++) {
                // Each chunk covers the full interior height.
                for (int y = canvas.minY(); y < canvas.minY() + canvas.size(); y++) {
                    if (!world.getBlockAt(x, y, z).getType().isAir()) count++;
                }
            }
        }
        return count;
    }

    /**
     * Tally the non-air, non-plain interior blocks of one chunk by the role
     * the session assigns them, incrementing {@code into} at each role's
     * ordinal.
     */
    public static void tallyCores(World world, CanvasSession session, ChunkPos chunk,
                                  AtomicIntegerArray into) {
        CanvasBounds canvas = session.bounds();
        int minX = Math.max(canvas.minX(), chunk.x() << 4);
        int minZ = Math.max(canvas.minZ(), chunk.z() << 4);
        int maxX = Math.min(canvas.minX() + canvas.size(), (chunk.x() << 4) + 16);
        int maxZ = Math.min(canvas.minZ() + canvas.size(), (chunk.z() << 4) + 16);
        for (int x = minX; x < maxX; x++) {
            for (int z = minZ; z < maxZ; z++) {
                for (int y = canvas.minY(); y < canvas.minY() + canvas.size(); y++) {
                    Material mat = world.getBlockAt(x, y, z).getType();
                    // Plain cells and cells without a role are not counted.
                    if (mat.isAir() || session.isPlain(x, y, z)) continue;
                    session.roleAt(x, y, z).ifPresent(role -> into.incrementAndGet(role.ordinal()));
                }
            }
        }
    }

    /** True when {@code block} is an ornament {@link OrnamentBlocks} owns. */
    private static boolean isOrnament(Block block) {
        return OrnamentBlocks.is(block);
    }

    /**
     * Serialize one chunk's interior item blocks as block lines plus paint
     * lines, relative to the bounds.
     */
    public static void copyInterior(World world, CanvasSession session, ChunkPos chunk,
                                    ConcurrentLinkedQueue<String> into) {
        readInterior(world, session, chunk, into, false);
    }

    /**
     * As {@link #copyInterior}, but each block read is replaced by air and
     * its paint is cleared.
     */
    public static void snapshotInterior(World world, CanvasSession session, ChunkPos chunk,
                                        ConcurrentLinkedQueue<String> into) {
        readInterior(world, session, chunk, into, true);
    }

    private static void readInterior(World world, CanvasSession session, ChunkPos chunk,
                                     ConcurrentLinkedQueue<String> into, boolean clearSource) {
        CanvasBounds canvas = session.bounds();
        int minX = Math.max(canvas.minX(), chunk.x() << 4);
        int minZ = Math.max(canvas.minZ(), chunk.z() << 4);
        int maxX = Math.min(canvas.minX() + canvas.size(), (chunk.x() << 4) + 16);
        int maxZ = Math.min(canvas.minZ() + canvas.size(), (chunk.z() << 4) + 16);
        for (int x = minX; x < maxX; x++) {
            for (int z = minZ; z < maxZ; z++) {
                for (int y = canvas.minY(); y < canvas.minY() + canvas.size(); y++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material mat = block.getType();
                    // Ornaments are checked first and are never read or cleared. Materials with no
                    // item form are skipped as well.
                    if (isOrnament(block)) continue;
                    if (mat.isAir() || !mat.isItem()) continue;
                    String state = FigureVoxel.stateOf(block.getBlockData());
                    String tag = session.tagAt(x, y, z);
                    // Block line: relative x,y,z, then the block state or else the material name,
                    // then "|tag" when tagged. STONE at world (25,64,30) with bounds minimum
                    // (20,60,28) gives "5,4,2,STONE".
                    into.add((x - canvas.minX()) + "," + (y - canvas.minY()) + ","
                            + (z - canvas.minZ()) + "," + (state != null ? state : mat.name())
                            + (tag != null ? "|" + tag : ""));
                    // A block's paint lines follow directly after its block line.
                    into.addAll(session.paint().linesAt(x, y, z,
                            x - canvas.minX(), y - canvas.minY(), z - canvas.minZ()));
                    // The block is cleared only after its line and paint are recorded.
                    if (clearSource) {
                        block.setType(Material.AIR, false);
                        session.paint().clearBlock(x, y, z);
                    }
                }
            }
        }
    }

    /**
     * Parse a saved drawing into its blocks, grouped by the chunk each lands
     * in (bounds-relative coordinates converted to world coordinates).
     */
    public static Map<ChunkPos, List<FigureVoxel>> groupSaved(CanvasBounds canvas, List<String> blocks) {
        Map<ChunkPos, List<FigureVoxel>> byChunk = new LinkedHashMap<>();
        for (String line : blocks) {
            FigureVoxel v = FigureVoxel.parse(line);
            if (v == null) continue;
            int worldX = canvas.minX() + v.x();
            int worldZ = canvas.minZ() + v.z();
            // >> 4 rounds toward negative infinity, so world x -1 falls in chunk -1, not chunk 0.
            byChunk.computeIfAbsent(new ChunkPos(worldX >> 4, worldZ >> 4), k -> new ArrayList<>()).add(v);
        }
        return byChunk;
    }

    /**
     * Re-apply paint faces and block tags from saved lines, shifted by
     * {@code offset} along x and z.
     */
    public static void applyTags(CanvasSession session, CanvasBounds canvas,
                                 List<String> blocks, int offset) {
        for (String line : blocks) {
            // Paint lines are tried first; a line CanvasPaint.parse accepts is never treated as a
            // block line.
            CanvasPaint.Face face = CanvasPaint.parse(line);
            if (face != null) {
                // The offset shifts x and z only; y is never shifted.
                session.paint().load(face, canvas.minX() + offset, canvas.minY(), canvas.minZ() + offset);
                continue;
            }
            String tag = FigureVoxel.tagOf(line);
            if (tag == null) continue;
            FigureVoxel v = FigureVoxel.parse(line);
            if (v == null) continue;
            session.applyTag(canvas.minX() + v.x() + offset, canvas.minY() + v.y(),
                    canvas.minZ() + v.z() + offset, tag);
        }
    }

    /**
     * Measure the non-air content of one chunk's interior as a bounding box in
     * canvas-relative coordinates, reduced into {@code box} as
     * {@code {minX, minY, minZ, maxX, maxY, maxZ}}.
     */
    public static void measure(World world, CanvasBounds canvas, ChunkPos chunk, AtomicIntegerArray box) {
        // The box must start with slots 0–2 at least as large as any coordinate and slots 3–5 at
        // most as small, or the starting values remain as the result.
        int minChunkX = Math.max(canvas.minX(), chunk.x() << 4);
        int minChunkZ = Math.max(canvas.minZ(), chunk.z() << 4);
        int maxChunkX = Math.min(canvas.minX() + canvas.size(), (chunk.x() << 4) + 16);
        int maxChunkZ = Math.min(canvas.minZ() + canvas.size(), (chunk.z() << 4) + 16);
        for (int x = minChunkX; x < maxChunkX; x++) {
            for (int z = minChunkZ; z < maxChunkZ; z++) {
                for (int y = canvas.minY(); y < canvas.minY() + canvas.size(); y++) {
                    if (world.getBlockAt(x, y, z).getType().isAir()) continue;
                    int rx = x - canvas.minX(), ry = y - canvas.minY(), rz = z - canvas.minZ();
                    int[] v = {rx, ry, rz};
                    for (int i = 0; i < 3; i++) {
                        // accumulateAndGet is atomic, so chunks measured concurrently can reduce
                        // into one box.
                        box.accumulateAndGet(i, v[i], Math::min);
                        box.accumulateAndGet(i + 3, v[i], Math::max);
                    }
                }
            }
        }
    }

    /**
     * Shift every saved block and paint line by (dx, dy, dz); lines that
     * can't be parsed or shifted are dropped.
     */
    public static List<String> shiftLines(List<String> blocks, int dx, int dy, int dz) {
        // A zero shift returns the same list, not a copy.
        if (dx == 0 && dy == 0 && dz == 0) return blocks;
        List<String> out = new ArrayList<>(blocks.size());
        for (String line : blocks) {
            if (CanvasPaint.isLine(line)) {
                String shifted = CanvasPaint.shift(line, dx, dy, dz);
                if (shifted != null) out.add(shifted);
                continue;
            }
            FigureVoxel v = FigureVoxel.parse(line);
            if (v == null) continue;
            String tag = FigureVoxel.tagOf(line);
            // The line is rebuilt from the shifted voxel, and any tag is appended again.
            out.add(new FigureVoxel(v.x() + dx, v.y() + dy, v.z() + dz, v.material(), v.data()).line()
                    + (tag != null ? "|" + tag : ""));
        }
        return out;
    }

    /** Mark every occupied interior cell of one chunk as plain. */
    public static void markAllPlain(World world, CanvasSession session, ChunkPos chunk) {
        CanvasBounds canvas = session.bounds();
        int minX = Math.max(canvas.minX(), chunk.x() << 4);
        int minZ = Math.max(canvas.minZ(), chunk.z() << 4);
        int maxX = Math.min(canvas.minX() + canvas.size(), (chunk.x() << 4) + 16);
        int maxZ = Math.min(canvas.minZ() + canvas.size(), (chunk.z() << 4) + 16);
        for (int x = minX; x < maxX; x++) {
            for (int z = minZ; z < maxZ; z++) {
                for (int y = canvas.minY(); y < canvas.minY() + canvas.size(); y++) {
                    if (!world.getBlockAt(x, y, z).getType().isAir()) session.markPlain(x, y, z);
                }
            }
        }
    }
    /** Put the given voxels back at their bounds-relative positions. */
    public static void restoreInterior(World world, CanvasBounds bounds, List<FigureVoxel> voxels) {
        // A null list means no voxels for this chunk, so nothing is placed.
        if (voxels == null) return;
        for (FigureVoxel v : voxels) {
            // Blocks are set without physics updates, as in setAll.
            world.getBlockAt(bounds.minX() + v.x(), bounds.minY() + v.y(), bounds.minZ() + v.z())
                    .setBlockData(v.blockData(0), false);
        }
    }

    /**
     * Take every non-ornament item block of one chunk's interior, counting it
     * in {@code into} and leaving air without its paint.
     */
    public static void takeInterior(World world, CanvasSession session, ChunkPos chunk,
                                    ConcurrentMap<Material, Integer> into) {
        CanvasBounds canvas = session.bounds();
        int minX = Math.max(canvas.minX(), chunk.x() << 4);
        int minZ = Math.max(canvas.minZ(), chunk.z() << 4);
        int maxX = Math.min(canvas.minX() + canvas.size(), (chunk.x() << 4) + 16);
        int maxZ = Math.min(canvas.minZ() + canvas.size(), (chunk.z() << 4) + 16);
        for (int x = minX; x < maxX; x++) {
            for (int z = minZ; z < maxZ; z++) {
                for (int y = canvas.minY(); y < canvas.minY() + canvas.size(); y++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material mat = block.getType();
                    if (isOrnament(block)) continue;
                    // Only materials with an item form are taken, so the count in into can be
                    // given back as items.
                    if (mat.isAir() || !mat.isItem()) continue;
                    into.merge(mat, 1, Integer::sum);
                    block.setType(Material.AIR, false);
                    session.paint().clearBlock(x, y, z);
                }
            }
        }
    }
}
