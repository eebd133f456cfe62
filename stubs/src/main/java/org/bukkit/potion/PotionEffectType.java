// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.potion;

public enum PotionEffectType {
    FIRE_RESISTANCE,
    INVISIBILITY,
    SLOWNESS,
    WATER_BREATHING,
    SPEED
}
