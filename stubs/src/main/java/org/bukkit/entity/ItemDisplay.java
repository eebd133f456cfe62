// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    private ItemStack item;
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    public ItemStack getItemStack() { return item == null ? null : item.clone(); }
    public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
    public ItemDisplayTransform getItemDisplayTransform() { return transform; }
    public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }

    @Override
    public EntityType getType() { return EntityType.ITEM_DISPLAY; }

    public enum ItemDisplayTransform {
        NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND, FIRSTPERSON_RIGHTHAND, HEAD, GUI, GROUND, FIXED
    }
}
