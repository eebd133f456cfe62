// Stand-in of the Paper API for running the plugin here; not the real server.
// A player keeps everything it is shown (shown()), printed as it arrives through the server's console.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.entity.TeleportFlag;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.WeatherType;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;

import standin.Text;

public class Player extends LivingEntity implements CommandSender, AnimalTamer {
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final List<String> shown = new ArrayList<>();
    private final Set<UUID> hidden = new HashSet<>();
    private final Set<NamespacedKey> recipes = new HashSet<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private boolean online;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private Scoreboard scoreboard;
    private InventoryView view;
    private Book book;
    private Entity spectatorTarget;
    private Location respawn;
    private Long playerTime;
    private WeatherType weather;
    private Input input = new Input(Set.of());
    private Pose pose = Pose.STANDING;

    public Player(String name, UUID id, Location at) {
        this.name = name;
        this.id = id;
        place(at);
    }

    // ---- host side ----

    /** Everything the player was shown, one line each, as "kind: text". */
    public List<String> shown() { return shown; }

    public void show(String kind, String text) {
        shown.add(kind + ": " + text);
        org.bukkit.Server.console().accept("[" + name + " " + kind + "] " + text);
    }

    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }
    public void setSneakingState(boolean sneaking) { this.sneaking = sneaking; }
    public void setCurrentInput(Input input) { this.input = input; }
    public List<BossBar> bossBars() { return bossBars; }

    /** The server keeps the chunks within its view distance (10, Paper's default) of a player loaded. */
    @Override
    public void moveTo(Location to) {
        location = to.clone();
        for (Entity rider : getPassengers()) rider.carryTo(to);
        int cx = to.getBlockX() >> 4, cz = to.getBlockZ() >> 4;
        to.getWorld().loadChunk(cx, cz);
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) to.getWorld().loadChunk(cx + dx, cz + dz);
        }
    }

    @Override
    protected void die() {
        // The player respawns at once with full health and no PlayerDeathEvent or
        // PlayerRespawnEvent; the server fires both and waits on the death screen.
        setHealth(getAttribute(Attribute.MAX_HEALTH).getValue());
        moveTo(respawn != null ? respawn : getWorld().getSpawnLocation());
        show("chat", name + " died");
    }

    // ---- API ----

    @Override
    public EntityType getType() { return EntityType.PLAYER; }
    @Override
    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public boolean isOnline() { return online; }
    @Override
    public boolean isValid() { return online && super.isValid(); }
    public boolean isOp() { return op; }
    /**
     * Only the operator flag decides and the node is ignored; the server checks permission
     * attachments and defaults.
     */
    public boolean hasPermission(String permission) { return op; }
    public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) {
        if (mode == gameMode || !new org.bukkit.event.player.PlayerGameModeChangeEvent(this, mode).callEvent()) return;
        this.gameMode = mode;
        // Leaving spectator puts the camera back on the player, as the server does.
        if (mode != GameMode.SPECTATOR && spectatorTarget != null) setSpectatorTarget(null);
    }
    public boolean isSneaking() { return sneaking; }
    public Input getCurrentInput() { return input; }
    /**
     * The fixed flag is ignored; on the server it keeps the game from changing the pose.
     */
    public void setPose(Pose pose, boolean fixed) { this.pose = pose; }
    public boolean isSleeping() { return pose == Pose.SLEEPING; }
    /**
     * Sound and block-damage calls do nothing here; the server sends them to the client.
     */
    public void sendBlockDamage(Location at, float progress) { }
    public void playSound(Entity at, org.bukkit.Sound sound, float volume, float pitch) { }
    public void playSound(Entity at, org.bukkit.Sound sound, org.bukkit.SoundCategory category, float volume, float pitch) { }
    public void playSound(Location at, org.bukkit.Sound sound, float volume, float pitch) { }
    public void stopSound(org.bukkit.Sound sound, org.bukkit.SoundCategory category) { }
    @Override
    public double getHeight() { return 1.8; }
    @Override
    public double getEyeHeight() { return 1.62; }

    @Override
    public void sendMessage(Component message) { show("chat", Text.plain(message)); }
    @Override
    public void sendActionBar(Component message) { show("actionbar", Text.plain(message)); }
    @Override
    public void showTitle(Title title) { show("title", Text.plain(title.title()) + " / " + Text.plain(title.subtitle())); }

    @Override
    public void openBook(Book book) {
        this.book = book;
        show("book", Text.plain(book.title()) + " (" + book.pages().size() + " pages)");
    }

    public Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : Bukkit.getScoreboardManager().getMainScoreboard();
    }

    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, so opening can't be cancelled here as it can on the
        // server.
        closeInventory();
        view = new InventoryView(this, inventory);
        show("inventory", Text.plain(view.title()) + " " + describe(inventory));
        return view;
    }

    private static String describe(Inventory inventory) {
        List<String> slots = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) != null) slots.add(i + "=" + inventory.getItem(i));
        }
        return slots.toString();
    }

    public InventoryView getOpenInventory() { return view != null ? view : new InventoryView(this, inventory); }

    public void closeInventory() {
        if (view == null) return;
        InventoryView was = view;
        view = null;
        Bukkit.getServer().getPluginManager().callEvent(new org.bukkit.event.inventory.InventoryCloseEvent(was));
    }

    public Block getTargetBlockExact(int max) {
        RayTraceResult hit = getWorld().rayTraceBlocks(getEyeLocation(), getEyeLocation().getDirection(), max);
        return hit == null ? null : hit.getHitBlock();
    }

    /**
     * Only the id is recorded and nothing here reads it back, while the server stops sending the
     * hidden entity to this player.
     */
    public void hideEntity(Plugin plugin, Entity entity) { hidden.add(entity.getUniqueId()); }
    public void showEntity(Plugin plugin, Entity entity) { hidden.remove(entity.getUniqueId()); }
    public int discoverRecipes(Collection<NamespacedKey> keys) { int n = 0; for (NamespacedKey k : keys) if (recipes.add(k)) n++; return n; }
    public boolean hasDiscoveredRecipe(NamespacedKey key) { return recipes.contains(key); }
    /**
     * The relative flag is ignored and the time is only stored; the server sends it to the client,
     * as an offset from world time when relative is set.
     */
    public void setPlayerTime(long time, boolean relative) { this.playerTime = time; }
    public void resetPlayerTime() { this.playerTime = null; }
    public void setPlayerWeather(WeatherType type) { this.weather = type; }
    public void resetPlayerWeather() { this.weather = null; }
    public Location getRespawnLocation() { return respawn == null ? null : respawn.clone(); }
    public void setRespawnLocation(Location at) { setRespawnLocation(at, false); }
    public void setRespawnLocation(Location at, boolean force) { this.respawn = at == null ? null : at.clone(); }
    public Entity getSpectatorTarget() { return spectatorTarget; }

    public void setSpectatorTarget(Entity entity) {
        if (entity != null && gameMode != GameMode.SPECTATOR) {
            throw new IllegalStateException("Player must be in spectator mode");
        }
        if (entity == null && spectatorTarget != null && !new com.destroystokyo.paper.event.player
                .PlayerStopSpectatingEntityEvent(this, spectatorTarget).callEvent()) return;
        this.spectatorTarget = entity;
    }

    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause, TeleportFlag... flags) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        if (!event.callEvent()) return false;
        leaveVehicle();
        moveTo(event.getTo());
        return true;
    }

    @Override
    public String toString() { return "Player{" + name + "}"; }
}
