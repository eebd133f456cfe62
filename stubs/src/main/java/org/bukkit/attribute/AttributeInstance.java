// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.attribute;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    public Attribute getAttribute() { return attribute; }
    public void setBaseValue(double value) { this.base = value; }
    public double getValue() { return base; }
}
