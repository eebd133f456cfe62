/*
 * Runs a per-chunk task on each chunk's own region thread through Paper's RegionScheduler, then
 * fires a completion callback once every scheduled task has finished. A shared AtomicInteger
 * starts at the chunk count and each task decrements it when it ends, so the task that reaches
 * zero runs onComplete on whichever region thread finished last.
 */
package jp.sellavik.atelier.schedule;

import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import jp.sellavik.atelier.canvas.ChunkPos;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * 複数チャンクに対する処理の集計ヘルパー。
 *
 * RegionScheduler はチャンクごとに別スレッドで実行されうるため、
 * 「すべて終わったら次へ」を自前で追跡する必要がある。
 */
public final class ChunkBatch {

    private ChunkBatch() {
    }

    /**
     * 各チャンクに対し、そのチャンクを担当する region スレッドで task を実行する。
     *
     * 1 チャンクの失敗はログに記録して全体を止めない。onComplete はすべてのチャンク処理が
     * 終わった後、最後に終わったチャンクのスレッドで実行される（チャンクが空ならその場で実行）。
     *
     * @param task         チャンクごとの処理（region スレッド上で実行され、プラグイン無効時は実行しない）
     * @param onComplete   すべてのチャンク処理が終わった後に実行される
     */
    public static void run(Plugin plugin, World world, Collection<ChunkPos> chunks,
                           Consumer<ChunkPos> task, Runnable onComplete) {
        // With no chunks nothing would ever decrement the counter, so onComplete runs right away
        // on the caller's thread; without this it would never fire.
        if (chunks.isEmpty()) {
            onComplete.run();
            return;
        }
        AtomicInteger remaining = new AtomicInteger(chunks.size());
        RegionScheduler scheduler = plugin.getServer().getRegionScheduler();
        for (ChunkPos chunk : chunks) {
            scheduler.execute(plugin, world, chunk.x(), chunk.z(), () -> {
                try {
                    if (plugin.isEnabled()) {
                        task.accept(chunk);
                    }
                } catch (RuntimeException ex) {
                    plugin.getLogger().log(Level.SEVERE,
                            "チャンク処理に失敗しました (" + chunk.x() + ", " + chunk.z() + ")", ex);
                } finally {
                    // Decrementing in finally means skipped tasks (plugin disabled) and tasks that
                    // threw still count; with 3 chunks, the third completion takes remaining from
                    // 1 to 0 and alone runs onComplete.
                    if (remaining.decrementAndGet() == 0) {
                        onComplete.run();
                    }
                }
            });
        }
    }
}
