// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin extends io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner {
    String getName();

    Server getServer();

    File getDataFolder();

    FileConfiguration getConfig();

    Logger getLogger();

    boolean isEnabled();

    InputStream getResource(String name);

    void saveResource(String name, boolean replace);

    io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager<Plugin> getLifecycleManager();
}
