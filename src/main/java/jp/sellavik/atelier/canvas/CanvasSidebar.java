/*
 * Shows a per-player sidebar scoreboard while the player owns a canvas session, listing placed
 * blocks against the limit, plot size, tower floors cleared and one row per core part with its
 * count or lock. show builds a board once per player and repaints its rows, hide drops it and
 * restores the main scoreboard, and recount first retallies core counts over the plot's chunks,
 * then calls show. Joining triggers a delayed recount and quitting forgets the board; tool and
 * mode are optional and set after construction.
 */
package jp.sellavik.atelier.canvas;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

import jp.sellavik.atelier.core.CorePart;
import jp.sellavik.atelier.core.CoreRegistry;
import jp.sellavik.atelier.progress.TowerProgress;
import jp.sellavik.atelier.schedule.ChunkBatch;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * 編集セッション中のプレイヤーにサイドバーでブロック数・部位ごとのコア数・
 * 選択中の部位を示す。
 */
public final class CanvasSidebar implements Listener
{
    private final Plugin plugin;
    private final CanvasManager canvases;
    private final CoreRegistry cores;
    private final TowerProgress progress;
    /**
     * One board per player id; paint rewrites team prefixes on it instead of building new boards.
     */
    private final Map<UUID, Scoreboard> boards = new ConcurrentHashMap<>();
    private CanvasTool tool;
    private CanvasMode mode;

    public CanvasSidebar(Plugin plugin, CanvasManager canvases, CoreRegistry cores, TowerProgress progress)
    {
        this.plugin = plugin;
        this.canvases = canvases;
        this.cores = cores;
        this.progress = progress;
        // Registering in the constructor means onJoin and onQuit fire as soon as the object
        // exists.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void setTool(CanvasTool tool)
    {
        this.tool = tool;
    }

    public void setMode(CanvasMode mode)
    {
        this.mode = mode;
    }

    /** セッションがあり、モードが有効（未設定を含む）なら表示し、そうでなければ外す。 */
    public void show(Player player)
    {
        CanvasSession session = canvases.findByOwner(player.getUniqueId()).orElse(null);
        // A null mode counts as active, so the sidebar shows whenever a session exists until
        // setMode is called.
        if (session == null || mode != null && !mode.isActive(player)) hide(player);
        else
        {
            Scoreboard board = boards.computeIfAbsent(player.getUniqueId(), id -> create(player));
            // The held hotbar slot decides which part row is marked as selected.
            paint(board, session, player.getInventory().getHeldItemSlot(), player.getUniqueId());
            player.setScoreboard(board);
            if (tool != null) tool.sync(player);
        }
    }

    public void hide(Player player)
    {
        boards.remove(player.getUniqueId());
        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
        // The main scoreboard is only set when the player is on a different one, avoiding a
        // needless swap.
        if (player.getScoreboard() != main) player.setScoreboard(main);
        if (tool != null) tool.take(player);
    }

    /** 区画のチャンクを数え直してコア数を合わせ、表示し直す。 */
    public void recount(Player player)
    {
        CanvasSession session = canvases.findByOwner(player.getUniqueId()).orElse(null);
        if (session == null)
        {
            hide(player);
            return;
        }
        World world = Bukkit.getWorld(session.bounds().worldId());
        if (world == null)
        {
            show(player);
            return;
        }
        // A fresh array per recount, so totals start from zero and are not added on top of older
        // counts.
        AtomicIntegerArray counts = new AtomicIntegerArray(CorePart.values().length);
        ChunkBatch.run(plugin, world, session.chunks(),
            chunk -> CanvasFrames.tallyCores(world, session, chunk, counts), () ->
        {
            for (CorePart part : CorePart.values())
            {
                // The tallied totals replace the session counts outright rather than adding to
                // them.
                session.setCoreCount(part, counts.get(part.ordinal()));
            }
            // The completion callback re-enters show on the player's own scheduler, and only while
            // the player is still online.
            if (player.isOnline()) player.getScheduler().run(plugin, task -> show(player), null);
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event)
    {
        // 参加の20tick後に、本人のスケジューラで数え直す
        event.getPlayer().getScheduler().runDelayed(plugin, task -> recount(event.getPlayer()), null, 20L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event)
    {
        boards.remove(event.getPlayer().getUniqueId());
    }

    /** 行ごとのチームとエントリを作ったスコアボード。line(i, …)で行の内容を書き換える。 */
    private Scoreboard create(Player player)
    {
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective objective = board.registerNewObjective("rkgk", Criteria.DUMMY,
            Component.text("ラクガキ工房", NamedTextColor.GOLD, TextDecoration.BOLD));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        // Fourteen distinct entry strings give fourteen rows; each row's visible text comes from
        // its team prefix, set by line.
        String[] entries = {"§0", "§1", "§2", "§3", "§4", "§5", "§6", "§7", "§8", "§9", "§a", "§b", "§c", "§d"};
        for (int i = 0; i < entries.length; i++)
        {
            Team team = board.registerNewTeam("l" + i);
            team.addEntry(entries[i]);
            // Scores run from 14 down to 1, so entry 0 sits at the top of the sidebar and later
            // teams below it.
            objective.getScore(entries[i]).setScore(entries.length - i);
        }
        return board;
    }

    private void paint(Scoreboard board, CanvasSession session, int slot, UUID playerId)
    {
        CanvasBounds bounds = session.bounds();
        line(board, 0, Component.text("ブロック " + session.placedCount() + "/" + session.maxBlocks(), NamedTextColor.WHITE));
        line(board, 1, Component.text("サイズ " + bounds.size() + "  タワー " + progress.cleared(playerId) + "層",
            NamedTextColor.GRAY));
        line(board, 2, Component.text("番号で部位を選ぶ", NamedTextColor.YELLOW));
        // Rows 0 to 2 are fixed, parts take rows 3 onward, and five hint rows follow; with 14
        // teams this fits six parts, and rows past 13 have no team and are dropped by line.
        int row = 3;
        int dial = 0;
        for (CorePart part : CorePart.values())
        {
            boolean locked = !progress.unlocked(playerId, part);
            // dial counts parts from 0, matching hotbar slots, while the label shows dial + 1;
            // holding slot 2 marks the third part with ▶.
            boolean selected = slot == dial;
            // A locked part shows its unlock floor instead of a count, always in dark gray even
            // when selected.
            if (locked)
            {
                line(board, row++, Component.text((selected ? "▶ " : "  ") + (dial + 1) + " 🔒" + cores.displayName(part)
                    + "（" + TowerProgress.unlockFloor(part) + "層）", NamedTextColor.DARK_GRAY));
            }
            else
            {
                int count = session.coreCount(part);
                // Unlocked colours: gold when selected, green when at least one core is placed,
                // otherwise dark gray.
                NamedTextColor color = selected ? NamedTextColor.GOLD
                    : count > 0 ? NamedTextColor.GREEN : NamedTextColor.DARK_GRAY;
                line(board, row++, Component.text((selected ? "▶ " : "  ") + (dial + 1) + " "
                    + cores.displayName(part) + " ×" + count, color));
            }
            dial++;
        }
        line(board, row++, Component.text("動きの目安", NamedTextColor.AQUA));
        line(board, row++, Component.text("全部そろうと走る", NamedTextColor.WHITE));
        line(board, row++, Component.text("あしで跳ねる", NamedTextColor.WHITE));
        line(board, row++, Component.text("はねで浮く", NamedTextColor.WHITE));
        line(board, row, Component.text("はね+かたいで飛ぶ", NamedTextColor.WHITE));
    }

    private static void line(Scoreboard board, int index, Component text)
    {
        Team team = board.getTeam("l" + index);
        // An index with no matching team is ignored rather than failing.
        if (team != null) team.prefix(text);
    }
}
