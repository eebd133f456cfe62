// Stand-in of the Paper API for running the plugin here; not the real server.
// Mob AI is not run here, so a mob has no goals to remove.
package com.destroystokyo.paper.entity.ai;

import org.bukkit.entity.Mob;

public class MobGoals {
    public <T extends Mob> void removeAllGoals(T mob) {
    }
}
