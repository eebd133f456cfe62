/*
 * Names the six core kinds, each with a default display name and fill material.
 * RakugakiSettings.load starts from these defaults and replaces them with any values found under
 * cores.<constant name> in config.yml.
 */
package jp.sellavik.atelier.core;

import org.bukkit.Material;

/**
 * core の種別と、その既定の表示名・素材。
 *
 * <p>種別名（{@link #name()}）は設定キーとして使われる。表示名と素材は
 * {@code config.yml} の {@code cores} で上書きできる。
 */
public enum CorePart {

    /**
     * Renaming a constant changes its config key, so existing entries under the old name stop
     * applying.
     */
    CORE_BODY("からだ", Material.EMERALD_BLOCK),
    CORE_HEAD("あたま", Material.GOLD_BLOCK),
    CORE_ARM("うで", Material.LAPIS_BLOCK),
    CORE_LEG("あし", Material.REDSTONE_LAMP),
    CORE_WING("はね", Material.WHITE_WOOL),
    CORE_HORN("かたい", Material.STONE);

    private final String defaultDisplayName;
    private final Material defaultMaterial;

    CorePart(String defaultDisplayName, Material defaultMaterial) {
        this.defaultDisplayName = defaultDisplayName;
        this.defaultMaterial = defaultMaterial;
    }

    /** {@code config.yml} に名前が無いときに使う表示名。 */
    public String defaultDisplayName() {
        return defaultDisplayName;
    }

    /** {@code config.yml} に素材が無いときに使う詰め素材。 */
    public Material defaultMaterial() {
        return defaultMaterial;
    }
}
