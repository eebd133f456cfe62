// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
    public int getSize() { return slots.length; }

    /** Host side: the title the inventory was made with. */
    public Component title() { return title; }

    public ItemStack getItem(int slot) {
        // A stack used up in place (amount 0) leaves the slot empty, as on the server.
        if (slots[slot] != null && slots[slot].isEmpty()) slots[slot] = null;
        return slots[slot];
    }
    /**
     * Keeps the given stack itself, so later changes to it show in the slot, whereas the server
     * stores a copy.
     */
    public void setItem(int slot, ItemStack item) { slots[slot] = item == null || item.isEmpty() ? null : item; }
    public ItemStack[] getContents() {
        for (int i = 0; i < slots.length; i++) getItem(i);
        return slots.clone();
    }

    public void clear() { java.util.Arrays.fill(slots, null); }
    public void clear(int slot) { slots[slot] = null; }
    /**
     * Looks only for null slots, so a stack used up in place still counts until getItem clears it,
     * whereas on the server such a slot is empty.
     */
    public boolean isEmpty() { return java.util.Arrays.stream(slots).allMatch(s -> s == null); }

    /** The slots that addItem fills. */
    protected int storageSize() { return slots.length; }

    public boolean contains(Material type) {
        for (ItemStack s : slots) if (s != null && s.getType() == type) return true;
        return false;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        int have = 0;
        for (ItemStack s : slots) if (s != null && s.isSimilar(item)) have += s.getAmount();
        return have >= amount;
    }

    /** Puts the items in, stacking onto similar ones first; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        getContents();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            int rest = item.getAmount();
            for (int s = 0; s < storageSize() && rest > 0; s++) {
                ItemStack have = slots[s];
                if (have != null && have.isSimilar(item) && have.getAmount() < have.getMaxStackSize()) {
                    int put = Math.min(rest, have.getMaxStackSize() - have.getAmount());
                    have.setAmount(have.getAmount() + put);
                    rest -= put;
                }
            }
            for (int s = 0; s < storageSize() && rest > 0; s++) {
                if (slots[s] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(rest, item.getMaxStackSize()));
                    slots[s] = put;
                    rest -= put.getAmount();
                }
            }
            if (rest > 0) {
                item.setAmount(rest);
                left.put(i, item);
            }
        }
        return left;
    }

    /** Takes the items out; returns what could not be found, by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int rest = items[i].getAmount();
            for (int s = 0; s < slots.length && rest > 0; s++) {
                ItemStack have = slots[s];
                if (have != null && have.isSimilar(items[i])) {
                    int take = Math.min(rest, have.getAmount());
                    have.setAmount(have.getAmount() - take);
                    if (have.getAmount() <= 0) slots[s] = null;
                    rest -= take;
                }
            }
            if (rest > 0) {
                ItemStack item = items[i].clone();
                item.setAmount(rest);
                left.put(i, item);
            }
        }
        return left;
    }
}
