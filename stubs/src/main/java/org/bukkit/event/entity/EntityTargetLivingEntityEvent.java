// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

public class EntityTargetLivingEntityEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final Entity entity;
    private LivingEntity target;

    /**
     * Unlike the real event, no target reason is taken or returned here.
     */
    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target) {
        this.entity = entity;
        this.target = target;
    }

    public Entity getEntity() { return entity; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
