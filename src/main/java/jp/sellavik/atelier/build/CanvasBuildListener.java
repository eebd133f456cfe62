/*
 * Restricts building so that players who own a canvas can place and break blocks only inside it,
 * and keeps each canvas's block budget and per-block roles in step. onPlace checks every position
 * the placement replaces, counts those that were air, reserves that many blocks, clears old roles,
 * and then tags the placed block with the held slot's role or as plain. onBreak gives back one
 * block, or two for a two-block item, and clears the roles. Both then save the session and refresh
 * the sidebar. Players with no canvas build normally outside canvases but cannot touch someone
 * else's.
 */
package jp.sellavik.atelier.build;

import java.util.List;
import java.util.Optional;

import jp.sellavik.atelier.canvas.CanvasManager;
import jp.sellavik.atelier.canvas.CanvasSession;
import jp.sellavik.atelier.canvas.CanvasSidebar;
import jp.sellavik.atelier.canvas.CanvasTool;
import jp.sellavik.atelier.core.CorePart;
import jp.sellavik.atelier.feedback.PlayerFeedback;
import jp.sellavik.atelier.progress.TowerProgress;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * キャンバス内だけで建築を許可し、ブロック数を消費する。
 * 設置 = 上限に達していないこと。撤去 = 1ブロック（扉・ベッドなど2マスのものは2ブロック）返す。
 */
public final class CanvasBuildListener implements Listener {

    private final CanvasManager canvases;
    private final PlayerFeedback feedback;
    private final CanvasSidebar sidebar;
    private final TowerProgress progress;

    public CanvasBuildListener(CanvasManager canvases, PlayerFeedback feedback, CanvasSidebar sidebar,
                               TowerProgress progress) {
        this.canvases = canvases;
        this.feedback = feedback;
        this.sidebar = sidebar;
        this.progress = progress;
    }

    /**
     * HIGH priority with ignoreCancelled runs after lower-priority handlers and skips events they
     * have already cancelled.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onPlace(BlockPlaceEvent event) {
        // マルチ設置（ベッド・扉など）は複数ブロック分のブロック数と役割を一緒に追う
        List<BlockState> replaced = event instanceof BlockMultiPlaceEvent multi
                ? multi.getReplacedBlockStates() : List.of(event.getBlockReplacedState());
        // Placing air costs nothing and assigns no role, though the replaced positions still lose
        // their roles.
        boolean placingCounts = !event.getBlockPlaced().getType().isAir();
        Player player = event.getPlayer();
        CanvasSession session = null;
        int delta = 0;
        for (BlockState old : replaced) {
            // Each replaced position is looked up on its own, so a bed or door reaching past a
            // canvas edge is caught.
            Optional<CanvasSession> at = canvases.findAt(old.getWorld().getUID(), old.getX(), old.getY(), old.getZ());
            if (at.isEmpty()) {
                // キャンバスの外＝通常建築。ただしキャンバス持ちが外へ溢れて建てるのは許さない
                if (canvases.findByOwner(player.getUniqueId()).isPresent()) {
                    denyPlace(event, player, "キャンバスの外には置けません");
                    return;
                }
                continue;
            }
            CanvasSession found = at.get();
            String rejection = rejection(player, found, old.getX(), old.getY(), old.getZ(), true);
            if (rejection != null) {
                denyPlace(event, player, rejection);
                return;
            }
            // Compared by reference: all positions of one placement must belong to the same
            // session object.
            if (session != null && session != found) {
                denyPlace(event, player, "複数のキャンバスにまたがる設置はできません");
                return;
            }
            session = found;
            // Only positions that were air cost a block. A bed on two empty cells gives a delta of
            // 2; replacing a non-air block costs nothing.
            if (placingCounts && old.getType().isAir()) {
                delta++;
            }
        }
        if (session == null) {
            return;
        }
        // On refusal the event is cancelled before any role is changed, so the session stays as it
        // was.
        if (delta > 0 && !session.tryAllocate(delta)) {
            denyPlace(event, player, "ブロック上限です（" + session.placedCount() + "/" + session.maxBlocks() + "）");
            return;
        }
        for (BlockState old : replaced) {
            session.clearRole(old.getX(), old.getY(), old.getZ());
        }
        if (placingCounts) {
            Block block = event.getBlockPlaced();
            // The role comes from the hotbar slot index, not from the item held.
            Optional<CorePart> role = CanvasTool.role(player.getInventory().getHeldItemSlot());
            if (role.isPresent() && progress.unlocked(player.getUniqueId(), role.get())) {
                // Only the block reported as placed gets the role; the other half of a multi-block
                // placement only has its role cleared above.
                session.assignRole(block.getX(), block.getY(), block.getZ(), role.get());
            } else {
                // 未解放の部品は役割なしの飾りとして置き、解放条件を伝える
                session.markPlain(block.getX(), block.getY(), block.getZ());
                role.ifPresent(part -> feedback.actionBar(player, Component.text(
                        "「" + part.defaultDisplayName() + "」はタワー "
                                + TowerProgress.unlockFloor(part) + " 層クリアで解放。飾りとして置きました。",
                        NamedTextColor.GRAY)));
            }
        }
        // Saved and redrawn after every accepted placement inside a canvas.
        canvases.remember(session);
        sidebar.show(player);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Player player = event.getPlayer();
        // Only the broken block's own position is looked up; its other half is not checked
        // separately.
        Optional<CanvasSession> at = canvases.findAt(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        if (at.isEmpty()) {
            // Players with no canvas may break blocks outside any canvas, so there is nothing to
            // cancel.
            if (canvases.findByOwner(player.getUniqueId()).isPresent()) {
                denyBreak(event, player, "キャンバスの外は壊せません");
            }
            return;
        }
        CanvasSession session = at.get();
        String rejection = rejection(player, session, block.getX(), block.getY(), block.getZ(), false);
        if (rejection != null) {
            denyBreak(event, player, rejection);
            return;
        }
        // Only breaking a non-air block returns one block to the count, two when the other half
        // of a door, tall plant or bed goes with it.
        if (!block.getType().isAir()) {
            Block half = otherHalf(block);
            // A door or bed frees 2, anything else 1.
            session.release(half != null ? 2 : 1);
            session.clearRole(block.getX(), block.getY(), block.getZ());
            if (half != null) session.clearRole(half.getX(), half.getY(), half.getZ());
            canvases.remember(session);
            sidebar.show(player);
        }
    }

    /** The other block of a two-block door, tall plant or bed, which breaks along with this one; else null. */
    private static Block otherHalf(Block block) {
        BlockData data = block.getBlockData();
        // A bed foot's facing points to its head, and a head looks the opposite way. Stairs and
        // trapdoors carry a half but fill one cell, so they are left out. The lower half of a door
        // or tall plant looks up, the upper half down.
        Block other = data instanceof Bed bed
                ? block.getRelative(bed.getPart() == Bed.Part.FOOT ? bed.getFacing() : bed.getFacing().getOppositeFace())
                : data instanceof Bisected half && !(data instanceof Stairs) && !(data instanceof TrapDoor)
                ? block.getRelative(half.getHalf() == Bisected.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN)
                : null;
        // A neighbour counts as the partner only if it has the same type; a door with stone above
        // its lower half returns null and frees 1.
        return other != null && other.getType() == block.getType() ? other : null;
    }

    /**
     * Returns null when the action is allowed, otherwise the message to show. A busy canvas
     * refuses even its owner. Frame cells and cells outside the bounds both give the frame
     * message. place only chooses the wording.
     */
    private static String rejection(Player player, CanvasSession session, int x, int y, int z, boolean place) {
        if (session.isBusy()) {
            return "キャンバスを準備しています";
        }
        if (!session.ownerId().equals(player.getUniqueId())) {
            return "ここは他のプレイヤーのキャンバスです";
        }
        if (!session.isFrame(x, y, z) && session.bounds().contains(x, y, z)) {
            return null;
        }
        return place ? "ガラス枠の上には置けません" : "ガラス枠は壊せません";
    }

    private void denyPlace(BlockPlaceEvent event, Player player, String message) {
        // Cancelling stops the action, and the red action-bar text tells the player why.
        event.setCancelled(true);
        feedback.actionBar(player, Component.text(message, NamedTextColor.RED));
    }

    private void denyBreak(BlockBreakEvent event, Player player, String message) {
        event.setCancelled(true);
        feedback.actionBar(player, Component.text(message, NamedTextColor.RED));
    }
}
