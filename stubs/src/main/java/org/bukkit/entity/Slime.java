// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

public class Slime extends Mob implements Enemy {
    private int size = 1;

    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }

    @Override
    public EntityType getType() { return EntityType.SLIME; }
}
