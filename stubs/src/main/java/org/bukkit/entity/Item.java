// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

public class Item extends Entity {
    private org.bukkit.inventory.ItemStack stack = new org.bukkit.inventory.ItemStack(org.bukkit.Material.STONE);

    public org.bukkit.inventory.ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(org.bukkit.inventory.ItemStack stack) { this.stack = stack.clone(); }

    @Override
    public EntityType getType() { return EntityType.ITEM; }
}
