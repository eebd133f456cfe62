/*
 * Runs a single-elimination tournament among drawings: one host opens it, entries collect up to
 * MAX_ENTRIES, and start shuffles them into a round that nextMatch plays pair by pair through
 * BattleManager.watchMatch, feeding winners into the next round until one remains for crown. All
 * mutable tournament state is read and written under the instance lock, while broadcasts and calls
 * into BattleManager and CanvasMode are made outside it. Progress runs as delayed tasks on the
 * host's scheduler, so the tournament stops advancing once the host is offline, and quitting,
 * cancel or an unreachable arena all end in stop. Champion counts per author build up in
 * tournament.yml, which ranking reads back.
 */
package jp.sellavik.atelier.battle;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.sellavik.atelier.canvas.CanvasMode;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * ラクガキ大会。誰でも開催者になれるトーナメント。
 *
 * <p>流れ:
 * <ol>
 *   <li>誰か 1 人が大会を開いて開催者になる。</li>
 *   <li>参加者が対戦コードか自分のラクガキでエントリーする（最大 16 組）。</li>
 *   <li>開催者が始めると、オンラインのプレイヤーが観客（選手は操縦者）として集められ、
 *       シャッフルした組み合わせがチャットに発表されて試合開始（1回戦 → … → 決勝）。</li>
 *   <li>{@link BattleManager} の観戦で 1 試合ずつ対戦が進む。</li>
 *   <li>優勝者が決まったら演出し、作者の優勝回数を {@code tournament.yml} に積む。</li>
 * </ol>
 */
public final class TournamentManager implements Listener {

    /** 1大会の出場上限。これを超えるとエントリー不可。 */
    public static final int MAX_ENTRIES = 16;

    private final Plugin plugin;
    private final BattleManager battles;
    private final BattleCodes codes;
    private final CanvasMode mode;
    private final File file;

    /** 開催中の大会の開催者。null なら未開催。 */
    private UUID host;
    /** 出場エントリー。 */
    private final List<Entry> entries = new ArrayList<>();
    /** 試合を観戦（選手なら操縦）するプレイヤー。開始時に集める。 */
    private final List<UUID> crowd = new ArrayList<>();
    /**
     * True from start until stop or crown; while set, checkOpen rejects new entries and a second
     * start returns at once.
     */
    private boolean running;
    /** 勝ち残ったエントリー（次の試合相手待ち）。 */
    private final List<Entry> winners = new ArrayList<>();
    /** 現在処理中のラウンド。 */
    private List<Entry> current = List.of();
    /**
     * Index of the next pair in current: pair i uses positions 2i and 2i+1, so a round of 5 gives
     * pairs 0, 1 and 2, the last one a bye.
     */
    private int matchIndex;

    /** エントリー。pilot は自分で操作するプレイヤー、対戦コードでのエントリーなら null。 */
    private record Entry(String key, String author, Opponent opponent, UUID pilot) {
    }

    public TournamentManager(Plugin plugin, BattleManager battles, BattleCodes codes, CanvasMode mode) {
        this.plugin = plugin;
        this.battles = battles;
        this.codes = codes;
        this.mode = mode;
        // Only recordChampion and ranking touch this file, both holding the lock, and both re-read
        // it on every call.
        this.file = new File(plugin.getDataFolder(), "tournament.yml");
        // Registration is what lets onQuit end the tournament when the host leaves.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    // ---- 状態 ----

    public synchronized boolean isOpen() {
        // Stays true while the tournament is running; only stop and crown clear host.
        return host != null;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized boolean isHost(Player player) {
        return player.getUniqueId().equals(host);
    }

    public synchronized int size() {
        return entries.size();
    }

    // ---- エントリー ----

    /** 大会を開く。 */
    public synchronized void open(Player player) {
        if (host != null) {
            player.sendMessage(Component.text("もう大会が開かれています。", NamedTextColor.YELLOW));
            return;
        }
        // Claiming host before anything else makes a second open report that a tournament already
        // exists; entries start empty for the new tournament.
        host = player.getUniqueId();
        entries.clear();
        Bukkit.broadcast(Component.text("🏆 " + player.getName() + " がラクガキ大会を開きました！ ", NamedTextColor.GOLD)
                .append(Component.text("ラクガキ帳の「大会」から、対戦コードか自分のラクガキでエントリーできます（最大16）。", NamedTextColor.YELLOW)));
    }

    /** 対戦コードで参加する。 */
    public void addCode(Player by, String raw) {
        // Both the code registry and BattleManager must resolve the code; the open and running
        // checks happen later, inside add.
        String code = BattleCodes.normalize(raw);
        var entry = codes.find(code);
        var op = battles.opponentFromCode(code);
        if (entry.isEmpty() || op.isEmpty()) {
            by.sendMessage(Component.text("対戦コード「" + code + "」は見つかりません。", NamedTextColor.RED));
            return;
        }
        // Code entries are keyed by the code, so each code can enter once; player entries are
        // keyed by UUID, so each player can enter one drawing.
        add(by, new Entry("code:" + code, entry.get().author(), op.get(), null));
    }

    /** 自分のラクガキで参加する。 */
    public void joinWithSaved(Player player, String name) {
        // Early check so nothing is resolved for a closed tournament; add checks again because the
        // tournament can close or start before it runs.
        synchronized (this) {
            if (!checkOpen(player)) return;
        }
        battles.opponentFromSaved(player, name).ifPresent(op ->
                add(player, new Entry("player:" + player.getUniqueId(), player.getName(), op, player.getUniqueId())));
    }

    public void joinWithCanvas(Player player) {
        synchronized (this) {
            if (!checkOpen(player)) return;
        }
        // The opponent arrives through a callback that may fire later, which is why add repeats
        // checkOpen under the lock.
        battles.opponentFromCanvas(player, op ->
                add(player, new Entry("player:" + player.getUniqueId(), player.getName(), op, player.getUniqueId())));
    }

    private void add(Player by, Entry entry) {
        Component announce;
        synchronized (this) {
            if (!checkOpen(by)) return;
            if (entries.size() >= MAX_ENTRIES) {
                by.sendMessage(Component.text("出場は " + MAX_ENTRIES + " 組までです。", NamedTextColor.RED));
                return;
            }
            // Rejects a second entry with the same key, e.g. the same player entering a saved
            // drawing after a canvas one.
            if (entries.stream().anyMatch(e -> e.key().equals(entry.key()))) {
                by.sendMessage(Component.text("そのラクガキはもうエントリーしています。", NamedTextColor.YELLOW));
                return;
            }
            entries.add(entry);
            // The message is built inside the lock so its count is the size right after this add;
            // the broadcast itself happens outside the lock.
            announce = Component.text("エントリー " + entries.size() + "/" + MAX_ENTRIES + ": " + entry.opponent().name(),
                    NamedTextColor.AQUA);
        }
        Bukkit.broadcast(announce);
    }

    /**
     * Callers must hold the lock, since host and running are read directly.
     */
    private boolean checkOpen(Player player) {
        if (host == null) {
            player.sendMessage(Component.text("今は大会が開かれていません。", NamedTextColor.RED));
            return false;
        }
        if (running) {
            player.sendMessage(Component.text("大会はもう始まっています。", NamedTextColor.RED));
            return false;
        }
        return true;
    }

    /** 出場一覧（エントリー順）。 */
    public synchronized void list(Player player) {
        if (host == null) {
            player.sendMessage(Component.text("今は大会が開かれていません。", NamedTextColor.GRAY));
            return;
        }
        player.sendMessage(Component.text("出場者 " + entries.size() + "/" + MAX_ENTRIES, NamedTextColor.GOLD));
        for (int i = 0; i < entries.size(); i++) {
            player.sendMessage(Component.text(" " + (i + 1) + ". " + entries.get(i).opponent().name(), NamedTextColor.WHITE));
        }
    }

    // ---- 開始・進行 ----

    /**
     * 大会を始める（開いた人だけ）。
     *
     * <p>開催者がアトリエにいるときは、アトリエを出てから始め直す。
     */
    public void start(Player player) {
        synchronized (this) {
            // Only the host may start, and a start while running is ignored without a message.
            if (!player.getUniqueId().equals(host)) {
                player.sendMessage(Component.text("大会を始められるのは、開いた人だけです。", NamedTextColor.RED));
                return;
            }
            if (running) return;
            if (entries.size() < 2) {
                player.sendMessage(Component.text("出場者が 2 組以上必要です。", NamedTextColor.RED));
                return;
            }
        }
        // A host in the atelier leaves it first, and the callback calls start again, so every
        // check above runs again before anything is set up.
        if (mode.isActive(player)) {
            mode.leave(player, () -> start(player)); // アトリエを出てからやり直す
            return;
        }
        // The crowd is gathered before running is set, so it comes from the entries as they were
        // when the checks passed.
        gatherCrowd(player);
        synchronized (this) {
            running = true;
            List<Entry> shuffled = new ArrayList<>(entries);
            // Only the copy is shuffled; entries keeps entry order for list.
            Collections.shuffle(shuffled); // シャッフル組み合わせ
            current = shuffled;
            winners.clear();
            matchIndex = 0;
        }
        Bukkit.broadcast(Component.text("🏆 ラクガキ大会 開幕！ 出場 " + entries.size() + " 組",
                NamedTextColor.GOLD, TextDecoration.BOLD));
        showBracket();
        // The first match begins 60 ticks later, on the host's scheduler, after the bracket has
        // been shown.
        player.getScheduler().runDelayed(plugin, t -> nextMatch(player), null, 60L);
    }

    /** 大会をやめる（開催者か OP）。 */
    public void cancel(Player player) {
        synchronized (this) {
            if (host == null) return;
            // Besides the host, an operator may also cancel.
            if (!player.getUniqueId().equals(host) && !player.isOp()) {
                player.sendMessage(Component.text("大会をやめられるのは、開いた人だけです。", NamedTextColor.RED));
                return;
            }
        }
        stop("大会は中止になりました。");
    }

    /**
     * Clears tournament state first so no new match or entry proceeds. The crowd is released
     * afterwards on the host's scheduler, or, when the host is leaving and that task is retired,
     * by its retired callback.
     */
    private void stop(String reason) {
        UUID formerHost;
        synchronized (this) {
            formerHost = host;
            // Clearing running makes any pending nextMatch return at its first check, so no
            // further match starts after a stop.
            host = null;
            running = false;
            entries.clear();
            current = List.of();
            winners.clear();
        }
        Bukkit.broadcast(Component.text(reason, NamedTextColor.GRAY));
        // If the former host is already offline, nothing is scheduled and the crowd list is not
        // released here.
        Player p = formerHost == null ? null : Bukkit.getPlayer(formerHost);
        if (p != null) {
            // Releases the crowd from a snapshot of online players, then empties the list under
            // the lock.
            Runnable releaseCrowd = () -> {
                battles.releaseAll(crowdPlayers());
                synchronized (this) {
                    crowd.clear();
                }
            };
            p.getScheduler().run(plugin, t -> {
                battles.releaseHost(p);
                releaseCrowd.run();
            }, releaseCrowd);
        }
    }

    /** 開催者が抜けたら大会は中止。 */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        boolean wasHost;
        synchronized (this) {
            // Only the comparison is done under the lock; stop is called outside it because it
            // broadcasts and schedules tasks.
            wasHost = event.getPlayer().getUniqueId().equals(host);
        }
        if (wasHost) {
            stop("大会を開いた人がいなくなったので、大会は中止になりました。");
        }
    }

    /**
     * 開催者以外のオンラインプレイヤーを観客（選手なら操縦者）として集める。
     * 対戦中の人は動かさない。アトリエにいる人は、選手なら外に出し、
     * 選手でなければ案内だけ送る。
     */
    private void gatherCrowd(Player host) {
        // Fighters are the pilots of player entries; code entries have a null pilot and add none.
        Set<UUID> fighters = new HashSet<>();
        synchronized (this) {
            crowd.clear();
            for (Entry e : entries) {
                if (e.pilot() != null) fighters.add(e.pilot());
            }
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The host is handled by watchMatch and releaseHost, and players already in a battle
            // are left where they are.
            if (p.equals(host) || battles.inBattle(p)) continue;
            boolean fighter = fighters.contains(p.getUniqueId());
            if (mode.isActive(p)) {
                // アトリエにいる人：選手だけ外に出す。
                if (!fighter) {
                    p.sendMessage(Component.text("ラクガキ大会が始まりました。アトリエを出れば次の試合から観戦できます（チャットでも結果が流れます）。",
                            NamedTextColor.GOLD));
                    continue;
                }
                // A fighter in the atelier is sent out on their own scheduler and then joins the
                // crowd like everyone else; non-fighters in the atelier were skipped above.
                p.getScheduler().run(plugin, t -> mode.leave(p, null), null);
            }
            String msg;
            synchronized (this) {
                crowd.add(p.getUniqueId());
                msg = fighter
                        ? "ラクガキ大会！ あなたのラクガキは、自分で行動を選んで戦います。"
                        : "ラクガキ大会を闘技場で観戦します。終わったら元の場所に戻ります。";
            }
            p.sendMessage(Component.text(msg, NamedTextColor.GOLD));
        }
    }

    /**
     * Resolves the stored UUIDs to players, dropping anyone offline, so callers get only online
     * players.
     */
    private synchronized List<Player> crowdPlayers() {
        List<Player> list = new ArrayList<>();
        for (UUID id : crowd) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }

    /** 次の試合へ進める。ラウンドが尽きたら勝者で次のラウンドを組む。 */
    private void nextMatch(Player player) {
        Entry a;
        Entry b;
        String label;
        synchronized (this) {
            // Stops advancing when the tournament was stopped or crowned, or when the host has
            // gone offline.
            if (!running || !player.isOnline()) return;
            // A round is over once every pair has been handed out, e.g. 5 entries with matchIndex
            // 3 gives 6 >= 5.
            if (matchIndex * 2 >= current.size()) {
                // ラウンド終了。勝者で次を組む。
                current = new ArrayList<>(winners);
                winners.clear();
                matchIndex = 0;
                // With one entry left the champion is crowned on the host's scheduler and no match
                // is set up.
                if (current.size() == 1) {
                    Entry champion = current.get(0);
                    player.getScheduler().run(plugin, t -> crown(player, champion), null);
                    return;
                }
                // The new bracket is announced in a task while this call goes on to set up the
                // first pair of the new round.
                player.getScheduler().run(plugin, t -> showBracket(), null);
            }
            a = current.get(matchIndex * 2);
            // b is null only for the last slot of an odd-sized round.
            b = matchIndex * 2 + 1 < current.size() ? current.get(matchIndex * 2 + 1) : null;
            // The label comes from the size of the whole round, e.g. a round of 6 gives "準々決勝
            // 第1試合".
            label = roundName(current.size()) + " 第" + (matchIndex + 1) + "試合";
            matchIndex++;
            if (b == null) {
                // 奇数：不戦勝。
                winners.add(a);
            }
        }
        if (b == null) {
            Bukkit.broadcast(Component.text(label + ": " + a.opponent().name() + " は不戦勝！", NamedTextColor.GRAY));
            player.getScheduler().runDelayed(plugin, t -> nextMatch(player), null, 20L);
            return;
        }
        Bukkit.broadcast(Component.text("▶ " + label + "  " + a.opponent().name() + " VS " + b.opponent().name(),
                NamedTextColor.YELLOW));
        // Pilots are passed as stored (null for code entries), along with the current online
        // crowd; the callback receives whether a won, or null.
        battles.watchMatch(player, a.opponent(), b.opponent(), "ラクガキ大会 " + label, a.pilot(), b.pilot(),
                crowdPlayers(), aWon -> {
            // null: the host could not reach the arena, so the match was not held.
            if (aWon == null) {
                stop("闘技場へ移動できなかったので、大会は中止になりました。");
                return;
            }
            // The entry that lost simply isn't added to winners, which eliminates it.
            Entry winner = aWon ? a : b;
            synchronized (this) {
                winners.add(winner);
            }
            Bukkit.broadcast(Component.text("  → 勝者: " + winner.opponent().name(), NamedTextColor.GOLD));
            // Waits 60 ticks before the next pairing so the result can be read.
            player.getScheduler().runDelayed(plugin, t -> nextMatch(player), null, 60L);
        });
    }

    /** 優勝演出。タイトル・音・花火で祝い、優勝回数を記録してから全員を戻す。 */
    private void crown(Player player, Entry champion) {
        String name = champion.opponent().name();
        Title title = Title.title(
                Component.text("🏆 優勝 🏆", NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.text(name, NamedTextColor.YELLOW),
                Title.Times.times(Duration.ofMillis(300), Duration.ofMillis(4000), Duration.ofMillis(800)));
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.showTitle(title);
            p.playSound(p, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        }
        player.getWorld().spawnParticle(Particle.FIREWORK, player.getLocation().add(0, 2, 0),
                120, 1.5, 1.5, 1.5, 0.2);
        Bukkit.broadcast(Component.text("🏆 ラクガキ大会 優勝は " + name + "！ おめでとう！",
                NamedTextColor.GOLD, TextDecoration.BOLD));
        // Counts are keyed by the author string stored in the entry, not by any player UUID.
        int wins = recordChampion(champion.author());
        Bukkit.broadcast(Component.text(champion.author() + " さんの優勝回数: " + wins + " 回", NamedTextColor.YELLOW));
        // The tournament ends here without stop, so host and running are cleared directly while
        // the crowd is kept for the delayed release.
        synchronized (this) {
            host = null;
            running = false;
            entries.clear();
            current = List.of();
        }
        // 演出のあと全員を元の場所へ。数秒の余韻を作る。
        List<Player> watched = crowdPlayers();
        player.getScheduler().runDelayed(plugin, t -> {
            battles.releaseHost(player);
            battles.releaseAll(watched);
            synchronized (this) {
                crowd.clear();
            }
        }, null, 100L);
    }

    /** 現ラウンドの組み合わせを全体にチャットで発表する。 */
    private void showBracket() {
        List<Entry> round;
        synchronized (this) {
            // The round is copied under the lock and broadcast outside it, so a concurrent round
            // change cannot shift the list mid-loop.
            round = List.copyOf(current);
        }
        Bukkit.broadcast(Component.text("━━ " + roundName(round.size()) + " の組み合わせ ━━", NamedTextColor.GOLD));
        for (int i = 0; i < round.size(); i += 2) {
            String line = round.get(i).opponent().name()
                    + (i + 1 < round.size() ? "  VS  " + round.get(i + 1).opponent().name() : "  （不戦勝）");
            Bukkit.broadcast(Component.text(" " + (i / 2 + 1) + ". " + line, NamedTextColor.WHITE));
        }
    }

    /**
     * Named by entries left in the round: 16 or 9 give "1回戦", 5 to 8 "準々決勝", 3 or 4 "準決勝", 2 or
     * fewer "決勝".
     */
    private static String roundName(int remaining) {
        if (remaining <= 2) return "決勝";
        if (remaining <= 4) return "準決勝";
        if (remaining <= 8) return "準々決勝";
        return "1回戦";
    }

    // ---- 記録 ----

    /** 優勝者の作者の優勝回数を +1 して、累計を返す。 */
    private synchronized int recordChampion(String author) {
        // A missing file starts an empty configuration, so a first champion gets 0 + 1 = 1.
        YamlConfiguration yaml = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        String path = "champions." + author;
        int wins = yaml.getInt(path, 0) + 1;
        yaml.set(path, wins);
        try {
            // Creates the data folder if it doesn't exist yet, so the first save has a place to
            // go.
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            // A failed save is only logged; the count returned and announced is still the
            // incremented one.
            plugin.getLogger().warning("大会の記録を保存できませんでした: " + e.getMessage());
        }
        return wins;
    }

    /** 優勝回数ランキング（多い順、上位 {@code limit} 件）。 */
    public synchronized List<String> ranking(int limit) {
        // Reads the file fresh on each call; with no file or no champions section the ranking is
        // empty.
        YamlConfiguration yaml = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        ConfigurationSection section = yaml.getConfigurationSection("champions");
        if (section == null) {
            return List.of();
        }
        Map<String, Integer> wins = new LinkedHashMap<>();
        for (String name : section.getKeys(false)) {
            wins.put(name, section.getInt(name));
        }
        List<String> result = new ArrayList<>();
        // Sorted by descending win count and cut to limit; ranks are numbered from 1 by position
        // in the result.
        wins.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(limit)
                .forEach(en -> result.add((result.size() + 1) + "位 " + en.getKey() + "（優勝 " + en.getValue() + " 回）"));
        return result;
    }
}
