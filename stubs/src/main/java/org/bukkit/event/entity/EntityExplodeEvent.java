// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * Unlike Bukkit, this stub has no yield to read or set for the blocks an explosion drops.
 */
public class EntityExplodeEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final Entity entity;
    private final Location location;
    private final List<Block> blocks;

    public EntityExplodeEvent(Entity entity, Location location, List<Block> blocks) {
        this.entity = entity;
        this.location = location;
        this.blocks = blocks;
    }

    public Entity getEntity() { return entity; }
    public Location getLocation() { return location; }
    public List<Block> blockList() { return blocks; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
