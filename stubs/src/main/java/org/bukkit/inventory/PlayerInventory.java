// Stand-in of the Paper API for running the plugin here; not the real server.
// Slots 0-8 are the hotbar, 9-35 the rest, 36-39 armour and 40 the off hand.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(Player owner) {
        // The owner argument is ignored here, whereas in Bukkit a player's inventory has that
        // player as its holder.
        super(null, 41, null);
    }

    @Override
    protected int storageSize() { return 36; }

    public ItemStack[] getStorageContents() { return java.util.Arrays.copyOf(getContents(), 36); }

    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(held);
        return s == null ? ItemStack.empty() : s;
    }

    public void setItemInMainHand(ItemStack item) { setItem(held, item); }

    public ItemStack getItemInOffHand() {
        ItemStack s = getItem(40);
        return s == null ? ItemStack.empty() : s;
    }

    public ItemStack getItem(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> getItemInMainHand();
            case OFF_HAND -> getItemInOffHand();
            case FEET -> getItem(36);
            case LEGS -> getItem(37);
            case CHEST -> getItem(38);
            case HEAD -> getItem(39);
        };
    }
}
