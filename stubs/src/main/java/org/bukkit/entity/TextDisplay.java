// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

/**
 * Only the text reads back here; Paper also has getters for line width, background, see-through
 * and alignment.
 */
public class TextDisplay extends Display {
    private Component text = Component.empty();
    private Color background;
    private boolean seeThrough;
    private int lineWidth = 200;
    private TextAlignment alignment = TextAlignment.CENTER;

    public Component text() { return text; }
    public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    public void setBackgroundColor(Color color) { this.background = color; }
    public void setSeeThrough(boolean value) { this.seeThrough = value; }
    public void setLineWidth(int width) { this.lineWidth = width; }
    public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }

    @Override
    public EntityType getType() { return EntityType.TEXT_DISPLAY; }

    public enum TextAlignment {
        CENTER, LEFT, RIGHT
    }
}
