// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

public class Vex extends Mob implements Enemy {

    @Override
    public EntityType getType() { return EntityType.VEX; }
}
