// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public class TileState extends BlockState {
    private final PersistentDataContainer data = new PersistentDataContainer();

    public TileState(Block block) {
        super(block);
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }
}
