// Stand-in of the Paper API for running the plugin here; not the real server.
// Async tasks also run on the ticking thread here.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class AsyncScheduler {
    private final Server server;

    public AsyncScheduler(Server server) {
        this.server = server;
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return server.schedule(plugin, task, null, null, 1, 0); }
}
