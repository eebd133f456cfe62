/*
 * Keeps a shared, concurrent set of world UUIDs plus packed block coordinates, marking where
 * placed ornaments stand. OrnamentKeeper marks a position on attach, restore, load and chunk load,
 * and clears it on give and before moving an ornament. is lets callers check a block cheaply and
 * returns false at once when the set is empty.
 */
package jp.sellavik.atelier.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.sellavik.atelier.canvas.BlockPos;

import org.bukkit.block.Block;

/**
 * 置物のブロックがどこにあるかの台帳。
 *
 * <p>設置で登録し、持ち出しで外す。
 */
public final class OrnamentBlocks {

    private static final Set<Key> placed = ConcurrentHashMap.newKeySet();

    private OrnamentBlocks() {
    }

    private record Key(UUID worldId, long pos) {
    }

    /** 座標を置物として登録する。 */
    public static void mark(UUID worldId, int x, int y, int z) {
        placed.add(new Key(worldId, BlockPos.pack(x, y, z)));
    }

    public static void clear(UUID worldId, int x, int y, int z) {
        placed.remove(new Key(worldId, BlockPos.pack(x, y, z)));
    }

    /** このブロックの座標が置物として登録されているか。 */
    public static boolean is(Block block) {
        return !placed.isEmpty() && placed.contains(
                new Key(block.getWorld().getUID(),
                        BlockPos.pack(block.getX(), block.getY(), block.getZ())));
    }

    /** 登録された置物が一つも無いか。 */
    public static boolean none() {
        return placed.isEmpty();
    }
}
