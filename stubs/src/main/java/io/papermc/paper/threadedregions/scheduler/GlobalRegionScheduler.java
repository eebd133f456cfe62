// Stand-in of the Paper API for running the plugin here; not the real server.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * A period below 1 is raised to 1 here, where Paper throws IllegalArgumentException.
 */
public class GlobalRegionScheduler {
    protected final Server server;

    public GlobalRegionScheduler(Server server) {
        this.server = server;
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) {
        return server.schedule(plugin, task, null, null, delay, 0);
    }
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period) {
        return server.schedule(plugin, task, null, null, initialDelay, Math.max(1, period));
    }
}
