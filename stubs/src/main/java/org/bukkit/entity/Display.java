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
    private float shadowRadius;
    private float shadowStrength = 1;
    private float width;
    private float height;

    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation t) { this.transformation = t; }
    public int getInterpolationDuration() { return interpolationDuration; }
    public void setInterpolationDuration(int ticks) { this.interpolationDuration = ticks; }
    public int getInterpolationDelay() { return interpolationDelay; }
    public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }
    public int getTeleportDuration() { return teleportDuration; }
    public void setTeleportDuration(int ticks) { this.teleportDuration = ticks; }
    public Billboard getBillboard() { return billboard; }
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public Brightness getBrightness() { return brightness; }
    public void setBrightness(Brightness brightness) { this.brightness = brightness; }
    public Color getGlowColorOverride() { return glowColor; }
    public void setGlowColorOverride(Color color) { this.glowColor = color; }
    public float getViewRange() { return viewRange; }
    public void setViewRange(float range) { this.viewRange = range; }
    public float getShadowRadius() { return shadowRadius; }
    public void setShadowRadius(float radius) { this.shadowRadius = radius; }
    public float getShadowStrength() { return shadowStrength; }
    public void setShadowStrength(float strength) { this.shadowStrength = strength; }
    public float getDisplayWidth() { return width; }
    public void setDisplayWidth(float width) { this.width = width; }
    public float getDisplayHeight() { return height; }
    public void setDisplayHeight(float height) { this.height = height; }

    public enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    public record Brightness(int blockLight, int skyLight) {
        public int getBlockLight() { return blockLight; }
        public int getSkyLight() { return skyLight; }
    }
}
