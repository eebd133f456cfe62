// Stand-in of the Paper API for running the plugin here; not the real server.
// Every scheduler here runs its tasks on the one thread that ticks the server.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class ScheduledTask {
    private final Plugin plugin;
    private final Consumer<ScheduledTask> task;
    private final Entity entity;
    private final Runnable retired;
    private final long period;
    private final long order;
    private long due;
    private boolean cancelled;

    /** Host side: a task due at a server tick, repeated every period ticks when period > 0. */
    public ScheduledTask(Plugin plugin, Consumer<ScheduledTask> task, Entity entity, Runnable retired,
                         long due, long period, long order) {
        this.plugin = plugin;
        this.task = task;
        this.entity = entity;
        this.retired = retired;
        this.due = due;
        this.period = period;
        this.order = order;
    }

    public Plugin getOwningPlugin() { return plugin; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }

    public long due() { return due; }
    public long order() { return order; }

    /** Host side: runs the task once; returns whether it is to run again. */
    public boolean runNow(long tick) {
        if (cancelled || !plugin.isEnabled()) {
            return false;
        }
        if (entity != null && !entity.isValid()) {
            cancelled = true;
            if (retired != null) retired.run();
            return false;
        }
        task.accept(this);
        if (period > 0 && !cancelled) {
            due = tick + period;
            return true;
        }
        return false;
    }
}
