package jp.sellavik.atelier.canvas;

/**
 * A chunk coordinate: the 16x16 XZ column that holds a block.
 */
public record ChunkPos(int x, int z) {
}
