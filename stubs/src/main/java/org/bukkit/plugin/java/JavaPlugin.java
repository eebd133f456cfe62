// Stand-in of the Paper API for running the plugin here; not the real server.
// A plugin reads its resources (plugin.yml, config.yml, ...) through its own class loader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;
    private final LifecycleEventManager<Plugin> lifecycle = new LifecycleEventManager<>(this);

    public void onEnable() { }
    public void onDisable() { }

    /** Host side: what the server's plugin loader gives a plugin before it is enabled. */
    public final void init(Server server, String name, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) logger.removeHandler(old);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Only the raw message is printed, so parameters passed to the logger are never
                // filled in, unlike the server's formatted log.
                Server.console().accept("[" + name + "] " + r.getLevel() + ": " + r.getMessage());
                if (r.getLevel().intValue() >= Level.WARNING.intValue()) {
                    System.err.println("[" + name + "] " + r.getLevel() + ": " + r.getMessage());
                    if (r.getThrown() != null) r.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        });
    }

    /** Host side: enabling runs onEnable (a plugin whose onEnable throws is disabled again); disabling runs onDisable. */
    public final void setEnabled(boolean enable) {
        if (enable == enabled) return;
        if (enable) {
            enabled = true;
            try {
                onEnable();
            } catch (RuntimeException | LinkageError e) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + name, e);
                setEnabled(false);
            }
        } else {
            try {
                onDisable();
            } catch (RuntimeException | LinkageError e) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + name, e);
            }
            // Only scheduled tasks and listeners are dropped here, whereas the server's plugin
            // loader also unregisters the plugin's services and messaging channels.
            server.cancelTasks(this);
            server.getPluginManager().unregisterAll(this);
            enabled = false;
        }
    }

    public LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }
    public final String getName() { return name; }
    public final Server getServer() { return server; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }
    public final boolean isEnabled() { return enabled; }

    public InputStream getResource(String file) { return loader.getResourceAsStream(file); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }
}
