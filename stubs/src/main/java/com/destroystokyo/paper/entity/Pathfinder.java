// Stand-in of the Paper API for running the plugin here; not the real server.
// A mob walks straight to its goal, a quarter block a tick at speed 1.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

public class Pathfinder {
    private final Mob mob;
    private Location goal;
    private LivingEntity follow;
    private double speed;

    public Pathfinder(Mob mob) {
        this.mob = mob;
    }

    public Mob getEntity() { return mob; }
    public boolean moveTo(Location to) { return moveTo(to, 1.0); }
    public boolean moveTo(LivingEntity target) { return moveTo(target, 1.0); }

    /**
     * Returns true for any location in the mob's own world; Paper's pathfinder returns false when
     * it can find no path to the spot.
     */
    public boolean moveTo(Location to, double speed) {
        if (to.getWorld() != mob.getWorld()) return false;
        this.goal = to.clone();
        this.follow = null;
        this.speed = speed;
        return true;
    }

    public boolean moveTo(LivingEntity target, double speed) {
        if (!target.isValid() || target.getWorld() != mob.getWorld()) return false;
        this.follow = target;
        this.goal = null;
        this.speed = speed;
        return true;
    }


    public void stopPathfinding() {
        goal = null;
        follow = null;
    }

    /** Host side: one tick of walking. */
    public void tick() {
        Location to = follow != null && follow.isValid() && follow.getWorld() == mob.getWorld() ? follow.getLocation() : goal;
        if (to == null) return;
        Location at = mob.getLocation();
        org.bukkit.util.Vector way = to.toVector().subtract(at.toVector());
        double step = 0.25 * speed;
        if (way.length() <= Math.max(step, follow != null ? 1.5 : 0.1)) {
            if (follow == null) mob.moveTo(to);
            stopPathfinding();
            return;
        }
        mob.moveTo(at.add(way.normalize().multiply(step)).setDirection(way));
    }
}
