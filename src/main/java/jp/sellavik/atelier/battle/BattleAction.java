/*
 * Lists the four battle actions, each with its menu item, label, short name and colours. slot uses
 * the declaration order, so ATTACK through CHARGE map to slots 0 to 3. versus settles a round as a
 * rock-paper-scissors cycle that CHARGE always loses, except against itself. power turns a status
 * into this turn's strength.
 */
package jp.sellavik.atelier.battle;

import jp.sellavik.atelier.status.RkgkStatus;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;

/** 戦闘中に選べる行動とその表示情報。 */
public enum BattleAction {
    ATTACK(Material.IRON_SWORD, "🔥 こうげき", "こうげき"),
    BARRIER(Material.SHIELD, "🛡️ バリア", "バリア"),
    MAGIC(Material.ENCHANTED_BOOK, "✨ まほう", "まほう"),
    CHARGE(Material.BLAZE_POWDER, "⚡ チャージ", "チャージ");

    private final Material material;
    private final String label;
    /** 絵文字なしの短い表記。 */
    private final String shortName;

    BattleAction(Material material, String label, String shortName) {
        this.material = material;
        this.label = label;
        this.shortName = shortName;
    }

    public Material material() { return material; }

    public String label() { return label; }

    public String shortName() { return shortName; }

    public int slot() { return ordinal(); }

    public NamedTextColor color() {
        return switch (this) {
            case ATTACK -> NamedTextColor.RED;
            case BARRIER -> NamedTextColor.BLUE;
            case MAGIC -> NamedTextColor.LIGHT_PURPLE;
            case CHARGE -> NamedTextColor.GOLD;
        };
    }

    /** チャット欄での種別色（§ コード）。 */
    public String colorCode() {
        return switch (this) {
            case ATTACK -> "§c";
            case BARRIER -> "§9";
            case MAGIC -> "§d";
            case CHARGE -> "§6";
        };
    }

    /**
     * じゃんけん判定。+1 なら自分の勝ち、-1 なら負け、0 はあいこ。
     * チャージはじゃんけん枠の外：チャージ以外のどの行動に対しても負ける。
     */
    public int versus(BattleAction other) {
        // The cycle is ATTACK over BARRIER, BARRIER over MAGIC and MAGIC over ATTACK. Any other
        // pairing, such as BARRIER against ATTACK, falls through to the final -1.
        if (this == other) return 0;
        if (this == CHARGE) return -1;
        if (other == CHARGE) return 1;
        if (this == ATTACK && other == BARRIER) return 1;
        if (this == BARRIER && other == MAGIC) return 1;
        if (this == MAGIC && other == ATTACK) return 1;
        return -1;
    }

    /** このターンの威力（こうげき・まほうはチャージ済みなら2倍で、最低 10）。 */
    public int power(RkgkStatus status, boolean charged) {
        int base = switch (this) {
            case ATTACK -> status.attack();
            case MAGIC -> status.magic();
            case CHARGE -> Math.max(10, status.speed() / 2);
            case BARRIER -> 0;
        };
        // Doubling happens before the floor of 10. Attack 4 charged becomes 8 and is then raised
        // to 10, while attack 7 charged gives 14. CHARGE with speed 30 gives 15 and is never
        // doubled, and BARRIER always gives 0.
        if (charged && (this == ATTACK || this == MAGIC)) base *= 2;
        return (this == ATTACK || this == MAGIC) ? Math.max(10, base) : base;
    }
}
