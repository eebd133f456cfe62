/*
 * Runs turn-based battles between two figures built from canvas blocks and shown as BlockDisplay
 * entities in an arena, for tower floors, battle codes, viewer-voted battles and tournament
 * matches. An entry method turns a live canvas, a saved canvas or a code into an Opponent. launch
 * then saves the player's items, place and game mode to a per-player YAML file, builds the arena,
 * teleports and spawns both figures. Each turn runs nextTurn, then choose, chooseInMatch or vote,
 * then resolve, which calls judge, strike and damage and schedules the next turn or the finale and
 * finish. sessions, holding and pilots record who is in a battle; releasing lifts cameraLocked
 * while restore code moves players.
 */
package jp.sellavik.atelier.battle;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import jp.sellavik.atelier.canvas.CanvasBounds;
import jp.sellavik.atelier.canvas.CanvasContents;
import jp.sellavik.atelier.canvas.CanvasManager;
import jp.sellavik.atelier.canvas.CanvasMode;
import jp.sellavik.atelier.canvas.CanvasSession;
import jp.sellavik.atelier.config.RakugakiAreas;
import jp.sellavik.atelier.config.RakugakiSettings;
import jp.sellavik.atelier.core.CorePart;
import jp.sellavik.atelier.feedback.PlayerFeedback;
import jp.sellavik.atelier.progress.TowerProgress;
import jp.sellavik.atelier.scan.CanvasScanner;
import jp.sellavik.atelier.scan.CapturedFigure;
import jp.sellavik.atelier.scan.FigureBoxes;
import jp.sellavik.atelier.scan.FigureFront;
import jp.sellavik.atelier.scan.FigureVoxel;
import jp.sellavik.atelier.status.RkgkStatus;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * バトルの進行役。タワー・対戦コード・視聴者バトル・大会の試合を扱う。
 */
public final class BattleManager {

    /**
     * Base number of ticks between a resolved turn and the next step. resolve adds 15 for a
     * special move and 20 more when a second form appears, and derives the finale and finish
     * delays from the total.
     */
    private static final long TURN_TICKS = 40L;

    // 視聴者バトルの投票時間(tick)。
    private static final long VOTE_TICKS = 200L;

    private final Plugin plugin;
    private final RakugakiSettings settings;
    private final CanvasManager canvases;
    private final CanvasScanner scanner;
    private final PlayerFeedback feedback;
    private final NamespacedKey actionKey;
    private final NamespacedKey displayKey;
    private final File folder;
    private final BattleAnimator animator;
    private final ArenaHall hall;
    private final TowerRewards rewards;
    private final RakugakiAreas areas;
    private final TowerProgress progress;
    private final BattleCodes codes;
    private final CanvasMode mode;

    /**
     * Running battles keyed by the host's UUID, at most one per host. Later callbacks compare
     * sessions.get(host) with the session they captured, to notice that the battle ended or was
     * replaced while they waited.
     */
    private final ConcurrentHashMap<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Players whose snapshot file is kept for a tournament. launch adds a MATCH host and every
     * crowd member it could save, and finish leaves them here without restoring, so releaseHost or
     * releaseAll must run to give their items and place back.
     */
    private final Set<UUID> holding = ConcurrentHashMap.newKeySet();
    // 大会で操縦している対戦者と、その試合。
    private final ConcurrentHashMap<UUID, Session> pilots = new ConcurrentHashMap<>();
    /**
     * Set by shutdown; removeDisplays then deletes entities on the calling thread instead of
     * queueing the work on a region scheduler.
     */
    private volatile boolean stopping;

    // バトルを始める直前に呼ばれる。
    private Consumer<Player> beforeBattle = player -> {};

    // 持ち物や場所を戻している最中のプレイヤー。このあいだは cameraLocked が外れる。
    private final Set<UUID> releasing = ConcurrentHashMap.newKeySet();

    /**
     * Stores the collaborators, creates the two persistent-data keys, the battles folder, the
     * animator and the rewards helper.
     */
    public BattleManager(
            Plugin plugin,
            RakugakiSettings settings,
            CanvasManager canvases,
            CanvasScanner scanner,
            PlayerFeedback feedback,
            TowerProgress progress,
            BattleCodes codes,
            CanvasMode mode,
            RakugakiAreas areas,
            ArenaHall hall
    ) {
        this.areas = areas;
        this.plugin = plugin;
        this.settings = settings;
        this.canvases = canvases;
        this.scanner = scanner;
        this.feedback = feedback;
        this.progress = progress;
        this.codes = codes;
        this.mode = mode;
        // actionKey tags hotbar items with a BattleAction name or BLOCKED, so choose can map a
        // clicked item back to an action; displayKey tags spawned entities with "battle", so
        // cleanEntities can find leftovers.
        this.actionKey = new NamespacedKey(plugin, "battle_action");
        this.displayKey = new NamespacedKey(plugin, "battle_display");
        // Holds one snapshot file per player, named by UUID in file(); restoreIfSaved and shutdown
        // treat the file's presence as the sign that something needs restoring.
        this.folder = new File(plugin.getDataFolder(), "battles");
        this.animator = new BattleAnimator(plugin);
        this.hall = hall;
        this.rewards = new TowerRewards(plugin);
        // オンラインのプレイヤーに保存が残っていれば戻す。
        plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, task -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Each player is handled on that player's own scheduler because restoring touches
                // their inventory, game mode and position; restoreIfSaved skips anyone without a
                // file or already in a battle.
                player.getScheduler().run(plugin, playerTask -> restoreIfSaved(player), null);
            }
        }, 1L);
    }

    /** バトルを始める直前の処理を設定する。 */
    public void setBeforeBattle(Consumer<Player> beforeBattle) {
        this.beforeBattle = beforeBattle;
    }

    /** このチャンクに残ったバトルの表示物を片付ける。 */
    public void cleanChunk(Chunk chunk) {
        cleanEntities(List.of(chunk.getEntities()));
    }

    /** バトルの印がついた表示物のうち、進行中の戦いのもの以外を消す。 */
    public void cleanEntities(List<Entity> entities) {
        // First collects the display UUIDs of every running session; each displays list is a
        // synchronized list, so it is copied while its lock is held.
        var active = new HashSet<UUID>();
        for (Session session : sessions.values()) {
            synchronized (session.displays) {
                active.addAll(session.displays);
            }
        }
        for (Entity entity : entities) {
            // An entity is removed only when it carries the "battle" tag and belongs to no running
            // session, so figures of live battles in the same chunk survive while tagged entities
            // of battles no longer running are cleared.
            if ("battle".equals(entity.getPersistentDataContainer().get(displayKey, PersistentDataType.STRING))
                    && !active.contains(entity.getUniqueId())) {
                entity.remove();
            }
        }
    }

    /** 読み込み済みの全チャンクを、少し遅らせてから片付ける。 */
    public void sweepLeftovers() {
        // Waits 20 ticks, then passes each loaded chunk to the region scheduler for that chunk's
        // coordinates, so the chunk's entities are handled on the scheduler for their region.
        plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, task -> {
            for (World world : plugin.getServer().getWorlds()) {
                for (Chunk chunk : world.getLoadedChunks()) {
                    plugin.getServer().getRegionScheduler().execute(plugin, world,
                            chunk.getX(), chunk.getZ(), () -> cleanChunk(chunk));
                }
            }
        }, 20L);
    }

    /** バトル中・大会で預かり中・操縦中のどれかなら true。 */
    public boolean inBattle(Player player) {
        return sessions.containsKey(player.getUniqueId())
                || holding.contains(player.getUniqueId())
                || pilots.containsKey(player.getUniqueId());
    }

    /** バトル中で、いま戻し処理の最中でなければ true。 */
    public boolean cameraLocked(Player player) {
        // While a player is inside releasing(...) or applyFile this reads false even though
        // inBattle may be true, which lets those blocks change the game mode, the spectator target
        // or the position.
        return inBattle(player) && !releasing.contains(player.getUniqueId());
    }

    /**
     * Marks the player as releasing while then runs and clears the mark in finally, so an
     * exception in then cannot leave cameraLocked false.
     */
    private void releasing(Player player, Runnable then) {
        releasing.add(player.getUniqueId());
        try {
            then.run();
        } finally {
            releasing.remove(player.getUniqueId());
        }
    }

    /** 手元のキャンバスでタワーに挑む。バトル中なら中断する。 */
    public void start(Player player) {
        // Works as a toggle: a player who already has a session gets it ended and their snapshot
        // restored instead of starting a second battle.
        if (sessions.containsKey(player.getUniqueId())) {
            end(player);
            return;
        }
        startTower(player);
    }

    /** 保存したキャンバスでタワーに挑む。 */
    public void startTowerWithSaved(Player player, String name) {
        if (inBattle(player)) {
            feedback.message(player, Component.text("もうバトル中です。", NamedTextColor.YELLOW));
            return;
        }
        // Leaving the atelier finishes later, so the method passes itself as the callback and runs
        // again with the same name once mode.leave completes, repeating the inBattle check.
        if (mode.isActive(player)) {
            feedback.actionBar(player, Component.text("アトリエを出て闘技場へ向かいます…", NamedTextColor.AQUA));
            mode.leave(player, () -> startTowerWithSaved(player, name));
            return;
        }
        opponentFromSaved(player, name).ifPresent(saved -> {
            // The saved figure keeps the status and parts computed by opponentFromSaved; this path
            // captures no canvas and launches at once, without withOwnFigure's second check on the
            // player's scheduler.
            Opponent own = new Opponent(name, saved.voxels(), saved.size(), saved.grow(), saved.status(), saved.endures(), saved.parts(), 0, false);
            // The player's next floor from progress selects both the tower opponent and the
            // Happening.
            int floor = progress.nextFloor(player.getUniqueId());
            Opponent enemy = TowerFloors.floor(floor);
            launch(player, new Session(Kind.TOWER, fighter(own), fighter(enemy), enemy, Happening.at(floor)));
        });
    }

    public void startTower(Player player) {
        int floor = progress.nextFloor(player.getUniqueId());
        var happening = Happening.at(floor);
        // The floor is fixed here, before withOwnFigure captures the live canvas and launches
        // later.
        withOwnFigure(player, Kind.TOWER, TowerFloors.floor(floor), happening);
    }

    /** 対戦コードの作品と戦う。 */
    public void startCode(Player player, String code) {
        // On a miss, the message shows the code as BattleCodes.normalize formats it rather than
        // the raw input.
        opponentFromCode(code).ifPresentOrElse(
                opponent -> withOwnFigure(player, Kind.CODE, opponent, Happening.NONE),
                () -> feedback.message(player, Component.text(
                        "対戦コード「" + BattleCodes.normalize(code) + "」は見つかりません。", NamedTextColor.RED))
        );
    }

    /** 対戦コードの作品を相手に、視聴者バトルを始める。 */
    public void startViewer(Player player, String code) {
        // Same lookup as startCode, but the VIEWER kind makes nextTurn open chat voting and makes
        // resolve take the enemy's action from the votes.
        opponentFromCode(code).ifPresentOrElse(
                opponent -> withOwnFigure(player, Kind.VIEWER, opponent, Happening.NONE),
                () -> feedback.message(player, Component.text(
                        "対戦コード「" + BattleCodes.normalize(code) + "」は見つかりません。", NamedTextColor.RED))
        );
    }

    /**
     * 大会の試合を走らせる。操縦者がいない側はAIが行動を選ぶ。
     *
     * @param leftPilot  左側を操縦するプレイヤー(いなければ null)
     * @param rightPilot 右側を操縦するプレイヤー(いなければ null)
     * @param leftWon    試合後に左側が勝ったかを受け取る（闘技場へ移動できず試合にならなければ null）
     */
    public void watchMatch(Player host, Opponent left, Opponent right, String title, UUID leftPilot, UUID rightPilot,
                           List<Player> crowd, Consumer<Boolean> leftWon) {
        // Only an own session blocks the host. A host still held from an earlier match may start
        // another, and launch then skips saving their snapshot again.
        if (sessions.containsKey(host.getUniqueId())) {
            feedback.message(host, Component.text("バトル中は大会の試合を始められません。", NamedTextColor.RED));
            return;
        }
        // The right side is also session.opponent, so the boss, second-form and floor checks in
        // spawnPair, refreshBars and finale read the right-hand Opponent.
        var session = new Session(Kind.MATCH, fighter(left), fighter(right), right, Happening.NONE);
        session.title = title;
        session.onDone = leftWon;
        session.allyPilot = leftPilot;
        session.enemyPilot = rightPilot;
        // The crowd keeps only online players other than the host; everyone() later puts the host
        // back in first place.
        for (Player member : crowd) {
            if (member.isOnline() && !member.equals(host)) {
                session.crowd.add(member);
            }
        }
        launch(host, session);
    }

    /** 預かっているプレイヤーをまとめて戻す。 */
    public void releaseAll(java.util.Collection<Player> players) {
        for (Player player : players) {
            // Each release runs on that player's own scheduler; releaseHost does nothing for a
            // player who is not in holding.
            player.getScheduler().run(plugin, task -> releaseHost(player), null);
        }
    }

    private static java.util.List<Player> everyone(Player host, Session session) {
        // The host comes first, then crowd members once each and only while online, so titles,
        // camera attachments and the scoreboard reach the current audience without duplicates.
        var list = new java.util.ArrayList<Player>();
        list.add(host);
        for (Player p : session.crowd) if (p.isOnline() && !list.contains(p)) list.add(p);
        return list;
    }

    private static Player pilotHere(Player host, Session session, java.util.UUID pilot) {
        // A pilot counts only when present among the host and the online crowd. A null UUID, an
        // offline pilot or one outside the crowd yields null, and nextTurn then lets ai choose for
        // that side.
        if (pilot == null) return null;
        for (Player p : everyone(host, session)) {
            if (p.getUniqueId().equals(pilot)) return p;
        }
        return null;
    }

    private static boolean pilotOf(Session session, Player p) {
        // Both pilot slots are compared, so this also holds for a host who pilots one side.
        return p.getUniqueId().equals(session.allyPilot) || p.getUniqueId().equals(session.enemyPilot);
    }

    /** 預かり中で自分のバトルがなければ、持ち物と場所を戻す。 */
    public void releaseHost(Player host) {
        // holding.remove returns true only for a held player. If that player still has a session,
        // the flag is dropped and the snapshot file is left in place.
        if (holding.remove(host.getUniqueId()) && !sessions.containsKey(host.getUniqueId())) {
            applyFile(host, file(host.getUniqueId()), true);
        }
    }

    /** 対戦コードの作品を相手として読み込む。 */
    public Optional<Opponent> opponentFromCode(String code) {
        return codes.find(code).map(found -> {
            // Stats come from the materials of every stored voxel, while the figure keeps only the
            // list that CanvasScanner.visible returns; grow is fixed at 1.0.
            RkgkStatus status = RkgkStatus.from(CanvasScanner.materials(found.voxels()), settings.catalog());
            return new Opponent(
                    found.author() + "の「" + found.name() + "」",
                    CanvasScanner.visible(found.voxels()), found.size(),
                    1.0f, status, PartAbilities.endures(found.parts()), found.parts(), 0, false);
        });
    }

    /** 本人の保存済みキャンバスを読み込む。使えなければ理由を伝えて空を返す。 */
    public Optional<Opponent> opponentFromSaved(Player player, String name) {
        Optional<CanvasContents.SavedCanvas> saved = canvases.findNamed(player.getUniqueId(), name);
        if (saved.isEmpty()) {
            feedback.message(player, Component.text("「" + name + "」という保存はありません。", NamedTextColor.RED));
            return Optional.empty();
        }
        List<String> lines = saved.get().blocks();
        List<FigureVoxel> all = new ArrayList<>(lines.size());
        // 部位は本人が解放済みのものだけ数える。
        Map<CorePart, Integer> parts = new EnumMap<>(CorePart.class);
        // Lines that fail to parse are skipped entirely. A line's tag names a CorePart, with null
        // or "-" meaning none; unknown names are ignored and locked parts are not counted.
        // Example: two lines tagged CORE_LEG with legs unlocked give {CORE_LEG=2}.
        for (String line : lines) {
            FigureVoxel voxel = FigureVoxel.parse(line);
            if (voxel == null) continue;
            all.add(voxel);
            String tag = FigureVoxel.tagOf(line);
            if (tag == null || "-".equals(tag)) continue;
            try {
                CorePart part = CorePart.valueOf(tag);
                if (progress.unlocked(player.getUniqueId(), part)) parts.merge(part, 1, Integer::sum);
            } catch (IllegalArgumentException ignored) {
                // 知らない部位名は数えない。
            }
        }
        // An empty figure is reported before progress.check, so check never receives a zero block
        // count from this method.
        if (all.isEmpty()) {
            feedback.message(player, Component.text("「" + name + "」にはブロックがありません。", NamedTextColor.YELLOW));
            return Optional.empty();
        }
        // progress.check receives the saved size and the parsed block count; it returns a refusal
        // message, or null to allow the battle.
        String denied = progress.check(player.getUniqueId(), saved.get().size(), all.size());
        if (denied != null) {
            feedback.message(player, Component.text(denied, NamedTextColor.RED));
            return Optional.empty();
        }
        int size = saved.get().size();
        // Voxels are turned to the front recorded in the lines before CanvasScanner.visible is
        // applied; the status uses the unturned list, which holds the same materials.
        List<FigureVoxel> turned = FigureFront.normalize(all, size, FigureFront.frontOf(lines));
        RkgkStatus status = RkgkStatus.from(CanvasScanner.materials(all), settings.catalog());
        return Optional.of(new Opponent(
                player.getName() + "の「" + name + "」",
                CanvasScanner.visible(turned), size,
                1.0f, status, PartAbilities.endures(parts), parts, 0, false
        ));
    }

    /** 本人の現在のキャンバスを、保存せずにそのまま相手として読み込む。 */
    public void opponentFromCanvas(Player player, Consumer<Opponent> then) {
        // The name falls back to the default only for a null label, so a blank label is kept as it
        // is here, unlike in withOwnFigure.
        captureOwn(player, (session, captured, parts) -> {
            RkgkStatus status = RkgkStatus.from(captured.materials(), settings.catalog());
            String name = player.getName() + "の「" + (session.label() == null ? "ラクガキ" : session.label()) + "」";
            then.accept(new Opponent(name, captured.voxels(), session.bounds().size(),
                    1.0f, status, PartAbilities.endures(parts), parts, 0, false));
        });
    }

    /** いまのキャンバスから対戦コードを作って知らせる。 */
    public void createCode(Player player) {
        captureOwn(player, (session, captured, parts) -> {
            String name = session.label() == null ? "ラクガキ" : session.label();
            // The code stores captured.solids() together with the counted unlocked parts, which
            // opponentFromCode later uses to rebuild the figure and its part abilities.
            String code = codes.create(new BattleCodes.Entry(
                    player.getName(), name, session.bounds().size(), parts, captured.solids()));
            feedback.message(player, Component.text("「" + name + "」の対戦コード: ", NamedTextColor.GREEN)
                    .append(Component.text(code, NamedTextColor.GOLD)
                            .clickEvent(ClickEvent.copyToClipboard(code))
                            .hoverEvent(HoverEvent.showText(Component.text("クリックでコピー"))))
                    .append(Component.text("  このコードを伝えると、だれでも対戦したり大会に出したりできます。",
                            NamedTextColor.GRAY)));
        });
    }

    /** キャンバスから取り出した作品と、数えた部位を受け取る。 */
    @FunctionalInterface
    private interface OwnFigure {
        void accept(CanvasSession session, CapturedFigure captured, Map<CorePart, Integer> parts);
    }

    /**
     * Checks in order that the player owns a canvas, that the scan returned at least one voxel,
     * and that progress.check accepts the canvas size with captured.materials().size() as the
     * block count. Only then is then called, with the unlocked parts counted from captured.raw().
     */
    private void captureOwn(Player player, OwnFigure then) {
        Optional<CanvasSession> canvas = canvases.findByOwner(player.getUniqueId());
        if (canvas.isEmpty()) {
            feedback.message(player, Component.text("キャンバスがありません。メニューの「アトリエに入る」で作れます。", NamedTextColor.RED));
            return;
        }
        CanvasSession session = canvas.get();
        scanner.capture(player, session, captured -> {
            if (captured.voxels().isEmpty()) {
                feedback.message(player, Component.text("キャンバスが空です。", NamedTextColor.YELLOW));
                return;
            }
            String denied = progress.check(player.getUniqueId(), session.bounds().size(), captured.materials().size());
            if (denied != null) {
                feedback.message(player, Component.text(denied, NamedTextColor.RED));
                return;
            }
            then.accept(session, captured, countParts(player, session, captured.raw()));
        });
    }

    private void withOwnFigure(Player player, Kind kind, Opponent opponent, Happening happening) {
        // Checked again on every entry because withOwnFigure is re-entered as the mode.leave
        // callback.
        if (inBattle(player)) {
            feedback.message(player, Component.text("もうバトル中です。", NamedTextColor.YELLOW));
            return;
        }
        // アトリエの中なら、出てからやり直す。
        if (mode.isActive(player)) {
            feedback.actionBar(player, Component.text("アトリエを出て闘技場へ向かいます…", NamedTextColor.AQUA));
            mode.leave(player, () -> withOwnFigure(player, kind, opponent, happening));
            return;
        }
        captureOwn(player, (session, captured, parts) -> {
            RkgkStatus status = RkgkStatus.from(captured.materials(), settings.catalog());
            // A null or blank label becomes the default name.
            String name = session.label() == null || session.label().isBlank() ? "ラクガキ" : session.label();
            Opponent own = new Opponent(name, captured.voxels(), session.bounds().size(),
                    1.0f, status, PartAbilities.endures(parts), parts, 0, false);
            // 読み込みのあいだに状況が変わっていることがあるので、始める前にもう一度確かめる。
            player.getScheduler().run(plugin, task -> {
                // The capture can finish after the player has logged out or started another
                // battle, so launch is skipped in either case; the check runs on the player's
                // scheduler, where launch then runs.
                if (!player.isOnline() || inBattle(player)) return;
                launch(player, new Session(kind, fighter(own), fighter(opponent), opponent, happening));
            }, null);
        });
    }

    /** キャンバスの部位マスのうち、解放済みの部位を数える。 */
    private Map<CorePart, Integer> countParts(Player player, CanvasSession session, List<FigureVoxel> solids) {
        // Voxel coordinates are relative to the canvas bounds, so they are shifted by the minimum
        // corner before the session is queried. Plain cells are skipped, and a role counts only
        // when its part is unlocked. Example: minimum (100, 64, 200) and voxel (2, 0, 3) check
        // cell (102, 64, 203).
        Map<CorePart, Integer> parts = new EnumMap<>(CorePart.class);
        CanvasBounds bounds = session.bounds();
        for (FigureVoxel voxel : solids) {
            int x = bounds.minX() + voxel.x();
            int y = bounds.minY() + voxel.y();
            int z = bounds.minZ() + voxel.z();
            if (session.isPlain(x, y, z)) continue;
            CorePart part = session.roleAt(x, y, z).orElse(null);
            if (part != null && progress.unlocked(player.getUniqueId(), part)) {
                parts.merge(part, 1, Integer::sum);
            }
        }
        return parts;
    }

    private static Fighter fighter(Opponent source) {
        // Copies the Opponent into a mutable Fighter; hp and maxHp stay 0 until applyHappening
        // fills them in during launch.
        var fighter = new Fighter();
        fighter.name = source.name();
        fighter.status = source.status();
        fighter.endures = source.endures();
        fighter.secondForm = source.secondForm();
        fighter.voxels = source.voxels();
        fighter.size = source.size();
        fighter.grow = source.grow();
        fighter.parts = source.parts();
        return fighter;
    }

    private void launch(Player player, Session session) {
        // Runs before any check, so the hook fires even when the arena is missing or busy and
        // launch returns.
        beforeBattle.accept(player);
        RakugakiAreas.Box box = areas.arenaFor(player.getUniqueId());
        World world = RakugakiAreas.worldOf(box);
        // worldOf yields null both when no arena box exists and when its world is not loaded; the
        // nested message tells these two cases apart from the busy case.
        if (world == null || areas.isBusy(player.getUniqueId())) {
            feedback.message(player, Component.text(box == null
                    ? "闘技場の場所がまだ決まっていません。/rkgk area pos1・pos2 で範囲を選んで、/rkgk area arena で決めてください。"
                    : world == null
                    ? "闘技場のワールド「" + box.world() + "」が読み込まれていません。"
                    : "闘技場の範囲を準備しています。少し待ってください。", NamedTextColor.RED));
            return;
        }

        // origin returns x, y and z as an array; 0.5 is added to x and z to stand on the centre of
        // the block.
        int[] rawOrigin = hall.origin(box);
        double cx = rawOrigin[0] + 0.5;
        double cz = rawOrigin[2] + 0.5;
        // 大会で既に預かっている人は、保存をやり直さない。
        boolean matchWithHeld = session.kind == Kind.MATCH && holding.contains(player.getUniqueId());
        // The snapshot is written before the inventory is cleared; if it cannot be saved, the
        // method returns before any session state is recorded, so nothing needs undoing.
        if (!matchWithHeld && !writeSnapshot(player)) {
            feedback.message(player, Component.text("持ち物を保存できなかったので、バトルを始められません。", NamedTextColor.RED));
            return;
        }
        // For a match the host is held, and each crowd member not already held is saved and held.
        // A member whose save fails stays unheld and keeps their items, but remains in the crowd.
        if (session.kind == Kind.MATCH) {
            holding.add(player.getUniqueId());
            for (Player cheering : session.crowd) {
                if (!holding.contains(cheering.getUniqueId()) && !writeSnapshot(cheering)) {
                    continue;
                }
                holding.add(cheering.getUniqueId());
                cheering.getScheduler().run(plugin, task -> cheering.getInventory().clear(), null);
            }
            for (Player member : everyone(player, session)) {
                // Pilots are registered only among the host and the online crowd, so choose can
                // route their clicks to chooseInMatch.
                if (pilotOf(session, member)) pilots.put(member.getUniqueId(), session);
            }
        }
        applyHappening(session);
        session.phase = BattlePhase.ENTERING;
        session.host = player;
        // The session is stored before the arena is built, so the build and teleport callbacks can
        // compare sessions.get with this session and stop if it was removed or replaced meanwhile.
        sessions.put(player.getUniqueId(), session);
        player.getInventory().clear();
        // 両者の間隔は、大きい方の作品に合わせて広げる。
        float summonScale = settings.summonScale();
        // Example: summonScale 0.25, ally size 16 with grow 1 gives 4, and enemy size 32 with grow
        // 1.5 gives 12. widest is 12, gap is max(arenaSpacing, 14), and the view sits at least gap
        // + 2 = 16 blocks along z from the centre.
        float widest = Math.max(session.ally.size * summonScale * session.ally.grow,
                session.enemy.size * summonScale * session.enemy.grow);
        int gap = Math.max(settings.arenaSpacing(), (int) Math.ceil(widest) + 2);
        int floorY = rawOrigin[1];
        // The view stands on the positive z side of the centre, one block above the floor, with
        // yaw 180 and a 10 degree downward pitch, looking back at fighters placed on the line z =
        // cz.
        session.view = new Location(world, cx, floorY + 1,
                cz + Math.max(settings.arenaViewDistance(), gap + 2), 180f, 10f);

        hall.build(world, rawOrigin[0], rawOrigin[1], rawOrigin[2],
                () -> player.getScheduler().run(plugin, task -> {
                    if (!player.isOnline() || sessions.get(player.getUniqueId()) != session) return;
                    // teleportAsync completes on its own, so the result is handled back on the
                    // player's scheduler, where the session is checked again.
                    player.teleportAsync(session.view).whenComplete((moved, error) -> player.getScheduler().run(plugin, after -> {
                        if (!player.isOnline() || sessions.get(player.getUniqueId()) != session) return;
                        // A failed teleport undoes launch: the session and the holding flag are
                        // removed and the snapshot is applied. Bars and displays are created only
                        // after a successful move, so this path has none to remove.
                        if (!Boolean.TRUE.equals(moved)) {
                            sessions.remove(player.getUniqueId());
                            holding.remove(player.getUniqueId());
                            applyFile(player, file(player.getUniqueId()), true);
                            feedback.message(player, Component.text("闘技場へ移動できなかったので、元に戻しました。", NamedTextColor.RED));
                            // A match that was not held lets its pilots go and reports null.
                            if (session.kind == Kind.MATCH) {
                                pilots.values().removeIf(held -> held == session);
                                if (session.onDone != null) session.onDone.accept(null);
                            }
                            return;
                        }
                        // In a match, a host who pilots neither side keeps their current game mode
                        // and watches through the camera.
                        if (session.kind != Kind.MATCH || pilotOf(session, player)) {
                            player.setGameMode(GameMode.ADVENTURE);
                        }
                        for (Player member : session.crowd) {
                            member.getScheduler().run(plugin, memberTask -> {
                                // Crowd members are moved to the same view with the same fixed
                                // time and clear weather as the host. Pilots among them switch to
                                // adventure inside releasing, first dropping a spectator target if
                                // they have one.
                                member.teleportAsync(session.view);
                                member.setPlayerTime(6000L, false);
                                member.setPlayerWeather(WeatherType.CLEAR);
                                if (pilotOf(session, member)) {
                                    releasing(member, () -> {
                                        if (member.getGameMode() == GameMode.SPECTATOR) member.setSpectatorTarget(null);
                                        member.setGameMode(GameMode.ADVENTURE);
                                    });
                                }
                            }, null);
                        }
                        player.setPlayerTime(6000L, false);
                        player.setPlayerWeather(WeatherType.CLEAR);
                        // Bars are opened before announce and spawnPair, so the boss bars and the
                        // sidebar already show full HP when the introduction appears.
                        openBars(player, session);
                        announce(player, session);
                        spawnPair(player, session, world, summonScale, gap, floorY + 1, cx, cz);
                    }, null));
                }, null));
    }

    /** ハプニングで能力を変え、両者のHPを満タンにする。 */
    private static void applyHappening(Session session) {
        // HALF cuts the ally to 60 percent HP and power; TWINS raises the enemy to 160 percent HP
        // and 125 percent power. Both sides then start at full HP. Example: ally HP 200 under HALF
        // becomes 120, with maxHp 120.
        switch (session.happening) {
            case HALF -> session.ally.status = scaled(session.ally.status, 0.6, 0.6);
            case TWINS -> session.enemy.status = scaled(session.enemy.status, 1.6, 1.25);
            default -> {
            }
        }
        session.ally.hp = session.ally.status.hp();
        session.ally.maxHp = session.ally.hp;
        session.enemy.hp = session.enemy.status.hp();
        session.enemy.maxHp = session.enemy.hp;
    }

    private static RkgkStatus scaled(RkgkStatus status, double hp, double power) {
        // Rounds each scaled value to the nearest integer and keeps speed, element and weight.
        // Example: HP 100, attack 40 and barrier 30 with (1.6, 1.25) give HP 160, attack 50 and
        // barrier 30; with (0.6, 0.6) the barrier becomes 18.
        return new RkgkStatus(
                (int) Math.round(status.hp() * hp),
                (int) Math.round(status.attack() * power),
                (int) Math.round(status.magic() * power),
                status.speed(),
                // バリアはHPが下がるときだけ同じ割合で下げる。
                (int) Math.round(status.barrier() * (hp < 1.0 ? hp : 1.0)),
                status.element(),
                status.weight()
        );
    }

    private void spawnPair(Player player, Session session, World world, float summonScale, int gap, double originY, double cx, double cz) {
        // The fighters stand on the line z = cz, gap blocks to either side of the centre. grand is
        // true for a boss floor or a second-form opponent and selects the dropped entrance, the
        // title and the longer wait.
        Location allySpot = new Location(world, cx - gap, originY, cz);
        Location enemySpot = new Location(world, cx + gap, originY, cz);
        boolean grand = session.opponent.boss() || session.opponent.secondForm();

        // Spawning runs on the region that owns the ally's chunk (a block coordinate shifted right
        // by 4 gives the chunk index); the same chunk is stored for later hologram updates and
        // display removal.
        plugin.getServer().getRegionScheduler().execute(plugin, world,
                allySpot.getBlockX() >> 4, allySpot.getBlockZ() >> 4, () -> {
                    // The session can close while this task waits in the queue, so nothing is
                    // spawned for a battle that has ended.
                    if (session.closed) return;
                    session.world = world;
                    session.holoChunkX = allySpot.getBlockX() >> 4;
                    session.holoChunkZ = allySpot.getBlockZ() >> 4;
                    // The two sides get opposite facing signs and different quarter turns, so they
                    // face each other; only the enemy's scale multiplies in its grow factor.
                    spawnFighter(session, session.ally, world, allySpot, 1f, summonScale, 3, 0f, true);
                    float enemyScale = summonScale * session.enemy.grow;
                    float enemyWidth = session.enemy.size * enemyScale;
                    // TWINS は相手を2体並べる(頭上表示は片方だけ)。
                    if (session.happening == Happening.TWINS) {
                        // Under TWINS the same Fighter is spawned twice, moved half the enemy
                        // width plus 0.6 to each side along z. Both Figures go into enemy.figures,
                        // so animations move both, but only the first gets the overhead display.
                        // Example: width 4 puts them 2.6 blocks either side.
                        spawnFighter(session, session.enemy, world,
                                enemySpot.clone().add(0, 0, -(enemyWidth / 2f + 0.6)), -1f, enemyScale, 1, 0f, true);
                        spawnFighter(session, session.enemy, world,
                                enemySpot.clone().add(0, 0, enemyWidth / 2f + 0.6), -1f, enemyScale, 1, 0f, false);
                    } else {
                        // A grand enemy's boxes start 12 blocks above their resting place, passed
                        // as the rise argument of spawnBatch.
                        spawnFighter(session, session.enemy, world, enemySpot, -1f, enemyScale, 1,
                                grand ? 12f : 0f, true);
                    }
                    // The camera rig is recorded among the displays, so removeDisplays deletes it
                    // together with the figures.
                    session.camera = BattleCamera.spawn(world, allySpot, enemySpot, this::mark);
                    session.displays.add(session.camera.rig().getUniqueId());

                    player.getScheduler().run(plugin, task -> {
                        if (session.closed) return;
                        // Delay before the first turn: 10 ticks by default, 40 for a match's wide
                        // shot, 50 for a grand entrance and 40 for a happening title; a grand
                        // enemy in a match replaces the 40 with 50.
                        long at = 10L;
                        if (session.kind == Kind.MATCH) {
                            // 操縦していない人はカメラで見る。
                            for (Player watcher : everyone(player, session)) {
                                if (!pilotOf(session, watcher)) watcher.getScheduler().run(plugin, t -> session.camera.attach(watcher), null);
                            }
                            session.camera.showWide(1);
                            at = 40L;
                        }
                        if (grand) {
                            for (BattleAnimator.Figure part : session.enemy.figures) {
                                animator.entrance(part, () -> session.closed);
                            }
                            // Outside matches the host is attached to the camera for the entrance;
                            // nextTurn detaches them before the first choice.
                            if (session.kind != Kind.MATCH) session.camera.attach(player);
                            session.camera.front(false, 1);
                            player.showTitle(Title.title(
                                    Component.text(session.enemy.name, NamedTextColor.DARK_RED, TextDecoration.BOLD),
                                    Component.text(session.opponent.secondForm()
                                            ? "バトルタワー最後の敵" : session.opponent.floor() + "層のボス", NamedTextColor.RED),
                                    Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(2500), Duration.ofMillis(500))));
                            if (session.opponent.secondForm()) {
                                player.playSound(player, org.bukkit.Sound.MUSIC_DISC_OTHERSIDE,
                                        org.bukkit.SoundCategory.RECORDS, 0.8f, 1.0f);
                            }
                            at = 50L;
                        } else if (session.happening != Happening.NONE) {
                            player.showTitle(Title.title(
                                    Component.text("ハプニング層！", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD),
                                    Component.text(session.happening.title() + " " + session.happening.detail(),
                                            NamedTextColor.YELLOW),
                                    Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(2500), Duration.ofMillis(500))));
                            player.playSound(player, org.bukkit.Sound.BLOCK_BELL_USE, 1.0f, 1.0f);
                            at = 40L;
                        }
                        player.getScheduler().runDelayed(plugin, ready -> nextTurn(player, session), null, at);
                    }, null);
                });
    }

    private void nextTurn(Player player, Session session) {
        // Stops if the battle has closed or this host now has a different session; chosen is
        // cleared so an old pick cannot be resolved again.
        if (session.closed || sessions.get(player.getUniqueId()) != session) return;
        session.chosen = null;

        if (session.kind == Kind.MATCH) {
            // In a match, each side without a present pilot gets an AI action at once; if both
            // sides are AI, the turn locks and resolves after 30 ticks without handing out items.
            session.camera.showWide(20);
            session.enemyChosen = null;
            // 操縦者がいない側は AI に任せる。
            Player ally = pilotHere(player, session, session.allyPilot);
            Player enemy = pilotHere(player, session, session.enemyPilot);
            if (ally == null) session.chosen = ai(session, session.ally, session.enemy);
            if (enemy == null) session.enemyChosen = ai(session, session.enemy, session.ally);
            if (session.chosen != null && session.enemyChosen != null) {
                session.phase = BattlePhase.LOCKED;
                player.getScheduler().runDelayed(plugin, task -> resolve(player), null, 30L);
                return;
            }
            session.phase = BattlePhase.CHOOSING;
            // Each present pilot receives their own side's hotbar on their own scheduler; a pilot
            // still in spectator mode is first returned to adventure and to the view.
            for (Player pilot : new Player[]{ally, enemy}) {
                if (pilot == null) continue;
                Fighter fighter = pilot.getUniqueId().equals(session.allyPilot) ? session.ally : session.enemy;
                pilot.getScheduler().run(plugin, task -> {
                    if (pilot.getGameMode() == GameMode.SPECTATOR) { // 観戦のままなら操縦できるよう戻す
                        releasing(pilot, () -> { pilot.setSpectatorTarget(null); pilot.setGameMode(GameMode.ADVENTURE); });
                        pilot.teleportAsync(session.view);
                    }
                    giveHotbar(pilot, fighter);
                    feedback.actionBar(pilot, Component.text("あなたの「" + fighter.name + "」の行動を選んでください（15秒）", NamedTextColor.AQUA));
                }, null);
            }
            // 時間切れになったら、まだ選んでいない側を AI が選ぶ。
            int turnId = ++session.turn;
            // turn was just incremented, and this 300-tick timer acts only if session.turn still
            // matches and the phase is CHOOSING. A timer from a turn that already resolved
            // therefore cannot fill in the next turn's choices. Example: turn 4's timer firing
            // during turn 5 sees 5 and returns.
            player.getScheduler().runDelayed(plugin, task -> {
                if (session.closed || session.turn != turnId || session.phase != BattlePhase.CHOOSING) return;
                if (session.chosen == null) session.chosen = ai(session, session.ally, session.enemy);
                if (session.enemyChosen == null) session.enemyChosen = ai(session, session.enemy, session.ally);
                session.phase = BattlePhase.LOCKED;
                resolve(player);
            }, null, 300L);
            return;
        }

        // A camera attached for a grand entrance is detached inside releasing, putting the host
        // back at the view before they pick an action.
        if (session.camera != null && session.camera.attached()) {
            releasing(player, () -> session.camera.detach(player, session.view));
        }
        session.phase = BattlePhase.CHOOSING;
        giveHotbar(player, session);
        if (session.kind == Kind.VIEWER) {
            // Voting opens with the enemy's previous action passed in, and the chat prompt names
            // it as not allowed; every online player except the host receives the prompt.
            session.votes.open(session.enemy.last);
            refreshVoteBar(session);
            Component prompt = Component.text("【視聴者投票】" + session.enemy.name + " の次の行動をチャットで！ ",
                    NamedTextColor.LIGHT_PURPLE)
                    .append(Component.text("1:こうげき 2:バリア 3:まほう 4:チャージ", NamedTextColor.WHITE))
                    .append(Component.text(session.enemy.last == null ? "" : "（" + session.enemy.last.shortName() + " は不可）", NamedTextColor.GRAY));
            for (Player watcher : Bukkit.getOnlinePlayers()) {
                if (watcher.equals(player)) continue;
                watcher.sendMessage(prompt);
            }
            feedback.actionBar(player, Component.text("視聴者が作戦会議中…！ あなたも行動を選んでください。", NamedTextColor.LIGHT_PURPLE));
        } else {
            feedback.actionBar(player, Component.text("行動を選んで、クリックで確定してください。", NamedTextColor.AQUA));
        }
    }

    /** ホットバーの行動アイテムで行動を選ぶ。 */
    public void choose(Player player, ItemStack item) {
        // Tournament pilots are routed first. A non-pilot whose session is a MATCH, or an item
        // without meta, gets no response.
        var session = pilots.get(player.getUniqueId());
        if (session != null && item != null && item.hasItemMeta()) {
            chooseInMatch(player, session, item);
            return;
        }
        var own = sessions.get(player.getUniqueId());
        if (own == null || own.kind == Kind.MATCH || item == null || !item.hasItemMeta()) return;
        // Clicks outside CHOOSING only show a waiting message, so a turn locks once even when
        // several items are clicked.
        if (own.phase != BattlePhase.CHOOSING) {
            feedback.actionBar(player, Component.text("相手の行動を待っています...", NamedTextColor.GRAY));
            return;
        }
        String id = item.getItemMeta().getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
        // The gray pane or the BLOCKED tag marks the action used last turn, which a fighter may
        // not repeat.
        if (item.getType() == Material.GRAY_STAINED_GLASS_PANE || "BLOCKED".equals(id)) {
            feedback.actionBar(player, Component.text("連続使用不可", NamedTextColor.GRAY));
            return;
        }
        BattleAction action;
        try {
            // A missing tag, or a name that is no BattleAction, ends the method silently, so
            // ordinary items do nothing.
            action = id == null ? null : BattleAction.valueOf(id);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        if (action == null || action == own.ally.last) return;

        // The turn is locked before resolve is scheduled, so later clicks are turned away. In a
        // viewer battle the wait is the rest of the vote time but at least 40 ticks. Example:
        // votes open for 150 ticks give max(40, 200 − 150) = 50 ticks, shown as 50 / 20 = 2
        // seconds by integer division.
        own.phase = BattlePhase.LOCKED;
        own.chosen = action;
        long resolveAfter = 40L;
        if (own.kind == Kind.VIEWER) {
            resolveAfter = Math.max(40L, VOTE_TICKS - own.votes.elapsedTicks());
            feedback.actionBar(player, Component.text("『" + action.shortName() + "』を選択！ 視聴者の投票を待っています…（" + resolveAfter / 20 + "秒）", NamedTextColor.GOLD));
        } else {
            feedback.actionBar(player, Component.text("『" + action.shortName() + "』を選択した！ 相手の行動を待っています...", NamedTextColor.GOLD));
        }
        player.getScheduler().runDelayed(plugin, task -> resolve(player), null, resolveAfter);
    }

    private void chooseInMatch(Player player, Session session, ItemStack item) {
        // The phase stays CHOOSING until both sides have chosen, so a pilot can click again and
        // replace their own earlier pick.
        if (session.phase != BattlePhase.CHOOSING) {
            feedback.actionBar(player, Component.text("相手の行動を待っています...", NamedTextColor.GRAY));
            return;
        }
        String id = item.getItemMeta().getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
        BattleAction action;
        try {
            // Unlike choose, an unknown or BLOCKED item shows the repeat message instead of
            // staying silent.
            action = id == null || "BLOCKED".equals(id) ? null : BattleAction.valueOf(id);
        } catch (IllegalArgumentException ignored) {
            action = null;
        }
        // The side is found by matching allyPilot; any other pilot is treated as the enemy side.
        boolean ally = player.getUniqueId().equals(session.allyPilot);
        Fighter fighter = ally ? session.ally : session.enemy;
        if (action == null || action == fighter.last) {
            feedback.actionBar(player, Component.text("連続使用不可", NamedTextColor.GRAY));
            return;
        }
        if (ally) session.chosen = action; else session.enemyChosen = action;
        feedback.actionBar(player, Component.text("『" + action.shortName() + "』を選択！ 相手を待っています…", NamedTextColor.GOLD));
        // 両者がそろったら、進行役のスケジューラで解決する。
        if (session.chosen != null && session.enemyChosen != null && session.phase == BattlePhase.CHOOSING) {
            // The phase check lets only the choice that completes the pair lock the turn. resolve
            // is queued on the host's scheduler because sessions are keyed by the host.
            session.phase = BattlePhase.LOCKED;
            Player host = session.host;
            if (host != null) host.getScheduler().runDelayed(plugin, task -> resolve(host), null, 20L);
        }
    }

    /** チャットでの投票を受け付ける。どこかで数えられたら true。 */
    public boolean vote(Player voter, String text) {
        // Text that does not parse as an action returns false, so the chat line is not treated as
        // a vote.
        BattleAction action = ViewerVotes.parse(text);
        if (action == null) return false;
        boolean counted = false;
        for (var entry : sessions.entrySet()) {
            Session session = entry.getValue();
            // A vote goes to every viewer session with open voting except the voter's own, so one
            // chat line can count in several battles. counted becomes true even when cast rejects
            // the vote, and the rejection reason is shown on the action bar.
            if (session.kind != Kind.VIEWER || entry.getKey().equals(voter.getUniqueId()) || !session.votes.isOpen()) continue;
            counted = true;
            String rejected = session.votes.cast(voter.getUniqueId(), action);
            feedback.actionBar(voter,
                    rejected == null
                            ? Component.text("『" + action.shortName() + "』に投票しました！", NamedTextColor.LIGHT_PURPLE)
                            : Component.text(rejected, NamedTextColor.RED));
            refreshVoteBar(session);
        }
        return counted;
    }

    private void resolve(Player player) {
        Session session = sessions.get(player.getUniqueId());
        // Only a LOCKED session with an ally choice goes on, and the phase moves to ANIMATING at
        // once, so extra scheduled calls for the same lock return here.
        if (session == null || session.phase != BattlePhase.LOCKED || session.chosen == null) return;
        session.phase = BattlePhase.ANIMATING;

        // 視聴者バトルは相手の行動を投票で決める。
        BattleAction allyAction = session.chosen;
        BattleAction enemyAction = null;
        // Voting closes when the turn resolves, and the tally line goes to the whole server.
        if (session.kind == Kind.VIEWER) {
            session.votes.close();
            enemyAction = session.votes.winner();
            int cast = session.votes.total();
            Component tally = cast == 0
                    ? Component.text("投票が無かったので、敵は自分で考えた！", NamedTextColor.GRAY)
                    : Component.text("視聴者 " + cast + " 票の結果 →『" + enemyAction.shortName() + "』！", NamedTextColor.LIGHT_PURPLE);
            Bukkit.broadcast(tally);
            refreshVoteBar(session);
        }
        // Enemy action order: the viewer vote winner; in a match, the enemy pilot's or the AI's
        // pick; and if it is still null, ai chooses.
        if (session.kind == Kind.MATCH && session.enemyChosen != null) enemyAction = session.enemyChosen;
        if (enemyAction == null) enemyAction = ai(session, session.enemy, session.ally);

        // The HP values from before judging let animate tell which side actually lost HP this
        // turn.
        int allyBefore = session.ally.hp;
        int enemyBefore = session.enemy.hp;

        Outcome outcome = judge(session, allyAction, enemyAction);

        animate(player, session, outcome, allyBefore, enemyBefore);

        // The same title, action-bar detail and chat summary go to the host and the online crowd.
        Component duel = Component.text(allyAction.label(), allyAction.color())
                .append(Component.text(" VS ", NamedTextColor.WHITE))
                .append(Component.text(enemyAction.label(), enemyAction.color()));
        Title title = outcome.special() != null
                ? Title.title(
                Component.text("必殺！ " + outcome.special(), NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.text(outcome.verdict(), outcome.color()),
                Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(2200), Duration.ofMillis(400))
        )
                : Title.title(
                duel, Component.text(outcome.verdict(), outcome.color()),
                Title.Times.times(Duration.ofMillis(500), Duration.ofMillis(2000), Duration.ofMillis(500))
        );
        Component summary = duel.append(Component.text("  " + outcome.verdict(), outcome.color()))
                .append(Component.text("  ")).append(outcome.detail());
        for (Player watcher : everyone(player, session)) {
            watcher.showTitle(title);
            feedback.actionBar(watcher, outcome.detail());
            watcher.sendMessage(summary);
        }

        // Actions are stored as last only after judging, so the no-repeat rule starts with the
        // next turn and the sidebar shows them as blocked.
        session.ally.last = allyAction;
        session.enemy.last = enemyAction;
        refreshBars(session);
        refreshHolograms(session);

        // 第2形態へ変わるときは、その演出の分だけ次の進行を遅らせる。
        long resolveAfter = outcome.special() != null ? TURN_TICKS + 15L : TURN_TICKS;
        // Example: a special move that also brings out a second form gives 40 + 15 + 20 = 75 ticks
        // before the next turn; the transform animation starts 20 ticks after this resolve.
        long cueAfter;
        if (session.transforming != null) {
            Fighter changed = session.transforming;
            // transforming is cleared here, so the next turn does not play the change again.
            session.transforming = null;
            resolveAfter += 20L;
            cueAfter = resolveAfter;
            player.getScheduler().runDelayed(plugin, task -> {
                if (session.closed) return;
                for (BattleAnimator.Figure figure : changed.figures) animator.transform(figure, () -> session.closed);
                player.showTitle(Title.title(
                        Component.text("第2形態！", NamedTextColor.DARK_RED, TextDecoration.BOLD),
                        Component.text(changed.name + " が本気を出した！", NamedTextColor.RED),
                        Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(2000), Duration.ofMillis(400))
                ));
            }, null, 20L);
        } else {
            cueAfter = resolveAfter;
        }

        // With both sides alive the next turn is queued; otherwise the battle ends.
        if (session.ally.hp > 0 && session.enemy.hp > 0) {
            player.getScheduler().runDelayed(plugin, task -> nextTurn(player, session), null, cueAfter);
            return;
        }

        // 決着。
        boolean allyWon = session.enemy.hp <= 0 && session.ally.hp > 0;
        // The finale starts 16 ticks before the normal gap and finish runs 60 ticks after it; with
        // 40 ticks that is 24 and 100. allyWon is false whenever the ally is at 0 HP, including a
        // turn where both sides reach 0.
        player.getScheduler().runDelayed(plugin, task -> finale(player, session, allyWon), null, resolveAfter - 16);
        player.getScheduler().runDelayed(plugin, task -> finish(player, allyWon), null, resolveAfter + 60L);
    }

    /** 決着の演出と結果のタイトル。 */
    private void finale(Player player, Session session, boolean allyWon) {
        // Returns when close has already run, for example after end or abandon during the delay.
        if (session.closed) return;
        Fighter winner = allyWon ? session.ally : session.enemy;
        Fighter loser = allyWon ? session.enemy : session.ally;
        animator.finale(winner.figures, loser.figures, () -> session.closed);
        // 大会の対戦者以外は、カメラで決着を見せる。
        for (Player watcher : everyone(player, session)) {
            // Match pilots keep their own view; every other watcher is attached to the camera,
            // which front then turns toward the winning side.
            if (session.kind == Kind.MATCH && pilotOf(session, watcher)) continue;
            watcher.getScheduler().run(plugin, task -> session.camera.attach(watcher), null);
        }
        session.camera.front(allyWon, 20);
        // The headline depends on the kind: the tower shows the floor on a win, a match names the
        // winner, and the other kinds show win or loss; a match headline is gold either way.
        String headline = switch (session.kind) {
            case TOWER -> allyWon ? session.opponent.floor() + "層 突破！" : "負けてしまった…";
            case MATCH -> "勝者 " + winner.name;
            default -> allyWon ? "勝利！" : "敗北…";
        };
        Title over = Title.title(
                Component.text(headline, allyWon || session.kind == Kind.MATCH ? NamedTextColor.GOLD : NamedTextColor.RED, TextDecoration.BOLD),
                Component.text(winner.name + " の勝ち！", NamedTextColor.YELLOW),
                Title.Times.times(Duration.ofMillis(300), Duration.ofMillis(2500), Duration.ofMillis(500))
        );
        for (Player watcher : everyone(player, session)) watcher.showTitle(over);
    }

    /** このターンの結果に合わせてアニメーションを流す。 */
    private void animate(Player player, Session session, Outcome outcome, int allyBefore, int enemyBefore) {
        // winners follow the sign of edge and are empty on a tie. hurt is the ally if its HP
        // dropped, otherwise the enemy if its HP dropped, so when a barrier leak costs both sides
        // HP, only the ally is treated as hurt.
        List<BattleAnimator.Figure> winners = outcome.edge() > 0 ? session.ally.figures
                : outcome.edge() < 0 ? session.enemy.figures : List.of();
        List<BattleAnimator.Figure> hurt = session.ally.hp < allyBefore ? session.ally.figures
                : session.enemy.hp < enemyBefore ? session.enemy.figures : List.of();
        // A special move brings every non-pilot watcher to the camera for a close-up on the
        // winner's side and plays the special animation in place of the normal one.
        if (outcome.special() != null) {
            // 必殺技は大会の対戦者以外をカメラで寄せて見せる。
            for (Player watcher : everyone(player, session)) {
                if (session.kind == Kind.MATCH && pilotOf(session, watcher)) continue;
                watcher.getScheduler().run(plugin, task -> session.camera.attach(watcher), null);
            }
            session.camera.closeUp(outcome.edge() > 0, 8);
            animator.special(winners, outcome.winnerAction(), hurt, () -> session.closed);
            return;
        }
        if (session.kind == Kind.MATCH && outcome.edge() != 0) {
            session.camera.closeUp(outcome.edge() > 0, 12);
        }
        if (outcome.winnerAction() == null) return; // あいこはアニメなし
        // Entities created by play are added to displays, so they are removed together with the
        // battle.
        animator.play(winners, outcome.winnerAction(), hurt, () -> session.closed, session.displays::add);
    }

    // ---- 内部 --------------------------------------------------------------------

    /** AI の行動選び。ときどき相手の手を読み、有利な手を選ぶ。タワーでは層が上がるほどよく読む。 */
    private static BattleAction ai(Session session, Fighter self, Fighter other) {
        // self.last is never among the candidates. The chance to read the other side is min(0.5,
        // floor / 200) in the tower and 0.25 otherwise; floor 40 gives 0.2, and floors from 100 up
        // give 0.5.
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        List<BattleAction> candidates = new ArrayList<>();
        for (BattleAction a : BattleAction.values()) if (a != self.last) candidates.add(a);
        double reading = session.kind == Kind.TOWER ? Math.min(0.5, session.opponent.floor() / 200.0) : 0.25;
        if (rng.nextDouble() >= reading) return candidates.get(rng.nextInt(candidates.size()));
        // When reading, each candidate scores the sum of versus against every action the other
        // side may still use, and a random one of the highest-scoring candidates is returned.
        // Example: if the other side used MAGIC last turn, MAGIC is left out of the sum.
        List<BattleAction> best = new ArrayList<>();
        int bestScore = Integer.MIN_VALUE;
        for (BattleAction mine : candidates) {
            int score = 0;
            for (BattleAction theirs : BattleAction.values()) {
                if (theirs == other.last) continue;
                score += mine.versus(theirs);
            }
            if (score > bestScore) {
                bestScore = score;
                best.clear();
            }
            if (score == bestScore) best.add(mine);
        }
        return best.get(rng.nextInt(best.size()));
    }

    private Outcome judge(Session session, BattleAction allyMove, BattleAction enemyMove) {
        Fighter ally = session.ally;
        Fighter enemy = session.enemy;
        // The charge states from before this turn are passed to strike, so charging this turn only
        // boosts a later attack or magic, which then clears the flag.
        boolean allyWasCharged = ally.charged;
        boolean enemyWasCharged = enemy.charged;
        if (allyMove == BattleAction.CHARGE) ally.charged = true;
        if (enemyMove == BattleAction.CHARGE) enemy.charged = true;

        // On a tie in versus, a side with legs beats one without; otherwise the faster side wins,
        // and equal speed leaves a true tie with no damage.
        int edge = allyMove.versus(enemyMove);
        if (edge == 0) {
            // 互角なら、足の部位を持つ側、次に速い側が勝つ。
            boolean allyLegs = has(ally, CorePart.CORE_LEG);
            boolean enemyLegs = has(enemy, CorePart.CORE_LEG);
            edge = allyLegs != enemyLegs ? (allyLegs ? 1 : -1)
                    : Integer.compare(ally.status.speed(), enemy.status.speed());
        }

        // チャージは攻撃か魔法を出すと消える。
        if (allyMove == BattleAction.ATTACK || allyMove == BattleAction.MAGIC) ally.charged = false;
        if (enemyMove == BattleAction.ATTACK || enemyMove == BattleAction.MAGIC) enemy.charged = false;

        Outcome result;
        if (edge > 0) {
            result = strike(session, true, allyMove, enemyMove, allyWasCharged, enemyWasCharged);
        } else if (edge < 0) {
            result = strike(session, false, enemyMove, allyMove, enemyWasCharged, allyWasCharged);
        } else {
            result = new Outcome("あいこ！", NamedTextColor.GRAY, Component.text("ダメージはない。", NamedTextColor.GRAY), 0, null, null);
        }

        // チャージの報告と、からだの部位による回復。
        Component detail = result.detail();
        // Charge notes are appended after the strike detail. Each living fighter with the body
        // part and below max HP then regains 5 percent of maxHp, at least 1. Example: maxHp 150
        // regains round(7.5) = 8. This runs after damage, so a fighter hit this turn can still
        // recover.
        if (allyMove == BattleAction.CHARGE) detail = detail.append(Component.text(" " + ally.name + " はチャージ完了！", NamedTextColor.GOLD));
        if (enemyMove == BattleAction.CHARGE) detail = detail.append(Component.text(" " + enemy.name + " はチャージ完了！", NamedTextColor.GOLD));
        for (Fighter fighter : List.of(ally, enemy)) {
            if (!has(fighter, CorePart.CORE_BODY) || fighter.hp <= 0 || fighter.hp >= fighter.maxHp) continue;
            int regain = Math.max(1, (int) Math.round(fighter.maxHp * 0.05));
            fighter.hp = Math.min(fighter.maxHp, fighter.hp + regain);
            detail = detail.append(Component.text(" " + fighter.name + " はからだで " + regain + " 回復。", NamedTextColor.GREEN));
        }
        // The Outcome is rebuilt only to carry the extended detail; every other field comes from
        // the strike result.
        return new Outcome(result.verdict(), result.color(), detail, result.edge(), result.winnerAction(), result.special());
    }

    /** 勝った側の行動で、ダメージと説明を決める。 */
    private Outcome strike(Session session, boolean allyWon, BattleAction action, BattleAction counter,
                           boolean actionBoosted, boolean counterBoosted) {
        // action is the winner's move and counter the loser's; the boosted flags are each side's
        // charge state from before the turn.
        int edge = allyWon ? 1 : -1;
        Fighter winner = allyWon ? session.ally : session.enemy;
        Fighter loser = allyWon ? session.enemy : session.ally;
        String verdict = winner.name + " の" + action.shortName() + "の勝ち！";

        // バリア同士は、速い方の体当たりになる。
        if (action == BattleAction.BARRIER && counter == BattleAction.BARRIER) {
            // Barrier against barrier: the power is speed × 12, raised by up to double for the
            // speed gap. Example: speeds 15 and 5 give gap 10 and 15 × 12 × 1.5 = 270. A slower
            // winner, chosen by legs, has gap 0 and deals speed × 12.
            int gap = Math.max(0, winner.status.speed() - loser.status.speed());
            int power = (int) Math.round(winner.status.speed() * 12 * (1 + Math.min(1.0, gap / 20.0)));
            Component detail = Component.text("バリアの押し合い！ すばやい " + winner.name + " の体当たりで " + loser.name + " に " + power + " のダメージ！", NamedTextColor.AQUA);
            return new Outcome(verdict, action.color(), detail.append(damage(session, loser, power)), edge, action, null);
        }
        // バリアが魔法を跳ね返し、防ぎきれない分はバリア側も受ける。
        if (action == BattleAction.BARRIER && counter == BattleAction.MAGIC) {
            // Barrier against magic: the barrier blocks up to its own value of the loser's magic,
            // sends the blocked part back with at least 10, and the winner takes the rest.
            // Example: magic 80 against barrier 50 blocks 50, rebounds 50 and leaks 30; magic 5
            // rebounds 10 with no leak.
            int cast = counter.power(loser.status, counterBoosted);
            int blocked = Math.min(cast, winner.status.barrier());
            int leak = cast - blocked;
            int rebound = Math.max(10, blocked);
            Component detail = Component.text("まほうを跳ね返した！ " + loser.name + " に " + rebound + " のダメージ！", NamedTextColor.AQUA)
                    .append(damage(session, loser, rebound));
            if (leak > 0) {
                detail = detail.append(Component.text(" " + winner.name + " も防ぎきれず " + leak + " のダメージ！", NamedTextColor.YELLOW))
                        .append(damage(session, winner, leak));
            }
            return new Outcome(verdict, action.color(), detail, edge, action, null);
        }
        if (action == BattleAction.BARRIER) {
            // Barrier against any other move: the winning barrier side itself takes the amount by
            // which the loser's move exceeds the barrier, at least 10 if anything gets through.
            // Example: 70 against barrier 50 costs 20, 55 costs 10 and 45 costs nothing.
            int raw = counter.power(loser.status, counterBoosted);
            int damage = Math.max(0, raw - winner.status.barrier());
            if (damage == 0) {
                return new Outcome(verdict, action.color(), Component.text("攻撃を弾いた！", NamedTextColor.AQUA), edge, action, null);
            }
            damage = Math.max(10, damage);
            Component detail = Component.text(winner.name + " は防ぎきれず " + damage + " のダメージ！", NamedTextColor.YELLOW);
            return new Outcome(verdict, action.color(), detail.append(damage(session, winner, damage)), edge, action, null);
        }

        // REVERSE のハプニングでは属性の相性が逆になる。
        double advantage = winner.status.element().against(loser.status.element());
        // REVERSE swaps the element multiplier: an advantage above 1 becomes 0.75, one below 1
        // becomes 1.5, and 1 stays 1.
        if (session.happening == Happening.REVERSE) {
            advantage = advantage > 1.0 ? 0.75 : advantage < 1.0 ? 1.5 : 1.0;
        }
        // Example: power 60 with advantage 1.5 gives raw 90. The element multiplier applies only
        // here, not in the barrier branches above.
        int raw = (int) Math.round(action.power(winner.status, actionBoosted) * advantage);
        // チャージしてからの攻撃・魔法は必殺技になる。
        String special = actionBoosted && (action == BattleAction.ATTACK || action == BattleAction.MAGIC)
                ? SpecialMoves.name(action, winner.status.element()) : null;

        // はねの部位は一定の確率でかわす。
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // A winged loser dodges with a 20 percent chance; the Outcome returned carries no special
        // name and deals no damage, even for a charged special.
        if (has(loser, CorePart.CORE_WING) && rng.nextDouble() < 0.20) {
            return new Outcome(verdict, action.color(), Component.text(loser.name + " は、はねでひらりとかわした！", NamedTextColor.AQUA), edge, action, null);
        }

        Component bonus = Component.empty();
        // つのの部位は必殺技のダメージを半分にする。
        if (special != null && has(loser, CorePart.CORE_HORN)) {
            // Horns halve only special moves, keeping at least 1; example: raw 91 becomes 45.
            raw = Math.max(1, raw / 2);
            bonus = bonus.append(Component.text(" かたい体で半分に！", NamedTextColor.GRAY));
        }
        // うでの部位は、こうげきで一定の確率で追加ダメージを与える。
        if (action == BattleAction.ATTACK && has(winner, CorePart.CORE_ARM) && rng.nextDouble() < 0.25) {
            // Arms add half of raw, at least 1, to an attack with a 25 percent chance, after any
            // horn halving. Example: 45 gains 22 and deals 67.
            int add = Math.max(1, raw / 2);
            raw += add;
            bonus = bonus.append(Component.text(" うでで連続こうげき！（+" + add + "）", NamedTextColor.GOLD));
        }

        // The damage text is green when the ally dealt it and red when the ally received it.
        Component detail = Component.text(loser.name + " に " + raw + " のダメージ！", allyWon ? NamedTextColor.GREEN : NamedTextColor.RED).append(bonus);
        if (advantage > 1.0) detail = detail.append(Component.text(" こうかはばつぐんだ！", NamedTextColor.GOLD));
        else if (advantage < 1.0) detail = detail.append(Component.text(" いまひとつのようだ…", NamedTextColor.GRAY));

        return new Outcome(verdict, action.color(), detail.append(damage(session, loser, raw)), edge, action, special);
    }

    private static boolean has(Fighter fighter, CorePart part) {
        // A fighter without a parts map counts as having no parts.
        return fighter.parts != null && fighter.parts.getOrDefault(part, 0) > 0;
    }

    /** ダメージを与える。倒れるところなら、第2形態への変身か、あたまの部位の踏みとどまりを先に使う。 */
    private static Component damage(Session session, Fighter target, int amount) {
        // Lethal damage is checked against the second form first and the head's endure second;
        // each works once and cancels the whole hit. The second form resets HP to maxHp and raises
        // attack and magic by 20 percent with HP scale 1.0; endure leaves 1 HP. Example: HP 30
        // taking 30 counts as lethal.
        if (target.hp - amount <= 0 && target.secondForm) {
            target.secondForm = false;
            target.status = scaled(target.status, 1.0, 1.20);
            target.hp = target.maxHp;
            // transforming tells resolve to lengthen the delay and play the transform animation.
            session.transforming = target;
            return Component.text(" …しかし " + target.name + " は第2形態で復活した！", NamedTextColor.DARK_RED);
        }
        if (target.hp - amount <= 0 && target.endures) {
            target.endures = false;
            target.hp = 1;
            return Component.text(" " + target.name + " はあたまの力で踏みとどまった！", NamedTextColor.GOLD);
        }
        // Other damage is clamped so HP never goes below 0.
        target.hp = Math.max(0, target.hp - amount);
        return Component.empty();
    }

    private void finish(Player player, boolean allyWon) {
        // Removing the session first makes finish run at most once per battle; a session already
        // removed by end or abandon returns here.
        Session session = sessions.remove(player.getUniqueId());
        if (session == null) return;
        close(player, session);

        // A match restores no one. Crowd members lose their pilot entries only if they still point
        // at this session, their inventories are cleared and spectator targets dropped, and onDone
        // receives whether the left side won. Snapshots stay until releaseHost or releaseAll.
        if (session.kind == Kind.MATCH) {
            // 大会は持ち物を戻さず、結果だけを渡す。
            for (Player watcher : session.crowd) {
                pilots.remove(watcher.getUniqueId(), session);
                watcher.getScheduler().run(plugin, task -> {
                    watcher.getInventory().clear();
                    if (watcher.getGameMode() == GameMode.SPECTATOR) releasing(watcher, () -> watcher.setSpectatorTarget(null));
                }, null);
            }
            pilots.remove(player.getUniqueId(), session);
            if (session.onDone != null) session.onDone.accept(allyWon);
            return;
        }
        // Other kinds restore the host's snapshot, including the saved location, and stop the
        // music started for a second-form opponent.
        applyFile(player, file(player.getUniqueId()), true);
        player.stopSound(org.bukkit.Sound.MUSIC_DISC_OTHERSIDE, org.bukkit.SoundCategory.RECORDS);
        switch (session.kind) {
            case TOWER -> towerResult(player, session, allyWon);
            case CODE -> feedback.message(player, Component.text(
                    allyWon ? "勝利！ 元の場所へ戻った。" : "敗北… 元の場所へ戻った。",
                    allyWon ? NamedTextColor.GOLD : NamedTextColor.RED));
            case VIEWER -> Bukkit.broadcast(Component.text(allyWon
                    ? "視聴者バトル: " + session.ally.name + " の勝ち！ 配信者の勝利！"
                    : "視聴者バトル: " + session.enemy.name + " の勝ち！ 視聴者の作戦勝ち！", NamedTextColor.LIGHT_PURPLE));
            case MATCH -> {
            }
        }
    }

    private void towerResult(Player player, Session session, boolean allyWon) {
        Opponent opponent = session.opponent;
        if (!allyWon) {
            feedback.message(player, Component.text(
                    opponent.floor() + "層で負けてしまった… メニューから同じ層にもう一度挑めます。", NamedTextColor.RED));
            return;
        }
        // newClear is computed before recordWin raises the cleared floor. Example: cleared 12 and
        // a win on 13 is new and earns a reward; a win on 10 is not.
        boolean newClear = opponent.floor() > progress.cleared(player.getUniqueId());
        List<String> gained = progress.recordWin(player.getUniqueId(), opponent.floor());
        // The canvas limit is synchronised after recordWin, so unlocks from this win take effect.
        canvases.syncLimit(player.getUniqueId());
        // The top-floor message appears only when a win at or above TOP_FLOOR produced unlock
        // lines; otherwise the next floor is named.
        if (opponent.floor() >= TowerProgress.TOP_FLOOR && !gained.isEmpty()) {
            feedback.message(player, Component.text("★ バトルタワー 100層 制覇！ おめでとう！ ★", NamedTextColor.GOLD));
            Bukkit.broadcast(Component.text("★ " + player.getName() + " がバトルタワー 100層を制覇した！ ★", NamedTextColor.GOLD));
        } else {
            feedback.message(player, Component.text(opponent.floor() + "層 突破！ 次は "
                    + progress.nextFloor(player.getUniqueId()) + "層です。", NamedTextColor.GOLD));
        }
        for (String line : gained) {
            feedback.message(player, Component.text("  ＋ " + line, NamedTextColor.YELLOW));
        }
        // 報酬は初めて突破した層だけ。
        if (newClear) rewards.give(player, opponent.floor());
    }

    private void end(Player player) {
        // Restores from the snapshot and clears the holding flag even when no session existed.
        Session session = sessions.remove(player.getUniqueId());
        if (session != null) close(player, session);
        holding.remove(player.getUniqueId());
        applyFile(player, file(player.getUniqueId()), true);
        player.stopSound(org.bukkit.Sound.MUSIC_DISC_OTHERSIDE, org.bukkit.SoundCategory.RECORDS);
        feedback.message(player, Component.text("バトルを中断して、元の場所へ戻しました。", NamedTextColor.GREEN));
    }

    /** バトルを片付けて持ち物を消す。持ち物と場所は戻さない。 */
    public void abandon(Player player) {
        // abandon leaves the snapshot file in place, so restoreIfSaved can still return the items
        // and location later. A match's pilots are let go with it.
        Session session = sessions.remove(player.getUniqueId());
        // holding is cleared before the null check, so a held player without a session is dropped
        // from holding as well.
        holding.remove(player.getUniqueId());
        if (session == null) return;
        pilots.values().removeIf(held -> held == session);
        close(player, session);
        player.getInventory().clear();
    }

    private void close(Player player, Session session) {
        // closed is set first; scheduled spawn batches, turns, finales and animation callbacks
        // check it and stop.
        session.closed = true;
        session.votes.close();
        // A spectating player's camera target is dropped inside releasing, with cameraLocked
        // reading false meanwhile.
        if (player.getGameMode() == GameMode.SPECTATOR) releasing(player, () -> player.setSpectatorTarget(null));
        closeBars(session);
        removeDisplays(session);
    }

    /** 保存が残っていて、バトル中でなければ元に戻す。 */
    public void restoreIfSaved(Player player) {
        File file = file(player.getUniqueId());
        // Nothing happens while the player is in a battle, so a running battle's file is never
        // applied early.
        if (!file.exists() || inBattle(player)) return;
        applyFile(player, file, true);
        feedback.message(player, Component.text("中断したバトルの持ち物と場所を戻しました。", NamedTextColor.GREEN));
    }

    public void shutdown() {
        stopping = true; // 表示物の片付けをその場で済ませる
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players with neither a battle nor a snapshot file are skipped; everyone else, held
            // tournament players included, has their session closed and snapshot applied on the
            // calling thread.
            if (!inBattle(player) && !file(player.getUniqueId()).exists()) continue;
            Session session = sessions.remove(player.getUniqueId());
            holding.remove(player.getUniqueId());
            if (session != null) close(player, session);
            applyFile(player, file(player.getUniqueId()), true);
        }
    }

    /** バトルの始まりに、対戦カードと相性などを知らせる。 */
    private void announce(Player player, Session session) {
        // Labels the battle by kind; a match without a title falls back to the tournament label.
        String where = switch (session.kind) {
            case TOWER -> "バトルタワー " + session.opponent.floor() + "層";
            case CODE -> "コード対戦";
            case VIEWER -> "視聴者バトル";
            case MATCH -> session.title == null ? "大会" : session.title;
        };
        List<Component> lines = new ArrayList<>();
        lines.add(Component.text("━━ " + where + " ━━", NamedTextColor.GOLD));
        lines.add(Component.text(session.ally.name + "（", NamedTextColor.WHITE)
                .append(Component.text(session.ally.status.element().label(), session.ally.status.element().color()))
                .append(Component.text("） VS " + session.enemy.name + "（", NamedTextColor.WHITE))
                .append(Component.text(session.enemy.status.element().label(), session.enemy.status.element().color()))
                .append(Component.text("）", NamedTextColor.WHITE)));
        for (Fighter fighter : List.of(session.ally, session.enemy)) {
            // A fighter without voxels gets no FigureReview line.
            if (fighter.voxels.isEmpty()) continue;
            List<String> review = FigureReview.of(fighter.voxels, fighter.status, fighter.parts);
            lines.add(Component.text(" " + fighter.name + ": " + String.join(" / ", review), NamedTextColor.GRAY));
        }
        // The ally's advantage is computed as in strike, including the REVERSE swap, so the
        // announced 1.5 or 0.75 matches the damage rule.
        double advantage = session.ally.status.element().against(session.enemy.status.element());
        if (session.happening == Happening.REVERSE) {
            advantage = advantage > 1.0 ? 0.75 : advantage < 1.0 ? 1.5 : 1.0;
        }
        // 大会では相性と踏みとどまりの案内を出さない。
        if (session.kind != Kind.MATCH) {
            if (advantage > 1.0) lines.add(Component.text("相性は有利！ こちらの攻撃が 1.5 倍。", NamedTextColor.GREEN));
            else if (advantage < 1.0) lines.add(Component.text("相性は不利… こちらの攻撃は 0.75 倍。", NamedTextColor.RED));
            if (session.ally.endures) lines.add(Component.text("あたまの力で、一度だけ HP1 で踏みとどまる。", NamedTextColor.AQUA));
        }
        if (session.happening != Happening.NONE) {
            lines.add(Component.text("ハプニング: " + session.happening.title() + " " + session.happening.detail(),
                    NamedTextColor.LIGHT_PURPLE));
        }
        // 大会と視聴者バトルは全員に知らせる。
        boolean broadcast = session.kind == Kind.MATCH || session.kind == Kind.VIEWER;
        for (Component line : lines) {
            // Match and viewer introductions are broadcast to the whole server; tower and code
            // battles go only to the host.
            if (broadcast) Bukkit.broadcast(line); else player.sendMessage(line);
        }
    }

    // ---- どうぐ ------------------------------------------------------------------

    private void giveHotbar(Player player, Session session) {
        // A non-match battle shows the ally's actions; match pilots get their own side through
        // giveHotbar(Player, Fighter).
        giveHotbar(player, session.ally);
    }

    private void giveHotbar(Player player, Fighter fighter) {
        // Each action is placed at its own slot; the action used last becomes a gray pane tagged
        // BLOCKED, which choose and chooseInMatch reject.
        player.getInventory().clear();
        for (BattleAction action : BattleAction.values()) {
            boolean blocked = action == fighter.last;
            var item = new ItemStack(blocked ? Material.GRAY_STAINED_GLASS_PANE : action.material());
            var meta = item.getItemMeta();
            meta.displayName(Component.text(blocked ? "✖ 連続使用不可" : action.label()));
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING,
                    blocked ? "BLOCKED" : action.name());
            if (!blocked) meta.setUnbreakable(true);
            item.setItemMeta(meta);
            player.getInventory().setItem(action.slot(), item);
        }
        // 前回の行動が0番なら、手に持つ位置を1番にずらす。
        int held = fighter.last != null && fighter.last.slot() == 0 ? 1 : 0;
        player.getInventory().setHeldItemSlot(held);
    }

    // ---- バー --------------------------------------------------------------------

    private void openBars(Player player, Session session) {
        // Both boss bars use 10 segments and go to the host and the crowd; sidebar viewers are
        // recorded so closeBars can tell who still sees this board.
        session.enemyBar = Bukkit.createBossBar(session.enemy.name, BarColor.PURPLE, BarStyle.SEGMENTED_10);
        session.allyBar = Bukkit.createBossBar(session.ally.name, BarColor.GREEN, BarStyle.SEGMENTED_10);
        session.allyBar.addPlayer(player);
        session.enemyBar.addPlayer(player);
        for (Player watcher : session.crowd) {
            session.allyBar.addPlayer(watcher);
            session.enemyBar.addPlayer(watcher);
        }
        session.board = createBoard();
        for (Player watcher : everyone(player, session)) {
            session.boardViewers.add(watcher);
            watcher.setScoreboard(session.board);
        }
        if (session.kind == Kind.VIEWER) {
            // A viewer battle adds a vote bar for every online player except the host.
            session.voteBar = Bukkit.createBossBar("視聴者投票", BarColor.PINK, BarStyle.SOLID);
            // 投票のバーは本人以外の全員に見せる。
            for (Player watcher : Bukkit.getOnlinePlayers()) {
                if (!watcher.equals(player)) session.voteBar.addPlayer(watcher);
            }
        }
        refreshBars(session);
    }

    /** 15行のサイドバーを、行ごとのチームで用意する。 */
    private static Scoreboard createBoard() {
        var board = Bukkit.getScoreboardManager().getNewScoreboard();
        var objective = board.registerNewObjective("rkgk_battle", org.bukkit.scoreboard.Criteria.DUMMY,
                Component.text("ステータス", NamedTextColor.GOLD, TextDecoration.BOLD));
        objective.setDisplaySlot(org.bukkit.scoreboard.DisplaySlot.SIDEBAR);
        // Sets up fifteen rows, each with a distinct entry built from one character of codes and
        // its own team l0 to l14. Row i gets score 15 − i, so the rows keep their order and
        // refreshBoard can write text through team prefixes alone.
        final String codes = "0123456789abcdef";
        for (int i = 0; i < 15; i++) {
            String entry = "§" + codes.charAt(i) + "§r"; // 行ごとに違う見えない名前にする
            var team = board.registerNewTeam("l" + i);
            team.addEntry(entry);
            objective.getScore(entry).setScore(15 - i);
        }
        return board;
    }

    /** サイドバーの各行を、いまの両者の状態で書き直す。 */
    private void refreshBoard(Session session) {
        var board = session.board;
        if (board == null) return;
        // Rows are the enemy block, one blank line, then the ally block, six lines each and 13 in
        // total; later rows get empty prefixes.
        List<Component> rows = new ArrayList<>();
        boolean match = session.kind == Kind.MATCH;
        addFighterLines(rows, session.enemy, session.ally, match ? "▼" : "▼ 相手");
        rows.add(Component.empty());
        addFighterLines(rows, session.ally, session.enemy, match ? "▼" : "▼ 自分");
        for (int i = 0; i < 15; i++) {
            org.bukkit.scoreboard.Team team = board.getTeam("l" + i);
            if (team != null) team.prefix(i < rows.size() ? rows.get(i) : Component.empty());
        }
    }

    private static void addFighterLines(List<Component> rows, Fighter self, Fighter foe, String tag) {
        // Names longer than 14 characters are cut to 14 and followed by an ellipsis, so they fit
        // the sidebar.
        String name = self.name.length() > 14 ? self.name.substring(0, 14) + "…" : self.name;
        rows.add(Component.text(tag + " " + name, NamedTextColor.YELLOW));
        // HP turns red below a quarter of maxHp; example: 24 of 100 is red because 96 < 100.
        rows.add(Component.text(" HP " + self.hp + "/" + self.maxHp, self.hp * 4 < self.maxHp ? NamedTextColor.RED : NamedTextColor.WHITE));
        rows.add(Component.text(" 攻 " + self.status.attack() + "  魔 " + self.status.magic(), NamedTextColor.WHITE));
        rows.add(Component.text(" バリア " + self.status.barrier() + "  速 " + self.status.speed(), NamedTextColor.WHITE));
        // The advantage shown here uses the plain element relation, without the REVERSE swap.
        double advantage = self.status.element().against(foe.status.element());
        rows.add(Component.text(" 属性 ", NamedTextColor.WHITE)
                .append(Component.text(self.status.element().label(), self.status.element().color()))
                .append(Component.text(advantage > 1.0 ? "（有利）" : advantage < 1.0 ? "（不利）" : "", advantage > 1.0 ? NamedTextColor.GREEN : NamedTextColor.RED)));
        StringBuilder state = new StringBuilder(" ");
        state.append(self.last == null ? "前回 なし" : "前回 " + self.last.shortName() + "(次は不可)");
        if (self.charged) state.append(" ⚡チャージ中");
        if (self.endures) state.append(" 🛡踏ん張り");
        rows.add(Component.text(state.toString(), self.charged ? NamedTextColor.GOLD : NamedTextColor.GRAY));
    }

    private void refreshBars(Session session) {
        refreshBoard(session);
        if (session.allyBar != null) {
            // Bar titles carry HP and the blocked last action; progress comes from ratio.
            session.allyBar.setTitle(session.ally.name + "  HP " + session.ally.hp + "/" + session.ally.maxHp
                    + lastMark(session.ally));
            session.allyBar.setProgress(ratio(session.ally.hp, session.ally.maxHp));
        }
        if (session.enemyBar != null) {
            // 第2形態を持つ相手は、いまのゲージを名前に添え、2本目で色を変える。
            String stage = session.opponent.secondForm()
                    ? (session.enemy.secondForm ? " ［ゲージ 2/2］" : " ［ゲージ 1/2］") : "";
            // For a second-form opponent the bar reads 2/2 in purple while the form is unused, and
            // 1/2 in red after the change.
            session.enemyBar.setTitle(session.enemy.name + "  HP " + session.enemy.hp + "/" + session.enemy.maxHp
                    + stage + lastMark(session.enemy));
            session.enemyBar.setColor(session.opponent.secondForm() && !session.enemy.secondForm
                    ? BarColor.RED : BarColor.PURPLE);
            session.enemyBar.setProgress(ratio(session.enemy.hp, session.enemy.maxHp));
        }
    }

    private static String lastMark(Fighter fighter) {
        // The last action's colour code comes before its short name in the bar title.
        return fighter.last == null ? "" : " ｜ ✖前回: " + fighter.last.colorCode() + fighter.last.shortName() + "§f";
    }

    private void refreshVoteBar(Session session) {
        BossBar bar = session.voteBar;
        if (bar == null) return;
        // Once voting is closed, the bar shows the closing text with empty progress.
        bar.setTitle(session.votes.isOpen() ? session.votes.line() : "投票しめきり！");
        bar.setProgress(session.votes.isOpen() ? 1.0 : 0.0);
    }

    private void closeBars(Session session) {
        // まだこのバトルのサイドバーを見ている人だけ、メインのスコアボードへ戻す。
        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
        // Only viewers still showing this battle's board go back to the main scoreboard, so a
        // board set elsewhere meanwhile is left alone.
        for (Player watcher : session.boardViewers) {
            if (watcher.isOnline() && watcher.getScoreboard() == session.board) watcher.setScoreboard(main);
        }
        session.boardViewers.clear();
        session.board = null;
        for (BossBar bar : new BossBar[] {session.allyBar, session.enemyBar, session.voteBar}) {
            if (bar != null) bar.removeAll();
        }
        session.allyBar = null;
        session.enemyBar = null;
        session.voteBar = null;
    }

    private static double ratio(int hp, int maxHp) {
        // A zero or negative maxHp gives 0, and the result is clamped to 0 to 1 for the boss bar.
        if (maxHp <= 0) return 0;
        return Math.max(0, Math.min(1, hp / (double) maxHp));
    }

    // ---- BlockDisplay -------------------------------------------------------------

    private static float height(List<FigureVoxel> solids, float scale) {
        int top = 0;
        // The height is the highest occupied voxel y plus one, times scale; example: a top voxel
        // at y 7 with scale 0.25 gives 2.0.
        for (FigureVoxel voxel : solids) top = Math.max(top, voxel.y() + 1);
        return top * scale;
    }

    /** 1体を BlockDisplay で組み立てる。hologram なら頭上に名前とHPを出す。 */
    private void spawnFighter(Session session, Fighter fighter, World world, Location base,
                              float facing, float scale, int turnQuarters, float drop, boolean hologram) {
        // The Figure is created and added to the fighter first, so animations can address it; the
        // overhead display sits 0.6 blocks above the scaled height.
        BattleAnimator.Figure figure = new BattleAnimator.Figure(
                world, base, facing, height(fighter.voxels, scale), fighter.size * scale);
        fighter.figures.add(figure);
        if (hologram) {
            var display = world.spawn(base, org.bukkit.entity.TextDisplay.class, entity -> {
                entity.text(hologramText(fighter.name, fighter.hp, fighter.maxHp));
                entity.setBillboard(org.bukkit.entity.Display.Billboard.CENTER);
                entity.setAlignment(org.bukkit.entity.TextDisplay.TextAlignment.CENTER);
                entity.setBackgroundColor(org.bukkit.Color.fromARGB(140, 0, 0, 0));
                entity.setSeeThrough(false);
                entity.setLineWidth(200);
                entity.setTransformation(new org.bukkit.util.Transformation(
                        new org.joml.Vector3f(0f, height(fighter.voxels, scale) + 0.6f, 0f),
                        new org.joml.Quaternionf(), new org.joml.Vector3f(1f, 1f, 1f), new org.joml.Quaternionf()));
                mark(entity);
            });
            session.displays.add(display.getUniqueId());
            fighter.holo = display.getUniqueId();
        }

        // The offset centres the figure on base by shifting every box half the scaled width; the
        // boxes come from FigureBoxes.merge and spawn in batches.
        float offset = -fighter.size * scale / 2f;
        List<FigureBoxes.Box> parts = FigureBoxes.merge(fighter.voxels);
        spawnBatch(session, figure, world, base, parts, scale, offset, Math.max(0, fighter.size - 1),
                turnQuarters, drop, 0);
    }

    /** 頭上の表示を、いまのHPで書き直す。 */
    private void refreshHolograms(Session session) {
        var world = session.world;
        if (world == null) return;
        plugin.getServer().getRegionScheduler().execute(plugin, world,
                session.holoChunkX, session.holoChunkZ, () -> {
            for (Fighter fighter : List.of(session.ally, session.enemy)) {
                if (fighter.holo == null) continue;
                var entity = world.getEntity(fighter.holo);
                if (entity instanceof org.bukkit.entity.TextDisplay display) {
                    display.text(hologramText(fighter.name, fighter.hp, fighter.maxHp));
                }
            }
        });
    }

    private static Component hologramText(String name, int hp, int maxHp) {
        return Component.text(name, NamedTextColor.WHITE)
                .append(Component.newline())
                .append(Component.text("HP: " + hp + " / " + maxHp, NamedTextColor.WHITE));
    }

    /** 箱を数個ずつ、1tickごとに分けて出す。rise があれば上から落ちてくる位置で出す。 */
    private void spawnBatch(Session session, BattleAnimator.Figure figure, World world, Location base,
                            List<FigureBoxes.Box> parts, float scale, float offset, int lengthCells,
                            int turnQuarters, float rise, int index) {
        if (session.closed) return;
        // Spawns up to summonBatchSize boxes per call and schedules the next call one tick later
        // on the region of base's chunk; a closed session stops the chain. Example: 25 boxes in
        // batches of 10 take three calls.
        int end = Math.min(index + settings.summonBatchSize(), parts.size());
        for (int i = index; i < end; i++) {
            var part = parts.get(i).turned(lengthCells, turnQuarters);
            var voxel = part.voxel();
            var grown = new org.joml.Vector3f(part.w() * scale, part.h() * scale, part.d() * scale);
            var home = new org.bukkit.util.Transformation(
                    new org.joml.Vector3f(offset + part.x() * scale, part.y() * scale, offset + part.z() * scale),
                    new org.joml.Quaternionf(), grown, new org.joml.Quaternionf());
            // With a non-zero rise the box starts raised by rise; home, its resting
            // transformation, is remembered on the Figure for the animations.
            var launch = rise == 0f ? home : new org.bukkit.util.Transformation(
                    new org.joml.Vector3f(home.getTranslation()).add(0f, rise, 0f),
                    new org.joml.Quaternionf(), new org.joml.Vector3f(grown), new org.joml.Quaternionf());
            var display = world.spawn(base, BlockDisplay.class, entity -> {
                entity.setBlock(voxel.blockData(turnQuarters));
                entity.setTransformation(launch);
                // Boxes are persistent and tagged, so any left in a chunk can still be found by
                // cleanEntities after the chunk unloads and loads again.
                entity.setPersistent(true);
                mark(entity);
            });
            session.displays.add(display.getUniqueId());
            figure.remember(display, home);
        }
        if (end < parts.size()) {
            plugin.getServer().getRegionScheduler().runDelayed(plugin, world,
                    base.getBlockX() >> 4, base.getBlockZ() >> 4,
                    task -> spawnBatch(session, figure, world, base, parts, scale, offset, lengthCells,
                            turnQuarters, rise, end),
                    1L);
        }
    }

    private void mark(Entity entity) {
        entity.getPersistentDataContainer().set(displayKey, PersistentDataType.STRING, "battle");
        entity.setPersistent(true);
    }

    /** このバトルの表示物を消す。 */
    private void removeDisplays(Session session) {
        World world = session.world;
        if (world == null) return;
        List<UUID> remaining;
        synchronized (session.displays) {
            // The id list is copied and cleared under its lock, so a second call finds it empty
            // and does not remove the same entities again.
            remaining = List.copyOf(session.displays);
            session.displays.clear();
        }
        Runnable clear = () -> {
            for (UUID id : remaining) {
                var entity = world.getEntity(id);
                if (entity != null) entity.remove();
            }
        };
        // 停止中はスケジューラを待たずにその場で消す。
        if (stopping) {
            clear.run();
            return;
        }
        // Removal runs on the region of the stored hologram chunk; ids for which world.getEntity
        // returns null are skipped.
        plugin.getServer().getRegionScheduler().execute(plugin, world,
                session.holoChunkX, session.holoChunkZ, clear);
    }

    // ---- 退避 ---------------------------------------------------------------------

    /** 持ち物・場所・ゲームモードをファイルに保存する。 */
    private boolean writeSnapshot(Player player) {
        var yaml = new YamlConfiguration();
        var from = player.getLocation();
        // Records the world, coordinates, yaw, pitch, held slot, game mode and inventory size,
        // then each non-air slot under slot-item.<index>; empty slots are simply absent.
        yaml.set("world", from.getWorld().getName());
        yaml.set("x", from.getX());
        yaml.set("y", from.getY());
        yaml.set("z", from.getZ());
        yaml.set("yaw", from.getYaw());
        yaml.set("pitch", from.getPitch());
        yaml.set("slot", player.getInventory().getHeldItemSlot());
        yaml.set("gamemode", player.getGameMode().name());
        var contents = player.getInventory().getContents();
        yaml.set("size", contents.length);
        for (int index = 0; index < contents.length; index++) {
            if (contents[index] != null && !contents[index].getType().isAir()) yaml.set("slot-item." + index, contents[index]);
        }
        try {
            // The folder is created before each save; a failed save logs a warning and returns
            // false, which stops launch or skips that crowd member.
            folder.mkdirs();
            yaml.save(file(player.getUniqueId()));
            return true;
        } catch (IOException exception) {
            plugin.getLogger().warning("バトルの持ち物保存に失敗しました: " + exception.getMessage());
            return false;
        }
    }

    /** 保存した持ち物などを戻す。そのあいだは cameraLocked を外す。 */
    private void applyFile(Player player, File file, boolean restoreLocation) {
        // Same marking as releasing(...), wrapped around restore.
        releasing.add(player.getUniqueId());
        try {
            restore(player, file, restoreLocation);
        } finally {
            releasing.remove(player.getUniqueId());
        }
    }

    private void restore(Player player, File file, boolean restoreLocation) {
        // Player time and weather are reset even without a file; with no file the inventory is
        // only cleared.
        if (player.getGameMode() == GameMode.SPECTATOR) player.setSpectatorTarget(null);
        player.resetPlayerTime();                               // バトル中に変えた時刻と天候を戻す
        player.resetPlayerWeather();
        if (!file.exists()) {
            player.getInventory().clear();
            return;
        }
        var yaml = YamlConfiguration.loadConfiguration(file);
        // Slots missing from the file stay empty; the held slot is clamped to 0 to 8, and an
        // unknown game mode name falls back to survival.
        player.getInventory().clear();
        int size = yaml.getInt("size");
        for (int index = 0; index < size; index++) {
            var item = yaml.getItemStack("slot-item." + index);
            if (item != null) player.getInventory().setItem(index, item);
        }
        player.getInventory().setHeldItemSlot(Math.max(0, Math.min(8, yaml.getInt("slot"))));
        try {
            player.setGameMode(GameMode.valueOf(yaml.getString("gamemode", "SURVIVAL")));
        } catch (IllegalArgumentException ignored) {
            player.setGameMode(GameMode.SURVIVAL);
        }
        if (restoreLocation) {
            // A missing or unloaded world skips the teleport, but items and game mode are still
            // applied.
            var world = Bukkit.getWorld(yaml.getString("world", ""));
            if (world != null) {
                var to = new Location(world, yaml.getDouble("x"), yaml.getDouble("y"),
                        yaml.getDouble("z"), (float) yaml.getDouble("yaw"), (float) yaml.getDouble("pitch"));
                player.teleportAsync(to);
            }
        }
        // The file is deleted after applying, so restoreIfSaved and shutdown do not apply it a
        // second time; a failed delete is only logged.
        if (!file.delete()) {
            plugin.getLogger().warning("戻したバトル記録を消せませんでした: " + file.getName());
        }
    }

    private File file(UUID playerId) {
        return new File(folder, playerId + ".yml");
    }

    // ---- 型 -----------------------------------------------------------------------

    private enum Kind {TOWER, CODE, VIEWER, MATCH}

    /** バトル中の片方の状態。 */
    private static final class Fighter {
        /**
         * Mutable state of one side during one battle, copied from an Opponent. endures and
         * secondForm are one-shot flags cleared in damage; charged carries a charge into the next
         * attack or magic; last blocks repeating an action; figures holds one entry per spawned
         * body, two under TWINS.
         */
        private String name;
        private RkgkStatus status;
        private int hp;
        private int maxHp;
        private boolean endures;
        private boolean charged;
        private boolean secondForm;
        private BattleAction last;
        private List<FigureVoxel> voxels = List.of();
        private int size = 1;
        private float grow = 1f;
        private Map<CorePart, Integer> parts = Map.of();
        private java.util.UUID holo; // 頭上の表示
        private final List<BattleAnimator.Figure> figures = new ArrayList<>();
    }

    /** 1回のバトルの状態。 */
    private static final class Session {
        /**
         * Shared by the scheduled callbacks of one battle. phase and closed are volatile because
         * those callbacks run on different schedulers; each turn phase goes from CHOOSING to
         * LOCKED to ANIMATING. chosen is the ally's pick, and enemyChosen is used in matches.
         */
        private final Kind kind;
        private final Fighter ally;
        private final Fighter enemy;
        private final Opponent opponent;
        private final Happening happening;
        private final ViewerVotes votes = new ViewerVotes();
        private volatile BattlePhase phase = BattlePhase.ENTERING;
        private volatile boolean closed;
        private BattleAction chosen;
        // ここから下の操縦者・観客・題・結果の受け取りは大会で使う。
        private BattleAction enemyChosen;
        private java.util.UUID allyPilot;
        private java.util.UUID enemyPilot;
        private final List<Player> crowd = new ArrayList<>();
        private Player host;
        private int turn;        // 時間切れの処理が別のターンに効かないようにする番号
        private Fighter transforming; // このターンで第2形態になった側
        private String title;
        private java.util.function.Consumer<Boolean> onDone;
        private BossBar allyBar;
        private BossBar enemyBar;
        private BossBar voteBar;
        private org.bukkit.scoreboard.Scoreboard board;
        private final List<Player> boardViewers = new ArrayList<>();
        private BattleCamera camera;
        private Location view;
        private int holoChunkX;
        private int holoChunkZ;
        private org.bukkit.World world;
        /**
         * Synchronized because spawn batches, animations and cleanEntities add or read ids from
         * callbacks on different schedulers; iteration must hold the list's lock.
         */
        private final List<UUID> displays = java.util.Collections.synchronizedList(new ArrayList<>());

        private Session(Kind kind, Fighter ally, Fighter enemy, Opponent opponent, Happening happening) {
            this.kind = kind;
            this.ally = ally;
            this.enemy = enemy;
            this.opponent = opponent;
            this.happening = happening;
        }
    }

    /**
     * edge is 1, −1 or 0 for an ally win, an enemy win or a tie; winnerAction is null on a tie,
     * and special is the special move's name or null.
     */
    private record Outcome(String verdict, NamedTextColor color, Component detail, int edge,
                           BattleAction winnerAction, String special) {
    }
}
