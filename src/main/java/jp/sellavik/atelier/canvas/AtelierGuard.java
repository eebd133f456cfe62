package jp.sellavik.atelier.canvas;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Keeps every atelier room apart from normal play.
 *
 * <ul>
 *   <li>no monster spawns near an atelier,</li>
 *   <li>monsters do not target a player in creation mode, and projectiles
 *       hitting such a player are removed,</li>
 *   <li>a player in creation mode takes no damage,</li>
 *   <li>block loot goes straight into the inventory,</li>
 *   <li>explosions do not break blocks near an atelier.</li>
 * </ul>
 */
public final class AtelierGuard implements Listener {

    /** Vertical slack around the atelier in which monsters are kept out. */
    private static final int AROUND = 4;

    private final Plugin plugin;
    private final CanvasManager canvases;
    private final CanvasMode mode;

    public AtelierGuard(Plugin plugin, CanvasManager canvases, CanvasMode mode) {
        this.plugin = plugin;
        this.canvases = canvases;
        this.mode = mode;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Catches what cannot be refused at spawn, such as mobs walking in
        // from outside. It only looks while an atelier's chunks are loaded.
        plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, t -> sweep(), 20L, 20L);
    }

    /**
     * Box around the framed canvas: 7 blocks sideways, 4 below and 3 + 4 above. Max edges add 1
     * because the frame's last block spans up to outerMax + 1 in entity coordinates. With
     * outerMaxX 20, x up to 28.0 counts.
     */
    private static boolean near(CanvasBounds bounds, Location at) {
        int reach = 7;
        return at.getX() >= bounds.outerMinX() - reach && at.getX() <= bounds.outerMaxX() + 1 + reach
                && at.getY() >= bounds.outerMinY() - AROUND && at.getY() <= bounds.outerMaxY() + 3 + AROUND
                && at.getZ() >= bounds.outerMinZ() - reach && at.getZ() <= bounds.outerMaxZ() + 1 + reach;
    }

    private boolean inAnyAtelier(Location at) {
        for (CanvasSession session : canvases.sessions()) {
            CanvasBounds bounds = session.bounds();
            // Sessions in other worlds are skipped, so equal coordinates in another world never
            // match.
            if (bounds.worldId().equals(at.getWorld().getUID()) && near(bounds, at)) {
                return true;
            }
        }
        return false;
    }

    /** No monster may spawn near an atelier, whatever the spawn reason. */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawn(org.bukkit.event.entity.CreatureSpawnEvent event) {
        // Only hostile spawns are refused. Passive mobs may still spawn near an atelier.
        if (event.getEntity() instanceof org.bukkit.entity.Enemy
                && inAnyAtelier(event.getLocation())) {
            event.setCancelled(true);
        }
    }

    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.HIGH, ignoreCancelled = true)
    public void onTarget(org.bukkit.event.entity.EntityTargetLivingEntityEvent event) {
        // Only hostile mobs lose their target, and only while that player is in creation mode.
        if (event.getEntity() instanceof org.bukkit.entity.Enemy
                && event.getTarget() instanceof Player player
                && mode.isActive(player)) {
            event.setCancelled(true);
        }
    }

    /** Nothing may hurt a player in creation mode. */
    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.HIGH, ignoreCancelled = true)
    public void onHurt(org.bukkit.event.entity.EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && mode.isActive(player)) {
            event.setCancelled(true);
        }
    }

    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.HIGH, ignoreCancelled = true)
    public void onArrow(org.bukkit.event.entity.ProjectileHitEvent event) {
        if (event.getHitEntity() instanceof Player player && mode.isActive(player)) {
            // The projectile is also removed, so it does not stay in the world after the hit is
            // cancelled.
            event.setCancelled(true);
            event.getEntity().remove();
        }
    }

    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.HIGH, ignoreCancelled = true)
    public void onDrops(org.bukkit.event.block.BlockDropItemEvent event) {
        Player player = event.getPlayer();
        if (!mode.isActive(player)) return;
        for (org.bukkit.entity.Item drop : event.getItems()) {
            // Leftovers that do not fit in the inventory drop at the player's feet, not at the
            // broken block.
            for (ItemStack left : player.getInventory().addItem(drop.getItemStack()).values()) {
                player.getWorld().dropItem(player.getLocation(), left);
            }
        }
        // Cleared so the block does not also drop the same items, which would duplicate them.
        event.getItems().clear();
    }

    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(org.bukkit.event.entity.EntityExplodeEvent event) {
        // Tests the block's centre, so exactly the blocks from outerMin - 7 to outerMax + 7
        // sideways are kept.
        event.blockList().removeIf(block -> inAnyAtelier(block.getLocation().add(0.5, 0.5, 0.5)));
    }

    /** Every second, removes monsters that are near an atelier anyway, with a
     *  puff of particles. */
    private void sweep() {
        for (CanvasSession session : canvases.sessions()) {
            CanvasBounds bounds = session.bounds();
            World world = org.bukkit.Bukkit.getWorld(bounds.worldId());
            if (world == null) continue;
            // Centre of the canvas itself. The sweep box below is measured from here.
            Location middle = new Location(world,
                    bounds.minX() + bounds.size() / 2.0,
                    bounds.minY() + bounds.size() / 2.0,
                    bounds.minZ() + bounds.size() / 2.0);
            if (!world.isChunkLoaded(middle.getBlockX() >> 4, middle.getBlockZ() >> 4)) continue;
            // Every entity that can be near the atelier is within this box
            // around its middle, so only that box is searched.
            plugin.getServer().getRegionScheduler().execute(plugin, middle, () -> {
                // Must reach past near() on every side. With size 16, half is 8 + 3 + 4 + 2 = 17,
                // while near() reaches at most 8 + 8 from the middle.
                double half = bounds.size() / 2.0 + CanvasBounds.MARGIN + AROUND + 2.0;
                for (org.bukkit.entity.Entity entity : world.getNearbyEntities(middle, half, half, half)) {
                    // The search box is larger than near(), so each hit is checked again.
                    if (entity instanceof org.bukkit.entity.Enemy && near(bounds, entity.getLocation())) {
                        world.spawnParticle(org.bukkit.Particle.POOF,
                                entity.getLocation().add(0, 1, 0), 12, 0.3, 0.5, 0.3, 0.02);
                        entity.remove();
                    }
                }
            });
        }
    }
}
