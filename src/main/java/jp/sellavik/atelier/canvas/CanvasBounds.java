package jp.sellavik.atelier.canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A cubic canvas volume in a world, with the one-block frame around it and a
 * wider shell around that.
 */
public record CanvasBounds(UUID worldId, int minX, int minY, int minZ, int size) {

    /** How far the shell reaches sideways beyond the frame. */
    public static final int MARGIN = 3;

    /**
     * Every derived bound assumes at least one block.
     */
    public CanvasBounds {
        if (size < 1) {
            throw new IllegalArgumentException("size must be positive");
        }
    }

    /** Whether a block coordinate lies within the frame widened by the shell
     *  sideways and upward. */
    public boolean containsShell(int x, int y, int z) {
        // The shell never reaches below the frame. With minY 64 and size 16, y runs from 63 to 82.
        return x >= outerMinX() - MARGIN && x <= outerMaxX() + MARGIN
                && y >= outerMinY() && y <= outerMaxY() + MARGIN - 1
                && z >= outerMinZ() - MARGIN && z <= outerMaxZ() + MARGIN;
    }

    public boolean contains(int x, int y, int z) {
        return x >= minX && x < minX + size
                && y >= minY && y < minY + size
                && z >= minZ && z < minZ + size;
    }

    /** Block count (size cubed). */
    public int volume() {
        // Fits an int only up to size 1290.
        return size * size * size;
    }

    /** Bounds including the one-block frame around the canvas. */
    public int outerMinX() { return minX - 1; }
    public int outerMinY() { return minY - 1; }
    public int outerMinZ() { return minZ - 1; }
    public int outerMaxX() { return minX + size; }
    public int outerMaxY() { return minY + size; }
    public int outerMaxZ() { return minZ + size; }

    /** Whether the framed bounds overlap another's on the same world. */
    public boolean overlaps(CanvasBounds other) {
        // Inclusive on both ends, so frames sharing even one block count as overlapping.
        return worldId.equals(other.worldId)
                && outerMinX() <= other.outerMaxX() && outerMaxX() >= other.outerMinX()
                && outerMinY() <= other.outerMaxY() && outerMaxY() >= other.outerMinY()
                && outerMinZ() <= other.outerMaxZ() && outerMaxZ() >= other.outerMinZ();
    }

    public static CanvasBounds inFrontOf(UUID worldId, int blockX, int blockY, int blockZ,
                                         float yaw, int size, int gap) {
        org.bukkit.block.BlockFace facing = cardinal(yaw);
        int minX = axisOrigin(blockX, facing.getModX(), gap, size);
        int minZ = axisOrigin(blockZ, facing.getModZ(), gap, size);
        return new CanvasBounds(worldId, minX, blockY, minZ, size);
    }

    /** Every chunk the framed bounds touch. */
    public List<ChunkPos> coveredChunks() {
        // Shifting floors negative coordinates, so block -1 is in chunk -1.
        int minCx = outerMinX() >> 4;
        int maxCx = outerMaxX() >> 4;
        int minCz = outerMinZ() >> 4;
        int maxCz = outerMaxZ() >> 4;
        List<ChunkPos> chunks = new ArrayList<>((maxCx - minCx + 1) * (maxCz - minCz + 1));
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                chunks.add(new ChunkPos(cx, cz));
            }
        }
        return chunks;
    }

    /**
     * The canvas origin coordinate on one axis: along the facing direction,
     * [clearance] free blocks stay between the player and the frame; across
     * it, the canvas is centered on the player.
     */
    private static int axisOrigin(int standingCoord, int modCoord, int clearance, int size) {
        if (modCoord > 0) {
            // The frame lands at standing + clearance + 1. Standing 10 with clearance 2 leaves 11
            // and 12 free and gives minX 14.
            return standingCoord + clearance + 2;
        }
        if (modCoord < 0) {
            // The frame's far edge lands at standing - clearance - 1. Standing 10, clearance 2 and
            // size 5 give minX 2 and frame edge 7, leaving 8 and 9 free.
            return standingCoord - (clearance + size + 1);
        }
        // Odd sizes are centred exactly. Even sizes reach one block further toward lower
        // coordinates: size 4 covers standing - 2 to standing + 1.
        return standingCoord - size / 2;
    }

    /** Cardinal direction by facing angle, for offset only. */
    private static org.bukkit.block.BlockFace cardinal(float yaw) {
        // Brings negative yaw into 0-360, so -90 becomes 270 and maps to EAST.
        float rot = ((yaw % 360) + 360) % 360;
        if (rot < 45 || rot >= 315) return org.bukkit.block.BlockFace.SOUTH;
        if (rot < 135) return org.bukkit.block.BlockFace.WEST;
        if (rot < 225) return org.bukkit.block.BlockFace.NORTH;
        return org.bukkit.block.BlockFace.EAST;
    }
}
