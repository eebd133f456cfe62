/*
 * Tracks one player's canvas editing state: plot bounds, block budget, precomputed frame positions
 * and chunks, and per-block part tags with running per-part core counts. tryAllocate and release
 * update the placed counter atomically and never let it go negative. Tags live in roles for blocks
 * with a part and plain for untagged blocks, and assignRole, clearRole and markPlain keep the
 * cores array in step with roles. tagAt and applyTag convert between these structures and short
 * strings so tags can be saved and fed back later.
 */
package jp.sellavik.atelier.canvas;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import jp.sellavik.atelier.core.CorePart;

import org.bukkit.Material;

/**
 * プレイヤーごとの編集セッションの状態。区画・ブロック数上限・枠素材と、
 * 配置数・部位ごとのコア数・ブロックごとの部位割当を持つ。
 */
public final class CanvasSession
{
    private final UUID ownerId;
    private final CanvasBounds bounds;
    /**
     * Volatile, so a limit changed by setMaxBlocks is seen by the next tryAllocate on any thread.
     */
    private volatile int maxBlocks;
    private final Material frameMaterial;
    /**
     * Packed BlockPos keys of the frame, kept as a set so isFrame is a single hash lookup.
     */
    private final Set<Long> frameKeys;
    private final List<BlockPos> framePositions;
    private final List<ChunkPos> chunks;
    private final AtomicInteger placed = new AtomicInteger();
    /** 部位ごとのコア数（添字は部位の序数）。 */
    private final AtomicIntegerArray cores = new AtomicIntegerArray(CorePart.values().length);
    /** ブロックごとの部位割当（位置キー→部位）。 */
    private final ConcurrentHashMap<Long, CorePart> roles = new ConcurrentHashMap<>();

    /** 部位を持たないブロックの位置キー。 */
    private final Set<Long> plain = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile String label;
    /** 向き（0〜3）。 */
    private volatile int front;
    /** 選択中のサイズ（0以上）。 */
    private volatile int chosenSize;
    private final CanvasPaint paint = new CanvasPaint();

    private CanvasSession(UUID ownerId, CanvasBounds bounds, int maxBlocks, Material frameMaterial,
        List<BlockPos> framePositions)
    {
        this.ownerId = ownerId;
        this.bounds = bounds;
        this.maxBlocks = maxBlocks;
        this.frameMaterial = frameMaterial;
        this.framePositions = List.copyOf(framePositions);
        // Covered chunks are computed once here; chunks() returns this same immutable list on
        // every call.
        this.chunks = List.copyOf(bounds.coveredChunks());
        Set<Long> keys = HashSet.newHashSet(framePositions.size());
        for (BlockPos pos : framePositions)
        {
            keys.add(pos.pack());
        }
        this.frameKeys = Set.copyOf(keys);
    }

    /** 区画の体積に limitRatio を掛けた値（最低1）をブロック数上限としてセッションを作る。 */
    public static CanvasSession create(UUID ownerId, CanvasBounds bounds, double limitRatio, Material frameMaterial)
    {
        // The scaled value is rounded and then raised to at least 1; for example a volume of 125
        // with ratio 0.4 gives 50, and ratio 0 gives 1.
        int maxBlocks = Math.max(1, (int) Math.round(bounds.volume() * limitRatio));
        return new CanvasSession(ownerId, bounds, maxBlocks, frameMaterial, CanvasFrames.platform(bounds));
    }

    /** ブロック数上限（最低1）を直接与えてセッションを作る。 */
    public static CanvasSession create(UUID ownerId, CanvasBounds bounds, int maxBlocks, Material frameMaterial)
    {
        return new CanvasSession(ownerId, bounds, Math.max(1, maxBlocks), frameMaterial,
            CanvasFrames.platform(bounds));
    }

    /** 保存された配置数を引き継いでセッションを復元する。 */
    public static CanvasSession restore(UUID ownerId, CanvasBounds bounds, int maxBlocks, Material frameMaterial,
        int placed)
    {
        CanvasSession session = new CanvasSession(ownerId, bounds, Math.max(1, maxBlocks), frameMaterial,
            CanvasFrames.platform(bounds));
        // The saved count goes through setCount, so a negative stored value becomes 0; it is not
        // checked against maxBlocks here.
        session.setCount(placed);
        return session;
    }

    public String label()
    {
        return label;
    }

    public int front()
    {
        return front;
    }

    public void setFront(int front)
    {
        // floorMod wraps any integer into 0..3, so -1 becomes 3 and 5 becomes 1.
        this.front = Math.floorMod(front, 4);
    }

    public int chosenSize()
    {
        return chosenSize;
    }

    public CanvasPaint paint()
    {
        return paint;
    }

    public void setChosenSize(int size)
    {
        this.chosenSize = Math.max(0, size);
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public UUID ownerId()
    {
        return ownerId;
    }

    public CanvasBounds bounds()
    {
        return bounds;
    }

    public int maxBlocks()
    {
        return maxBlocks;
    }
    public void setMaxBlocks(int maxBlocks)
    {
        // Lowering the limit below the current placed count is allowed; tryAllocate then refuses
        // every positive cost until release brings the count back under the limit.
        this.maxBlocks = Math.max(1, maxBlocks);
    }

    public Material frameMaterial()
    {
        return frameMaterial;
    }

    public List<BlockPos> framePositions()
    {
        return framePositions;
    }

    public List<ChunkPos> chunks()
    {
        return chunks;
    }

    public int placedCount()
    {
        return placed.get();
    }

    public boolean isBusy()
    {
        return busy.get();
    }

    public void setBusy(boolean value)
    {
        busy.set(value);
    }

    /** 座標が枠のブロックか。 */
    public boolean isFrame(int x, int y, int z)
    {
        return frameKeys.contains(BlockPos.pack(x, y, z));
    }

    // --- ブロック数上限（原子的に増減し、非負を保つ） ---

    public boolean tryAllocate(int cost)
    {
        // A zero or negative cost always succeeds without touching the counter.
        if (cost <= 0)
        {
            return true;
        }
        while (true)
        {
            int current = placed.get();
            // The sum is taken in long so a huge cost cannot wrap around and pass the check;
            // placed 98, max 100, cost 3 gives 101 and is refused, while cost 2 reaches exactly
            // 100 and is accepted.
            if ((long) current + cost > maxBlocks)
            {
                return false;
            }
            // If another thread changed the count since the read, compareAndSet fails and the loop
            // retries with the fresh value.
            if (placed.compareAndSet(current, current + cost))
            {
                return true;
            }
        }
    }

    public void release(int cost)
    {
        if (cost <= 0)
        {
            return;
        }
        // Clamped at 0, so releasing more than was allocated leaves the count at 0 instead of
        // negative.
        placed.updateAndGet(current -> Math.max(0, current - cost));
    }

    /** 配置数・部位割当・プレーン集合・コア数をすべて0に戻す。 */
    public void resetCount()
    {
        placed.set(0);
        roles.clear();
        plain.clear();
        for (int index = 0; index < cores.length(); index++)
        {
            cores.set(index, 0);
        }
    }

    /** ブロックの部位割当を記録する（同じ部位なら何もせず、変われば差分でコア数を直す）。 */
    public void assignRole(int lx, int ly, int lz, CorePart part)
    {
        // A block cannot be both plain and tagged, so the plain mark is removed first.
        plain.remove(BlockPos.pack(lx, ly, lz));
        CorePart previous = roles.put(BlockPos.pack(lx, ly, lz), part);
        // Reassigning the same part leaves core counts alone; switching from A to B moves one
        // count from A to B.
        if (previous == part)
        {
            return;
        }
        if (previous != null)
        {
            addCore(previous, -1);
        }
        addCore(part, 1);
    }

    /** ブロックの部位割当とプレーン印を外す。 */
    public void clearRole(int lx, int ly, int lz)
    {
        plain.remove(BlockPos.pack(lx, ly, lz));
        CorePart previous = roles.remove(BlockPos.pack(lx, ly, lz));
        if (previous != null)
        {
            addCore(previous, -1);
        }
    }

    /** ブロックを部位を持たないブロックにする（部位割当を外し、プレーン集合に入れる）。 */
    public void markPlain(int lx, int ly, int lz)
    {
        // Like clearRole, but the position is then remembered as plain, which tagAt reports as
        // "-".
        CorePart previous = roles.remove(BlockPos.pack(lx, ly, lz));
        if (previous != null)
        {
            addCore(previous, -1);
        }
        plain.add(BlockPos.pack(lx, ly, lz));
    }

    /** 部位を持たないブロックか。 */
    public boolean isPlain(int lx, int ly, int lz)
    {
        return plain.contains(BlockPos.pack(lx, ly, lz));
    }

    /** ブロックのタグ（部位名／プレーンなら"-"／どちらでもなければnull）。 */
    public String tagAt(int lx, int ly, int lz)
    {
        long key = BlockPos.pack(lx, ly, lz);
        CorePart part = roles.get(key);
        // A part assignment wins over the plain mark when both are present.
        if (part != null) return part.name();
        return plain.contains(key) ? "-" : null;
    }

    /** タグをブロックへ反映する（"-"はプレーン、部位名は割当、null・未知の名前は無視）。 */
    public void applyTag(int lx, int ly, int lz, String tag)
    {
        // Accepts exactly the strings tagAt produces, so tagAt followed by applyTag restores the
        // same state.
        if (tag == null) return;
        if ("-".equals(tag))
        {
            markPlain(lx, ly, lz);
            return;
        }
        try
        {
            // valueOf throws IllegalArgumentException for a name that is not a CorePart constant;
            // it is caught below, so an unrecognised tag leaves the block untouched.
            assignRole(lx, ly, lz, CorePart.valueOf(tag));
        }
        catch (IllegalArgumentException ignored)
        {
            // 未知の部位名は無視する
        }
    }

    /** 部位割当の複製。 */
    public Map<Long, CorePart> rolesSnapshot()
    {
        return Map.copyOf(roles);
    }

    /** プレーン集合の複製。 */
    public Set<Long> plainSnapshot()
    {
        return Set.copyOf(plain);
    }

    /** 保存した部位割当とプレーン集合を取り込む。 */
    public void restoreTags(Map<Long, CorePart> savedRoles, Collection<Long> savedPlain)
    {
        // Keys already present do not add to the core count, so restoring the same snapshot twice
        // does not double the counts.
        savedRoles.forEach((key, part) ->
        {
            // 新しく割り当てた位置だけコア数に加える
            if (roles.put(key, part) == null) addCore(part, 1);
        });
        plain.addAll(savedPlain);
    }

    public Optional<CorePart> roleAt(int lx, int ly, int lz)
    {
        return Optional.ofNullable(roles.get(BlockPos.pack(lx, ly, lz)));
    }

    public Set<CorePart> assignedParts()
    {
        // EnumSet.copyOf needs a non-empty collection unless given an EnumSet, hence the empty-map
        // branch.
        return roles.isEmpty() ? Set.of() : EnumSet.copyOf(roles.values());
    }

    public int coreCount(CorePart part)
    {
        return cores.get(part.ordinal());
    }

    public void addCore(CorePart part, int delta)
    {
        if (delta == 0) return;
        // Each update is clamped at 0, so an extra decrement on an already-zero part has no
        // effect.
        cores.updateAndGet(part.ordinal(), current -> Math.max(0, current + delta));
    }

    public void setCoreCount(CorePart part, int count)
    {
        // Used by recount to overwrite a freshly tallied total; negatives are stored as 0.
        cores.set(part.ordinal(), Math.max(0, count));
    }

    /** 配置数を設定する（負なら0）。 */
    public void setCount(int count)
    {
        placed.set(Math.max(0, count));
    }
}
