// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit;

/**
 * Out-of-range inputs are masked to their low bits here, so fromRGB(256, 0, 0) gives black, where
 * Bukkit throws IllegalArgumentException.
 */
public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color BLUE = fromRGB(0x0000FF);
    public static final Color YELLOW = fromRGB(0xFFFF00);
    public static final Color GREEN = fromRGB(0x008000);
    public static final Color BLACK = fromRGB(0x000000);

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromRGB(int rgb) { return new Color(0xFF000000 | (rgb & 0xFFFFFF)); }
    public static Color fromRGB(int r, int g, int b) { return fromARGB(255, r, g, b); }
    public static Color fromARGB(int argb) { return new Color(argb); }
    public static Color fromARGB(int a, int r, int g, int b) {
        return new Color((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
    }


    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }

    @Override
    public int hashCode() { return argb; }

    @Override
    public String toString() { return String.format("Color[%08X]", argb); }
}
