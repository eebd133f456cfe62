// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public abstract class Mob extends LivingEntity {
    private final Pathfinder pathfinder = new Pathfinder(this);
    private LivingEntity target;
    private boolean aware = true;

    public Pathfinder getPathfinder() { return pathfinder; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public void setAware(boolean aware) { this.aware = aware; }

    /** Host side: an unaware mob does nothing on its own, so it walks no path either. */
    @Override
    public void tick() {
        super.tick();
        if (aware) pathfinder.tick();
    }
}
