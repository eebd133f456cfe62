/*
 * Runs a timed drawing challenge for each player. start picks a random theme, relabels the
 * player's canvas and counts down once a second on a boss bar. complete, cancel and the quit
 * handler each first remove the player's Run from the shared map, then stop the timer and clear
 * the bar. Because removal is atomic, only the first path to run acts, so a manual finish and a
 * time-out cannot both start the tower. complete schedules the tower battle 40 ticks later, and
 * only cancel restores the old canvas label.
 */
package jp.sellavik.atelier.battle;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import jp.sellavik.atelier.canvas.CanvasManager;
import jp.sellavik.atelier.canvas.CanvasMode;
import jp.sellavik.atelier.canvas.CanvasSession;
import jp.sellavik.atelier.progress.TowerProgress;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * お題チャレンジ。お題を引いて制限時間内に描き、完成または時間切れでバトルタワーに挑む。
 */
public final class ThemeChallenge implements Listener {

    /** 制限時間（秒）。 */
    private static final int SECONDS = 180;

    /** お題の候補。 */
    private static final List<String> THEMES = List.of(
            "ネコ", "イヌ", "ドラゴン", "ロボット", "おうち",
            "木", "くるま", "さかな", "ケーキ", "うちゅうじん",
            "ゆきだるま", "キノコ", "ペンギン", "おばけ", "かいじゅう",
            "ひこうき", "おしろ", "ウサギ", "カメ", "ヒーロー"
    );

    private final Plugin plugin;
    private final CanvasManager canvases;
    private final CanvasMode mode;
    private final BattleManager battles;
    private final TowerProgress progress;
    /** プレイヤーごとの実行中のお題。キーがあればお題挑戦中。 */
    private final Map<UUID, Run> runs = new ConcurrentHashMap<>();

    public ThemeChallenge(Plugin plugin, CanvasManager canvases, CanvasMode mode,
                          BattleManager battles, TowerProgress progress) {
        this.plugin = plugin;
        this.canvases = canvases;
        this.mode = mode;
        this.battles = battles;
        this.progress = progress;
        // Registering here is what lets onQuit receive quit events. A second instance would
        // register a second listener with its own separate map.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /** お題挑戦中か。 */
    public boolean isRunning(Player player) {
        return this.runs.containsKey(player.getUniqueId());
    }

    /** お題を引いてキャンバスの名前を差し替え、ボスバーでカウントダウンを始める。 */
    public void start(Player player) {
        if (isRunning(player)) {
            player.sendMessage(Component.text("お題チャレンジ中です。描けたらメニューの「完成！」を押してください。", NamedTextColor.YELLOW));
            return;
        }
        // Atelier mode is checked before a theme is drawn, so players outside it get no relabel,
        // bar or timer.
        if (!this.mode.isActive(player)) {
            player.sendMessage(Component.text("先にメニューの「アトリエに入る」でアトリエに入ってください。", NamedTextColor.RED));
            return;
        }
        String theme = THEMES.get(ThreadLocalRandom.current().nextInt(THEMES.size()));
        // キャンバスの名前をお題に差し替える（やめたときのために元の名前を取っておく）。
        String before = this.canvases.findByOwner(player.getUniqueId()).map(CanvasSession::label).orElse(null);
        this.canvases.findByOwner(player.getUniqueId()).ifPresent(session -> session.setLabel(theme));

        // ボスバーでカウントダウン。
        BossBar bar = Bukkit.createBossBar("お題「" + theme + "」 のこり " + SECONDS + " 秒",
                BarColor.YELLOW, BarStyle.SOLID);
        bar.addPlayer(player);

        // A one-element array lets the lambda decrement a counter, since captured locals must be
        // effectively final.
        int[] left = {SECONDS};
        // Runs on the player's own scheduler, first after 20 ticks and then every 20, so left
        // reaches 0 on the 180th run.
        ScheduledTask timer = player.getScheduler().runAtFixedRate(this.plugin, t -> {
            left[0]--;
            // Progress falls from 1 toward 0, and Math.max keeps it inside the 0 to 1 range a boss
            // bar accepts.
            bar.setProgress(Math.max(0.0, left[0] / (double) SECONDS));
            bar.setTitle("お題「" + theme + "」 のこり " + left[0] + " 秒");
            // Warning colour and sound apply on the last ten runs, from 10 down to 1. At 0 only
            // completion happens.
            if (left[0] <= 10 && left[0] > 0) {
                bar.setColor(BarColor.RED);
                player.playSound(player, Sound.BLOCK_NOTE_BLOCK_PLING, 0.6f, 1.5f);
            }
            if (left[0] <= 0) {
                // complete cancels this same task through run.timer(), so no further ticks arrive
                // after time runs out.
                complete(player, true);   // 時間切れは自動で完成扱い。
            }
        }, null, 20L, 20L);

        // The Run is stored in the same call that schedules the timer, and the first tick is 20
        // ticks later, so complete from the timer finds the entry.
        this.runs.put(player.getUniqueId(), new Run(theme, bar, timer, before));
        player.showTitle(Title.title(
                Component.text("お題「" + theme + "」", NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.text("制限時間 3 分・ブロック " + this.progress.maxBlocks(player.getUniqueId()) + " 個まで", NamedTextColor.YELLOW),
                Title.Times.times(Duration.ofMillis(300), Duration.ofMillis(3000), Duration.ofMillis(500))));
        player.playSound(player, Sound.BLOCK_BELL_USE, 1.0f, 1.2f);
        Bukkit.broadcast(Component.text("🎨 " + player.getName() + " のお題チャレンジ！ お題は「" + theme + "」！", NamedTextColor.GOLD));
    }

    /**
     * お題チャレンジを終え、少し待ってからバトルタワーに挑む。時間切れのときも
     * ここを通る（{@code timeUp=true}）。
     */
    public void complete(Player player, boolean timeUp) {
        // Removing and testing the result makes a repeated call, or a call after cancel or quit,
        // return without effect.
        Run run = this.runs.remove(player.getUniqueId());
        if (run == null) {
            return;
        }
        run.timer().cancel();
        run.bar().removeAll();
        player.showTitle(Title.title(
                Component.text(timeUp ? "時間切れ！" : "完成！", timeUp ? NamedTextColor.RED : NamedTextColor.GREEN, TextDecoration.BOLD),
                Component.text("「" + run.theme() + "」でバトルタワーに挑む！", NamedTextColor.YELLOW),
                Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(2000), Duration.ofMillis(400))));
        Bukkit.broadcast(Component.text("🎨 " + player.getName() + " の「" + run.theme() + "」が" + (timeUp ? "時間切れで" : "") + "完成！ バトルタワーに挑戦！", NamedTextColor.GOLD));

        // 40 tick 後にバトルタワーを始める。
        player.getScheduler().runDelayed(this.plugin, t -> this.battles.startTower(player), null, 40L);
    }

    /** 途中でやめる。タイマーを止め、キャンバスの名前を元に戻す。 */
    public void cancel(Player player) {
        Run run = this.runs.remove(player.getUniqueId());
        if (run == null) {
            return;
        }
        run.timer().cancel();
        run.bar().removeAll();
        // Puts back the label saved at start, which is null if the player had no canvas then.
        this.canvases.findByOwner(player.getUniqueId()).ifPresent(session -> session.setLabel(run.before()));
        player.sendMessage(Component.text("お題チャレンジをやめました。キャンバスの名前も元に戻しました。", NamedTextColor.GRAY));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quitting drops the run without restoring the label or starting the tower.
        Run run = this.runs.remove(event.getPlayer().getUniqueId());
        if (run != null) {
            run.timer().cancel();
            run.bar().removeAll();
        }
    }

    /** 実行中のお題。{@code before} はお題前のキャンバス名で、やめたときに戻す。 */
    private record Run(String theme, BossBar bar, ScheduledTask timer, String before) {
    }
}
