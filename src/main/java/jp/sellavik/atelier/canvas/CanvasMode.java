package jp.sellavik.atelier.canvas;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * アトリエのモード。入るとキャンバスの正面に連れて行き、出ると入る前の場所に戻す。
 * モードのあいだは AtelierGuard が守り、サイドバーが出る。
 */
public final class CanvasMode {

    private final Plugin plugin;
    private final CanvasManager canvases;
    /** アトリエにいるプレイヤーと、入る前にいた場所。 */
    private final Map<UUID, Location> returns = new ConcurrentHashMap<>();
    private CanvasSidebar sidebar;

    public CanvasMode(Plugin plugin, CanvasManager canvases) {
        this.plugin = plugin;
        this.canvases = canvases;
    }

    public void setSidebar(CanvasSidebar sidebar) {
        this.sidebar = sidebar;
    }

    public boolean isActive(Player player) {
        return returns.containsKey(player.getUniqueId());
    }

    /**
     * アトリエのモードを始める。キャンバスの部屋の外にいれば正面へ連れて行く。
     * モード中にもう一度呼ぶと、最初に覚えた戻り先はそのままで、新しいキャンバスに合わせ直す。
     */
    public void begin(Player player) {
        CanvasSession session = canvases.findByOwner(player.getUniqueId()).orElse(null);
        if (session == null) {
            return;
        }
        Location at = player.getLocation();
        returns.putIfAbsent(player.getUniqueId(), at);
        CanvasBounds bounds = session.bounds();
        // A player already standing in the room around the frame is not moved.
        if (!bounds.worldId().equals(at.getWorld().getUID())
                || !bounds.containsShell(at.getBlockX(), at.getBlockY(), at.getBlockZ())) {
            toFront(player, session);
        }
    }

    /**
     * アトリエを出て、入る前の場所に戻す。キャンバスはそのまま残す。
     * afterLeft（null 可）は戻り終えてから、プレイヤーのスケジューラで動く。
     */
    public void leave(Player player, Runnable afterLeft) {
        // Removed at once, so isActive is already false when afterLeft checks it again.
        Location back = returns.remove(player.getUniqueId());
        player.getScheduler().run(plugin, task -> {
            Runnable then = () -> {
                if (afterLeft != null) {
                    afterLeft.run();
                }
            };
            if (back == null) {
                then.run();
                return;
            }
            if (sidebar != null) {
                sidebar.hide(player);
            }
            player.teleportAsync(back).whenComplete((moved, error) ->
                    player.getScheduler().run(plugin, t -> then.run(), null));
        }, null);
    }

    /** 前を変えたキャンバスの持ち主がアトリエにいれば、新しい正面へ回らせる。 */
    public void showFront(CanvasSession session) {
        Player owner = Bukkit.getPlayer(session.ownerId());
        if (owner != null && isActive(owner)) {
            owner.getScheduler().run(plugin, task -> toFront(owner, session), null);
        }
    }

    /** 停止時に、アトリエにいるオンラインのプレイヤーを全員その場で戻す。 */
    public void endOnline() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location back = returns.remove(player.getUniqueId());
            if (back == null) {
                continue;
            }
            if (sidebar != null) {
                sidebar.hide(player);
            }
            player.teleportAsync(back);
        }
    }

    /**
     * Stands the player on the platform in the middle of the 3-block margin before the canvas's
     * front side, facing the canvas. Front 0 (south) puts the player on the +z side looking north
     * (yaw 180); each further front turns a quarter clockwise seen from above.
     */
    private void toFront(Player player, CanvasSession session) {
        CanvasBounds bounds = session.bounds();
        World world = Bukkit.getWorld(bounds.worldId());
        if (world == null) {
            return;
        }
        float yaw = Math.floorMod(session.front(), 4) * 90f + 180f;
        Location view = new Location(world, bounds.minX() + bounds.size() / 2.0, bounds.minY(),
                bounds.minZ() + bounds.size() / 2.0, yaw % 360f, 0f);
        // From the middle, half the canvas, the frame and half the margin: size 5 stands 5 blocks
        // from the middle. getDirection points where the player looks, so the spot is behind it.
        view.subtract(view.getDirection().multiply(bounds.size() / 2.0 + 2.5));
        player.teleportAsync(view);
    }
}
