// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

public class EntityDamageEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final Entity entity;
    private final DamageCause cause;
    private double damage;

    /**
     * The source is ignored and the damage is fixed here, though the real event offers
     * getDamageSource and setDamage.
     */
    public EntityDamageEvent(Entity entity, DamageCause cause, DamageSource source, double damage) {
        this.entity = entity;
        this.cause = cause;
        this.damage = damage;
    }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }

    public enum DamageCause {
        CUSTOM, ENTITY_ATTACK, THORNS, MAGIC, FALL, FIRE, LAVA, DROWNING, VOID
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
