// Stand-in of the Paper API for running the plugin here; not the real server.
// Async tasks also run on the ticking thread here, a tick being 50 ms.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class AsyncScheduler {
    private final Server server;

    public AsyncScheduler(Server server) {
        this.server = server;
    }

    private static long ticks(long time, TimeUnit unit) { return unit.toMillis(time) / 50; }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return server.schedule(plugin, task, null, null, 1, 0); }
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return server.schedule(plugin, task, null, null, ticks(delay, unit), 0);
    }
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        return server.schedule(plugin, task, null, null, ticks(initialDelay, unit), Math.max(1, ticks(period, unit)));
    }
    public void cancelTasks(Plugin plugin) { server.cancelTasks(plugin); }
}
