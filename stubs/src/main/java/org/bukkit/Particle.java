// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit;

public enum Particle {
    ANGRY_VILLAGER,
    CLOUD,
    CRIT,
    DAMAGE_INDICATOR,
    ELECTRIC_SPARK,
    ENCHANT,
    ENCHANTED_HIT,
    END_ROD,
    EXPLOSION_EMITTER,
    FIREWORK,
    FLAME,
    HAPPY_VILLAGER,
    POOF,
    SONIC_BOOM,
    SPLASH,
    SWEEP_ATTACK,
    TOTEM_OF_UNDYING,
    WITCH
}
