// Stand-in of the Paper API for running the plugin here; not the real server.
// A task of an entity that is gone when it is due runs its retired callback instead.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    private final Entity entity;

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) {
        if (!entity.isValid()) return null;
        return Bukkit.getServer().schedule(plugin, task, entity, retired, delay, 0);
    }
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelay, long period) {
        if (!entity.isValid()) return null;
        return Bukkit.getServer().schedule(plugin, task, entity, retired, initialDelay, Math.max(1, period));
    }
}
