package jp.sellavik.atelier.canvas;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.sellavik.atelier.core.CorePart;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.plugin.Plugin;

/**
 * ホットバーの番号で部位を選ぶ道具。番号 1〜6（スロット 0〜5）が {@link CorePart} の順の部位で、
 * 7〜9 は部位なし。サイドバーが出ているあいだ、持ち替えに合わせて選択中の部位を示し直す。
 */
public final class CanvasTool implements Listener {

    private final Plugin plugin;
    private final CanvasSidebar sidebar;
    /** サイドバーと一緒に道具を持っているプレイヤー。 */
    private final Set<UUID> holders = ConcurrentHashMap.newKeySet();

    /** The canvases argument is not kept; the sidebar looks the session up itself. */
    public CanvasTool(Plugin plugin, CanvasManager canvases, CanvasSidebar sidebar) {
        this.plugin = plugin;
        this.sidebar = sidebar;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /** 持っているホットバーのスロットが選ぶ部位。スロット 6〜8 は空。 */
    public static Optional<CorePart> role(int heldHotbarSlot) {
        CorePart[] parts = CorePart.values();
        return heldHotbarSlot >= 0 && heldHotbarSlot < parts.length
                ? Optional.of(parts[heldHotbarSlot]) : Optional.empty();
    }

    /** サイドバーを出したプレイヤーに道具を持たせる（持ち替えを追い始める）。 */
    public void sync(Player player) {
        holders.add(player.getUniqueId());
    }

    /** 道具を外す（持ち替えを追わない）。 */
    public void take(Player player) {
        holders.remove(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        if (!holders.contains(player.getUniqueId())) return;
        // The held slot changes only after this event, so the sidebar, which reads it, is
        // repainted on the player's next tick.
        player.getScheduler().run(plugin, task -> sidebar.show(player), null);
    }
}
