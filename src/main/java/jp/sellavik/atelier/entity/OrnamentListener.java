package jp.sellavik.atelier.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.sellavik.atelier.scan.FigureTurn;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Makes installed ornaments behave like blocks: placing an ornament item restores the ornament
 * through the keeper, and breaking one hands it back instead of letting vanilla drop anything.
 *
 * <p>Besides the regular break event, arm swings aimed at an ornament build up a break progress
 * that is shown to the player as block damage; once it reaches 1 the ornament is given back.
 */
public final class OrnamentListener implements Listener {

    /** Past this a gap is a fresh swing, not the next swing of the same combo; the crack resets. */
    private static final long COMBO_NANOS = 300_000_000L;

    private final OrnamentKeeper ornaments;
    /**
     * Progress per player UUID. Entries are dropped on a break, on a creative break, or when the
     * player swings at anything that is not an ornament.
     */
    private final Map<UUID, Swing> swings = new ConcurrentHashMap<>();

    public OrnamentListener(final OrnamentKeeper ornaments) {
        this.ornaments = ornaments;
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.LOWEST)
    public void onPlace(final BlockPlaceEvent event) {
        // Only main-hand placements are handled. An off-hand placement returns before the event is
        // cancelled.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        final String id = this.ornaments.itemId(event.getItemInHand());
        if (id == null) {
            return;
        }
        // The vanilla block is never placed; the keeper restores the ornament instead, and the item
        // is only consumed when that succeeds.
        event.setCancelled(true);
        final Block block = event.getBlockPlaced();
        final int quarter = FigureTurn.quarter(event.getPlayer().getLocation().getYaw());
        // If the restore fails, the event stays cancelled and the item is kept, so nothing is
        // placed and nothing is used up.
        if (!this.ornaments.restore(block.getWorld(), block.getX(), block.getY(), block.getZ(), id, quarter)) {
            return;
        }
        final ItemStack hand = event.getItemInHand();
        hand.setAmount(hand.getAmount() - 1);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.LOWEST)
    public void onBreak(final BlockBreakEvent event) {
        if (!this.ornaments.isOrnament(event.getBlock())) {
            return;
        }
        event.setCancelled(true);
        event.setDropItems(false);
        this.ornaments.give(event.getPlayer(), event.getBlock());
        // Clears the crack so the next ornament starts from zero.
        this.swings.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Accumulates break progress from arm swings aimed at an ornament within reach. Swinging at
     * anything else, or in adventure mode, clears the player's progress.
     */
    @EventHandler
    public void onSwing(final PlayerAnimationEvent event) {
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING
            || OrnamentBlocks.none()) {
            return;
        }
        final Player player = event.getPlayer();
        // Only ornaments within 5 blocks count. Looking at air yields null and clears progress.
        // Adventure mode breaks nothing, so its swings count as swings at nothing.
        final Block block = player.getTargetBlockExact(5);
        if (block == null || !this.ornaments.isOrnament(block) || player.getGameMode() == GameMode.ADVENTURE) {
            this.swings.remove(player.getUniqueId());
            return;
        }
        if (player.getGameMode() == GameMode.CREATIVE) {
            // Creative breaks instantly regardless of what is held. Like a real break it goes
            // through the break event, whose onBreak gives the ornament back unless an earlier
            // handler cancelled the break.
            new BlockBreakEvent(block, player).callEvent();
            this.swings.remove(player.getUniqueId());
            return;
        }
        final long now = System.nanoTime();
        final long key = block.getBlockKey();
        final Swing previous = this.swings.get(player.getUniqueId());
        // A first swing, a different block, or a gap of 0.3 s or more starts at 0. That swing
        // shows no crack but stores the time.
        float progress = 0;
        if (previous != null && previous.blockKey() == key && now - previous.at() < COMBO_NANOS) {
            // The time since the last swing counts for at most a quarter second.
            final float seconds = Math.min(0.25F, (now - previous.at()) / 1E09F);
            // For example, a stone axe with swings 0.25 s apart adds 0.25 * 4 / 3 ≈ 0.33 per
            // swing, so three follow-up swings break the ornament. Bare hands need twelve, and a
            // golden axe needs one.
            progress = previous.progress() + seconds * speed(player.getInventory().getItemInMainHand()) / 3.0F;
        }
        if (progress >= 1) {
            new BlockBreakEvent(block, player).callEvent();
            this.swings.remove(player.getUniqueId());
            return;
        }
        player.sendBlockDamage(block.getLocation(), progress);
        // Stored even at 0, so the next swing within the combo window builds on this one.
        this.swings.put(player.getUniqueId(), new Swing(key, now, progress));
    }

    @EventHandler
    public void onChunkLoad(final ChunkLoadEvent event) {
        this.ornaments.ensureChunk(event.getChunk());
    }

    @EventHandler
    public void onEntitiesLoad(final EntitiesLoadEvent event) {
        this.ornaments.reconcile(event.getChunk(), event.getEntities());
    }

    /** Break speed multiplier for the held tool: axes by tier, 1 for anything else. */
    private static float speed(final ItemStack tool) {
        // Null counts as an empty hand.
        if (tool == null) {
            return 1;
        }
        return switch (tool.getType()) {
            case WOODEN_AXE -> 2;
            case STONE_AXE -> 4;
            case IRON_AXE -> 6;
            case DIAMOND_AXE -> 8;
            case NETHERITE_AXE -> 9;
            case GOLDEN_AXE -> 12;
            default -> 1;
        };
    }

    /** Both the crack already opened <em>and when</em> - a gap past {@link #COMBO_NANOS} wipes it. */
    private record Swing(long blockKey, long at, float progress) {}
}
