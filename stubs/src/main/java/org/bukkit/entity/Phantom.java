// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

public class Phantom extends Mob implements Flying, Enemy {

    @Override
    public EntityType getType() { return EntityType.PHANTOM; }
}
