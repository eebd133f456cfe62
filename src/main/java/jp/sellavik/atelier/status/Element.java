/*
 * Five elements, each with a display label and an Adventure text color. The first four form a
 * cycle through beats(), and against() turns that cycle into a damage multiplier of 1.5, 0.75 or
 * 1.0. NEUTRAL sits outside the cycle.
 */
package jp.sellavik.atelier.status;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

/**
 * 属性。火 → 自然 → 雷 → 水 → 火 の有利関係で、有利なら 1.5 倍、逆は 0.75 倍。
 */
public enum Element {

    FIRE("火", NamedTextColor.RED),
    WATER("水", NamedTextColor.AQUA),
    NATURE("自然", NamedTextColor.GREEN),
    LIGHTNING("雷", NamedTextColor.YELLOW),
    NEUTRAL("無", NamedTextColor.WHITE);

    private final String label;
    private final TextColor color;

    Element(String label, TextColor color) {
        this.label = label;
        this.color = color;
    }

    public String label() {
        return label;
    }

    public TextColor color() {
        return color;
    }

    /** この属性が有利に立てる相手の属性。無属性は null。 */
    public Element beats() {
        return switch (this) {
            case FIRE -> NATURE;
            case NATURE -> LIGHTNING;
            case LIGHTNING -> WATER;
            case WATER -> FIRE;
            case NEUTRAL -> null;
        };
    }

    /** 攻撃側(this)→防御側(target)の倍率。 */
    public double against(Element target) {
        // A null target or NEUTRAL on either side is always even, 1.0.
        if (target == null || this == NEUTRAL || target == NEUTRAL) {
            return 1.0;
        }
        if (beats() == target) {
            return 1.5;
        }
        // FIRE against WATER gives 0.75 because WATER beats FIRE. Non-adjacent pairs such as FIRE
        // and LIGHTNING fall through to 1.0.
        if (target.beats() == this) {
            return 0.75;
        }
        return 1.0;
    }
}
