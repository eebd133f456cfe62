/*
 * Checks that BlockPos.pack keeps apart two positions that only swap x and z, and two that differ
 * only in the sign of y. It also checks that the instance and static pack agree, and that chunk
 * coordinates round negatives down: x -1 falls in chunk -1 and z -17 in chunk -2.
 */
package jp.sellavik.atelier.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class BlockPosTest {

    @Test
    void packKeepsNeighboursApartAndChunkFloorsNegatives() {
        assertNotEquals(BlockPos.pack(-1, 0, 0), BlockPos.pack(0, 0, -1));
        assertNotEquals(BlockPos.pack(0, -64, 0), BlockPos.pack(0, 64, 0));
        assertEquals(new BlockPos(3, 5, -7).pack(), BlockPos.pack(3, 5, -7));
        assertEquals(new ChunkPos(-1, 0), new BlockPos(-1, 70, 15).chunk());
        assertEquals(new ChunkPos(1, -2), new BlockPos(16, 0, -17).chunk());
    }
}
