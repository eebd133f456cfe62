package jp.sellavik.atelier.furniture;

import org.bukkit.Material;

/** Kinds of furniture, each with a label, an icon and a description. */
public enum FurnitureKind {
    CHAIR("椅子", Material.OAK_STAIRS,
            "1 ブロック。右クリックで座れます。"),
    LAMP("ランプ", Material.REDSTONE_LAMP,
            "1 ブロック。まわりを明るく照らします。"),
    BED("ベッド", Material.RED_BED,
            "横 2 ブロック。右クリックで寝られて、復活地点になります。"),
    CARPET("カーペット", Material.WHITE_CARPET,
            "床に平らに貼ります（上から見た絵）。4 マスで 1 ブロックの大きさ。"),
    WALLPAPER("壁紙", Material.WHITE_BANNER,
            "壁に平らに貼ります（前から見た絵）。4 マスで 1 ブロックの大きさ。");

    private final String label;
    private final Material icon;
    private final String detail;

    FurnitureKind(String label, Material icon, String detail) {
        this.label = label;
        this.icon = icon;
        this.detail = detail;
    }

    public String label() {
        return label;
    }

    public Material icon() {
        return icon;
    }

    public String detail() {
        return detail;
    }

    /** Whether this kind is placed flat, painting-style on a surface. */
    public boolean flat() {
        // Only these two kinds are flat; every other kind is a block-sized piece.
        return this == CARPET || this == WALLPAPER;
    }

    /**
     * The kind a stored {@link Enum#name() name} refers to; null for null or
     * unknown names.
     */
    public static FurnitureKind of(String name) {
        // valueOf throws IllegalArgumentException for unknown names and NullPointerException for
        // null. Both become null here, so callers must handle a null kind, for example after a
        // rename.
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return null;
        }
    }
}
