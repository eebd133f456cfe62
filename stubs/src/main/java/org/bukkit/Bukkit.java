// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.destroystokyo.paper.entity.ai.MobGoals;

import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * setServer here replaces any server already set, where Bukkit throws on a second call.
 * createInventory builds the inventory itself instead of asking the server, as Bukkit does.
 */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }
    public static void setServer(Server s) { server = s; }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID uid) { return server.getWorld(uid); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
    public static BlockData createBlockData(Material material) { return server.createBlockData(material); }
    public static int broadcast(Component message) { return server.broadcast(message); }
    public static boolean addRecipe(Recipe recipe, boolean resend) { return server.addRecipe(recipe, resend); }
    public static boolean removeRecipe(NamespacedKey key) { return server.removeRecipe(key); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static MobGoals getMobGoals() { return server.getMobGoals(); }
    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return server.createBossBar(title, color, style, flags);
    }
    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }
}
