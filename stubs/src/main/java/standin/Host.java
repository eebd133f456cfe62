// Host side of the Paper stand-in: one server with the plugin enabled and one player, driven by typed
// lines. A line that starts with '/' is a command; the other lines are what a player does in the world,
// firing the same events the server fires. The runner and the plugin's tests both use it.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;

public final class Host {
    /** The verbs, for the runner's help line. */
    public static final String VERBS = "/command | place x y z [MATERIAL] [FACE] | break x y z | hit x y z | use [x y z] | swing | slot 0-8"
            + " | give MATERIAL [n] | craft MATERIAL... | inv | click slot [shift|right|drop] | close | sneak | unsneak"
            + " | chat text | look yaw pitch | move x y z | tp x y z [world] | input [forward jump ...] | entities"
            + " | interact id | attack id | dismount | spawn TYPE x y z | block x y z | where | sidebar | op | leave | join"
            + " | time ticks | as NAME line (another player) | wait ticks | quit";

    private final Server server;
    private final JavaPlugin plugin;
    private Player player;

    private Host(File folder, ClassLoader loader, String name) {
        this.server = new Server(folder);
        this.plugin = server.loadPlugin(loader);
        this.player = server.join(name);
    }

    /** Starts a server in folder, enables the plugin whose plugin.yml the loader finds, and lets one player join. */
    public static Host start(File folder, ClassLoader loader, String name) {
        return new Host(folder, loader, name);
    }

    public Server server() { return server; }
    public JavaPlugin plugin() { return plugin; }
    public Player player() { return player; }

    public void tick(int ticks) { server.tick(ticks); }

    /** Disables the plugin and saves the worlds, as a server that stops. */
    public void stop() { server.stop(); }

    /** Carries out one typed line as the player; wrong lines are answered on the console. */
    public void type(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (line.startsWith("/")) {
                server.dispatchCommand(player, line.substring(1));
                return;
            }
            switch (w[0]) {
                case "place" -> {
                    // Optional words: the material to place, and the side of the new block where the block it is
                    // placed against lies (down unless given, e.g. north for a wall to the north).
                    Material given = null;
                    BlockFace against = BlockFace.DOWN;
                    for (int i = 4; i < w.length; i++) {
                        try {
                            against = BlockFace.valueOf(w[i].toUpperCase());
                        } catch (IllegalArgumentException notFace) {
                            given = Material.valueOf(w[i].toUpperCase());
                        }
                    }
                    place(block(w, 1), given, against);
                }
                case "break" -> breakBlock(block(w, 1));
                case "hit" -> {
                    new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING).callEvent();
                    interact(Action.LEFT_CLICK_BLOCK, block(w, 1));
                }
                case "use" -> interact(w.length > 3 ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR,
                        w.length > 3 ? block(w, 1) : null);
                case "swing" -> new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING).callEvent();
                case "slot" -> {
                    int slot = Integer.parseInt(w[1]);
                    if (new PlayerItemHeldEvent(player, player.getInventory().getHeldItemSlot(), slot).callEvent()) {
                        player.getInventory().setHeldItemSlot(slot);
                    }
                }
                case "give" -> player.getInventory().addItem(
                        new ItemStack(Material.valueOf(w[1].toUpperCase()), w.length > 2 ? Integer.parseInt(w[2]) : 1));
                case "craft" -> craft(Arrays.copyOfRange(w, 1, w.length));
                case "inv" -> say("inventory " + slots(player.getInventory().getContents()) + " held " + player.getInventory().getHeldItemSlot());
                case "click" -> click(Integer.parseInt(w[1]), w.length > 2 ? w[2] : "");
                case "close" -> player.closeInventory();
                case "sneak", "unsneak" -> {
                    boolean on = w[0].equals("sneak");
                    if (new PlayerToggleSneakEvent(player, on).callEvent()) player.setSneakingState(on);
                    // Sneaking while spectating an entity leaves it, as on the server.
                    if (on && player.getSpectatorTarget() != null) player.setSpectatorTarget(null);
                    // Sneaking while riding gets off, as on the server.
                    if (on && player.getVehicle() != null) type("dismount");
                }
                case "chat" -> {
                    String text = line.trim().substring(4).trim();
                    // The chat event is fired here on the thread that types the line, while the
                    // server fires AsyncChatEvent for a player's chat off the main thread.
                    AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
                    if (event.callEvent()) server.broadcast(Component.text("<" + player.getName() + "> ").append(event.message()));
                }
                case "look" -> move(player.getLocation().setRotation(Float.parseFloat(w[1]), Float.parseFloat(w[2])));
                case "move" -> move(at(w, 1).setRotation(player.getYaw(), player.getPitch()));
                case "tp" -> player.teleport(new Location(w.length > 4 ? Bukkit.getWorld(w[4]) : player.getWorld(),
                        Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), player.getYaw(), player.getPitch()),
                        PlayerTeleportEvent.TeleportCause.COMMAND);
                case "input" -> player.setCurrentInput(new Input(Set.of(Arrays.copyOfRange(w, 1, w.length))));
                case "entities" -> entities();
                case "interact" -> interactEntity(entity(w[1]));
                case "attack" -> {
                    Entity target = entity(w[1]);
                    if (new PrePlayerAttackEntityEvent(player, target, true).callEvent() && target instanceof LivingEntity living) {
                        // Every attack deals a fixed 1.0 damage whatever the player holds, unlike
                        // the server, which takes the damage from the held weapon and the attack
                        // cooldown.
                        living.damage(1.0, player);
                    }
                }
                case "dismount" -> {
                    Entity vehicle = player.getVehicle();
                    if (vehicle != null && new EntityDismountEvent(player, vehicle).callEvent()) player.leaveVehicle();
                }
                case "spawn" -> say("spawned " + player.getWorld().spawnEntity(at(w, 2), EntityType.valueOf(w[1].toUpperCase())));
                case "block" -> say(block(w, 1).getBlockData().getAsString());
                case "where" -> {
                    Location l = player.getLocation();
                    say(String.format("at %s %.1f %.1f %.1f yaw %.0f pitch %.0f %s", l.getWorld().getName(),
                            l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch(), player.getGameMode()));
                }
                case "sidebar" -> {
                    Scoreboard board = player.getScoreboard();
                    say("sidebar " + board.sidebar());
                }
                case "op" -> player.setOp(true);
                case "time" -> player.getWorld().setTime(Long.parseLong(w[1]));
                case "leave" -> server.quit(player);
                case "join" -> {
                    if (!player.isOnline()) player = server.join(player.getName());
                }
                case "as" -> {
                    // Another player carries out the rest of the line, joining first when not online.
                    Player me = player;
                    Player other = server.getPlayerExact(w[1]);
                    player = other != null ? other : server.join(w[1]);
                    try {
                        type(line.trim().split("\\s+", 3)[2]);
                    } finally {
                        player = me;
                    }
                }
                default -> say("unknown: " + w[0] + "  (" + VERBS + ")");
            }
        } catch (RuntimeException e) {
            say("could not do '" + line + "': " + e);
        }
    }

    private void say(String text) { Server.console().accept(text); }

    private Block block(String[] w, int from) {
        return player.getWorld().getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private Location at(String[] w, int from) {
        return new Location(player.getWorld(), Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }

    private static String slots(ItemStack[] items) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length; i++) if (items[i] != null) out.add(i + "=" + items[i]);
        return out.toString();
    }

    /** The player places the held block (or the given material) at the block, against the one on the given side. */
    private void place(Block at, Material given, BlockFace against) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        Material type = given != null ? given : hand.getType();
        if (!type.isBlock() || type.isAir()) {
            say("not a block in hand: " + type);
            return;
        }
        BlockState replaced = at.getState();
        at.setType(type);
        // A door also fills the block above, a bed the block to the north (its head), as the server places them.
        BlockData data = at.getBlockData();
        // The bed's head always goes into the block to the north here, whichever way the player
        // faces; on the server the head lies in the direction the player is facing.
        Block second = data instanceof Door ? at.getRelative(BlockFace.UP) : data instanceof Bed ? at.getRelative(BlockFace.NORTH) : null;
        List<BlockState> states = new ArrayList<>(List.of(replaced));
        if (second != null) {
            states.add(second.getState());
            second.setBlockData(BlockData.parse(data.getAsString().replace("half=lower", "half=upper").replace("part=foot", "part=head")));
        }
        BlockPlaceEvent event = second == null
                ? new BlockPlaceEvent(at, replaced, at.getRelative(against), hand, player, true, EquipmentSlot.HAND)
                : new BlockMultiPlaceEvent(states, at.getRelative(against), hand, player, true);
        if (!event.callEvent() || !event.canBuild()) {
            for (BlockState was : states) was.getBlock().setBlockData(was.getBlockData());
            return;
        }
        if (given == null && player.getGameMode() != GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) player.getInventory().setItemInMainHand(null);
    }

    /** The player breaks the block; in survival its item drops where it stood. */
    private void breakBlock(Block at) {
        BlockBreakEvent event = new BlockBreakEvent(at, player);
        if (!event.callEvent()) return;
        BlockState was = at.getState();
        // The drop is always one item of the block's placement material, whatever tool is held;
        // the server uses the block's loot table, so stone gives cobblestone and some blocks drop
        // nothing without the right tool.
        Material item = at.getBlockData().getPlacementMaterial();
        at.setType(Material.AIR);
        // The other half of a door or bed goes with it.
        Block other = was.getBlockData() instanceof Door door ? at.getRelative(door.getHalf() == Bisected.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN)
                : was.getBlockData() instanceof Bed bed ? at.getRelative(bed.getPart() == Bed.Part.FOOT ? bed.getFacing() : bed.getFacing().getOppositeFace())
                : null;
        if (other != null && other.getType() == was.getType()) other.setType(Material.AIR);
        if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE && item.isItem()) {
            Item drop = at.getWorld().dropItem(at.getLocation().add(0.5, 0.5, 0.5), new ItemStack(item));
            List<Item> drops = new ArrayList<>(List.of(drop));
            if (!new BlockDropItemEvent(at, was, player, drops).callEvent()) {
                drops.clear();
            }
            if (!drops.contains(drop)) drop.remove();
        }
    }

    private void interact(Action action, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // The clicked face is always UP here, while the server passes the face of the block the
        // player actually clicked.
        boolean allowed = new PlayerInteractEvent(player, action, hand.isEmpty() ? null : hand, block,
                block == null ? null : BlockFace.UP, EquipmentSlot.HAND).callEvent();
        // A right-click that nothing cancelled opens a chest, as on the server (sneaking with an item does not).
        if (allowed && action == Action.RIGHT_CLICK_BLOCK && (hand.isEmpty() || !player.isSneaking())
                && block.getState() instanceof Chest chest) {
            player.openInventory(chest.getInventory());
        }
    }

    private void move(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
        if (event.callEvent()) player.moveTo(event.getTo());
    }

    private void click(int slot, String how) {
        ClickType type = switch (how) {
            case "shift" -> ClickType.SHIFT_LEFT;
            case "right" -> ClickType.RIGHT;
            case "drop" -> ClickType.DROP;
            default -> ClickType.LEFT;
        };
        new InventoryClickEvent(player.getOpenInventory(), slot, type).callEvent();
    }

    private void craft(String[] names) {
        List<ItemStack> used = new ArrayList<>();
        for (String n : names) used.add(new ItemStack(Material.valueOf(n.toUpperCase())));
        for (Recipe recipe : server.recipes()) {
            // Only shapeless recipes are matched, while the server's crafting grid also matches
            // shaped recipes.
            if (!(recipe instanceof ShapelessRecipe shapeless) || shapeless.getChoiceList().size() != used.size()) continue;
            List<ItemStack> left = new ArrayList<>(used);
            for (RecipeChoice choice : shapeless.getChoiceList()) {
                left.stream().filter(choice).findFirst().ifPresent(left::remove);
            }
            if (!left.isEmpty()) continue;
            for (ItemStack u : used) {
                if (!player.getInventory().removeItem(u).isEmpty()) {
                    say("missing ingredients for " + recipe.getKey());
                    return;
                }
            }
            player.getInventory().addItem(recipe.getResult());
            say("crafted " + recipe.getResult());
            return;
        }
        say("no recipe for " + Arrays.toString(names));
    }

    private void entities() {
        for (Entity e : player.getNearbyEntities(64, 64, 64)) {
            Location l = e.getLocation();
            say(e.getUniqueId().toString().substring(0, 8) + " " + e.getType() + String.format(" %.1f %.1f %.1f", l.getX(), l.getY(), l.getZ())
                    + (e.getPassengers().isEmpty() ? "" : " riders " + e.getPassengers().size()));
        }
    }

    private Entity entity(String id) {
        for (Entity e : player.getWorld().getEntities()) {
            if (e.getUniqueId().toString().startsWith(id)) return e;
        }
        throw new IllegalArgumentException("no entity " + id);
    }

    private void interactEntity(Entity target) {
        PlayerInteractEntityEvent event = target instanceof ArmorStand stand
                ? new PlayerArmorStandManipulateEvent(player, stand, EquipmentSlot.HAND)
                : new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND);
        event.callEvent();
    }
}
