package jp.sellavik.atelier.config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jp.sellavik.atelier.canvas.ChunkPos;
import jp.sellavik.atelier.schedule.ChunkBatch;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.Plugin;

/**
 * An area's block contents, captured to a file and restored from it.
 *
 * <p>Each operation is one pass over the box's chunks. The snapshot itself is a palette of
 * block-data strings plus one palette index per block, in a gzipped file.
 *
 * <p>Only block data is saved.
 */
public final class AreaSnapshot {

    private AreaSnapshot() {}

    /**
     * Saves the contents of {@code box} and reports null, or reports the reason it must not
     * be saved: the box holds a block with tile state, or a spot {@code player} cannot break.
     */
    public static void capture(
            Plugin plugin, World world, RakugakiAreas.Box box, File file, Player player, Consumer<String> done) {
        // Dimensions of the box; their product is the number of saved blocks, and restore expects
        // exactly that many.
        int w = box.width();
        int h = box.height();
        int d = box.depth();
        // One slot per block, laid out as index() orders them. Slots in chunks that stop early
        // stay null and are written as air.
        String[] data = new String[w * h * d];
        AtomicReference<String> problem = new AtomicReference<>();

        ChunkBatch.run(plugin, world, chunks(box), chunk -> {
            // After the first problem, later chunks are skipped. Their data is never written,
            // because a problem ends the capture before write().
            if (problem.get() != null) {
                return;
            }
            // Clipped to the box - the chunks on its edges also hold the neighbours'.
            int fromX = Math.max(box.minX(), chunk.x() << 4);
            int toX = Math.min(box.maxX(), (chunk.x() << 4) + 15);
            int fromZ = Math.max(box.minZ(), chunk.z() << 4);
            int toZ = Math.min(box.maxZ(), (chunk.z() << 4) + 15);

            // Any tile state inside the box stops the whole capture, because only block data is
            // saved and a chest's contents would be lost. The return ends this chunk only.
            for (BlockState state : world.getChunkAt(chunk.x(), chunk.z()).getTileEntities()) {
                if (state instanceof TileState && inside(box, state.getX(), state.getY(), state.getZ())) {
                    problem.compareAndSet(
                            null,
                            "範囲の中にチェストなど中身のあるブロックがあります（"
                                    + state.getX() + ", " + state.getY() + ", " + state.getZ()
                                    + " の " + state.getType().name().toLowerCase() + "）。どけてから、もう一度どうぞ。");
                    return;
                }
            }
            for (int x = fromX; x <= toX; x++) {
                for (int z = fromZ; z <= toZ; z++) {
                    for (int y = box.minY(); y <= box.maxY(); y++) {
                        Block block = world.getBlockAt(x, y, z);
                        // Every block of the box is tested for a break. A null player skips the test.
                        if (player != null && !mayBreak(player, block)) {
                            problem.compareAndSet(null, "範囲の中に、あなたが壊せない場所（保護された場所など）があります。");
                            return;
                        }
                        data[index(box, x, y, z)] = block.getBlockData().getAsString();
                    }
                }
            }
        }, () -> plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
            // With a problem, nothing is written and any earlier snapshot file stays as it was.
            if (problem.get() != null) {
                done.accept(problem.get());
                return;
            }
            try {
                write(file, data);
                done.accept(null);
            } catch (IOException ex) {
                plugin.getLogger().warning("範囲のようすを保存できませんでした: " + ex.getMessage());
                done.accept("範囲のようすを保存できませんでした。");
            }
        }));
    }

    /** Puts the box back the way {@code capture} saved it; without a readable file nothing changes. */
    public static void restore(Plugin plugin, World world, RakugakiAreas.Box box, File file, Runnable done) {
        plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
            String[] data;
            try {
                // read() throws when the stored block count differs from this box's volume, so a
                // snapshot never lands in a box of another size.
                data = file.isFile() ? read(file, box.width() * box.height() * box.depth()) : null;
            } catch (IOException ex) {
                plugin.getLogger().warning("範囲のようすを読めませんでした: " + ex.getMessage());
                data = null;
            }
            if (data == null || world == null) {
                // Nothing to restore: leave the box as it is.
                done.run();
                return;
            }

            String[] saved = data;
            // One block-data object stands for every block that repeats it.
            Map<String, BlockData> parsed = new HashMap<>();
            // The LinkedHashSet removes repeats, so each distinct block-data string is parsed only
            // once however many blocks share it.
            for (String text : new LinkedHashSet<>(List.of(saved))) {
                try {
                    parsed.put(text, Bukkit.createBlockData(text));
                } catch (IllegalArgumentException ex) {
                    // Unknown block data becomes air.
                    parsed.put(text, Bukkit.createBlockData(Material.AIR));
                }
            }
            ChunkBatch.run(plugin, world, chunks(box), chunk -> {
                int fromX = Math.max(box.minX(), chunk.x() << 4);
                int toX = Math.min(box.maxX(), (chunk.x() << 4) + 15);
                int fromZ = Math.max(box.minZ(), chunk.z() << 4);
                int toZ = Math.min(box.maxZ(), (chunk.z() << 4) + 15);
                for (int x = fromX; x <= toX; x++) {
                    for (int z = fromZ; z <= toZ; z++) {
                        for (int y = box.minY(); y <= box.maxY(); y++) {
                            BlockData want = parsed.get(saved[index(box, x, y, z)]);
                            Block block = world.getBlockAt(x, y, z);
                            // Only touch what changed.
                            if (want != null && !block.getBlockData().equals(want)) {
                                // Physics off, so blocks placed in chunk order do not update, drop
                                // or break against neighbours that are not restored yet.
                                block.setBlockData(want, false);
                            }
                        }
                    }
                }
            }, done);
        });
    }

    /**
     * Empties the box to air without physics, leaving blocks with tile state in place.
     * Nothing is saved.
     */
    public static void clear(Plugin plugin, World world, RakugakiAreas.Box box, Runnable done) {
        BlockData air = Bukkit.createBlockData(Material.AIR);
        ChunkBatch.run(plugin, world, chunks(box), chunk -> {
            int fromX = Math.max(box.minX(), chunk.x() << 4);
            int toX = Math.min(box.maxX(), (chunk.x() << 4) + 15);
            int fromZ = Math.max(box.minZ(), chunk.z() << 4);
            int toZ = Math.min(box.maxZ(), (chunk.z() << 4) + 15);
            // Top down.
            for (int x = fromX; x <= toX; x++) {
                for (int z = fromZ; z <= toZ; z++) {
                    for (int y = box.maxY(); y >= box.minY(); y--) {
                        Block block = world.getBlockAt(x, y, z);
                        // skip air and blocks with tile state
                        if (!block.getType().isAir() && !(block.getState(/* useSnapshot */ false) instanceof TileState)) {
                            block.setBlockData(air, false);
                        }
                    }
                }
            }
        }, done);
    }

    /**
     * Whether {@code player} may break {@code block}: a test break event without drops is
     * fired, and a cancelled one means no. A handler that throws counts as allowed.
     */
    private static boolean mayBreak(Player player, Block block) {
        try {
            // setDropItems(false) keeps a handler from dropping items during the test. callEvent
            // returns false when a handler cancels the event.
            BlockBreakEvent test = new BlockBreakEvent(block, player);
            test.setDropItems(false);
            return test.callEvent();
        } catch (RuntimeException ex) {
            return true;
        }
    }

    private static boolean inside(RakugakiAreas.Box box, int x, int y, int z) {
        return x >= box.minX() && x <= box.maxX()
                && y >= box.minY() && y <= box.maxY()
                && z >= box.minZ() && z <= box.maxZ();
    }

    private static int index(RakugakiAreas.Box box, int x, int y, int z) {
        // The order is X, then Y, then Z. In a 2×3×4 box at the origin, block (1, 2, 3) is
        // ((1·3)+2)·4+3 = 23, the last of 24.
        return ((x - box.minX()) * box.height() + (y - box.minY())) * box.depth() + (z - box.minZ());
    }

    static Set<ChunkPos> chunks(RakugakiAreas.Box box) {
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        // >> 4 rounds down for negatives as well: block -1 is in chunk -1 and block -17 in chunk
        // -2.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                chunks.add(new ChunkPos(cx, cz));
            }
        }
        return chunks;
    }

    private static void write(File file, String[] data) throws IOException {
        file.getParentFile().mkdirs();
        Map<String, Integer> palette = new HashMap<>();
        List<String> order = new ArrayList<>();
        for (String text : data) {
            // Palette indexes follow first appearance. A null slot is stored as air.
            if (palette.putIfAbsent(text == null ? "minecraft:air" : text, order.size()) == null) {
                order.add(text == null ? "minecraft:air" : text);
            }
        }
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            // Format: block count, palette size, each palette string, then one palette index per
            // block. writeUTF caps each string at 65535 encoded bytes.
            out.writeInt(data.length);
            out.writeInt(order.size());
            for (String text : order) {
                out.writeUTF(text);
            }
            for (String text : data) {
                out.writeInt(palette.get(text == null ? "minecraft:air" : text));
            }
        }
    }

    private static String[] read(File file, int expected) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            int length = in.readInt();
            if (length != expected) {
                throw new IOException("大きさが合いません");
            }
            String[] order = new String[in.readInt()];
            for (int i = 0; i < order.length; i++) {
                order[i] = in.readUTF();
            }
            String[] data = new String[length];
            for (int i = 0; i < length; i++) {
                data[i] = order[in.readInt()];
            }
            return data;
        }
    }
}
