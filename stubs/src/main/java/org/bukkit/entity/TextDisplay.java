// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

public class TextDisplay extends Display {
    private Component text = Component.empty();
    private Color background;
    private boolean defaultBackground;
    private boolean seeThrough;
    private boolean shadowed;
    private int lineWidth = 200;
    private TextAlignment alignment = TextAlignment.CENTER;

    public Component text() { return text; }
    public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    public Color getBackgroundColor() { return background; }
    public void setBackgroundColor(Color color) { this.background = color; }
    public boolean isDefaultBackground() { return defaultBackground; }
    public void setDefaultBackground(boolean value) { this.defaultBackground = value; }
    public boolean isSeeThrough() { return seeThrough; }
    public void setSeeThrough(boolean value) { this.seeThrough = value; }
    public boolean isShadowed() { return shadowed; }
    public void setShadowed(boolean value) { this.shadowed = value; }
    public int getLineWidth() { return lineWidth; }
    public void setLineWidth(int width) { this.lineWidth = width; }
    public TextAlignment getAlignment() { return alignment; }
    public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }

    @Override
    public EntityType getType() { return EntityType.TEXT_DISPLAY; }

    public enum TextAlignment {
        CENTER, LEFT, RIGHT
    }
}
