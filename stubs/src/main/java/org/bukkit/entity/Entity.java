// Stand-in of the Paper API for running the plugin here; not the real server.
// An entity keeps its place, riders and data; each tick it moves by its velocity, which then fades.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.entity.TeleportFlag;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * Bukkit's Entity is an interface; here it is an abstract class, and silent, glowing, visual fire,
 * fall distance and persistence are only stored and change nothing.
 */
public abstract class Entity {
    private UUID id = UUID.randomUUID();
    protected Location location;
    private boolean valid;
    private boolean persistent = true;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final EntityScheduler scheduler = new EntityScheduler(this);
    private Vector velocity = new Vector();
    private boolean gravity = true;
    private boolean silent;
    private boolean invulnerable;
    private boolean glowing;
    private boolean visualFire;
    private int fireTicks;
    private float fallDistance;
    private int ticksLived;

    /** Host side: puts a new entity at its place; it is valid from then on. */
    public void place(Location at) {
        this.location = at;
        this.valid = true;
    }

    /** Host side: the entity's own work for one tick. */
    public void tick() {
        ticksLived++;
        // The whole velocity is added and then halved, with no gravity even when hasGravity is
        // true, unlike the server's physics.
        if (velocity.lengthSquared() > 1e-6) {
            moveTo(location.clone().add(velocity));
            velocity.multiply(0.5);
        }
    }

    /** Host side: moves the entity and its riders without events. */
    public void moveTo(Location to) {
        if (to.getWorld() != location.getWorld()) {
            location.getWorld().forget(this);
            to.getWorld().adopt(this);
        }
        location = to.clone();
        for (Entity rider : passengers) rider.carryTo(to);
    }

    /** Host side: a rider goes where its vehicle goes but keeps looking its own way, as on the server. */
    public void carryTo(Location to) {
        moveTo(to.clone().setRotation(getYaw(), getPitch()));
    }

    public abstract EntityType getType();

    public UUID getUniqueId() { return id; }
    public Server getServer() { return Bukkit.getServer(); }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public Chunk getChunk() { return location.getChunk(); }
    public float getYaw() { return location.getYaw(); }
    public float getPitch() { return location.getPitch(); }
    public void setRotation(float yaw, float pitch) { location.setRotation(yaw, pitch); }
    public boolean isValid() { return valid; }
    public boolean isDead() { return !valid; }

    public void remove() {
        valid = false;
        eject();
        leaveVehicle();
        getWorld().forget(this);
    }

    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public EntityScheduler getScheduler() { return scheduler; }
    public int getTicksLived() { return ticksLived; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public void setVisualFire(boolean fire) { this.visualFire = fire; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { this.fireTicks = ticks; }
    public void setFallDistance(float distance) { this.fallDistance = distance; }
    /**
     * Every type gets a fixed height of one block here; on the server it follows each entity's
     * bounding box.
     */
    public double getHeight() { return 1.0; }

    public boolean isOnGround() {
        // The server tracks ground contact itself; this only checks whether the block 0.05 below
        // the feet is solid.
        Location below = location.clone().subtract(0, 0.05, 0);
        return below.getBlock().getType().isSolid();
    }

    public boolean isInWater() { return location.getBlock().getType() == Material.WATER; }
    public boolean isInLava() { return location.getBlock().getType() == Material.LAVA; }

    public Collection<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        near.remove(this);
        return near;
    }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public boolean isEmpty() { return passengers.isEmpty(); }

    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passengers.contains(passenger)) return false;
        passenger.leaveVehicle();
        passengers.add(passenger);
        passenger.vehicle = this;
        passenger.carryTo(location);
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        passenger.vehicle = null;
        return true;
    }

    public boolean eject() {
        boolean had = !passengers.isEmpty();
        for (Entity p : List.copyOf(passengers)) removePassenger(p);
        return had;
    }

    public Entity getVehicle() { return vehicle; }

    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }

    public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause, TeleportFlag... flags) {
        boolean keepRiders = List.of(flags).contains(TeleportFlag.EntityState.RETAIN_PASSENGERS);
        if (!passengers.isEmpty() && !keepRiders) return false;
        leaveVehicle();
        moveTo(to);
        return true;
    }

    /**
     * The future is already complete on return; Paper's can finish later, once the target chunk is
     * loaded.
     */
    public CompletableFuture<Boolean> teleportAsync(Location to) { return CompletableFuture.completedFuture(teleport(to)); }

    public CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause, TeleportFlag... flags) {
        return CompletableFuture.completedFuture(teleport(to, cause, flags));
    }

    @Override
    public String toString() { return getType() + "{" + id.toString().substring(0, 8) + "}"; }
}
