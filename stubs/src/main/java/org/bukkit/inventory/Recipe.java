// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public interface Recipe {
    ItemStack getResult();

    NamespacedKey getKey();
}
