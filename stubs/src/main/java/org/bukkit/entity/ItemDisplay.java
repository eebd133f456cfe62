// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    private ItemStack item;

    public ItemStack getItemStack() { return item == null ? null : item.clone(); }
    public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }

    @Override
    public EntityType getType() { return EntityType.ITEM_DISPLAY; }
}
