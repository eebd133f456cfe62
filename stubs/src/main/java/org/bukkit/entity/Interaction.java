// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

public class Interaction extends Entity {
    private float width = 1;
    private float height = 1;
    private boolean responsive;

    public void setInteractionWidth(float width) { this.width = width; }
    public void setInteractionHeight(float height) { this.height = height; }
    public void setResponsive(boolean responsive) { this.responsive = responsive; }

    @Override
    public EntityType getType() { return EntityType.INTERACTION; }
}
