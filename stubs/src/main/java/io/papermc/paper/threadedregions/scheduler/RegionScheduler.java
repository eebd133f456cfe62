// Stand-in of the Paper API for running the plugin here; not the real server.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * The world, chunk and location arguments are ignored here, where Paper runs each task on the
 * region that owns that position.
 */
public class RegionScheduler {
    private final Server server;

    public RegionScheduler(Server server) {
        this.server = server;
    }

    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
        server.schedule(plugin, t -> run.run(), null, null, 1, 0);
    }
    public void execute(Plugin plugin, Location location, Runnable run) { server.schedule(plugin, t -> run.run(), null, null, 1, 0); }
    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delay) {
        return server.schedule(plugin, task, null, null, delay, 0);
    }
    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delay) {
        return server.schedule(plugin, task, null, null, delay, 0);
    }
}
