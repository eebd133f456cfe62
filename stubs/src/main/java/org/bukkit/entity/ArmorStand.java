// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {
    private boolean marker;
    private boolean small;

    private boolean arms;
    private boolean basePlate = true;

    public void setArms(boolean arms) { this.arms = arms; }
    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
    public void setMarker(boolean marker) { this.marker = marker; }
    public void setSmall(boolean small) { this.small = small; }

    @Override
    public EntityType getType() { return EntityType.ARMOR_STAND; }
}
