// Stand-in of the Paper API for running the plugin here; not the real server.
// It keeps worlds, players, plugins and tasks, and does the host's work when tick() is called.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import com.destroystokyo.paper.entity.ai.MobGoals;

import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;

import standin.CommandHost;

public class Server {
    private final File container;
    private final Logger logger = Logger.getLogger("Server");
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, Player> known = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final PriorityQueue<ScheduledTask> tasks = new PriorityQueue<>(
            Comparator.comparingLong(ScheduledTask::due).thenComparingLong(ScheduledTask::order));
    private final PluginManager pluginManager = new PluginManager();
    private final GlobalRegionScheduler global = new GlobalRegionScheduler(this);
    private final RegionScheduler region = new RegionScheduler(this);
    private final AsyncScheduler async = new AsyncScheduler(this);
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final MobGoals mobGoals = new MobGoals();
    private final CommandHost commands = new CommandHost();
    private static Consumer<String> console = s -> { };
    private long tick;
    private long order;

    /** Host side: a server whose worlds and plugin folders live under container, with the main world "world". */
    public Server(File container) {
        this.container = container;
        Bukkit.setServer(this);
        createWorld(new WorldCreator("world"));
    }

    public Logger getLogger() { return logger; }
    public File getWorldContainer() { return container; }
    public PluginManager getPluginManager() { return pluginManager; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return global; }
    public RegionScheduler getRegionScheduler() { return region; }
    public AsyncScheduler getAsyncScheduler() { return async; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public MobGoals getMobGoals() { return mobGoals; }
    public List<World> getWorlds() { return List.copyOf(worlds.values()); }
    /**
     * This lookup matches the exact name, while the server keys its worlds by lower-case name and
     * lowers the lookup too, so case does not matter there.
     */
    public World getWorld(String name) { return worlds.get(name); }

    public World getWorld(UUID uid) {
        return worlds.values().stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null);
    }

    /**
     * This returns a snapshot that later joins and quits leave unchanged, while Bukkit returns a
     * view of the online players.
     */
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    public Player getPlayer(UUID id) { return online.get(id); }

    /**
     * Matching is case-sensitive here, unlike Bukkit, whose getPlayerExact ignores case.
     */
    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public Entity getEntity(UUID id) {
        for (World world : worlds.values()) {
            Entity e = world.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    public BlockData createBlockData(String data) { return BlockData.parse(data); }
    public BlockData createBlockData(Material material) { return material.createBlockData(); }

    public int broadcast(Component message) {
        console.accept("[broadcast] " + standin.Text.plain(message));
        online.values().forEach(p -> p.sendMessage(message));
        return online.size();
    }

    /**
     * The resend flag is ignored here, while on Paper true sends the changed recipes to the online
     * players.
     */
    public boolean addRecipe(Recipe recipe, boolean resend) {
        NamespacedKey key = recipe.getKey();
        if (recipes.containsKey(key)) return false;
        recipes.put(key, recipe);
        return true;
    }

    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }
    public List<Recipe> recipes() { return List.copyOf(recipes.values()); }

    /**
     * The style and flags are dropped here, unlike Bukkit, whose new bar keeps the style and flags
     * it is given.
     */
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new BossBar(title, color);
    }

    public World createWorld(WorldCreator creator) {
        World world = worlds.get(creator.name());
        if (world == null) {
            world = new World(creator.name(), new File(container, creator.name()), creator.generator());
            worlds.put(world.getName(), world);
        }
        return world;
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        return commands.dispatch(sender, line.startsWith("/") ? line.substring(1) : line);
    }

    // ---- host side ----

    /** Where the host prints what the server logs and broadcasts. */
    public static void console(Consumer<String> sink) { console = sink; }
    public static Consumer<String> console() { return console; }
    public long currentTick() { return tick; }

    public ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> task, Entity entity, Runnable retired,
                                  long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        ScheduledTask scheduled = new ScheduledTask(plugin, task, entity, retired, tick + Math.max(1, delay), period, order++);
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(t -> t.getOwningPlugin() == plugin).forEach(ScheduledTask::cancel);
    }

    /** Runs one server tick: the due tasks in order, then the entities' and players' own work. */
    public void tick() {
        tick++;
        while (!tasks.isEmpty() && tasks.peek().due() <= tick) {
            ScheduledTask task = tasks.poll();
            if (task.runNow(tick)) {
                tasks.add(task);
            }
        }
        for (World world : worlds.values()) {
            world.tick();
        }
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) tick();
    }

    /** Loads a plugin class through its plugin.yml, found by the class loader, and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("plugin.yml not found");
            YamlConfiguration yml = new YamlConfiguration();
            yml.loadFromString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            String name = yml.getString("name");
            JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getString("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(container, "plugins/" + name), loader);
            plugins.add(plugin);
            plugin.setEnabled(true);
            if (plugin.isEnabled()) commands.register(plugin);
            return plugin;
        } catch (IOException | ReflectiveOperationException | org.bukkit.configuration.InvalidConfigurationException e) {
            throw new IllegalStateException("could not load plugin", e);
        }
    }

    /** A player joins (again): the same name keeps its id, inventory and data while this server runs. */
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Player player = known.computeIfAbsent(id, k -> loadPlayer(name, k));
        player.moveTo(player.getLocation()); // the chunks around the player load
        online.put(id, player);
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player, null));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player, null));
        if (player.getVehicle() != null) new EntityDismountEvent(player, player.getVehicle()).callEvent();
        player.leaveVehicle();
        online.remove(player.getUniqueId());
        player.setOnline(false);
    }

    /** Disables the plugins, lets the players go and saves the worlds. */
    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.setEnabled(false);
        }
        online.clear();
        tasks.clear();
        worlds.values().forEach(World::save);
        known.values().forEach(this::savePlayer);
    }

    /** A player's place, game mode, inventory and data are kept in playerdata/ across restarts. */
    private void savePlayer(Player player) {
        YamlConfiguration yml = new YamlConfiguration();
        Location at = player.getLocation();
        yml.set("world", at.getWorld().getName());
        yml.set("at", List.of(at.getX(), at.getY(), at.getZ(), (double) at.getYaw(), (double) at.getPitch()));
        yml.set("gamemode", player.getGameMode().name());
        yml.set("op", player.isOp());
        yml.set("slot", player.getInventory().getHeldItemSlot());
        ItemStack[] items = player.getInventory().getContents();
        for (int i = 0; i < items.length; i++) if (items[i] != null) yml.set("items." + i, items[i]);
        yml.set("data", player.getPersistentDataContainer().save());
        try {
            yml.save(new File(container, "playerdata/" + player.getUniqueId() + ".yml"));
        } catch (IOException e) {
            logger.warning("could not save player " + player.getName() + ": " + e);
        }
    }

    private Player loadPlayer(String name, UUID id) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new File(container, "playerdata/" + id + ".yml"));
        World world = getWorld(yml.getString("world", ""));
        List<?> at = yml.getList("at");
        Location spawn = world == null || at == null ? getWorlds().getFirst().getSpawnLocation()
                : new Location(world, ((Number) at.get(0)).doubleValue(), ((Number) at.get(1)).doubleValue(),
                ((Number) at.get(2)).doubleValue(), ((Number) at.get(3)).floatValue(), ((Number) at.get(4)).floatValue());
        Player player = new Player(name, id, spawn);
        player.setGameMode(GameMode.valueOf(yml.getString("gamemode", "SURVIVAL")));
        player.setOp(yml.getBoolean("op"));
        player.getInventory().setHeldItemSlot(yml.getInt("slot"));
        for (int i = 0; i < player.getInventory().getSize(); i++) player.getInventory().setItem(i, yml.getItemStack("items." + i));
        if (yml.getConfigurationSection("data") != null) {
            player.getPersistentDataContainer().load(yml.getConfigurationSection("data").getValues(false));
        }
        return player;
    }
}
