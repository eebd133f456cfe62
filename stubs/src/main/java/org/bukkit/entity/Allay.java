// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

public class Allay extends Mob {
    private boolean canDuplicate = true;

    public void setCanDuplicate(boolean canDuplicate) { this.canDuplicate = canDuplicate; }

    @Override
    public EntityType getType() { return EntityType.ALLAY; }
}
