package jp.sellavik.atelier.canvas;

/**
 * A block coordinate.
 *
 * <p>Packed into one long: x and z take 26 bits each, y takes 12 bits.
 */
public record BlockPos(int x, int y, int z) {

    public static long pack(int x, int y, int z) {
        // x takes bits 38-63, y bits 26-37, z bits 0-25. Masking keeps the low bits of negative
        // values, so only x and z within ±2^25 and y within -2048..2047 stay distinct.
        return ((long) (x & 0x3FF_FFFF) << 38)
                | ((long) (y & 0xFFF) << 26)
                | ((long) (z & 0x3FF_FFFF));
    }

    public long pack() {
        return pack(x, y, z);
    }

    /** The 16x16 XZ chunk this block belongs to. */
    public ChunkPos chunk() {
        return new ChunkPos(x >> 4, z >> 4);
    }
}
