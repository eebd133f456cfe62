// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public abstract class LivingEntity extends Entity implements org.bukkit.projectiles.ProjectileSource {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private double health = 20;
    private boolean collidable = true;
    private boolean invisible;
    private boolean removeWhenFarAway = true;
    private boolean canPickupItems;

    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute gets an instance with a fixed base here; on the server getAttribute gives
        // null for an attribute the entity does not have.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, switch (a) {
            case SCALE -> 1.0;
            case MAX_HEALTH -> 20.0;
            case MOVEMENT_SPEED -> 0.25;
        }));
    }

    public double getHealth() { return health; }

    public void setHealth(double health) {
        if (health < 0 || health > getAttribute(Attribute.MAX_HEALTH).getValue()) {
            throw new IllegalArgumentException("Health must be between 0 and max health");
        }
        this.health = health;
    }

    public void damage(double amount) { damage(amount, (Entity) null); }

    public void damage(double amount, Entity source) {
        damage(amount, DamageSource.builder(DamageType.GENERIC).withCausingEntity(source).withDirectEntity(source).build());
    }

    /** Fires the damage event; unless cancelled, the health drops and at none the entity dies. */
    public void damage(double amount, DamageSource source) {
        if (!isValid()) return;
        EntityDamageEvent.DamageCause cause = switch (source.getDamageType()) {
            case MOB_ATTACK, PLAYER_ATTACK -> EntityDamageEvent.DamageCause.ENTITY_ATTACK;
            case THORNS -> EntityDamageEvent.DamageCause.THORNS;
            case INDIRECT_MAGIC -> EntityDamageEvent.DamageCause.MAGIC;
            case FALL -> EntityDamageEvent.DamageCause.FALL;
            case GENERIC -> EntityDamageEvent.DamageCause.CUSTOM;
        };
        Entity damager = source.getDirectEntity() != null ? source.getDirectEntity() : source.getCausingEntity();
        EntityDamageEvent event = damager != null
                ? new EntityDamageByEntityEvent(damager, this, cause, source, amount)
                : new EntityDamageEvent(this, cause, source, amount);
        if (!event.callEvent() || isInvulnerable() && !(this instanceof Player)) return;
        health = Math.max(0, health - event.getDamage());
        if (health <= 0) die();
    }

    /** Host side: a mob that dies is gone. */
    protected void die() {
        // The entity is removed at once; the server fires EntityDeathEvent and plays a death
        // animation first.
        remove();
    }

    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }
    public void setCanPickupItems(boolean pickup) { this.canPickupItems = pickup; }
    /**
     * Eye height is 0.85 of the fixed height here, not each type's own value.
     */
    public double getEyeHeight() { return getHeight() * 0.85; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

}
