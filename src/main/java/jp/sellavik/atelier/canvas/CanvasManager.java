/*
 * Keeps at most one building canvas per player, indexed by owner and by world chunk, and runs its
 * whole life: create, enter, grow or resize, move, save, load, clear and put away. Each action
 * that changes the world claims the owner in `operations` as a per-owner lock and marks the
 * session busy. It then walks the canvas chunks with ChunkBatch in stages (snapshot, frame
 * removal, register, frame placement, restore, count), and each stage starts from the previous
 * stage's completion callback. finishCount is the shared tail for create, rebuild and load: it
 * writes the ledger, clears busy, releases the lock and starts the atelier mode for owners queued
 * in `bringIn`. The ledger is read back through register in the constructor and written through
 * CanvasStore, either at once or deferred.
 */
package jp.sellavik.atelier.canvas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import jp.sellavik.atelier.config.RakugakiSettings;
import jp.sellavik.atelier.core.CorePart;
import jp.sellavik.atelier.feedback.PlayerFeedback;
import jp.sellavik.atelier.progress.TowerProgress;
import jp.sellavik.atelier.scan.FigureFront;
import jp.sellavik.atelier.scan.FigureVoxel;
import jp.sellavik.atelier.schedule.ChunkBatch;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class CanvasManager {

    /**
     * Hook that runs with the planned bounds before a new canvas is registered. An implementation
     * must call `then` to continue; if it never does, the canvas is never registered or framed,
     * and the owner stays locked in `operations`.
     */
    public interface BeforeCreate {
        void accept(Player player, CanvasBounds bounds, Runnable then);
    }

    private final Plugin plugin;
    private final RakugakiSettings settings;
    private final PlayerFeedback feedback;
    /**
     * The owner index: one session per owner UUID. Its values are what every ledger save writes.
     */
    private final ConcurrentHashMap<UUID, CanvasSession> byOwner = new ConcurrentHashMap<>();
    /**
     * Spatial index keyed by world and chunk coordinate (block >> 4), listing each session whose
     * chunks include that chunk. Copy-on-write lists let findAt iterate while register or
     * unregister change them.
     */
    private final ConcurrentHashMap<ChunkKey, CopyOnWriteArrayList<CanvasSession>> byChunk =
            new ConcurrentHashMap<>();
    /**
     * Owners with a multi-stage operation in progress. `add` returning false acts as a failed
     * try-lock. Every path that adds an owner must later remove it, either on an early refusal or
     * in the final callback.
     */
    private final ConcurrentHashMap.KeySetView<UUID, Boolean> operations =
            ConcurrentHashMap.newKeySet();
    private final CanvasStore store;
    private final CanvasContents contents;
    private final AtelierPlots plots;
    private final TowerProgress progress;
    // 作成・建て直しが終わったら、アトリエのモードを始めるオーナー。
    private final Set<UUID> bringIn = ConcurrentHashMap.newKeySet();
    /**
     * sidebar and mode are set after construction and may stay null, so every use checks them
     * first.
     */
    private CanvasSidebar sidebar;
    private CanvasMode mode;
    /**
     * Called after remove has saved the drawing and dropped the canvas, with the bounds it had.
     * The default does nothing.
     */
    private BiConsumer<Player, CanvasBounds> afterRemove = (player, bounds) -> {};
    /**
     * The default lets creation continue immediately.
     */
    private BeforeCreate beforeCreate = (player, bounds, then) -> then.run();

    public void setBeforeCreate(BeforeCreate beforeCreate) {
        this.beforeCreate = beforeCreate;
    }

    public CanvasManager(
            Plugin plugin,
            RakugakiSettings settings,
            PlayerFeedback feedback,
            AtelierPlots plots,
            TowerProgress progress
    ) {
        this.plugin = plugin;
        this.settings = settings;
        this.feedback = feedback;
        this.plots = plots;
        this.progress = progress;
        // The store gets the block-limit ratio and frame material from settings, so loaded
        // sessions are rebuilt with them.
        this.store = new CanvasStore(plugin, settings.blockLimitRatio(), settings.frameMaterial());
        this.contents = new CanvasContents(plugin);
        // Sessions from the ledger are indexed at startup through register; nothing is written
        // back here.
        store.loadInto(this::register);
    }

    public void setSidebar(CanvasSidebar sidebar) {
        this.sidebar = sidebar;
    }

    public void setMode(CanvasMode mode) {
        this.mode = mode;
    }

    /** 台帳を遅延保存する。 */
    public void remember(CanvasSession session) {
        // The argument is not used; the whole owner index is saved. The supplier is read when the
        // deferred save actually runs.
        store.saveSoon(byOwner::values);
    }

    /** 1 枚でもキャンバスがあるか。 */
    public boolean hasAny() {
        return !byOwner.isEmpty();
    }

    /** 台帳を遅延保存する。 */
    public void saveSoon() {
        store.saveSoon(byOwner::values);
    }

    public Collection<CanvasSession> sessions() {
        // Returns an immutable snapshot, so later registers and unregisters do not show through
        // it.
        return List.copyOf(byOwner.values());
    }

    public Optional<CanvasSession> findByOwner(UUID ownerId) {
        return Optional.ofNullable(byOwner.get(ownerId));
    }

    /** 座標を含む（または枠にあたる）キャンバスを引く。 */
    public Optional<CanvasSession> findAt(UUID worldId, int x, int y, int z) {
        // Chunk coordinates use an arithmetic shift, which floors: x = 31 gives chunk 1, and x =
        // -1 gives chunk -1, not 0.
        CopyOnWriteArrayList<CanvasSession> sessions =
                byChunk.get(new ChunkKey(worldId, x >> 4, z >> 4));
        if (sessions == null) {
            return Optional.empty();
        }
        for (CanvasSession session : sessions) {
            // The first matching session wins. Frame blocks also count, so hits on the glass frame
            // resolve to its canvas.
            if (session.bounds().contains(x, y, z) || session.isFrame(x, y, z)) {
                return Optional.of(session);
            }
        }
        return Optional.empty();
    }

    public void create(Player player, int size) {
        create(player, size, null);
    }

    /**
     * Checks run in this order: lock, size range, name, leftover blocks, plot. Each refusal
     * releases the lock it took. On success the lock is held through the asynchronous build and
     * released only in finishCount.
     */
    public void create(Player player, int size, String name) {
        UUID ownerId = player.getUniqueId();
        if (!operations.add(ownerId)) {
            tell(player, "キャンバスを処理中です。少し待ってからもう一度実行してください。", NamedTextColor.RED);
            return;
        }
        // The upper limit comes from tower progress. For example, minSize 8 with allowed 16
        // accepts sizes 8 through 16 inclusive.
        int allowed = progress.canvasSize(ownerId);
        if (size < settings.minSize() || size > allowed) {
            operations.remove(ownerId);
            tell(player,
                    "今作れる大きさは " + settings.minSize() + " から " + allowed
                            + " までです。バトルタワーを進めると大きくなります。", NamedTextColor.RED);
            return;
        }
        if (name != null) {
            String invalid = CanvasContents.checkName(name);
            if (invalid != null) {
                operations.remove(ownerId);
                tell(player, invalid, NamedTextColor.RED);
                return;
            }
            // A name is accepted if the owner has a save of that size, or if a sample exists at
            // that size and the player has not hidden it.
            if (!contents.has(ownerId, size, name)
                    && (!CanvasSamples.exists(size, name)
                        || contents.sampleHidden(ownerId, name))) {
                operations.remove(ownerId);
                tell(player,
                        "「" + name + "」という保存は、サイズ " + size + " にはありません。 /rkgk canvas list",
                        NamedTextColor.RED);
                return;
            }
        }
        CanvasSession existing = byOwner.get(ownerId);
        // A canvas that still holds placed blocks is never replaced. An existing canvas with a
        // count of zero is torn down below.
        if (existing != null && existing.placedCount() > 0) {
            operations.remove(ownerId);
            tell(player,
                    "ブロックが残っています。先にメニューの「保存して片付ける」か /rkgk canvas clear を実行してください。",
                    NamedTextColor.RED);
            return;
        }
        String problem = plots.problem(ownerId, size);
        if (problem != null) {
            operations.remove(ownerId);
            tell(player, problem, NamedTextColor.RED);
            return;
        }

        CanvasBounds bounds = plots.plot(ownerId, size);
        World world = Bukkit.getWorld(bounds.worldId());
        // The outer frame, not just the interior, must lie within the world's height range.
        if (!fitsHeight(world, bounds)) {
            operations.remove(ownerId);
            tell(player, "アトリエの高さ設定（atelier.y）がワールドの高さに収まりません。", NamedTextColor.RED);
            return;
        }

        // The new session takes its block limit from progress and its frame from the configured
        // material.
        CanvasSession session = CanvasSession.create(
                ownerId, bounds, progress.maxBlocks(ownerId), settings.frameMaterial());
        session.setLabel(name);
        // 作り終えたらアトリエのモードを始める。
        bringIn.add(ownerId);
        // beforeCreate が済んでから登録し、枠を立てる。
        Runnable build = () -> beforeCreate.accept(player, session.bounds(), () -> {
            register(session);
            session.setBusy(true);
            placeFrame(world, session, () -> finishCreate(player, world, session, name));
        });
        if (existing == null) {
            build.run();
            return;
        }

        // 古いキャンバスの枠を外して登録を消してから、新しく作る。
        existing.setBusy(true);
        World oldWorld = Bukkit.getWorld(existing.bounds().worldId());
        // If the old world is not loaded, its frame cannot be removed; only its index entries are
        // dropped.
        if (oldWorld == null) {
            unregister(existing);
            build.run();
            return;
        }
        // The old session is unregistered only after its frame is gone, so its blocks resolve to
        // it until then.
        editFrame(oldWorld, existing, true, () -> {
            unregister(existing);
            build.run();
        });
    }

    /**
     * With no canvas, it creates one at the largest size the plot fits. Otherwise it reframes in
     * place or rebuilds at the home plot.
     */
    public void enter(Player player) {
        UUID ownerId = player.getUniqueId();
        CanvasSession session = byOwner.get(ownerId);
        if (session == null) {
            create(player, plots.fit(ownerId, progress.canvasSize(ownerId)));
            return;
        }
        if (session.isBusy()) {
            tell(player, "キャンバスを準備しています。少し待ってください。", NamedTextColor.YELLOW);
            return;
        }
        // The block limit is refreshed from progress on every entry.
        session.setMaxBlocks(progress.maxBlocks(ownerId));
        // 手動で選んだ大きさがあればそれを保ち、無ければ使える大きさまで広げる。
        int size = plots.fit(ownerId, session.chosenSize() > 0
                ? session.bounds().size()
                : Math.max(session.bounds().size(), progress.canvasSize(ownerId)));
        CanvasBounds home = plots.plot(ownerId, size);
        // A null plot means no home is available; the code then falls through and reframes the
        // current location.
        if (home != null && !home.equals(session.bounds())) {
            bringIn.add(ownerId);
            rebuild(player, session, home, 0, 0, 0);
            return;
        }
        // 場所が変わらないなら枠だけ置き直してモードを始める。
        World world = Bukkit.getWorld(session.bounds().worldId());
        // Starting the mode and recounting the sidebar are run on the player's own scheduler.
        Runnable open = () -> player.getScheduler().run(plugin, t -> {
            if (mode != null) {
                mode.begin(player);
            }
            if (sidebar != null) {
                sidebar.recount(player);
            }
        }, null);
        if (world == null) {
            open.run();
            return;
        }
        // The frame is placed again first, then the mode opens.
        placeFrame(world, session, open);
    }

    /** 枠を置き直す。 */
    public void ensureFrame(CanvasSession session) {
        World world = Bukkit.getWorld(session.bounds().worldId());
        if (world != null) {
            placeFrame(world, session, () -> {});
        }
    }

    /**
     * アトリエにあるキャンバスが使える大きさより小さければ、建て直して広げる。
     * 手動で大きさを選んだキャンバスには触らない。
     */
    public boolean growIfNeeded(Player player) {
        // Only canvases that are idle, not manually sized and in the player's atelier world grow
        // automatically.
        CanvasSession session = byOwner.get(player.getUniqueId());
        World atelier = plots.world(player.getUniqueId());
        if (session == null || session.isBusy() || session.chosenSize() > 0
                || atelier == null
                || !session.bounds().worldId().equals(atelier.getUID())) {
            return false;
        }
        int allowed = plots.fit(player.getUniqueId(), progress.canvasSize(player.getUniqueId()));
        CanvasBounds target = plots.plot(player.getUniqueId(), allowed);
        // Nothing happens when the canvas is already at least as large as the allowed size or no
        // plot exists. True means a rebuild was requested.
        if (session.bounds().size() >= allowed || target == null) {
            return false;
        }
        tell(player, "使える大きさが増えたので、キャンバスを " + allowed + "×" + allowed + "×" + allowed
                + " に広げます…", NamedTextColor.AQUA);
        rebuild(player, session, target, 0, 0, 0);
        return true;
    }

    /**
     * キャンバスを選んだ大きさに建て直す。wanted が 0 以下なら使える最大にし、以後は自動で広げる。
     */
    public void resize(Player player, int wanted) {
        // No lock is taken here; the lock is taken by rebuild at the end, after the drawing has
        // been measured.
        UUID ownerId = player.getUniqueId();
        CanvasSession session = byOwner.get(ownerId);
        if (session == null) {
            tell(player, "キャンバスがありません。先に「アトリエに入る」で作ってください。", NamedTextColor.RED);
            return;
        }
        int allowed = progress.canvasSize(ownerId);
        // Zero or a negative value means "largest allowed", and it is stored below as chosenSize
        // 0, which turns auto-growth back on.
        int size = wanted <= 0 ? allowed : wanted;
        if (size < settings.minSize() || size > allowed) {
            tell(player, "選べる大きさは " + settings.minSize() + " から " + allowed + " までです。",
                    NamedTextColor.RED);
            return;
        }
        World world = Bukkit.getWorld(session.bounds().worldId());
        if (world == null || session.isBusy()) {
            tell(player, "今は変えられません。少し待ってからもう一度どうぞ。", NamedTextColor.RED);
            return;
        }
        String problem = plots.problem(ownerId, size);
        if (problem != null) {
            tell(player, problem, NamedTextColor.RED);
            return;
        }
        // すでにその大きさ・その場所なら、選び方だけ記録して建て直さない。
        int currentSize = session.bounds().size();
        // Same size at the same plot: only the choice is recorded and the ledger saved; no blocks
        // move.
        if (size == currentSize && session.bounds().equals(plots.plot(ownerId, size))) {
            session.setChosenSize(wanted <= 0 ? 0 : size);
            store.saveSoon(byOwner::values);
            tell(player, "キャンバスはもう " + size + "×" + size + "×" + size + " です。" + (wanted <= 0 ? "これからは自動で広がります。" : ""),
                    NamedTextColor.YELLOW);
            return;
        }
        // 絵の占める範囲を測り、新しい大きさに入らなければ何もしない。
        AtomicIntegerArray box = new AtomicIntegerArray(new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE});
        CanvasBounds measureBounds = session.bounds();
        // Each chunk widens the shared box atomically; the completion callback reads the final
        // box.
        ChunkBatch.run(plugin, world, session.chunks(),
                c -> CanvasFrames.measure(world, measureBounds, c, box),
                () -> {
                    // 絵がはみ出すなら、横は中央に寄せ、縦は床まで下ろす。
                    int[] shift = {0, 0, 0};
                    // If minimum x is still the sentinel, nothing was found, the shift stays zero
                    // and the empty canvas is simply rebuilt.
                    if (box.get(0) != Integer.MAX_VALUE) {
                        int[] extent = new int[3];
                        for (int i = 0; i < 3; i++) {
                            // Extent is max minus min plus one. For example, x from 3 to 10 gives
                            // 8.
                            extent[i] = box.get(i + 3) - box.get(i) + 1;
                        }
                        int max = Math.max(extent[0], Math.max(extent[1], extent[2]));
                        // If the largest extent exceeds the new size, it refuses before anything
                        // is changed.
                        if (max > size) {
                            tell(player,
                                    "絵の大きさが " + extent[0] + "×" + extent[1] + "×" + extent[2]
                                            + " あるので、" + size + " には入りません。" + max + " 以上を選ぶか、"
                                            + "絵を小さくしてください。（何も変えていません）",
                                    NamedTextColor.RED);
                            return;
                        }
                        // The drawing already fits when every maximum coordinate is below the new
                        // size. Otherwise x and z are centred and y is dropped to the floor.
                        // Example: size 10, x from 12 to 17 (extent 6): shift = (10-6)/2 - 12 =
                        // -10, giving 2 to 7.
                        boolean fits = box.get(3) < size && box.get(4) < size && box.get(5) < size;
                        if (!fits) {
                            shift[0] = (size - extent[0]) / 2 - box.get(0);
                            shift[1] = -box.get(1);
                            shift[2] = (size - extent[2]) / 2 - box.get(2);
                        }
                    }
                    // The choice is recorded before the rebuild, and rebuild copies it to the new
                    // session.
                    session.setChosenSize(wanted <= 0 ? 0 : size);
                    tell(player, "キャンバスを " + size + "×" + size + "×" + size + " にします…", NamedTextColor.AQUA);
                    // The rebuild starts on the player's scheduler, with the shift worked out
                    // above.
                    player.getScheduler().run(plugin,
                            t -> rebuild(player, session, plots.plot(ownerId, size),
                                    shift[0], shift[1], shift[2]), null);
                });
    }

    /**
     * Re-reads the block limit from progress and saves later. It does nothing for owners without a
     * canvas.
     */
    public void syncLimit(UUID ownerId) {
        CanvasSession session = byOwner.get(ownerId);
        if (session != null) {
            session.setMaxBlocks(progress.maxBlocks(ownerId));
            store.saveSoon(byOwner::values);
        }
    }

    /**
     * 絵を退避して旧枠を外し、新しい区画に枠を立てて、ずらした絵を戻す。
     */
    private void rebuild(Player player, CanvasSession old, CanvasBounds target,
            int dx, int dy, int dz) {
        // Takes the per-owner lock and holds it until finishCount runs at the end of the restore.
        UUID ownerId = player.getUniqueId();
        if (!operations.add(ownerId)) {
            tell(player, "キャンバスを処理中です。少し待ってからもう一度実行してください。", NamedTextColor.RED);
            return;
        }
        World newWorld = Bukkit.getWorld(target.worldId());
        if (newWorld == null) {
            operations.remove(ownerId);
            tell(player, "アトリエのワールドが読み込まれていません。", NamedTextColor.RED);
            return;
        }
        // The new session inherits the label, the facing and the chosen size, but gets a fresh
        // block limit.
        CanvasSession created = CanvasSession.create(
                ownerId, target, progress.maxBlocks(ownerId), old.frameMaterial());
        // 名前・前の向き・選んだ大きさは新しいキャンバスへ引き継ぐ。
        created.setLabel(old.label());
        created.setFront(old.front());
        created.setChosenSize(old.chosenSize());
        // When the old world is not loaded, no snapshot is taken and `saved` stays empty, so the
        // new canvas starts with nothing inside.
        World oldWorld = Bukkit.getWorld(old.bounds().worldId());
        old.setBusy(true);
        // snapshotInterior fills this queue from several chunk tasks, so it must be a concurrent
        // collection.
        ConcurrentLinkedQueue<String> saved = new ConcurrentLinkedQueue<>();
        Runnable build = () -> {
            // unregister removes the old session from every chunk list; register then makes the
            // new one the owner's entry.
            unregister(old);
            register(created);
            created.setBusy(true);
            placeFrame(newWorld, created, () -> {
                // The saved lines are shifted once here, so applyTags gets offset 0 and groupSaved
                // places them directly.
                List<String> lines = CanvasFrames.shiftLines(List.copyOf(saved), dx, dy, dz);
                CanvasFrames.applyTags(created, target, lines, 0);
                Map<ChunkPos, List<FigureVoxel>> grouped = CanvasFrames.groupSaved(target, lines);
                ChunkBatch.run(plugin, newWorld, created.chunks(),
                        c -> CanvasFrames.restoreInterior(newWorld, target, grouped.get(c)), () -> {
                            tell(player, "キャンバスを " + target.size() + "×" + target.size() + "×"
                                    + target.size() + " にしてアトリエに用意しました。", NamedTextColor.GREEN);
                            // finishCount recounts the blocks, saves, releases the lock and opens
                            // the mode if the owner was queued in bringIn.
                            finishCount(player, newWorld, created, null);
                        });
            });
        };
        if (oldWorld == null) {
            build.run();
            return;
        }
        // Stages in order: snapshot the old interior, remove the old frame, then run build.
        ChunkBatch.run(plugin, oldWorld, old.chunks(),
                c -> CanvasFrames.snapshotInterior(oldWorld, old, c, saved),
                () -> editFrame(oldWorld, old, true, build));
    }

    public void remove(Player player) {
        // The variant without a name only tells the player the command form; nothing changes.
        tell(player, "名前を付けてください。 /rkgk canvas remove <名前>", NamedTextColor.YELLOW);
    }

    public void remove(Player player, String name) {
        remove(player, name, removed -> {});
    }

    public void setAfterRemove(BiConsumer<Player, CanvasBounds> afterRemove) {
        this.afterRemove = afterRemove;
    }

    /**
     * `after` receives true when there was nothing to put away or removal finished, and false when
     * removal was refused.
     */
    public void putAway(Player player, Consumer<Boolean> after) {
        CanvasSession session = byOwner.get(player.getUniqueId());
        if (session == null) {
            after.accept(true);
            return;
        }
        String name = session.label();
        // A missing or invalid label falls back to a timestamp name.
        if (name == null || CanvasContents.checkName(name) != null) {
            // The fallback name uses month-day-hour-minute; a name already saved gets a number,
            // so two put-aways within the same minute keep both drawings.
            String base = "ラクガキ" + new SimpleDateFormat("MMdd-HHmm").format(new Date());
            name = base;
            // The numbering starts at 2 and checks the owner's saves of every size. Example: if
            // "ラクガキ0312-1405" exists, it tries "-2", then "-3", and so on.
            for (int n = 2; contents.findByName(player.getUniqueId(), name).isPresent(); n++) name = base + "-" + n;
        }
        remove(player, name, after);
    }

    /**
     * Every refusal reports false to `after`; success reports true only after the whole chain has
     * finished.
     */
    private void remove(Player player, String name, Consumer<Boolean> after) {
        UUID ownerId = player.getUniqueId();
        CanvasSession session = byOwner.get(ownerId);
        if (session == null) {
            tell(player, "キャンバスがありません。", NamedTextColor.RED);
            after.accept(false);
            return;
        }
        if (!operations.add(ownerId)) {
            tell(player, "キャンバスを処理中です。少し待ってからもう一度実行してください。", NamedTextColor.RED);
            after.accept(false);
            return;
        }
        String invalid = CanvasContents.checkName(name);
        if (invalid != null) {
            operations.remove(ownerId);
            tell(player, invalid, NamedTextColor.RED);
            after.accept(false);
            return;
        }
        int size = session.bounds().size();
        // Refused when this size has no room for the name; the check runs before anything is
        // touched.
        if (contents.full(ownerId, size, name)) {
            operations.remove(ownerId);
            tell(player, "このサイズは 100 件までです。既存の名前で上書きしてください。", NamedTextColor.RED);
            after.accept(false);
            return;
        }
        session.setBusy(true);
        World world = Bukkit.getWorld(session.bounds().worldId());
        // Without a loaded world, only the index and ledger entries are dropped; the frame stays
        // in that world.
        if (world == null) {
            unregister(session);
            store.save(byOwner.values());
            operations.remove(ownerId);
            closeMode(player);
            tell(player, "別ワールドの登録だけ外しました。ガラス枠は元のワールドに残っています。",
                    NamedTextColor.YELLOW);
            after.accept(true);
            return;
        }
        ConcurrentLinkedQueue<String> saved = new ConcurrentLinkedQueue<>();
        // Chain: snapshot the interior, remove the frame, save the drawing with its facing,
        // unregister, write the ledger at once, release the lock and close the mode.
        ChunkBatch.run(plugin, world, session.chunks(),
                c -> CanvasFrames.snapshotInterior(world, session, c, saved),
                () -> editFrame(world, session, true, () -> {
                    // A negative result means the save was refused. Otherwise it is the number of
                    // saves now kept at this size.
                    int kept = contents.save(ownerId, size, name, FigureFront.withFront(saved, session.front()));
                    unregister(session);
                    store.save(byOwner.values());
                    operations.remove(ownerId);
                    closeMode(player);
                    // An empty snapshot is not reported as saved, whatever the save call returned.
                    if (saved.isEmpty()) {
                        tell(player, "アトリエを消しました。中身が無いので「" + name + "」は保存していません。",
                                NamedTextColor.YELLOW);
                    } else if (kept < 0) {
                        tell(player, "このサイズは 100 件までです。既存の名前で上書きしてください。中身はワールドから消えています。",
                                NamedTextColor.RED);
                    } else {
                        tell(player, "「" + name + "」として保存しました（このサイズ " + kept + "/100）。 /rkgk canvas "
                                + size + " " + name, NamedTextColor.GREEN);
                    }
                    // Runs after the ledger write, with the bounds the removed canvas had.
                    afterRemove.accept(player, session.bounds());
                    after.accept(true);
                }));
    }

    /**
     * Empties the canvas into a salvage chest but keeps the canvas and its frame.
     */
    public void clear(Player player) {
        UUID ownerId = player.getUniqueId();
        CanvasSession session = byOwner.get(ownerId);
        if (session == null) {
            tell(player, "キャンバスがありません。", NamedTextColor.RED);
            return;
        }
        if (!operations.add(ownerId)) {
            tell(player, "キャンバスを処理中です。少し待ってからもう一度実行してください。", NamedTextColor.RED);
            return;
        }
        World world = Bukkit.getWorld(session.bounds().worldId());
        // Without a loaded world, clearing turns into dropping the registration.
        if (world == null) {
            unregister(session);
            store.save(byOwner.values());
            operations.remove(ownerId);
            closeMode(player);
            tell(player, "以前のワールドのキャンバス登録を外しました。もう一度作れます。", NamedTextColor.YELLOW);
            return;
        }
        session.setBusy(true);
        ConcurrentMap<Material, Integer> loot = new ConcurrentHashMap<>();
        // takeInterior adds up the materials per type into `loot`; the chest is placed only after
        // all chunks are done.
        takeContents(world, session, loot, () -> {
            SalvageChest.place(world, session.bounds(), loot);
            // The count is reset and the ledger written before the lock is released.
            session.resetCount();
            store.save(byOwner.values());
            session.setBusy(false);
            operations.remove(ownerId);
            if (sidebar != null) {
                sidebar.show(player);
            }
            // An empty loot map means there was nothing to salvage, which picks the shorter
            // message.
            tell(player, loot.isEmpty() ? "キャンバスを空にしました。"
                    : "キャンバスを空にし、素材をラージチェストに入れました。", NamedTextColor.GREEN);
        });
    }

    public Optional<CanvasContents.SavedCanvas> findNamed(UUID ownerId, String name) {
        // The owner's own saves take precedence. A sample is the fallback, at CanvasSamples.SIZE,
        // unless the player has hidden it.
        Optional<CanvasContents.SavedCanvas> saved = contents.findByName(ownerId, name);
        if (saved.isPresent()) {
            return saved;
        }
        if (CanvasSamples.names().contains(name) && !contents.sampleHidden(ownerId, name)) {
            return Optional.of(new CanvasContents.SavedCanvas(CanvasSamples.SIZE, CanvasSamples.blocks(name)));
        }
        return Optional.empty();
    }

    /**
     * Reads the interior without taking the lock or marking the session busy. `then` gets the
     * canvas size and the lines with the facing added.
     */
    public void copyLines(Player player, BiConsumer<Integer, List<String>> then) {
        CanvasSession session = byOwner.get(player.getUniqueId());
        if (session == null) {
            tell(player, "キャンバスがありません。", NamedTextColor.RED);
            return;
        }
        World world = Bukkit.getWorld(session.bounds().worldId());
        if (world == null) {
            tell(player, "キャンバスのあるワールドが読み込まれていません。", NamedTextColor.RED);
            return;
        }
        ConcurrentLinkedQueue<String> saved = new ConcurrentLinkedQueue<>();
        ChunkBatch.run(plugin, world, session.chunks(),
                c -> CanvasFrames.copyInterior(world, session, c, saved),
                () -> then.accept(session.bounds().size(), FigureFront.withFront(saved, session.front())));
    }

    /**
     * Saves a copy of the drawing under a name without tearing down the canvas.
     */
    public void saveNamed(Player player, String name) {
        UUID ownerId = player.getUniqueId();
        CanvasSession session = byOwner.get(ownerId);
        if (session == null) {
            tell(player, "キャンバスがありません。", NamedTextColor.RED);
            return;
        }
        String invalid = CanvasContents.checkName(name);
        if (invalid != null) {
            tell(player, invalid, NamedTextColor.RED);
            return;
        }
        if (!operations.add(ownerId)) {
            tell(player, "キャンバスを処理中です。少し待ってからもう一度実行してください。", NamedTextColor.RED);
            return;
        }
        World world = Bukkit.getWorld(session.bounds().worldId());
        if (world == null) {
            operations.remove(ownerId);
            tell(player, "キャンバスのあるワールドが読み込まれていません。", NamedTextColor.RED);
            return;
        }
        int size = session.bounds().size();
        // The label is set before copying, so saveCurrent and later put-aways reuse this name.
        session.setLabel(name);
        ConcurrentLinkedQueue<String> saved = new ConcurrentLinkedQueue<>();
        ChunkBatch.run(plugin, world, session.chunks(),
                c -> CanvasFrames.copyInterior(world, session, c, saved), () -> {
                    // A negative `kept` means the save was refused for lack of room at this size.
                    int kept = contents.save(ownerId, size, name, FigureFront.withFront(saved, session.front()));
                    operations.remove(ownerId);
                    if (saved.isEmpty()) {
                        tell(player, "中身が無いので保存しませんでした。", NamedTextColor.YELLOW);
                    } else if (kept < 0) {
                        tell(player, "このサイズは 100 件までです。", NamedTextColor.RED);
                    } else {
                        tell(player, "「" + name + "」として保存しました。 /rkgk canvas " + size + " " + name,
                                NamedTextColor.GREEN);
                    }
                });
    }

    /**
     * Loads a named save into the canvas, first backing up a differently named drawing. Without a
     * canvas it delegates to create.
     */
    public void editSaved(Player player, String name) {
        UUID ownerId = player.getUniqueId();
        String invalid = CanvasContents.checkName(name);
        if (invalid != null) {
            tell(player, invalid, NamedTextColor.RED);
            return;
        }
        Optional<CanvasContents.SavedCanvas> saved = findNamed(ownerId, name);
        if (saved.isEmpty()) {
            tell(player, "「" + name + "」という保存はありません。", NamedTextColor.RED);
            return;
        }
        int savedSize = saved.get().size();
        // A save larger than progress allows is refused, even if the current canvas would fit it.
        if (savedSize > progress.canvasSize(ownerId)) {
            tell(player, "「" + name + "」は大きさ " + savedSize + " です。今のキャンバスは "
                    + progress.canvasSize(ownerId) + " までなので、まだ編集できません。", NamedTextColor.RED);
            return;
        }
        CanvasSession session = byOwner.get(ownerId);
        if (session == null) {
            // create loads the named save itself, in finishCreate, once the frame stands.
            create(player, savedSize, name);
            return;
        }
        String current = session.label();
        // A drawing with no name has nowhere to be backed up, so loading over it is refused.
        if (session.placedCount() > 0 && current == null) {
            tell(player, "今のキャンバスの絵に名前がありません。先に「保存して片付ける」か「保存する」で名前を付けてください。",
                    NamedTextColor.RED);
            return;
        }
        // The backup below is a new save under the current name, so it needs room among the 100
        // of its size; without it loading is refused, as the drawing would be lost.
        int currentSize = session.bounds().size();
        if (session.placedCount() > 0 && !current.equals(name) && contents.full(ownerId, currentSize, current)) {
            tell(player, "今の絵「" + current + "」を保存できないので、読み込めません。このサイズは 100 件までです。",
                    NamedTextColor.RED);
            return;
        }
        // A save is never shrunk; the canvas must be at least the saved size.
        if (session.bounds().size() < savedSize) {
            tell(player, "キャンバスが小さいので読み込めません。先に「アトリエに入る」でキャンバスを広げてください。",
                    NamedTextColor.RED);
            return;
        }
        World world = Bukkit.getWorld(session.bounds().worldId());
        if (world == null) {
            tell(player, "キャンバスのあるワールドが読み込まれていません。", NamedTextColor.RED);
            return;
        }
        // The lock is taken only after every check, so no earlier return has to release it.
        if (!operations.add(ownerId)) {
            tell(player, "キャンバスを処理中です。少し待ってからもう一度実行してください。", NamedTextColor.RED);
            return;
        }
        session.setBusy(true);
        CanvasBounds bounds = session.bounds();
        List<String> incoming = saved.get().blocks();
        ConcurrentLinkedQueue<String> backup = new ConcurrentLinkedQueue<>();
        // The snapshot doubles as the backup of the current drawing.
        ChunkBatch.run(plugin, world, session.chunks(),
                c -> CanvasFrames.snapshotInterior(world, session, c, backup), () -> {
                    // 別名の絵が残っていれば、その名前で保存してから読み込む。
                    if (!backup.isEmpty() && current != null && !current.equals(name)) {
                        contents.save(ownerId, bounds.size(), current, FigureFront.withFront(backup, session.front()));
                        tell(player, "今の絵を「" + current + "」として保存しました。", NamedTextColor.GRAY);
                    }
                    session.resetCount();
                    // 小さい絵は横方向の中央に置く。
                    int offset = (bounds.size() - savedSize) / 2;
                    List<String> shifted = new ArrayList<>(incoming.size());
                    for (String line : incoming) {
                        // Lines that fail to parse are dropped, not restored.
                        FigureVoxel voxel = FigureVoxel.parse(line);
                        if (voxel != null) {
                            shifted.add(new FigureVoxel(voxel.x() + offset, voxel.y(), voxel.z() + offset,
                                    voxel.material(), voxel.data()).line());
                        }
                    }
                    bringIn.add(ownerId);
                    // applyTags gets the unshifted lines plus the offset, while groupSaved gets
                    // the already shifted copy; both end at the same positions.
                    CanvasFrames.applyTags(session, bounds, incoming, offset);
                    // The facing comes from the loaded lines, replacing the canvas's previous
                    // front.
                    session.setFront(FigureFront.frontOf(incoming));
                    Map<ChunkPos, List<FigureVoxel>> grouped = CanvasFrames.groupSaved(bounds, shifted);
                    ChunkBatch.run(plugin, world, session.chunks(),
                            c -> CanvasFrames.restoreInterior(world, bounds, grouped.get(c)), () -> {
                                // The label switches to the loaded name only after restoring, so
                                // the overwrite hint matches it.
                                session.setLabel(name);
                                tell(player, "「" + name + "」を読み込みました。描き直したら、メニューの「保存する」で上書きできます。",
                                        NamedTextColor.GREEN);
                                finishCount(player, world, session, name);
                            });
                });
    }

    /**
     * Clears every part tag but keeps the blocks. It checks busy but takes no lock.
     */
    public void resetParts(Player player) {
        CanvasSession session = byOwner.get(player.getUniqueId());
        if (session == null) {
            tell(player, "キャンバスがありません。", NamedTextColor.RED);
            return;
        }
        World world = Bukkit.getWorld(session.bounds().worldId());
        if (world == null || session.isBusy()) {
            tell(player, "今はやり直せません。少し待ってからもう一度どうぞ。", NamedTextColor.RED);
            return;
        }
        ChunkBatch.run(plugin, world, session.chunks(), c -> CanvasFrames.markAllPlain(world, session, c),
                () -> {
                    // Each CorePart count is set to zero to match the cleared tags.
                    for (CorePart part : CorePart.values()) {
                        session.setCoreCount(part, 0);
                    }
                    store.saveSoon(byOwner::values);
                    tell(player, "部位をすべて外しました。部位にしたいブロックは、番号 1〜6 を選んで置き直してください。",
                            NamedTextColor.GREEN);
                    if (sidebar != null) {
                        // The sidebar is refreshed on the player's scheduler.
                        player.getScheduler().run(plugin, t -> sidebar.show(player), null);
                    }
                });
    }

    public void moveDrawing(Player player, int dx, int dy, int dz) {
        UUID ownerId = player.getUniqueId();
        CanvasSession session = byOwner.get(ownerId);
        if (session == null) {
            tell(player, "キャンバスがありません。", NamedTextColor.RED);
            return;
        }
        World world = Bukkit.getWorld(session.bounds().worldId());
        // Because of short-circuiting, the lock is claimed only when the world and busy checks
        // pass, so this refusal has nothing to release.
        if (world == null || session.isBusy() || !operations.add(ownerId)) {
            tell(player, "今は動かせません。少し待ってからもう一度どうぞ。", NamedTextColor.RED);
            return;
        }
        CanvasBounds bounds = session.bounds();
        int size = bounds.size();
        AtomicIntegerArray box = new AtomicIntegerArray(new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE});
        ChunkBatch.run(plugin, world, session.chunks(), c -> CanvasFrames.measure(world, bounds, c, box),
                () -> {
                    // Minimum x still at its sentinel means the canvas is empty.
                    if (box.get(0) == Integer.MAX_VALUE) {
                        operations.remove(ownerId);
                        tell(player, "キャンバスに絵がありません。", NamedTextColor.YELLOW);
                        return;
                    }
                    // 動かした後もキャンバスに収まるか、軸ごとに確かめる。
                    int[] move = {dx, dy, dz};
                    String[] names = {"東西", "上下", "南北"};
                    for (int i = 0; i < 3; i++) {
                        // Each axis is checked separately. Example: size 16, x from 2 to 10, dx =
                        // -3: low = -1 fails, and room = 2 cells to the west or east.
                        int low = box.get(i) + move[i];
                        int high = box.get(i + 3) + move[i];
                        if (low < 0 || high >= size) {
                            // room is the free distance in the direction of the move: down to 0
                            // for negative moves, up to size - 1 for positive ones.
                            int room = move[i] < 0 ? box.get(i) : size - 1 - box.get(i + 3);
                            operations.remove(ownerId);
                            tell(player, "キャンバスからはみ出すので動かせません（" + names[i] + "の向きには、あと "
                                    + room + " マスまで）。", NamedTextColor.RED);
                            return;
                        }
                    }
                    session.setBusy(true);
                    // The placed count is captured before the snapshot and set back after the
                    // reset, so the move does not change the block count.
                    int placed = session.placedCount();
                    ConcurrentLinkedQueue<String> saved = new ConcurrentLinkedQueue<>();
                    ChunkBatch.run(plugin, world, session.chunks(),
                            c -> CanvasFrames.snapshotInterior(world, session, c, saved), () -> {
                                // All lines are shifted once; applyTags then gets offset 0 and
                                // retags the moved blocks.
                                List<String> lines = CanvasFrames.shiftLines(List.copyOf(saved), dx, dy, dz);
                                session.resetCount();
                                session.setCount(placed);
                                CanvasFrames.applyTags(session, bounds, lines, 0);
                                Map<ChunkPos, List<FigureVoxel>> grouped = CanvasFrames.groupSaved(bounds, lines);
                                ChunkBatch.run(plugin, world, session.chunks(),
                                        c -> CanvasFrames.restoreInterior(world, bounds, grouped.get(c)), () -> {
                                            session.setBusy(false);
                                            operations.remove(ownerId);
                                            store.saveSoon(byOwner::values);
                                            if (sidebar != null) {
                                                player.getScheduler().run(plugin, t -> sidebar.recount(player), null);
                                            }
                                        });
                            });
                });
    }

    public void leaveAndSave(Player player) {
        // With no canvas, only the mode is left.
        CanvasSession session = byOwner.get(player.getUniqueId());
        if (session == null) {
            if (mode != null) {
                mode.leave(player, null);
            }
            return;
        }
        String name = session.label();
        // The fallback here is the timestamp name alone.
        if (name == null || CanvasContents.checkName(name) != null) {
            name = "ラクガキ" + new SimpleDateFormat("MMdd-HHmm").format(new Date());
        }
        tell(player, "アトリエを出ます。絵は「" + name
                + "」として保存して、キャンバスを片付けます。続きは「保存したラクガキ」で Shift+クリック。",
                NamedTextColor.AQUA);
        // Goes through the public remove, so nothing is notified on completion.
        remove(player, name);
    }

    public void turnFront(Player player) {
        CanvasSession session = byOwner.get(player.getUniqueId());
        if (session == null) {
            tell(player, "キャンバスがありません。", NamedTextColor.RED);
            return;
        }
        // The facing is advanced by one; FigureFront.name turns it into the side shown to the
        // player.
        session.setFront(session.front() + 1);
        store.saveSoon(byOwner::values);
        if (mode != null) {
            mode.showFront(session);
        }
        tell(player, "キャンバスの前を「" + FigureFront.name(session.front())
                + "」側にしました。召喚やバトルでは、この側が顔の向きになります。", NamedTextColor.GREEN);
    }

    public void saveCurrent(Player player) {
        CanvasSession session = byOwner.get(player.getUniqueId());
        if (session == null) {
            tell(player, "キャンバスがありません。", NamedTextColor.RED);
            return;
        }
        // Saving in place needs a label, which comes from create, load, saveNamed or rebuild.
        if (session.label() == null) {
            tell(player, "名前がまだありません。", NamedTextColor.RED);
            return;
        }
        saveNamed(player, session.label());
    }

    public void deleteNamed(Player player, String name) {
        String invalid = CanvasContents.checkName(name);
        if (invalid != null) {
            tell(player, invalid, NamedTextColor.RED);
            return;
        }
        // Deletes the owner's own save of that name and also hides a still-visible sample with the
        // same name; either counts as success.
        boolean removed = contents.delete(player.getUniqueId(), name);
        // 見本は消せないので、このプレイヤーからは隠す。
        boolean sample = CanvasSamples.names().contains(name) && !contents.sampleHidden(player.getUniqueId(), name);
        if (sample) {
            contents.hideSample(player.getUniqueId(), name);
        }
        if (!removed && !sample) {
            tell(player, "「" + name + "」という保存はありません。", NamedTextColor.RED);
            return;
        }
        tell(player, "「" + name + "」を削除しました。", NamedTextColor.GREEN);
    }

    public void listSaved(Player player) {
        // Each entry of contents.names is "size  name".
        List<String> lines = contents.names(player.getUniqueId());
        for (String name : CanvasSamples.names()) {
            if (!contents.sampleHidden(player.getUniqueId(), name)) {
                // Samples are listed at size 5 and marked; a sample is left out when the owner
                // already has a size-5 save of the same name.
                String line = "5  " + name + "（見本）";
                if (!lines.contains("5  " + name)) {
                    lines.add(line);
                }
            }
        }
        if (lines.isEmpty()) {
            tell(player, "保存されたキャンバスはありません。", NamedTextColor.YELLOW);
            return;
        }
        tell(player, "保存一覧（サイズ  名前）", NamedTextColor.AQUA);
        for (String line : lines) {
            tell(player, line, NamedTextColor.WHITE);
        }
    }

    public List<String> savedNames(UUID ownerId) {
        // The set removes duplicates when a name exists at several sizes or matches a sample, and
        // keeps first-seen order.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // 一覧の行は「サイズ  名前」なので、名前の部分だけ取り出す。
        for (String line : contents.names(ownerId)) {
            int gap = line.indexOf("  ");
            // Example: "16  tower" gives "tower". A line without the double space is kept whole.
            names.add(gap < 0 ? line : line.substring(gap + 2));
        }
        for (String name : CanvasSamples.names()) {
            if (!contents.sampleHidden(ownerId, name)) {
                names.add(name);
            }
        }
        return List.copyOf(names);
    }

    public void showInfo(Player player) {
        CanvasSession session = byOwner.get(player.getUniqueId());
        if (session == null) {
            tell(player, "キャンバスがありません。 /rkgk canvas <サイズ>", NamedTextColor.YELLOW);
            return;
        }
        CanvasBounds bounds = session.bounds();
        tell(player, "サイズ " + bounds.size() + "x" + bounds.size() + "x" + bounds.size()
                + "  ブロック " + session.placedCount() + "/" + session.maxBlocks(), NamedTextColor.AQUA);
    }

    /**
     * Writes the ledger synchronously, then empties both indexes and releases every lock.
     */
    public void discardAll() {
        store.save(byOwner.values());
        byOwner.clear();
        byChunk.clear();
        operations.clear();
    }

    /**
     * With no name, only counting is done. Otherwise it loads the owner's save at the canvas size,
     * or falls back to a visible sample at that size.
     */
    private void finishCreate(Player player, World world, CanvasSession created, String name) {
        if (name == null) {
            finishCount(player, world, created, null);
            return;
        }
        List<String> loaded = contents.load(player.getUniqueId(), created.bounds().size(), name);
        if (loaded.isEmpty() && CanvasSamples.exists(created.bounds().size(), name)
                && !contents.sampleHidden(player.getUniqueId(), name)) {
            loaded = CanvasSamples.blocks(name);
        }
        // If nothing was found to load, the canvas is counted as is and no restored name is
        // reported.
        if (loaded.isEmpty()) {
            finishCount(player, world, created, null);
            return;
        }
        // Tags and facing come from the loaded lines before the blocks are placed.
        CanvasFrames.applyTags(created, created.bounds(), loaded, 0);
        created.setFront(FigureFront.frontOf(loaded));
        Map<ChunkPos, List<FigureVoxel>> grouped = CanvasFrames.groupSaved(created.bounds(), loaded);
        ChunkBatch.run(plugin, world, created.chunks(),
                c -> CanvasFrames.restoreInterior(world, created.bounds(), grouped.get(c)),
                () -> finishCount(player, world, created, name));
    }

    /**
     * The block count is measured from the world after restoring, rather than taken from the saved
     * lines.
     */
    private void finishCount(Player player, World world, CanvasSession created, String restoredName) {
        AtomicInteger occupied = new AtomicInteger();
        ChunkBatch.run(plugin, world, created.chunks(),
                c -> occupied.addAndGet(CanvasFrames.countInterior(world, created.bounds(), c)), () -> {
                    created.setCount(occupied.get());
                    store.save(byOwner.values());
                    created.setBusy(false);
                    operations.remove(player.getUniqueId());
                    // remove both reads and consumes the request to enter, so each queued entry
                    // starts the mode once.
                    boolean enter = bringIn.remove(player.getUniqueId());
                    player.getScheduler().run(plugin, t -> {
                        // The player may have left while the chunks were processed.
                        if (!player.isOnline()) {
                            return;
                        }
                        // The mode restarts when entry was queued or when it was already active
                        // for the player.
                        if (mode != null && (enter || mode.isActive(player))) {
                            mode.begin(player);
                        }
                        if (sidebar != null) {
                            sidebar.recount(player);
                        }
                    }, null);
                    int size = created.bounds().size();
                    tell(player, "アトリエを作りました（" + size + "x" + size + "x" + size + "、ブロック "
                            + created.placedCount() + "/" + created.maxBlocks()
                            + (restoredName == null ? "" : "、「" + restoredName + "」を戻しました") + "）",
                            NamedTextColor.GREEN);
                });
    }

    /**
     * Puts the frame up, as opposed to the clearing variant.
     */
    private void placeFrame(World world, CanvasSession session, Runnable whenDone) {
        editFrame(world, session, false, whenDone);
    }

    private void takeContents(World world, CanvasSession session, ConcurrentMap<Material, Integer> loot,
            Runnable whenDone) {
        // Collects the interior materials into `loot`, then runs whenDone.
        ChunkBatch.run(plugin, world, session.chunks(),
                c -> CanvasFrames.takeInterior(world, session, c, loot), whenDone);
    }

    private void editFrame(World world, CanvasSession session, boolean clear, Runnable whenDone) {
        editFrame(world, session, clear, null, whenDone);
    }

    /** clear なら枠を外し、そうでなければ枠を立てる。 */
    private void editFrame(World world, CanvasSession session, boolean clear, ConcurrentMap<Material, Integer> loot,
            Runnable whenDone) {
        // Frame positions are grouped by chunk, so only the chunks that hold frame blocks are
        // visited.
        Map<ChunkPos, List<BlockPos>> grouped = CanvasFrames.byChunk(session.framePositions());
        ChunkBatch.run(plugin, world, grouped.keySet(), c -> {
            List<BlockPos> positions = grouped.get(c);
            if (positions == null) {
                return;
            }
            if (clear) {
                // Every caller passes a null loot, so the removed frame blocks go into a throwaway
                // map.
                CanvasFrames.takeFrame(world, positions, session.frameMaterial(),
                        loot == null ? new ConcurrentHashMap<>() : loot);
            } else {
                CanvasFrames.setAll(world, positions, session.frameMaterial());
            }
        }, whenDone);
    }

    private boolean fitsHeight(World world, CanvasBounds bounds) {
        // The range is inclusive below and exclusive above. Example: maxHeight 320 accepts
        // outerMaxY 319 but not 320.
        return bounds.outerMinY() >= world.getMinHeight() && bounds.outerMaxY() < world.getMaxHeight();
    }

    private void register(CanvasSession session) {
        // put replaces any earlier session of this owner in the owner index. Callers unregister
        // the earlier session first, so its chunk entries are removed too.
        byOwner.put(session.ownerId(), session);
        for (ChunkPos chunk : session.chunks()) {
            byChunk.computeIfAbsent(
                    new ChunkKey(session.bounds().worldId(), chunk.x(), chunk.z()),
                    ignored -> new CopyOnWriteArrayList<>()).add(session);
        }
    }

    private void unregister(CanvasSession session) {
        // The two-argument remove deletes only if this exact session is still mapped, so a newer
        // session of the same owner survives.
        byOwner.remove(session.ownerId(), session);
        for (ChunkPos chunk : session.chunks()) {
            ChunkKey key = new ChunkKey(
                    session.bounds().worldId(), chunk.x(), chunk.z());
            CopyOnWriteArrayList<CanvasSession> sessions = byChunk.get(key);
            if (sessions != null) {
                sessions.remove(session);
                if (sessions.isEmpty()) {
                    // An emptied list is removed only if it is still the mapped list, so a list
                    // that was just refilled is kept.
                    byChunk.remove(key, sessions);
                }
            }
        }
    }

    /**
     * Leaves the mode and hides the sidebar, each only if it is set.
     */
    private void closeMode(Player player) {
        if (mode != null) {
            mode.leave(player, null);
        }
        if (sidebar != null) {
            sidebar.hide(player);
        }
    }

    private void tell(Player player, String message, NamedTextColor color) {
        feedback.message(player, Component.text(message, color));
    }

    /**
     * Key for the chunk index. World identity is part of the key, so equal chunk coordinates in
     * different worlds stay apart.
     */
    private record ChunkKey(UUID worldId, int x, int z) {
    }
}
