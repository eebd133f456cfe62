// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Chest extends TileState {
    private final Inventory inventory = new Inventory(null, 27, null);

    public Chest(Block block) {
        super(block);
    }

    public Inventory getBlockInventory() { return inventory; }
    public Inventory getInventory() { return inventory; }
}
