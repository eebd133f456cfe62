// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, DROP;

    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }

    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
}
