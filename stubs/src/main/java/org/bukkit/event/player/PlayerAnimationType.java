// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING,
    OFF_ARM_SWING
}
