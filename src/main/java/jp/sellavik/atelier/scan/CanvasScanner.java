/*
 * Scans the cubic region of a canvas session chunk by chunk, adding each non-air block to a
 * concurrent queue as a sample. The final step runs as an async task. scan matches every sample
 * against the session's part roles and sends per-part counts to the player. capture turns the
 * samples into a figure relative to the canvas minimum corner, normalized to the session's front,
 * and passes it to the callback. Both refuse a busy session or an unloaded world before any chunk
 * is read. The static helpers drop blocks hidden on all six sides.
 */
package jp.sellavik.atelier.scan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import jp.sellavik.atelier.canvas.BlockPos;
import jp.sellavik.atelier.canvas.CanvasBounds;
import jp.sellavik.atelier.canvas.CanvasSession;
import jp.sellavik.atelier.canvas.ChunkPos;
import jp.sellavik.atelier.core.CorePart;
import jp.sellavik.atelier.core.CoreRegistry;
import jp.sellavik.atelier.feedback.PlayerFeedback;
import jp.sellavik.atelier.schedule.ChunkBatch;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * キャンバスを非同期スキャンし、コア部品の配置を検出してプレイヤーにレポートする。
 * キャンバスの形の採取も行う。
 */
public final class CanvasScanner {

    private final Plugin plugin;
    /**
     * Used only to look up the display name of each part in the report.
     */
    private final CoreRegistry cores;
    private final PlayerFeedback feedback;

    public CanvasScanner(Plugin plugin, CoreRegistry cores, PlayerFeedback feedback) {
        this.plugin = plugin;
        this.cores = cores;
        this.feedback = feedback;
    }

    /** セッションの bounds で非同期スキャンを開始し、結果をプレイヤーに返す。 */
    public void scan(Player player, CanvasSession session) {
        // The busy check comes before any world access, so no scan is queued while the session is
        // being prepared.
        if (session.isBusy()) {
            feedback.message(player, Component.text("キャンバスを準備しています", NamedTextColor.RED));
            return;
        }
        // Bukkit returns null when the world is not loaded, and the scan stops here with a
        // message.
        World world = Bukkit.getWorld(session.bounds().worldId());
        if (world == null) {
            feedback.message(player, Component.text("キャンバスのあるワールドが読み込まれていません。", NamedTextColor.RED));
            return;
        }
        // Read once so that the chunk list, the per-chunk clipping and the later matching all use
        // the same bounds object.
        final CanvasBounds bounds = session.bounds();
        // Written by the per-chunk collect calls and read by a later async task, so it needs a
        // thread-safe queue.
        final ConcurrentLinkedQueue<BlockSample> samples = new ConcurrentLinkedQueue<>();
        // collect runs for each covered chunk, and the last lambda schedules the role matching as
        // an async task.
        ChunkBatch.run(plugin, world, bounds.coveredChunks(),
                chunk -> collect(world, bounds, chunk, samples),
                () -> plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
                    List<CoreHit> hits = new ArrayList<>();
                    // Counts only non-air samples, not every cell of the cube.
                    int sampledBlocks = 0;
                    for (BlockSample sample : samples) {
                        sampledBlocks++;
                        // Roles are looked up by absolute world coordinates, and each sample
                        // yields at most one hit.
                        session.roleAt(sample.x(), sample.y(), sample.z())
                                .ifPresent(part -> hits.add(new CoreHit(part, sample.x(), sample.y(), sample.z())));
                    }
                    ScanResult result = new ScanResult(sampledBlocks, hits);
                    feedback.message(player, report(result));
                }));
    }

    /**
     * キャンバスの形を採取し、非同期スレッドでコールバックに渡す。
     */
    public void capture(Player player, CanvasSession session, Consumer<CapturedFigure> callback) {
        if (session.isBusy()) {
            feedback.message(player, Component.text("キャンバスを準備しています", NamedTextColor.RED));
            return;
        }
        World world = Bukkit.getWorld(session.bounds().worldId());
        if (world == null) {
            feedback.message(player, Component.text("キャンバスのあるワールドが読み込まれていません。", NamedTextColor.RED));
            return;
        }
        final CanvasBounds bounds = session.bounds();
        final ConcurrentLinkedQueue<BlockSample> samples = new ConcurrentLinkedQueue<>();
        ChunkBatch.run(plugin, world, bounds.coveredChunks(),
                chunk -> collect(world, bounds, chunk, samples),
                () -> plugin.getServer().getAsyncScheduler().runNow(plugin,
                        task -> callback.accept(captureFigure(bounds, samples, session.front()))));
    }

    /** サンプル → その盤面の正面 {@code front} を位置0とした採取形（voxels は内部に埋もれたブロックを除く） */
    private static CapturedFigure captureFigure(CanvasBounds bounds,
                                                ConcurrentLinkedQueue<BlockSample> samples, int front) {
        // The materials list keeps the queue's iteration order and includes hidden blocks, so its
        // length matches full and raw.
        List<BlockSample> all = new ArrayList<>();
        Set<Long> opaque = new HashSet<>();
        List<Material> materials = new ArrayList<>();
        for (BlockSample s : samples) {
            all.add(s);
            materials.add(s.material());
            // Only occluding blocks can cover a neighbour in the hidden-block test.
            if (s.occluding()) opaque.add(BlockPos.pack(s.x(), s.y(), s.z()));
        }
        // full は内部に埋もれたブロックも含む全件
        List<FigureVoxel> voxels = new ArrayList<>();
        List<FigureVoxel> full = new ArrayList<>();
        for (BlockSample s : all) {
            // Coordinates become relative to the minimum corner. For example, with minimum
            // (100,64,200), the block at (103,65,200) becomes (3,1,0).
            FigureVoxel v = new FigureVoxel(s.x() - bounds.minX(), s.y() - bounds.minY(),
                    s.z() - bounds.minZ(), s.material(), s.data());
            full.add(v);
            // Hidden blocks are still kept in full, so solids and raw contain them.
            if (!enclosed(opaque, s.x(), s.y(), s.z())) voxels.add(v);
        }
        // Both lists are rotated with the same size and front, while full itself is passed
        // unrotated as raw.
        return new CapturedFigure(FigureFront.normalize(voxels, bounds.size(), front),
                FigureFront.normalize(full, bounds.size(), front), materials, full);
    }

    /** 内部に埋もれたブロックを除いた列（座標はそのまま） */
    public static List<FigureVoxel> visible(List<FigureVoxel> all) {
        // Uses the material's own occluding flag, because voxels read from files carry no sampled
        // flag.
        Set<Long> opaque = new HashSet<>();
        for (FigureVoxel v : all)
            if (v.material().isOccluding()) opaque.add(BlockPos.pack(v.x(), v.y(), v.z()));
        List<FigureVoxel> out = new ArrayList<>(all.size());
        for (FigureVoxel v : all)
            if (!enclosed(opaque, v.x(), v.y(), v.z())) out.add(v);
        return out;
    }

    /** 各 voxel の材質を同じ順で並べた列 */
    public static List<Material> materials(List<FigureVoxel> voxels) {
        List<Material> out = new ArrayList<>(voxels.size());
        for (FigureVoxel v : voxels) out.add(v.material());
        return out;
    }

    /** 6近傍がすべて不透明なら内部に埋もれている */
    private static boolean enclosed(Set<Long> opaque, int x, int y, int z) {
        // No samples exist outside the bounds, so a block on the cube's outer face always lacks
        // one neighbour and is never treated as enclosed.
        return opaque.contains(BlockPos.pack(x + 1, y, z)) && opaque.contains(BlockPos.pack(x - 1, y, z))
                && opaque.contains(BlockPos.pack(x, y + 1, z)) && opaque.contains(BlockPos.pack(x, y - 1, z))
                && opaque.contains(BlockPos.pack(x, y, z + 1)) && opaque.contains(BlockPos.pack(x, y, z - 1));
    }

    private static void collect(World world, CanvasBounds bounds, ChunkPos pos,
                                ConcurrentLinkedQueue<BlockSample> samples) {
        // Clips the chunk's 16×16 columns to the bounds, with exclusive upper limits. For example,
        // minX 10 and size 20 give [10,30). Chunk x=1 covers [16,32), so x runs from 16 to 29.
        int minX = Math.max(bounds.minX(), pos.x() << 4);
        int minZ = Math.max(bounds.minZ(), pos.z() << 4);
        int maxX = Math.min(bounds.minX() + bounds.size(), (pos.x() << 4) + 16);
        int maxZ = Math.min(bounds.minZ() + bounds.size(), (pos.z() << 4) + 16);
        for (int x = minX; x < maxX; x++) {
            for (int z = minZ; z < maxZ; z++) {
                // Takes the full cube height, minY through minY+size-1.
                for (int y = bounds.minY(); y < bounds.minY() + bounds.size(); y++) {
                    BlockData bd = world.getBlockAt(x, y, z).getBlockData();
                    Material mat = bd.getMaterial();
                    // Air is never sampled, so it counts neither as a block nor as cover.
                    if (mat.isAir()) continue;
                    // stateOf gives null for stateless blocks, which keeps their file line to the
                    // bare material name.
                    samples.add(new BlockSample(x, y, z, mat, mat.isOccluding(),
                            FigureVoxel.stateOf(bd)));
                }
            }
        }
    }

    private Component report(ScanResult result) {
        StringBuilder sb = new StringBuilder("スキャン完了（ブロック ")
                .append(result.sampledBlocks()).append("）");
        for (CorePart part : CorePart.values()) {
            // Every part is listed, including those with a count of 0, in the order of
            // CorePart.values().
            long n = result.cores().stream().filter(c -> c.part() == part).count();
            sb.append("  ").append(cores.displayName(part)).append(":").append(n);
        }
        return Component.text(sb.toString(), NamedTextColor.GREEN);
    }
}
