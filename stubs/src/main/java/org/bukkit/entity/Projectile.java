// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public abstract class Projectile extends Entity {
    private ProjectileSource shooter;

    public ProjectileSource getShooter() { return shooter; }
}
