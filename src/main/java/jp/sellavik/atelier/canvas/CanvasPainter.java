package jp.sellavik.atelier.canvas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Paint on a canvas with a pen, and erase it with the eraser.
 *
 * <p>While the right button is held, every head movement is traced from the previous look to the
 * new one, so a fast stroke still draws a continuous line. Painted faces are shown as block
 * displays, which are redrawn periodically when they go missing.
 */
public final class CanvasPainter implements Listener {

    /** The pen marker. Integer colour; {@code 0} is the eraser. */
    public static final NamespacedKey PEN =
            new NamespacedKey("rakugakikingdom", "pen");

    /** How long after the last use a stroke still counts as held, in milliseconds. */
    private static final long HOLD = 300;

    private static final double REACH = 8.0;

    /** How thick a line of paint is, as a fraction of a block. */
    private static final float THICKNESS = 0.01f;

    /** Gap between the paint and the block surface. */
    private static final float LIFT = 0.003f;

    private final Plugin plugin;
    private final CanvasManager canvases;

    /** Per player: last-use timestamp, last yaw, last pitch. */
    private final Map<UUID, double[]> strokes = new ConcurrentHashMap<>();

    /** Pen width each player has set. Not persisted — it is a tool setting, not paint. */
    private final Map<UUID, Integer> widths = new ConcurrentHashMap<>();

    /**
     * What is shown for each canvas, by face: the ids of the block displays drawing it, one per
     * rect.
     */
    private final Map<CanvasSession, Map<String, List<UUID>>> shown = new ConcurrentHashMap<>();

    /** Faces whose paint changed but have not been redrawn yet. */
    private final Map<CanvasSession, Set<String>> dirty = new ConcurrentHashMap<>();

    public CanvasPainter(Plugin plugin, CanvasManager canvases) {
        this.plugin = plugin;
        this.canvases = canvases;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Sweeps every 40 ticks (two seconds), with the first sweep after the same delay.
        plugin.getServer().getGlobalRegionScheduler()
                .runAtFixedRate(plugin, task -> sweep(), 40L, 40L);
    }

    // -- the item -----------------------------------------------------------

    /** @param color colour index, or {@code 0} for the eraser. */
    public static ItemStack pen(int color) {
        // A colour index goes to the matching dye, for example RED to RED_DYE. The eraser (0) is a
        // brush.
        Material material = color == 0
                ? Material.BRUSH
                : Material.valueOf(CanvasPaint.colorOf(color).name() + "_DYE");
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(
                color == 0 ? "消しゴム" : "ペン（" + colorName(color) + "）", NamedTextColor.GOLD)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(
                Component.text("右クリックを押したまま、マウスで描きます。", NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false),
                Component.text("キャンバスの中のブロックの表面に描けます。", NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false)));
        meta.getPersistentDataContainer().set(PEN, PersistentDataType.INTEGER, color);
        meta.setEnchantmentGlintOverride(true);
        item.setItemMeta(meta);
        return item;
    }

    public static boolean isPen(ItemStack item) {
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(PEN, PersistentDataType.INTEGER);
    }

    private static int colorOfPen(ItemStack item) {
        Integer color = item.getItemMeta().getPersistentDataContainer().get(PEN, PersistentDataType.INTEGER);
        // An item without the tag reads as the eraser.
        return color == null ? 0 : color;
    }

    public static String colorName(int color) {
        return switch (CanvasPaint.colorOf(color)) {
            case WHITE -> "白";
            case ORANGE -> "オレンジ";
            case MAGENTA -> "赤紫";
            case LIGHT_BLUE -> "水色";
            case YELLOW -> "黄";
            case LIME -> "黄緑";
            case PINK -> "ピンク";
            case GRAY -> "灰";
            case LIGHT_GRAY -> "薄い灰";
            case CYAN -> "青緑";
            case PURPLE -> "紫";
            case BLUE -> "青";
            case BROWN -> "茶";
            case GREEN -> "緑";
            case RED -> "赤";
            case BLACK -> "黒";
        };
    }

    /** Replace any pen the player already carries. */
    public void give(Player player, int color) {
        PlayerInventory inventory = player.getInventory();
        // Every pen is removed first, so the player ends up holding only the new one.
        for (int i = 0; i < inventory.getSize(); i++) {
            if (isPen(inventory.getItem(i))) inventory.setItem(i, null);
        }
        ItemStack held = inventory.getItemInMainHand();
        if (held.getType().isAir()) {
            inventory.setItemInMainHand(pen(color));
        } else {
            // Whatever does not fit in the inventory is dropped at the player's feet.
            inventory.addItem(pen(color)).values()
                    .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
        }
        player.sendActionBar(Component.text(
                (color == 0 ? "消しゴム" : "ペン（" + colorName(color) + "）") + "を持ちました。"
                        + "右クリックを押したまま描きます。", NamedTextColor.AQUA));
    }

    public void setWidth(Player player, int width) {
        // Clamps to 1..3: 0 becomes 1 and 5 becomes 3.
        int clamped = Math.max(1, Math.min(3, width));
        widths.put(player.getUniqueId(), clamped);
        player.sendActionBar(Component.text("ペンの太さ: " + clamped, NamedTextColor.AQUA));
    }

    public int width(Player player) {
        // A player who never set a width draws one pixel wide.
        return widths.getOrDefault(player.getUniqueId(), 1);
    }

    public void clear(Player player) {
        canvases.findByOwner(player.getUniqueId()).ifPresent(session -> {
            session.paint().clearAll();
            // The displays go with the paint. Otherwise they would stay until the next sweep.
            unshowAll(session);
            canvases.saveSoon();
            player.sendMessage(
                    Component.text("ペンで描いた線を全部消しました。", NamedTextColor.GREEN));
        });
    }

    // -- painting -----------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent event) {
        // The event fires once per hand. Handling only the main hand avoids a second draw for the
        // same click.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!isPen(event.getItem())) return;

        Player player = event.getPlayer();
        // Any use of a pen is cancelled, whatever the button.
        event.setCancelled(true);

        // Left clicks were already cancelled above and draw nothing.
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Location eye = player.getEyeLocation();
        double[] last = strokes.get(player.getUniqueId());
        long now = System.currentTimeMillis();
        // A use more than HOLD ms after the last one starts a new stroke at the current look.
        // Without this, the line would join the end of the previous stroke.
        boolean held = last != null && now - (long) last[0] <= HOLD;
        float fromYaw = held ? (float) last[1] : eye.getYaw();
        float fromPitch = held ? (float) last[2] : eye.getPitch();
        // Only this handler renews the timestamp, through repeated use events while the button is
        // held. onLook moves the angles but not the time, so turning the head alone stops drawing
        // HOLD ms after the last use.
        strokes.put(player.getUniqueId(), new double[] { now, eye.getYaw(), eye.getPitch() });
        draw(player, event.getItem(), fromYaw, fromPitch, eye.getYaw(), eye.getPitch());
    }

    /**
     * Runs at MONITOR and skips cancelled moves, so a look that was cancelled is never painted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLook(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        double[] last = strokes.get(player.getUniqueId());
        if (last == null || System.currentTimeMillis() - (long) last[0] > HOLD) return;

        ItemStack held = player.getInventory().getItemInMainHand();
        if (!isPen(held)) return;

        Location to = event.getTo();
        // Moves that change only position, not the look, draw nothing.
        if (to.getYaw() == (float) last[1] && to.getPitch() == (float) last[2]) return;

        float fromYaw = (float) last[1];
        float fromPitch = (float) last[2];
        last[1] = to.getYaw();
        last[2] = to.getPitch();
        draw(player, held, fromYaw, fromPitch, to.getYaw(), to.getPitch());
    }

    /** Blocks cannot be broken while holding a pen. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPenBreak(BlockBreakEvent event) {
        if (isPen(event.getPlayer().getInventory().getItemInMainHand())) event.setCancelled(true);
    }

    /** Breaking a painted block inside a canvas clears the paint on it. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        canvases.findAt(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ())
                .ifPresent(session -> {
                    // clearBlock reports whether the block had paint. Only then are its six faces
                    // removed and a save queued.
                    if (session.paint().clearBlock(block.getX(), block.getY(), block.getZ())) {
                        for (int face = 0; face < 6; face++) {
                            unshow(session, key(block.getX(), block.getY(), block.getZ(), face));
                        }
                        canvases.saveSoon();
                    }
                });
    }

    /**
     * Colour every block the view swept from {@code (fromYaw, fromPitch)} to {@code (toYaw, toPitch)}
     * touches. Yaw wraps (350°→10° is twenty degrees, not three hundred and forty), so the shortest
     * turn is used.
     */
    private void draw(Player player, ItemStack pen,
                      float fromYaw, float fromPitch, float toYaw, float toPitch) {
        // A player draws only on the canvas they own. Anyone without one paints nothing.
        CanvasSession session = canvases.findByOwner(player.getUniqueId()).orElse(null);
        if (session == null) return;

        int color = colorOfPen(pen);
        int width = width(player);
        Location eye = player.getEyeLocation();
        // Wraps the yaw difference into [-180, 180) so the sweep takes the short way round. For
        // 350° to 10°: (10 - 350) % 360 = -340, then +540 = 200, then % 360 = 200, then -180 = 20.
        // For 10° to 350° it gives -20.
        float yawStep = ((toYaw - fromYaw) % 360f + 540f) % 360f - 180f;
        float pitchStep = toPitch - fromPitch;
        // About one sample every 0.4 degrees of turn, at most 40.
        int steps = (int) Math.min(40, Math.max(1,
                Math.ceil(Math.max(Math.abs(yawStep), Math.abs(pitchStep)) / 0.4)));

        Set<String> changed = new HashSet<>();
        // The loop runs to steps inclusive, so both the start and the end look are sampled (steps
        // + 1 rays).
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            Location look = eye.clone();
            look.setYaw(fromYaw + yawStep * t);
            look.setPitch(fromPitch + pitchStep * t);
            RayTraceResult hit = eye.getWorld().rayTraceBlocks(
                    eye, look.getDirection(), REACH, FluidCollisionMode.NEVER, true);
            if (hit == null || hit.getHitBlock() == null || hit.getHitBlockFace() == null) continue;

            Block block = hit.getHitBlock();
            // The ray stops at the first block it hits. A block outside the canvas therefore hides
            // the canvas behind it.
            if (!session.bounds().contains(block.getX(), block.getY(), block.getZ())) continue;
            int face = CanvasPaint.faceIndex(hit.getHitBlockFace());
            if (face < 0) continue;

            Vector at = hit.getHitPosition();
            int[] uv = CanvasPaint.uvOf(face, at.getX() - block.getX(),
                    at.getY() - block.getY(), at.getZ() - block.getZ());
            // Integer division truncates toward zero, so widths 1 and 3 are centred (offsets 0,
            // and -1..1). Width 2 gives -1 / 2 = 0 and covers offsets 0..1, growing toward +u and
            // +v.
            int from = -(width - 1) / 2;
            for (int du = from; du < from + width; du++) {
                for (int dv = from; dv < from + width; dv++) {
                    // Only a pixel whose value actually changed marks its face. Going over paint
                    // of the same colour causes no redraw and no save.
                    if (session.paint().paint(block.getX(), block.getY(), block.getZ(),
                            face, uv[0] + du, uv[1] + dv, color)) {
                        changed.add(key(block.getX(), block.getY(), block.getZ(), face));
                    }
                }
            }
        }
        // A stroke that changed nothing neither redraws nor saves.
        if (changed.isEmpty()) return;
        dirty.computeIfAbsent(session, k -> ConcurrentHashMap.newKeySet()).addAll(changed);
        // Redrawn at once rather than at the next sweep, so the stroke appears while it is being
        // drawn.
        flush(session);
        canvases.saveSoon();
    }

    private static String key(int x, int y, int z, int face) {
        return x + "," + y + "," + z + "," + face;
    }

    // -- drawing the canvas -------------------------------------------------

    /** Redraw every face painted since the last flush. */
    private void flush(CanvasSession session) {
        // The set is taken out as a whole, so faces marked while this flush runs go into a fresh
        // set for the next one.
        Set<String> keys = dirty.remove(session);
        if (keys == null) return;
        World world = Bukkit.getWorld(session.bounds().worldId());
        if (world == null) return;
        for (String key : keys) {
            // Splits the "x,y,z,face" form built by key(). Negative coordinates keep their minus
            // sign and parse back.
            String[] parts = key.split(",");
            int x = Integer.parseInt(parts[0]);
            int y = Integer.parseInt(parts[1]);
            int z = Integer.parseInt(parts[2]);
            int face = Integer.parseInt(parts[3]);
            render(session, world, x, y, z, face);
        }
    }

    /** Replace one face's block displays with new ones for its current paint. */
    private void render(CanvasSession session, World world, int x, int y, int z, int face) {
        String key = key(x, y, z, face);
        // Spawning runs on the region that owns the block.
        Location corner = new Location(world, x, y, z);
        // The old displays are removed and new ones spawned inside the task for the block's
        // region, not on the calling thread.
        plugin.getServer().getRegionScheduler().execute(plugin, corner, () -> {
            unshow(session, key);
            byte[] pixels = session.paint().pixels(x, y, z, face);
            // No pixels means the face is now blank, so removing the old displays is all there is
            // to do.
            if (pixels == null) return;
            List<UUID> ids = new ArrayList<>();
            for (CanvasPaint.Rect rect : CanvasPaint.rects(pixels)) {
                float[] place = CanvasPaint.placement(face, rect, THICKNESS, LIFT);
                BlockDisplay display = world.spawn(corner, BlockDisplay.class, entity -> {
                    entity.setBlock(CanvasPaint.material(rect.color()).createBlockData());
                    entity.setTransformation(new Transformation(
                            new Vector3f(place[0], place[1], place[2]),
                            new Quaternionf(),
                            new Vector3f(place[3], place[4], place[5]),
                            new Quaternionf()));
                    // Displays are not saved with the chunk. After a chunk reloads they are gone,
                    // and sweep draws them again.
                    entity.setPersistent(false);
                    entity.setViewRange(0.5f);
                    entity.setBrightness(new Display.Brightness(15, 15));
                    // tag the display with the pen key
                    entity.getPersistentDataContainer()
                            .set(PEN, PersistentDataType.INTEGER, -1);
                });
                ids.add(display.getUniqueId());
            }
            // Replaces whatever list was stored for this face, including an empty one put there by
            // sweep.
            shown.computeIfAbsent(session, k -> new ConcurrentHashMap<>()).put(key, ids);
        });
    }

    private void unshow(CanvasSession session, String key) {
        Map<String, List<UUID>> faces = shown.get(session);
        List<UUID> ids = faces == null ? null : faces.remove(key);
        if (ids != null) removeAll(ids);
    }

    private void unshowAll(CanvasSession session) {
        Map<String, List<UUID>> faces = shown.remove(session);
        if (faces == null) return;
        for (List<UUID> ids : faces.values()) removeAll(ids);
    }

    private void removeAll(List<UUID> ids) {
        for (UUID id : ids) {
            Entity entity = Bukkit.getEntity(id);
            // Removal is scheduled on the entity's own scheduler. An id that no longer resolves,
            // such as one in an unloaded chunk, is skipped.
            if (entity != null) entity.getScheduler().run(plugin, task -> entity.remove(), null);
        }
    }

    /**
     * Remove the displays of canvases that no longer exist and of faces no longer painted, and
     * redraw any painted face in a loaded chunk whose displays are missing.
     */
    private void sweep() {
        Set<CanvasSession> alive = new HashSet<>(canvases.sessions());
        for (CanvasSession gone : new ArrayList<>(shown.keySet())) {
            if (!alive.contains(gone)) unshowAll(gone);
        }
        for (CanvasSession session : alive) {
            // A face is no longer painted once the drawing moved, was cleared or was replaced.
            List<CanvasPaint.Face> painted = session.paint().faces();
            Set<String> keys = new HashSet<>();
            for (CanvasPaint.Face f : painted) keys.add(key(f.x(), f.y(), f.z(), f.face()));
            for (String key : shown.getOrDefault(session, Map.of()).keySet()) {
                if (!keys.contains(key)) unshow(session, key);
            }
            if (session.paint().isEmpty()) continue;
            World world = Bukkit.getWorld(session.bounds().worldId());
            if (world == null) continue;
            Map<String, List<UUID>> faces = shown.computeIfAbsent(session, k -> new ConcurrentHashMap<>());
            for (CanvasPaint.Face f : painted) {
                String key = key(f.x(), f.y(), f.z(), f.face());
                List<UUID> ids = faces.get(key);
                // A face counts as shown only while its first display still resolves. An absent or
                // empty list counts as missing.
                boolean gone = ids == null || ids.isEmpty() || Bukkit.getEntity(ids.getFirst()) == null;
                if (!gone) continue;
                // Chunk coordinates use an arithmetic shift: x = 17 gives 1, x = -1 gives -1.
                // Faces in unloaded chunks wait for a later sweep.
                if (!world.isChunkLoaded(f.x() >> 4, f.z() >> 4)) continue;
                faces.put(key, List.of()); // reserve the slot until the render runs
                render(session, world, f.x(), f.y(), f.z(), f.face());
            }
        }
    }
}
