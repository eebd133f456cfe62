// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.damage;

public enum DamageType {
    GENERIC,
    MOB_ATTACK,
    PLAYER_ATTACK,
    INDIRECT_MAGIC,
    THORNS,
    FALL
}
