/*
 * Maps player yaw to one of four direction codes and rotates plane coordinates within a square of
 * side domain+1. On domain 15, q=1 sends (2,5) to (10,2).
 */
package jp.sellavik.atelier.scan;

/**
 * 4方位（0=南、1=西、2=北、3=東）の向き換え。
 */
public final class FigureTurn {

    private FigureTurn() {}

    /** ヨー角を向きコードに直す（各方位の中心から±45度）。 */
    public static int quarter(float yaw) {
        // Folds negative yaw into 0..360, so -90 becomes 270, which is east (3).
        float angle = ((yaw % 360) + 360) % 360;
        if (angle < 45 || angle >= 315) return 0;  // 南
        if (angle < 135) return 1;                 // 西
        if (angle < 225) return 2;                 // 北
        return 3;                                  // 東
    }

    /**
     * 平面座標 {@code (x,z)} を 0..domain の範囲で向き {@code q} だけ回す。
     */
    public static int[] xz(int x, int z, int domain, int q) {
        return switch (q) {
            case 1 -> new int[]{domain - z, x};
            case 2 -> new int[]{domain - x, domain - z};
            case 3 -> new int[]{z, domain - x};
            default -> new int[]{x, z};
        };
    }
}
