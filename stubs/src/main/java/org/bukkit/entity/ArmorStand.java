// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {
    private boolean visible = true;
    private boolean marker;
    private boolean small;

    private boolean arms;
    private boolean basePlate = true;

    public boolean hasArms() { return arms; }
    public void setArms(boolean arms) { this.arms = arms; }
    public boolean hasBasePlate() { return basePlate; }
    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean marker) { this.marker = marker; }
    public boolean isSmall() { return small; }
    public void setSmall(boolean small) { this.small = small; }

    @Override
    public EntityType getType() { return EntityType.ARMOR_STAND; }
}
