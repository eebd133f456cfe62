// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class Display extends Entity {
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private int interpolationDuration;
    private int interpolationDelay;
    private int teleportDuration;
    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;
    private Color glowColor;
    private float viewRange = 1;

    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation t) { this.transformation = t; }
    public void setInterpolationDuration(int ticks) { this.interpolationDuration = ticks; }
    public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }
    public void setTeleportDuration(int ticks) { this.teleportDuration = ticks; }
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public void setBrightness(Brightness brightness) { this.brightness = brightness; }
    public void setGlowColorOverride(Color color) { this.glowColor = color; }
    public void setViewRange(float range) { this.viewRange = range; }

    public enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    /**
     * Any light levels are accepted here; Bukkit's Brightness rejects values outside 0 to 15 with
     * an IllegalArgumentException.
     */
    public record Brightness(int blockLight, int skyLight) { }
}
