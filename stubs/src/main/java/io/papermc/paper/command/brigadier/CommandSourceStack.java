// A stand-in of the Paper API for running the plugin here.
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/** Who typed a command, which entity runs it, and where. */
public class CommandSourceStack {
    private final CommandSender sender;
    private final Entity executor;
    private final Location location;

    public CommandSourceStack(CommandSender sender, Entity executor, Location location) {
        this.sender = sender;
        this.executor = executor;
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public CommandSender getSender() {
        return sender;
    }

    public Entity getExecutor() {
        return executor;
    }
}
