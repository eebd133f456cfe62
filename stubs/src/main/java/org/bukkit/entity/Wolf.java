// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

public class Wolf extends Mob implements Tameable, Ageable {
    private boolean angry;
    private boolean sitting;
    private boolean tamed;
    private boolean adult = true;
    private org.bukkit.entity.AnimalTamer owner;

    public void setAngry(boolean angry) { this.angry = angry; }
    public void setSitting(boolean sitting) { this.sitting = sitting; }
    public void setTamed(boolean tamed) { this.tamed = tamed; }
    public void setOwner(AnimalTamer owner) { this.owner = owner; }
    public void setAdult() { adult = true; }

    @Override
    public EntityType getType() { return EntityType.WOLF; }
}
