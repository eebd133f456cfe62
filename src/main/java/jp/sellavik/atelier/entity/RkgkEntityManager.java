/*
 * Turns a player's block drawing (the open canvas, a saved name, or one connected piece of the
 * canvas) into a live pet. The pet is an invisible parent mob carrying block displays, paint
 * plates, a hologram, an interaction seat and an armor-stand saddle, and `figures` holds at most
 * one per owner. A per-tick task on each pet's own scheduler follows the owner, hands control to
 * `steer` while ridden, and poses the displays through `faceFigure` using the shared
 * `displayRest`, `lastPose`, `sink` and `bakedYaw` maps. Every part is stamped in its PDC with
 * owner and summon generation, so the startup, chunk-load, dismiss and resummon sweeps can remove
 * stale parts. The same class places static ornaments and keeps ranch wolves, persisted in
 * ranch.yml and refilled on a timer once `setAreas` has been called.
 */
package jp.sellavik.atelier.entity;

import io.papermc.paper.event.player.PlayerFailMoveEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import jp.sellavik.atelier.canvas.CanvasBounds;
import jp.sellavik.atelier.canvas.CanvasContents;
import jp.sellavik.atelier.canvas.CanvasManager;
import jp.sellavik.atelier.canvas.CanvasPaint;
import jp.sellavik.atelier.canvas.CanvasSession;
import jp.sellavik.atelier.config.RakugakiAreas;
import jp.sellavik.atelier.config.RakugakiSettings;
import jp.sellavik.atelier.core.CorePart;
import jp.sellavik.atelier.feedback.PlayerFeedback;
import jp.sellavik.atelier.progress.TowerProgress;
import jp.sellavik.atelier.scan.CanvasScanner;
import jp.sellavik.atelier.scan.FigureBoxes;
import jp.sellavik.atelier.scan.FigureFront;
import jp.sellavik.atelier.scan.FigureTurn;
import jp.sellavik.atelier.scan.FigureVoxel;
import jp.sellavik.atelier.status.Element;
import jp.sellavik.atelier.status.RkgkStatus;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Allay;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * ラクガキを召喚物(追従・乗騎・戦闘)、据え置きオーナメント、牧場の放し飼いとして実体化する。
 *
 * <p>部品には所有者を PDC で刻み、チャンクロード時や起動時の掃除に使う。</p>
 */
public final class RkgkEntityManager implements Listener {

    private final Plugin plugin;
    private final RakugakiSettings settings;
    private final CanvasManager canvases;
    private final CanvasScanner scanner;
    private final PlayerFeedback feedback;
    /**
     * Built here rather than passed in, and its listener is registered against this same keeper
     * instance.
     */
    private final OrnamentKeeper ornaments;
    private final TowerProgress progress;
    /**
     * Created in the constructor with `faint` as its callback, so combat can hand a knocked-out
     * pet back to this class.
     */
    private final PetCombat combat;

    /** 持ち主 => 気絶から呼び戻せるようになる時刻(ms)。 */
    private final ConcurrentHashMap<UUID, Long> fainted = new ConcurrentHashMap<>();

    /**
     * The PDC keys and ranch file are assigned before `this` is registered as a listener, so no
     * handler can run while `ownerKey` is still unset.
     */
    public RkgkEntityManager(
            Plugin plugin,
            RakugakiSettings settings,
            CanvasManager canvases,
            CanvasScanner scanner,
            PlayerFeedback feedback,
            TowerProgress progress) {
        this.plugin = plugin;
        this.progress = progress;
        this.settings = settings;
        this.canvases = canvases;
        this.scanner = scanner;
        this.feedback = feedback;
        this.ornaments = new OrnamentKeeper(plugin);
        // The ornament listener is registered on its own and shares the keeper, so placed
        // ornaments are handled by it and not by this class.
        plugin.getServer().getPluginManager().registerEvents(new OrnamentListener(ornaments), plugin);
        this.ownerKey = new NamespacedKey(plugin, "owner");
        this.airQuitKey = new NamespacedKey(plugin, "quit_while_riding");
        this.ranchKey = new NamespacedKey(plugin, "ranch");
        this.ranchFile = new File(plugin.getDataFolder(), "ranch.yml");
        // A missing file yields an empty configuration; the file is first written when `saveRanch`
        // runs.
        this.ranchYaml = ranchFile.isFile() ? YamlConfiguration.loadConfiguration(ranchFile)
                : new YamlConfiguration();
        this.generationKey = new NamespacedKey(plugin, "generation");
        this.combat = new PetCombat(this::faint);
        // This only schedules a sweep 20 ticks later, so it does not depend on worlds or chunks
        // being ready while the constructor runs.
        sweepLeftovers();
        plugin.getServer().getPluginManager().registerEvents(combat, plugin);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * 戦闘持ちが HP 0 で倒れた。30 秒は呼び戻せない。
     */
    private void faint(UUID owner, String petName) {
        // Stored as an absolute deadline. A faint at time 1 000 ms stores 31 000, and `resting`
        // compares against the clock.
        fainted.put(owner, System.currentTimeMillis() + FAINT_MILLIS);
        // Taking the figure out of `figures` first makes `tracked` stop recognising its parts, so
        // chunk-load cleanup also removes any part the removal task misses.
        Figure mine = figures.remove(owner);
        if (mine != null) {
            // Entity removal runs on the region scheduler for the chunk recorded at spawn time,
            // not on whatever thread combat reported the faint from.
            plugin.getServer().getRegionScheduler().execute(
                    plugin, mine.world(), mine.chunkX(), mine.chunkZ(), () -> remove(mine));
        }
        // An offline owner still gets the cooldown and removal but no message.
        Player player = Bukkit.getPlayer(owner);
        if (player != null) {
            feedback.message(player,
                    Component.text("「" + petName + "」はモンスターにやられてしまった… 30 秒たつとまた呼べます。",
                            NamedTextColor.RED));
        }
    }

    /**
     * 気絶のクールダウン中か(中なら残り秒数をメッセージ)。
     */
    private boolean resting(Player player) {
        // An absent or expired entry is removed lazily here, so the map only shrinks when the
        // owner next tries to summon.
        Long until = fainted.get(player.getUniqueId());
        if (until == null || until <= System.currentTimeMillis()) {
            fainted.remove(player.getUniqueId());
            return false;
        }
        // Rounds up to whole seconds: 12 001 ms left gives (12 001 + 999) / 1000 = 13, and 1 ms
        // left still shows 1 rather than 0.
        long left = (until - System.currentTimeMillis() + 999) / 1000;
        feedback.message(player,
                Component.text("ラクガキは休んでいます。あと " + left + " 秒で呼べます。",
                        NamedTextColor.YELLOW));
        return true;
    }

    /**
     * 気絶してから再び呼べるまでの時間。
     */
    private static final long FAINT_MILLIS = 30_000L;

    // ============ 召喚物の状態 ============

    /** 召喚物の持ち主 PDC キー(チャンクロード時の掃除に使う)。 */
    private final NamespacedKey ownerKey;

    /** プレイヤーごとの現在の召喚物。1 体までで、新しい召喚は古いものを片付ける。 */
    private final ConcurrentHashMap<UUID, Figure> figures = new ConcurrentHashMap<>();

    /** ライダーの移動イベントから読んだ最新の向き(yaw, pitch)。 */
    private final ConcurrentHashMap<UUID, float[]> riderLook = new ConcurrentHashMap<>();

    /** 召喚物ごとのベイク向き yaw(0/90/180/270)。 */
    private final ConcurrentHashMap<UUID, Float> bakedYaw = new ConcurrentHashMap<>();

    /** 表示要素 => 姿勢を付ける前の基準位置。 */
    private final ConcurrentHashMap<UUID, Vector3f> displayRest = new ConcurrentHashMap<>();

    /** 召喚物 => 最後に合わせた姿勢。変わった時だけ transform を書く。 */
    private final ConcurrentHashMap<UUID, float[]> lastPose = new ConcurrentHashMap<>();

    /** プレイヤー => 着地保護の切れ時刻(ms)。降車・ログイン復帰の直後だけ落下ダメージを消す。 */
    private final ConcurrentHashMap<UUID, Long> safeLanding = new ConcurrentHashMap<>();

    /** 乗騎 => スタミナ残量。 */
    private final ConcurrentHashMap<UUID, double[]> stamina = new ConcurrentHashMap<>();

    /** 召喚物 => 表示要素が親より浮いていたため下げた量。 */
    private final ConcurrentHashMap<UUID, Float> sink = new ConcurrentHashMap<>();

    /** 召喚物 => 90° 単位にスナップした向き。 */
    private final ConcurrentHashMap<UUID, Float> heading = new ConcurrentHashMap<>();

    /** 乗騎ごとの鞍スタンド UUID。 */
    private final ConcurrentHashMap<UUID, UUID> saddles = new ConcurrentHashMap<>();

    /** 乗ったままログアウトした印。 */
    private final NamespacedKey airQuitKey;

    /** 自分の召喚物を右クリック: スニークなら戻し、そうでなければ乗る。 */
    @EventHandler
    public void onReturnClick(PlayerInteractEntityEvent event) {
        // Any stamped part can be clicked (seat, display, saddle, hologram). Parts owned by
        // someone else fall through untouched and the event is not cancelled.
        String owner = event.getRightClicked().getPersistentDataContainer()
                .get(ownerKey, PersistentDataType.STRING);
        if (owner == null || !owner.equals(event.getPlayer().getUniqueId().toString())) {
            return;
        }
        // Cancelled before branching, so an owner's click never reaches vanilla interaction with
        // the seat or saddle, even when no mount is found.
        event.setCancelled(true);
        if (event.getPlayer().isSneaking()) {
            dismiss(event.getPlayer());
            return;
        }
        // `mountOf` walks from the clicked part to the parent mob it rides. A null result means
        // the part is detached or not a living parent.
        LivingEntity mount = mountOf(event.getRightClicked());
        if (mount == null) {
            return;
        }
        // The saddle stand is the preferred seat because its scale puts the rider on top of the
        // body. If the stand is gone or invalid, the rider sits on the parent directly.
        UUID saddleId = saddles.get(mount.getUniqueId());
        Entity seat = saddleId == null ? null : mount.getWorld().getEntity(saddleId);
        Entity ride = seat != null && seat.isValid() ? seat : mount;
        // Both seats are checked so a second click while already riding does not re-add the
        // passenger.
        if (ride.getPassengers().contains(event.getPlayer())
                || mount.getPassengers().contains(event.getPlayer())) {
            return;
        }
        ride.addPassenger(event.getPlayer());
        // Hides the interaction box and text displays from the rider only; other players still see
        // them.
        hideWhileRiding(event.getPlayer(), mount, true);
        boolean flies = mount instanceof Allay || mount instanceof Phantom;
        feedback.actionBar(event.getPlayer(), Component.text(flies
                ? "WASDで移動、スペースで上昇、しゃがみで下降、ダッシュで速く。地面に着いてからしゃがむと降ります。"
                : "WASDで走る、スペースでジャンプ、ダッシュで速く。しゃがむと降ります。",
                NamedTextColor.AQUA));
    }

    /**
     * `ignoreCancelled = false` keeps the look direction current even for moves another handler
     * rejected. This applies in any vehicle, but only pets read it in `steer`.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onRiderLook(PlayerMoveEvent event) {
        if (event.getTo() != null && event.getPlayer().getVehicle() != null) {
            riderLook.put(event.getPlayer().getUniqueId(),
                    new float[]{event.getTo().getYaw(), event.getTo().getPitch()});
        }
    }

    /** 拒否された移動でも向きだけは拾い、警告ログは出さない。 */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onRiderLookRejected(PlayerFailMoveEvent event) {
        // A rider's own movement packets can be refused while mounted, and steering still needs
        // the head direction they carry.
        if (event.getTo() != null && event.getPlayer().getVehicle() != null) {
            riderLook.put(event.getPlayer().getUniqueId(),
                    new float[]{event.getTo().getYaw(), event.getTo().getPitch()});
            event.setLogWarning(false);
        }
    }

    /** 飛ぶ乗騎は着地するまで降りられない。降りたら着地保護を張る。 */
    @EventHandler
    public void onDismount(EntityDismountEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // The dismounted entity may be the saddle stand; `mountOf` resolves it to the parent
        // through its vehicle.
        LivingEntity mount = mountOf(event.getDismounted());
        if (mount == null) {
            return;
        }
        String owner = mount.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        if (owner == null || !owner.equals(player.getUniqueId().toString())) {
            return;
        }
        boolean flies = mount instanceof Allay || mount instanceof Phantom;
        // A flying mount keeps its rider until `landed` reports ground contact or a solid block
        // just under its feet, so the rider cannot fall from the air.
        if (flies && !landed(mount)) {
            event.setCancelled(true);
            return;
        }
        hideWhileRiding(player, mount, false);
        // The window is 3 seconds, and `onRiderFall` consumes it on the first fall damage it
        // cancels.
        player.setFallDistance(0f);
        safeLanding.put(player.getUniqueId(), System.currentTimeMillis() + 3_000L);
    }

    /** 乗っている間、視界を塞ぐ当たり判定と文字表示をライダーから隠す。 */
    private void hideWhileRiding(Player player, LivingEntity mount, boolean hide) {
        // Targets are collected first and hidden afterwards. Only direct passengers of the mount
        // are examined, so the saddle's own passenger (the rider) is never hidden.
        List<Entity> targets = new ArrayList<>();
        // The hologram is matched by the id combat holds for this mount, alongside any Interaction
        // or TextDisplay passenger.
        UUID hologramId = combat.hologramOf(mount.getUniqueId());
        for (Entity passenger : mount.getPassengers()) {
            if (passenger instanceof Interaction || passenger instanceof TextDisplay
                    || passenger.getUniqueId().equals(hologramId)) {
                targets.add(passenger);
            }
        }
        for (Entity target : targets) {
            if (hide) {
                // Visibility is keyed to this plugin, so the matching `showEntity` on dismount
                // must use the same plugin to undo it.
                player.hideEntity(plugin, target);
            } else {
                player.showEntity(plugin, target);
            }
        }
    }

    /** ライダーの落下ダメージは乗騎が肩代わりする。着地保護中は消すだけ。 */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRiderFall(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL
                || !(event.getEntity() instanceof Player player)) {
            return;
        }
        // A protection window absorbs one fall and is then removed. A second fall inside the
        // window is handled as normal.
        Long safeUntil = safeLanding.get(player.getUniqueId());
        if (safeUntil != null && System.currentTimeMillis() < safeUntil) {
            event.setCancelled(true);
            safeLanding.remove(player.getUniqueId());
            return;
        }
        // While riding the saddle the vehicle is the armor stand; `mountOf` climbs from there to
        // the parent mob.
        Entity vehicle = player.getVehicle();
        LivingEntity mount = vehicle == null ? null : mountOf(vehicle);
        if (mount == null) {
            return;
        }
        // The amount is read before cancelling, then applied to the mount on its own scheduler,
        // because this event runs on the player's thread.
        double amount = event.getDamage();
        event.setCancelled(true);
        mount.getScheduler().run(plugin, task -> combat.fall(mount, amount), null);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID owner = player.getUniqueId();
        Entity vehicle = player.getVehicle();
        // Only quitting while on a pet sets the flag; `onJoinAfterRide` uses it to ground the
        // player on return.
        if (vehicle != null && mountOf(vehicle) != null) {
            player.getPersistentDataContainer().set(airQuitKey, PersistentDataType.BYTE, (byte) 1);
            player.setFallDistance(0f);
        }
        // The figure is dropped from tracking without `remove`. Its parts are cleared by the sweep
        // below, and any outside the sweep radius are removed by chunk-load cleanup because they
        // are no longer tracked.
        figures.remove(owner);
        sweepOwned(owner, false);
    }

    /** 乗ったままログアウトした者は、戻ってきたら地面へ降ろし、落下ダメージを消す。 */
    @EventHandler
    public void onJoinAfterRide(org.bukkit.event.player.PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!player.getPersistentDataContainer().has(airQuitKey, PersistentDataType.BYTE)) {
            return;
        }
        // The flag is cleared at once, so only the first join after such a quit is handled.
        player.getPersistentDataContainer().remove(airQuitKey);
        player.setFallDistance(0f);
        // Ten seconds here against three after a normal dismount, leaving time for the async
        // teleport below and the landing that follows it.
        safeLanding.put(player.getUniqueId(), System.currentTimeMillis() + 10_000L);
        org.bukkit.Location at = player.getLocation();
        org.bukkit.World world = at.getWorld();
        // The player is only moved when more than 1.5 above the highest block. Ground at 64 with
        // the player at 70 teleports them to 65, while 65.4 is left alone.
        int ground = world.getHighestBlockYAt(at.getBlockX(), at.getBlockZ());
        if (at.getY() > ground + 1.5) {
            org.bukkit.Location down = new org.bukkit.Location(
                    world, at.getX(), ground + 1, at.getZ(), at.getYaw(), at.getPitch());
            // Fall distance is reset again after the teleport completes, through the player's
            // scheduler, so the drop itself is not counted.
            player.teleportAsync(down).thenRun(() -> player.getScheduler()
                    .run(plugin, task -> player.setFallDistance(0f), null));
        }
    }

    /** ロードされたチャンクに残った、追跡されていない召喚物・牧場の部品を掃除する。 */
    @EventHandler
    public void onChunkLoad(org.bukkit.event.world.EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            // Ranch parts survive only if they are a known wolf or ride one. A pending marker in
            // `ranchMobs` never equals a real entity id, so it protects nothing.
            String ranch = entity.getPersistentDataContainer().get(ranchKey, PersistentDataType.STRING);
            if (ranch != null && !ranchMobs.containsValue(entity.getUniqueId())
                    && (entity.getVehicle() == null
                    || !ranchMobs.containsValue(entity.getVehicle().getUniqueId()))) {
                entity.remove();
                continue;
            }
            // Entities without an owner stamp are never touched by this handler.
            String raw = entity.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
            if (raw == null) {
                continue;
            }
            UUID owner;
            try {
                // An owner value that is not a UUID cannot belong to any figure, so that entity is
                // removed.
                owner = UUID.fromString(raw);
            } catch (IllegalArgumentException ex) {
                entity.remove();
                continue;
            }
            // オーナーがオンラインで、このエンティティが現在の召喚物の部品なら残す。
            if (Bukkit.getPlayer(owner) == null || !tracked(entity.getUniqueId())) {
                entity.remove();
            }
        }
    }

    /** 追跡中の召喚物に entity が含まれるか(親も部品も)。 */
    private boolean tracked(UUID id) {
        // Linear scan over every current figure and its part lists. The parent counts as well as
        // the displays, seat, saddle and hologram.
        for (Figure figure : figures.values()) {
            if (figure.parentId().equals(id) || figure.displayIds().contains(id)
                    || figure.looseDisplays().contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 起動の少し後に 1 度、ロード済みチャンクに残った追跡外の召喚物を掃除する。
     */
    private void sweepLeftovers() {
        // Delayed 20 ticks. Each chunk's entities are read on that chunk's region. `figures`
        // starts empty, so any owner-stamped entity not registered by a summon in that first
        // second is removed. Ranch parts are not examined here.
        plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, task -> {
            for (org.bukkit.World world : plugin.getServer().getWorlds()) {
                for (org.bukkit.Chunk chunk : world.getLoadedChunks()) {
                    plugin.getServer().getRegionScheduler().execute(plugin, world,
                            chunk.getX(), chunk.getZ(), () -> {
                                for (Entity entity : chunk.getEntities()) {
                                    String owner = entity.getPersistentDataContainer().get(
                                            ownerKey, PersistentDataType.STRING);
                                    if (owner != null && !tracked(entity.getUniqueId())) {
                                        entity.remove();
                                    }
                                }
                            });
                }
            }
        }, 20L);
    }

    /**
     * バトルの間、召喚中のラクガキを戻す。部品の除去はリージョンのスケジューラで実行する。
     */
    public void dismissForBattle(Player player) {
        // Nothing is summoned, so nothing is swept and no message is sent.
        Figure figure = figures.remove(player.getUniqueId());
        if (figure == null) {
            return;
        }
        plugin.getServer().getRegionScheduler().execute(plugin, figure.world(),
                figure.chunkX(), figure.chunkZ(), () -> remove(figure));
        // Sweeps every generation, catching parts outside the recorded figure lists that sit near
        // the player.
        sweepOwned(player.getUniqueId(), false);
        feedback.message(player,
                Component.text("バトルのあいだ、召喚していたラクガキは戻しました。終わったらまた呼んでください。",
                        NamedTextColor.GRAY));
    }

    // ============ 召喚 ============

    /** 開いているキャンバスの中身をそのまま召喚する。 */
    public void summon(Player player) {
        // The cooldown check comes first, so a resting owner never triggers a canvas capture.
        if (resting(player)) {
            return;
        }
        Optional<CanvasSession> session = canvases.findByOwner(player.getUniqueId());
        if (session.isEmpty()) {
            feedback.message(player, Component.text("キャンバスがありません。", NamedTextColor.RED));
            return;
        }
        // The capture result arrives in a callback, so the empty check and status calculation run
        // there. Everything that spawns entities is moved onto the player's scheduler.
        scanner.capture(player, session.get(), captured -> {
            if (captured.materials().isEmpty()) {
                feedback.message(player, Component.text("実体化できるブロックがありません。", NamedTextColor.YELLOW));
                return;
            }
            RkgkStatus status = RkgkStatus.from(captured.materials(), settings.catalog());
            player.getScheduler().run(plugin, t -> {
                if (!player.isOnline()) {
                    return;
                }
                // The session is looked up again because the canvas may have been closed or
                // replaced during the capture. Size falls back to 1 and the name to null when it
                // is gone.
                Optional<CanvasSession> current = canvases.findByOwner(player.getUniqueId());
                int size = current.map(s -> s.bounds().size()).orElse(1);
                if (overLimit(player, size, captured.materials().size())) {
                    return;
                }
                String name = current.map(CanvasSession::label).orElse(null);
                CanvasBounds bounds = session.get().bounds();
                // Tags are read at world positions: bounds minimum plus voxel offset. With minimum
                // (100, 64, 200), voxel (2, 0, 3) reads the tag at (102, 64, 203). This uses the
                // session captured at the start, not the re-read one.
                java.util.Set<jp.sellavik.atelier.core.CorePart> parts = partsOf(
                        captured.raw(), v -> session.get().tagAt(
                                bounds.minX() + v.x(), bounds.minY() + v.y(), bounds.minZ() + v.z()));
                // Origin (0, 0, 0) and a null cell set keep every paint face of the canvas.
                List<jp.sellavik.atelier.canvas.CanvasPaint.Face> paints =
                        canvasPaint(session.get(), 0, 0, 0, null, size);
                spawn(player, captured.voxels(), captured.materials(), status, size,
                        name, parts, paints);
            }, null);
        });
    }

    /** 保存済みのラクガキを名前で召喚する。 */
    public void summon(Player player, String name) {
        if (resting(player)) {
            return;
        }
        // The name is validated before lookup, so an invalid name yields its own error message
        // rather than "no such save".
        String nameError = CanvasContents.checkName(name);
        if (nameError != null) {
            feedback.message(player, Component.text(nameError, NamedTextColor.RED));
            return;
        }
        Optional<CanvasContents.SavedCanvas> saved = canvases.findNamed(player.getUniqueId(), name);
        if (saved.isEmpty()) {
            feedback.message(player, Component.text(
                    "「" + name + "」という保存はありません。", NamedTextColor.RED));
            return;
        }
        List<String> data = saved.get().blocks();
        // Saved lines carry their own front; `normalize` brings the geometry to the common facing
        // before it is scaled and turned by `spawn`.
        List<FigureVoxel> geom = FigureFront.normalize(
                parseSaved(data), saved.get().size(), FigureFront.frontOf(data));
        // Materials are gathered before the empty check; on empty geometry the list is empty and
        // unused.
        List<Material> materials = new ArrayList<>(geom.size());
        for (FigureVoxel v : geom) {
            materials.add(v.material());
        }
        if (geom.isEmpty()) {
            feedback.message(player, Component.text(
                    "「" + name + "」にはブロックがありません。", NamedTextColor.YELLOW));
            return;
        }
        // The progress limit uses the saved cube size and the block count after normalising.
        if (overLimit(player, saved.get().size(), geom.size())) {
            return;
        }
        RkgkStatus status = RkgkStatus.from(materials, settings.catalog());
        // Parts come from the tags written into each saved line, and paint from the same lines
        // turned by their recorded front.
        spawn(player, geom, materials, status, saved.get().size(), name,
                partsOf(data),
                savedPaint(data, saved.get().size()));
    }

    /** /rkgk place — ラクガキをワールドへ据え置きオーナメントとして置く。 */
    public void place(Player player) {
        place(player, null);
    }

    // ============ 絵の切り出し ============

    /** キャンバス内のひとかたまりの絵。 */
    public record Piece(String label, Material icon, List<FigureVoxel> raw) {}

    /** プレイヤー => 直近に切り出した絵の候補。 */
    private final ConcurrentHashMap<UUID, java.util.List<Piece>> pieces = new ConcurrentHashMap<>();

    /** キャンバスを読み取り、つながったブロックのかたまりごとに候補を作る。 */
    public void findPieces(Player player, java.util.function.Consumer<java.util.List<Piece>> then) {
        Optional<CanvasSession> session = canvases.findByOwner(player.getUniqueId());
        if (session.isEmpty()) {
            // With no canvas the callback still runs, with an empty list and on the player's
            // scheduler, just like the normal path.
            player.getScheduler().run(plugin, t -> then.accept(List.of()), null);
            return;
        }
        scanner.capture(player, session.get(), captured -> {
            java.util.List<Piece> found = split(captured.raw());
            // Stored before the callback runs, so a choice made from that list can be resolved
            // immediately.
            this.pieces.put(player.getUniqueId(), found);
            player.getScheduler().run(plugin, t -> then.accept(found), null);
        });
    }

    /** 26 近傍でつながるブロックをまとめ、大きい順に最大 17 個の候補にする。 */
    private static java.util.List<Piece> split(java.util.List<FigureVoxel> raw) {
        // Voxels are keyed by packed position. Two voxels at one cell collapse to the last one.
        java.util.Map<Long, FigureVoxel> all = new java.util.HashMap<>();
        for (FigureVoxel v : raw) {
            all.put(jp.sellavik.atelier.canvas.BlockPos.pack(v.x(), v.y(), v.z()), v);
        }
        java.util.List<java.util.List<FigureVoxel>> groups = new java.util.ArrayList<>();
        // Flood fill. Each round takes any remaining voxel as seed and pulls neighbours out of
        // `all` as they are queued, so each voxel joins exactly one group and the loop ends when
        // the map is empty.
        while (!all.isEmpty()) {
            FigureVoxel seed = all.values().iterator().next();
            all.remove(jp.sellavik.atelier.canvas.BlockPos.pack(seed.x(), seed.y(), seed.z()));
            java.util.List<FigureVoxel> group = new java.util.ArrayList<>();
            java.util.ArrayDeque<FigureVoxel> queue = new java.util.ArrayDeque<>();
            queue.add(seed);
            while (!queue.isEmpty()) {
                FigureVoxel v = queue.poll();
                group.add(v);
                // All 27 offsets are tried. (0, 0, 0) is already removed and returns null, and
                // diagonals count, so (0, 0, 0) and (1, 1, 1) join one group.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            FigureVoxel n = all.remove(jp.sellavik.atelier.canvas.BlockPos.pack(
                                    v.x() + dx, v.y() + dy, v.z() + dz));
                            if (n != null) {
                                queue.add(n);
                            }
                        }
                    }
                }
            }
            groups.add(group);
        }
        // Largest first. Groups of equal size keep the order the hash map produced them in.
        groups.sort((a, b) -> Integer.compare(b.size(), a.size()));
        String[] marks = {"①","②","③","④","⑤","⑥","⑦","⑧","⑨","⑩",
                "⑪","⑫","⑬","⑭","⑮","⑯","⑰"};
        java.util.List<Piece> out = new java.util.ArrayList<>();
        // Groups beyond the 17th mark are dropped, so small fragments may not appear as choices.
        for (int i = 0; i < groups.size() && i < marks.length; i++) {
            java.util.List<FigureVoxel> group = groups.get(i);
            int[] box = box(group);
            java.util.Map<Material, Integer> counts = new java.util.EnumMap<>(Material.class);
            for (FigureVoxel v : group) {
                counts.merge(v.material(), 1, Integer::sum);
            }
            // The icon is the most frequent material in the group. A material without an item form
            // is replaced by PAINTING when the Piece is built.
            Material icon = counts.entrySet().stream()
                    .max(java.util.Map.Entry.comparingByValue())
                    .map(java.util.Map.Entry::getKey).orElse(Material.PAINTING);
            // Width comes from the x span and height from the y span. Blocks at x 3..7 give width
            // 5; depth is not shown.
            String label = "絵" + marks[i] + "（ブロック " + group.size() + " 個・幅 "
                    + (box[3] - box[0] + 1) + "×高さ " + (box[4] - box[1] + 1) + "）";
            out.add(new Piece(label, icon.isItem() ? icon : Material.PAINTING, java.util.List.copyOf(group)));
        }
        return out;
    }

    /** ブロック群のバウンディングボックス({minX, minY, minZ, maxX, maxY, maxZ})。 */
    private static int[] box(java.util.List<FigureVoxel> group) {
        // Sentinels start at the extreme values, so an empty group would come back unchanged.
        // Every caller passes a group with at least one voxel.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (FigureVoxel v : group) {
            box[0] = Math.min(box[0], v.x());
            box[1] = Math.min(box[1], v.y());
            box[2] = Math.min(box[2], v.z());
            box[3] = Math.max(box[3], v.x());
            box[4] = Math.max(box[4], v.y());
            box[5] = Math.max(box[5], v.z());
        }
        return box;
    }

    /** 切り出した候補から選んだ絵を召喚する。 */
    public void summonPiece(Player player, int index) {
        if (resting(player)) {
            return;
        }
        java.util.List<Piece> found = pieces.get(player.getUniqueId());
        Optional<CanvasSession> sess = canvases.findByOwner(player.getUniqueId());
        // An index from an older list, a missing list, or a closed canvas all lead to the same
        // request to pick again.
        if (found == null || index < 0 || index >= found.size() || sess.isEmpty()) {
            feedback.message(player, Component.text(
                    "もう一度「召喚する」から選んでください。", NamedTextColor.YELLOW));
            return;
        }
        CanvasSession session = sess.get();
        java.util.List<FigureVoxel> raw = found.get(index).raw();
        int[] box = box(raw);
        // Cube size is the largest extent plus one. Spans of 4, 2 and 6 give 7, which `normalize`,
        // scaling and the progress limit then use.
        int size = Math.max(box[3] - box[0], Math.max(box[4] - box[1], box[5] - box[2])) + 1;
        if (overLimit(player, size, raw.size())) {
            return;
        }
        // 絵をボックス原点へ寄せてから正面を揃える
        java.util.List<FigureVoxel> local = new java.util.ArrayList<>(raw.size());
        for (FigureVoxel v : raw) {
            local.add(new FigureVoxel(v.x() - box[0], v.y() - box[1], v.z() - box[2],
                    v.material(), v.data()));
        }
        java.util.List<FigureVoxel> geom =
                FigureFront.normalize(local, size, session.front());
        // Materials and status use every block of the piece, hidden ones included, while only
        // `visible` geometry is handed to `spawn` as displays.
        java.util.List<Material> materials = new java.util.ArrayList<>(raw.size());
        for (FigureVoxel v : raw) {
            materials.add(v.material());
        }
        CanvasBounds b = session.bounds();
        // Tags are read from the original canvas-relative positions in `raw`, before the shift to
        // the box origin.
        java.util.Set<jp.sellavik.atelier.core.CorePart> parts = partsOf(
                raw, v -> session.tagAt(
                        b.minX() + v.x(), b.minY() + v.y(), b.minZ() + v.z()));
        RkgkStatus status = RkgkStatus.from(materials, settings.catalog());
        String name = session.label() == null ? "ラクガキ" : session.label();
        // この絵に含まれるセルの塗りだけを載せる
        java.util.Set<Long> visCells = new java.util.HashSet<>();
        for (FigureVoxel v : raw) {
            visCells.add(jp.sellavik.atelier.canvas.BlockPos.pack(v.x(), v.y(), v.z()));
        }
        // The box minimum is passed as origin so paint lands on the shifted blocks.
        List<jp.sellavik.atelier.canvas.CanvasPaint.Face> paints = canvasPaint(session, box[0], box[1], box[2], visCells, size);
        spawn(player, CanvasScanner.visible(geom), materials, status, size,
                name, parts, paints);
    }

    /** キャンバスの塗りを (bx, by, bz) 原点の相対座標へ移し、正面が揃う向きへ回す。visCells が null なら全部。 */
    private static List<jp.sellavik.atelier.canvas.CanvasPaint.Face> canvasPaint(CanvasSession session, int bx, int by, int bz, java.util.Set<Long> visCells, int size) {
        CanvasBounds cb = session.bounds();
        List<jp.sellavik.atelier.canvas.CanvasPaint.Face> local = new ArrayList<>();
        for (jp.sellavik.atelier.canvas.CanvasPaint.Face f : session.paint().faces()) {
            // World position minus canvas minimum gives the canvas-relative cell that the filter
            // and the box shift both use.
            int ax = f.x() - cb.minX();
            int ay = f.y() - cb.minY();
            int az = f.z() - cb.minZ();
            if (visCells != null && !visCells.contains(jp.sellavik.atelier.canvas.BlockPos.pack(ax, ay, az))) {
                continue;
            }
            local.add(new jp.sellavik.atelier.canvas.CanvasPaint.Face(ax - bx, ay - by, az - bz,
                    f.face(), f.pixels()));
        }
        // Turns by (4 − front) mod 4 quarters inside a span of size − 1. Front 1 gives 3 quarter
        // turns and front 0 none, matching how the geometry was normalised. Size 0 clamps the span
        // to 0.
        return jp.sellavik.atelier.canvas.CanvasPaint.turn(local, Math.max(0, size - 1),
                Math.floorMod(4 - session.front(), 4));
    }

    /** 保存済みの塗りを読み、正面が揃う向きへ回す。 */
    private static List<jp.sellavik.atelier.canvas.CanvasPaint.Face> savedPaint(List<String> lines, int size) {
        // Same turn as `canvasPaint`, but the front is read from the saved lines instead of a live
        // session.
        return jp.sellavik.atelier.canvas.CanvasPaint.turn(
                jp.sellavik.atelier.canvas.CanvasPaint.parseAll(lines), Math.max(0, size - 1),
                Math.floorMod(4 - FigureFront.frontOf(lines), 4));
    }

    /** 塗りを親に乗せた BlockDisplay の板として貼る。 */
    private void attachPaint(Figure figure, LivingEntity parent, List<jp.sellavik.atelier.canvas.CanvasPaint.Face> paints, float scale, float center, float foot, int size, int turnYaw, java.util.function.Consumer<BlockDisplay> mark) {
        // With no paint, no entity is spawned at all.
        if (paints.isEmpty()) return;
        org.bukkit.World world = parent.getWorld();
        org.bukkit.Location at = parent.getLocation();
        // Paint is turned by the same quarter as the block boxes, so each plate stays on the face
        // it was drawn on.
        for (jp.sellavik.atelier.canvas.CanvasPaint.Face pf
                : jp.sellavik.atelier.canvas.CanvasPaint.turn(paints, Math.max(0, size - 1), turnYaw)) {
            for (jp.sellavik.atelier.canvas.CanvasPaint.Rect rect
                    : jp.sellavik.atelier.canvas.CanvasPaint.rects(pf.pixels())) {
                // Each merged rectangle yields an offset in its first three values and an extent
                // in the last three, both in cell units and scaled below.
                float[] geo = jp.sellavik.atelier.canvas.CanvasPaint.placement(
                        pf.face(), rect, 0.06f, 0.02f);
                // figure is null for ranch wolves, so the plate is neither stamped with an owner
                // nor tracked. The extra consumer marks it instead.
                BlockDisplay painted = world.spawn(at, BlockDisplay.class, d -> {
                    d.setBlock(jp.sellavik.atelier.canvas.CanvasPaint.material(rect.color()).createBlockData());
                    // Uses the same formula as the block segments: center plus cell times scale,
                    // raised by `foot` and lowered by any `sink` already measured, so late plates
                    // match settled blocks.
                    Vector3f pos = new Vector3f(center + (pf.x() + geo[0]) * scale,
                            foot + (pf.y() + geo[1]) * scale
                                    - sink.getOrDefault(parent.getUniqueId(), 0f),
                            center + (pf.z() + geo[2]) * scale);
                    // The rest position is what `faceFigure` tilts and bobs from, and what
                    // `settle` lowers.
                    displayRest.put(d.getUniqueId(), pos);
                    d.setTransformation(new Transformation(new Vector3f(pos), new Quaternionf(),
                            new Vector3f(geo[3] * scale, geo[4] * scale, geo[5] * scale),
                            new Quaternionf()));
                    d.setTeleportDuration(2);
                    d.setViewRange(0.5f);
                    d.setRotation(0f, 0f);
                    if (figure != null) {
                        mark(d, figure.ownerId());
                    }
                    mark.accept(d);
                });
                if (figure != null) {
                    figure.displayIds().add(painted.getUniqueId());
                }
                // A failed mount is kept in the loose list so `regather` can retry. Ranch plates
                // have no figure and are not retried.
                if (!parent.addPassenger(painted) && figure != null) {
                    figure.looseDisplays().add(painted.getUniqueId());
                }
            }
        }
    }

    /** 名前があれば保存済みを、なければ開いているキャンバスを置く。 */
    public void place(Player player, String name) {
        // A non-blank name is trimmed and takes the saved path; blank and null both use the open
        // canvas.
        if (name != null && !name.isBlank()) {
            placeNamed(player, name.trim());
            return;
        }
        Optional<CanvasSession> session = canvases.findByOwner(player.getUniqueId());
        if (session.isEmpty()) {
            feedback.message(player, Component.text("キャンバスがありません。", NamedTextColor.RED));
            return;
        }
        String label = session.get().label();
        // The open canvas must already carry a label that passes the same name check as saves.
        String nameError = label == null
                ? "名前を付けてください。 /rkgk place <名前>"
                : CanvasContents.checkName(label);
        if (nameError != null) {
            feedback.message(player, Component.text(nameError, NamedTextColor.RED));
            return;
        }
        session.get().setLabel(label);
        scanner.capture(player, session.get(), captured -> {
            // A capture with no voxels ends here, before any hop to the player's scheduler.
            if (captured.voxels().isEmpty()) {
                feedback.message(player, Component.text("置けるブロックがありません。", NamedTextColor.YELLOW));
                return;
            }
            player.getScheduler().run(plugin, t -> {
                // Online and limit checks run on the player's thread right before pasting. Passing
                // the canvas bounds enables the overlap check.
                if (player.isOnline()
                        && !overLimit(player, session.get().bounds().size(), captured.materials().size())) {
                    paste(player, session.get().bounds(), captured.voxels(), session.get().label());
                }
            }, null);
        });
    }

    private void placeNamed(Player player, String name) {
        String nameError = CanvasContents.checkName(name);
        if (nameError != null) {
            feedback.message(player, Component.text(nameError, NamedTextColor.RED));
            return;
        }
        Optional<CanvasContents.SavedCanvas> saved = canvases.findNamed(player.getUniqueId(), name);
        // With no save under that name, an open canvas is labelled and saved first, and then
        // placed through the open-canvas path. That path reads the label just set.
        if (saved.isEmpty()) {
            // 保存がなくキャンバスが開いていれば、その名前で保存してから置く
            Optional<CanvasSession> open = canvases.findByOwner(player.getUniqueId());
            if (open.isEmpty()) {
                feedback.message(player, Component.text(
                        "「" + name + "」という保存はありません。", NamedTextColor.RED));
                return;
            }
            open.get().setLabel(name);
            canvases.saveNamed(player, name);
            place(player, null);
            return;
        }
        List<String> data = saved.get().blocks();
        List<FigureVoxel> geom = FigureFront.normalize(
                parseSaved(data), saved.get().size(), FigureFront.frontOf(data));
        if (geom.isEmpty()) {
            feedback.message(player, Component.text(
                    "「" + name + "」にはブロックがありません。", NamedTextColor.YELLOW));
            return;
        }
        if (overLimit(player, saved.get().size(), geom.size())) {
            return;
        }
        // キャンバスが開いていれば、重なり判定のために渡す
        CanvasBounds bounds = canvases.findByOwner(player.getUniqueId())
                .map(CanvasSession::bounds).orElse(null);
        paste(player, bounds, geom, name, saved.get().size());
    }

    /**
     * 進行度の制限を越えるならメッセージを出して true。
     */
    private boolean overLimit(Player player, int size, int blocks) {
        // A null answer allows the action; any other value is the refusal text shown to the
        // player.
        String deny = progress.check(player.getUniqueId(), size, blocks);
        if (deny == null) {
            return false;
        }
        feedback.message(player, Component.text(deny, NamedTextColor.RED));
        return true;
    }

    // ============ 牧場(保存済みラクガキを放し飼いにする) ============

    /** 「持ち主/保存名」 => 牧場の個体。出現待ちの間はゼロ UUID。 */
    private final ConcurrentHashMap<String, UUID> ranchMobs = new ConcurrentHashMap<>();

    /** 牧場の部品に付ける PDC キー。 */
    private final NamespacedKey ranchKey;

    public void setAreas(RakugakiAreas areas) {
        // Each call starts another repeating task: first run after 40 ticks, then every 600 ticks,
        // which is 30 seconds at 20 ticks per second.
        this.areas = areas;
        plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin,
                task -> fillRanches(), 40L, 600L);
    }

    /** 放し飼い中の保存名。 */
    public synchronized List<String> ranchNames(UUID owner) {
        // Read under the same lock as every other `ranchYaml` access and copied, so callers can
        // loop over it while the list changes.
        return List.copyOf(ranchYaml.getStringList("players." + owner));
    }

    /** 牧場に放す。 */
    public void addToRanch(Player player, String name) {
        UUID owner = player.getUniqueId();
        // A ranch box must exist before anything can be released. `areas` is null until `setAreas`
        // has run.
        if (areas == null || areas.own(owner, RakugakiAreas.Kind.RANCH) == null) {
            feedback.message(player, Component.text(
                    "先に「場所を決める」で牧場の範囲を決めてください。", NamedTextColor.RED));
            return;
        }
        if (canvases.findNamed(owner, name).isEmpty()) {
            feedback.message(player, Component.text(
                    "「" + name + "」という保存はありません。", NamedTextColor.RED));
            return;
        }
        // Read-modify-write under the lock, so two concurrent adds cannot both pass the duplicate
        // and limit checks.
        synchronized (this) {
            List<String> list = new ArrayList<>(ranchYaml.getStringList("players." + owner));
            if (list.contains(name)) {
                feedback.message(player, Component.text(
                        "「" + name + "」はもう牧場にいます。", NamedTextColor.YELLOW));
                return;
            }
            if (list.size() >= RANCH_LIMIT) {
                feedback.message(player, Component.text(
                        "牧場に放せるのは " + RANCH_LIMIT + " 体までです。先にだれかを戻してください。",
                        NamedTextColor.RED));
                return;
            }
            list.add(name);
            ranchYaml.set("players." + owner, list);
            saveRanch();
        }
        feedback.message(player, Component.text(
                "「" + name + "」を牧場に放しました。", NamedTextColor.GREEN));
        // Spawning is requested outside the lock; a tag already pending or alive is skipped by
        // `fillRanch`.
        fillRanch(owner);
    }

    /** 牧場から戻す(保存本体は残る)。 */
    public void removeFromRanch(Player player, String name) {
        UUID owner = player.getUniqueId();
        synchronized (this) {
            List<String> list = new ArrayList<>(ranchYaml.getStringList("players." + owner));
            // A name that is not on the list does nothing, not even a message.
            if (!list.remove(name)) {
                return;
            }
            // An empty list deletes the owner's key instead of writing an empty list.
            ranchYaml.set("players." + owner, list.isEmpty() ? null : list);
            saveRanch();
        }
        despawnRanch(owner, name);
        feedback.message(player, Component.text(
                "「" + name + "」を牧場から戻しました。", NamedTextColor.GREEN));
    }

    /** 牧場の範囲が変わったら個体を出し直す。範囲がなくなれば放し飼いの記録も消す。 */
    public void ranchChanged(UUID owner) {
        // Every wolf is removed first, so a moved box never keeps wolves at old positions.
        for (String name : ranchNames(owner)) {
            despawnRanch(owner, name);
        }
        // A removed box also clears the saved list; otherwise wolves are spawned again inside the
        // new box.
        if (areas.own(owner, RakugakiAreas.Kind.RANCH) == null) {
            synchronized (this) {
                ranchYaml.set("players." + owner, null);
                saveRanch();
            }
            return;
        }
        fillRanch(owner);
    }

    /** 定期的に全員の牧場を補充する。 */
    private void fillRanches() {
        if (areas == null) {
            return;
        }
        // Every owner with a ranch box is visited, including owners with no names listed.
        for (UUID owner : areas.allOwn(RakugakiAreas.Kind.RANCH).keySet()) {
            fillRanch(owner);
        }
    }

    /**
     * いない個体を牧場の中のランダムな位置に出す。
     */
    private void fillRanch(UUID owner) {
        RakugakiAreas.Box box = areas.own(owner, RakugakiAreas.Kind.RANCH);
        org.bukkit.World world = RakugakiAreas.worldOf(box);
        if (world == null) {
            return;
        }
        // 牧場の中心チャンクが読み込まれていなければ次の周期へ
        int cx = (box.minX() + box.maxX()) / 2;
        int cz = (box.minZ() + box.maxZ()) / 2;
        if (!world.isChunkLoaded(cx >> 4, cz >> 4)) {
            return;
        }
        for (String name : ranchNames(owner)) {
            String tag = owner + "/" + name;
            // Each name is in one of three states: pending (skip), alive and valid (skip), or
            // missing/dead (queue a new spawn).
            UUID exist = ranchMobs.get(tag);
            if (exist != null && exist.getMostSignificantBits() == 0L
                    && exist.getLeastSignificantBits() == 0L) {
                continue; // 出現待ち
            }
            if (exist != null) {
                org.bukkit.entity.Entity mob = Bukkit.getEntity(exist);
                if (mob != null && mob.isValid()) {
                    continue; // 生きている
                }
            }
            // Writes the all-zero UUID as a pending marker before the region task runs. Both the
            // periodic fillRanches and the direct fillRanch from addToRanch skip a pending tag,
            // so one name never gets two wolves queued. spawnRanch replaces the marker with
            // the wolf's id, or removes it when the save is gone or empty.
            ranchMobs.put(tag, new UUID(0, 0)); // 出現待ちの印(二重召喚を防ぐ)
            java.util.concurrent.ThreadLocalRandom rnd =
                    java.util.concurrent.ThreadLocalRandom.current();
            // Picks a column inside the border. Width 10 gives minX+1 plus 0..7. Widths of 3 or
            // less clamp the bound to 1 and always give minX+1.
            int x = box.minX() + 1 + rnd.nextInt(Math.max(1, box.width() - 2));
            int z = box.minZ() + 1 + rnd.nextInt(Math.max(1, box.depth() - 2));
            // The spawn runs on the region owning the chosen column, not on the global thread that
            // picked it.
            plugin.getServer().getRegionScheduler().execute(plugin, world, x >> 4, z >> 4, () -> {
                spawnRanch(owner, name, box, world, x, z);
            });
        }
    }

    private void despawnRanch(UUID owner, String name) {
        // The map entry is removed first, so a later fill sees the name as missing and can queue a
        // new wolf.
        UUID id = ranchMobs.remove(owner + "/" + name);
        org.bukkit.entity.Entity mob = id == null ? null : Bukkit.getEntity(id);
        if (mob != null) {
            // The wolf and its passengers are cleared on the wolf's own scheduler, along with the
            // pose state kept for the wolf and each passenger.
            mob.getScheduler().run(plugin, task -> {
                for (org.bukkit.entity.Entity passenger : mob.getPassengers()) {
                    displayRest.remove(passenger.getUniqueId());
                    passenger.remove();
                }
                lastPose.remove(mob.getUniqueId());
                sink.remove(mob.getUniqueId());
                bakedYaw.remove(mob.getUniqueId());
                mob.remove();
            }, null);
        }
    }

    /**
     * 透明な狼に保存済みラクガキの部品と名札を乗せて牧場に出す。
     */
    private void spawnRanch(UUID owner, String name, RakugakiAreas.Box box,
            org.bukkit.World world, int x, int z) {
        String tag = owner + "/" + name;
        // A save deleted after the spawn was queued, or one with no visible blocks, clears the
        // pending marker and spawns nothing.
        Optional<CanvasContents.SavedCanvas> saved = canvases.findNamed(owner, name);
        if (saved.isEmpty()) {
            ranchMobs.remove(tag);
            return;
        }
        List<String> data = saved.get().blocks();
        List<FigureVoxel> visible = CanvasScanner.visible(
                FigureFront.normalize(parseSaved(data), saved.get().size(), FigureFront.frontOf(data)));
        if (visible.isEmpty()) {
            ranchMobs.remove(tag);
            return;
        }
        // Lowers the figure so its lowest row sits at y 0. With minY 2, every voxel moves down 2
        // and the paint is lifted by −2 to match.
        int minY = Integer.MAX_VALUE;
        for (FigureVoxel v : visible) {
            minY = Math.min(minY, v.y());
        }
        if (minY > 0) {
            java.util.List<FigureVoxel> grounded = new java.util.ArrayList<>(visible.size());
            for (FigureVoxel v : visible) {
                grounded.add(new FigureVoxel(v.x(), v.y() - minY, v.z(), v.material(), v.data()));
            }
            visible = grounded;
        }
        int size = saved.get().size();
        List<jp.sellavik.atelier.canvas.CanvasPaint.Face> paints =
                jp.sellavik.atelier.canvas.CanvasPaint.lift(savedPaint(data, size),
                        minY > 0 ? -minY : 0);
        // Stands on the highest block of the chosen column, centred on the block.
        final int fy = world.getHighestBlockYAt(x, z) + 1;
        Location at = new Location(world, x + 0.5, fy, z + 0.5);
        // Invisible, silent, invulnerable and non-persistent, so the wolf is not written with the
        // chunk. The ranch tag lets chunk-load cleanup recognise strays.
        org.bukkit.entity.Wolf wolf = world.spawn(at, org.bukkit.entity.Wolf.class, e -> {
            e.addPotionEffect(new org.bukkit.potion.PotionEffect(
                    org.bukkit.potion.PotionEffectType.INVISIBILITY,
                    -1, 0, false, false, false));
            e.setInvisible(true);
            e.setSilent(true);
            e.setInvulnerable(true);
            e.setCollidable(false);
            e.setPersistent(false);
            e.setRemoveWhenFarAway(false);
            e.setAdult();
            e.getPersistentDataContainer().set(ranchKey, PersistentDataType.STRING, tag);
        });
        // With every goal removed, the wolf only moves when `wander` calls its pathfinder or
        // teleports it.
        org.bukkit.Bukkit.getMobGoals().removeAllGoals(wolf); // 歩き回りは wander が受け持つ
        // Replaces the pending marker with the real id.
        ranchMobs.put(tag, wolf.getUniqueId());
        float scale = settings.summonScale();
        // Centres the size cube on the wolf. Size 8 at scale 0.25 gives −1, so cells span −1 to +1
        // around it.
        float center = -size * scale / 2f;
        float lift = 0.08f;
        for (FigureBoxes.Box merged : FigureBoxes.merge(visible)) {
            // Quarter 0: ranch figures are built unturned, which matches the baked yaw of 0 set
            // below.
            FigureBoxes.Box b = merged.turned(Math.max(0, size - 1), 0);
            FigureVoxel v = b.voxel();
            BlockDisplay segment = world.spawn(at, BlockDisplay.class, d -> {
                d.setBlock(v.blockData(0));
                Vector3f pos = new Vector3f(
                        center + b.x() * scale, lift + b.y() * scale, center + b.z() * scale);
                displayRest.put(d.getUniqueId(), pos);
                d.setTransformation(new Transformation(new Vector3f(pos), new Quaternionf(),
                        new Vector3f(b.w() * scale, b.h() * scale, b.d() * scale),
                        new Quaternionf()));
                d.setTeleportDuration(2);
                d.setViewRange(0.5f);
                d.setRotation(0f, 0f);
                d.setPersistent(false);
                d.getPersistentDataContainer().set(ranchKey, PersistentDataType.STRING, tag);
            });
            wolf.addPassenger(segment);
        }
        // No figure is passed, so the consumer supplies the non-persistent flag and ranch tag that
        // the owner stamp would otherwise give.
        attachPaint(null, wolf, paints, scale, center, lift, size, 0, d -> {
            d.setPersistent(false);
            d.getPersistentDataContainer().set(ranchKey, PersistentDataType.STRING, tag);
        });
        // The name plate floats 0.3 above the top of the visible blocks. `settle` later lowers it
        // with the rest.
        float height = lift + topOf(visible) * scale;
        TextDisplay nameplate = world.spawn(at, TextDisplay.class, d -> {
            d.text(Component.text(name, NamedTextColor.WHITE));
            d.setBillboard(Display.Billboard.CENTER);
            d.setBackgroundColor(Color.fromARGB(100, 0, 0, 0));
            d.setTransformation(new Transformation(
                    new Vector3f(0f, height + 0.3f, 0f), new Quaternionf(),
                    new Vector3f(0.8f, 0.8f, 0.8f), new Quaternionf()));
            d.setViewRange(0.3f);
            d.setPersistent(false);
            d.getPersistentDataContainer().set(ranchKey, PersistentDataType.STRING, tag);
        });
        wolf.addPassenger(nameplate);
        bakedYaw.put(wolf.getUniqueId(), 0f);
        // After 3 ticks the displays have a rendered position, so `settle` can measure how far
        // they float.
        wolf.getScheduler().runDelayed(plugin, task -> {
            settle(wolf, height);
        }, null, 3L);
        wander(wolf, box);
    }

    /**
     * 部品に付ける召喚世代の PDC キー。
     */
    private final NamespacedKey generationKey;

    /** 牧場の中を歩き回らせる。外へ出たら中央へ戻す。 */
    private void wander(org.bukkit.entity.Wolf wolf, RakugakiAreas.Box box) {
        // One-element arrays hold state the lambda can change. They are only touched on the wolf's
        // scheduler.
        int[] tick = {0};
        int[] repath = {20};
        float[] yaw = {0f};
        wolf.getScheduler().runAtFixedRate(plugin, task -> {
            if (!wolf.isValid()) {
                task.cancel();
                return;
            }
            java.util.concurrent.ThreadLocalRandom rnd =
                    java.util.concurrent.ThreadLocalRandom.current();
            org.bukkit.Location at = wolf.getLocation();
            // Inside means within the box, allowing 1 block beyond the min edge and 2 beyond the
            // max edge, since max is a block coordinate one block wide.
            if (!(at.getX() < box.minX() - 1 || at.getX() > box.maxX() + 2
                    || at.getZ() < box.minZ() - 1 || at.getZ() > box.maxZ() + 2)) {
                // The first target is chosen after 20 ticks, then every 60–199 ticks. `nextInt(3)
                // > 0` moves in two of three cases.
                if (--repath[0] <= 0) {
                    repath[0] = 60 + rnd.nextInt(140);
                    if (rnd.nextInt(3) > 0) { // 1/3 はその場にとどまる
                        int tx = box.minX() + 1 + rnd.nextInt(Math.max(1, box.width() - 2));
                        int tz = box.minZ() + 1 + rnd.nextInt(Math.max(1, box.depth() - 2));
                        wolf.getPathfinder().moveTo(new Location(
                                wolf.getWorld(), tx + 0.5, at.getY(), tz + 0.5), 0.7);
                    }
                }
                org.bukkit.util.Vector flat = wolf.getVelocity().setY(0);
                // Horizontal speed above 0.03 blocks per tick counts as walking; 0.0009 is that
                // speed squared.
                boolean moving = flat.lengthSquared() > 0.0009;
                if (moving) {
                    // `atan2(−x, z)` gives yaw in the game's convention: moving toward +z gives
                    // 0°, toward −x gives 90°.
                    float want = (float) Math.toDegrees(Math.atan2(-flat.getX(), flat.getZ()));
                    float q = Math.round(want / 90f) * 90f; // 90° 単位に寄せる
                    // Absolute angle between wanted and held yaw, in 0..180. Want 100 with held 0
                    // gives 100, beyond 55, so the yaw snaps to round(100/90)·90 = 90.
                    float diff = Math.abs(((want - yaw[0]) % 360f + 540f) % 360f - 180f);
                    if (diff > 55f) {
                        yaw[0] = q;
                    }
                }
                wolf.setRotation(yaw[0], 0f);
                // Walking flips up and down every 5 ticks with ±5° roll and 0.08 bob; standing
                // toggles 0.04 bob every 20 ticks.
                int phase = tick[0]++;
                float squish = 0f;
                int spread = 20;
                float bob = 0f;
                if (moving) {        // 歩き: 左右に揺れて弾む
                    spread = 5;
                    boolean up = (phase / 5) % 2 == 0;
                    squish = up ? 5f : -5f;
                    bob = up ? 0.08f : 0f;
                } else {
                    bob = (phase / 20) % 2 == 0 ? 0.04f : 0f; // 止まっている間はゆっくり上下する
                }
                // A teleport duration of 6 ticks smooths the display follow, and the spread sets
                // how long each transform change is interpolated.
                faceFigure(wolf, yaw[0], 0f, bakedYaw.getOrDefault(wolf.getUniqueId(), 0f), 0f,
                        6, squish, bob, spread);
                return;
            }
            // Outside the box, the wolf is teleported with its passengers to the top block of the
            // box centre column.
            int cx = (box.minX() + box.maxX()) / 2;
            int cz = (box.minZ() + box.maxZ()) / 2;
            carry(wolf, new Location(wolf.getWorld(), cx + 0.5,
                    wolf.getWorld().getHighestBlockYAt(cx, cz) + 1, cz + 0.5));
        }, null, 1L, 1L);
    }

    /**
     * 放し飼いの一覧を ranch.yml に書き出す。
     */
    private synchronized void saveRanch() {
        // The save happens under the instance lock. On failure only a warning is logged and the
        // in-memory list stays as it was.
        try {
            ranchYaml.save(ranchFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("牧場を保存できませんでした: " + ex.getMessage());
        }
    }

    /**
     * 保存行からブロックを読み取る(読めない行は飛ばす)。
     */
    private static List<FigureVoxel> parseSaved(List<String> blocks) {
        List<FigureVoxel> voxels = new ArrayList<>(blocks.size());
        for (String line : blocks) {
            // Lines `FigureVoxel.parse` returns null for are dropped, so the result can be shorter
            // than the input.
            FigureVoxel voxel = FigureVoxel.parse(line);
            if (voxel != null) {
                voxels.add(voxel);
            }
        }
        return voxels;
    }

    /** 召喚物を戻して消す。 */
    public void dismiss(Player player) {
        // Without a figure, the sweep and the confirmation message still run.
        Figure figure = figures.remove(player.getUniqueId());
        if (figure != null) {
            plugin.getServer().getRegionScheduler().execute(plugin, figure.world(),
                    figure.chunkX(), figure.chunkZ(), () -> remove(figure));
        }
        sweepOwned(player.getUniqueId(), false);
        feedback.message(player,
                Component.text("ラクガキを戻して消しました。スニーク右クリックでも戻せます。",
                        NamedTextColor.GREEN));
    }

    /** すべての召喚物をこのスレッドで片付ける。 */
    public void dismissAll() {
        // Removal runs directly on the calling thread with no region hop. A failure on one figure
        // is logged and the loop continues.
        for (Figure figure : figures.values()) {
            try {
                remove(figure);
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("ラクガキを片付けられませんでした: " + ex.getMessage());
            }
        }
        figures.clear();
    }

    private void paste(Player player, CanvasBounds canvas, List<FigureVoxel> voxels, String label) {
        // Uses the canvas size, so this overload needs non-null bounds; only the open-canvas path
        // calls it.
        paste(player, canvas, voxels, label, canvas.size());
    }

    /** プレイヤーの 2 マス前にオーナメントとして置く。 */
    private void paste(Player player, CanvasBounds canvas, List<FigureVoxel> voxels, String label, int size) {
        int span = Math.max(0, size - 1);
        // The quarter maps to the facing direction: 0 → +z, 1 → −x, 2 → −z, 3 → +x. This matches
        // yaw 0 facing +z.
        int quarter = FigureTurn.quarter(player.getLocation().getYaw());
        int facingX = 0;
        int facingZ = 0;
        switch (quarter) {
            case 1:
                facingX = -1;
                break;
            case 2:
                facingZ = -1;
                break;
            case 3:
                facingX = 1;
                break;
            default:
                facingZ = 1;
                break;
        }
        Location feet = player.getLocation();
        // The origin is two blocks ahead along the snapped facing, at the player's block height.
        int originX = feet.getBlockX() + facingX * 2;
        int originY = feet.getBlockY();
        int originZ = feet.getBlockZ() + facingZ * 2;
        World world = feet.getWorld();
        // Only the origin's y is tested against the world's build range.
        if (originY < world.getMinHeight() || originY >= world.getMaxHeight()) {
            feedback.message(player, Component.text("ここには高さが足りません。", NamedTextColor.RED));
            return;
        }
        if (canvas != null) {
            // The test compares the origin cell against the canvas outer bounds on all three axes.
            boolean hitsCanvas = originX >= canvas.outerMinX() && originX <= canvas.outerMaxX()
                    && originY >= canvas.outerMinY() && originY <= canvas.outerMaxY()
                    && originZ >= canvas.outerMinZ() && originZ <= canvas.outerMaxZ();
            if (hitsCanvas) {
                feedback.message(player, Component.text(
                        "キャンバスと重なります。場所をずらしてください。", NamedTextColor.RED));
                return;
            }
        }
        // The scale is the reciprocal of the cube size, e.g. 0.125 for size 8; size 0 is clamped
        // to 1.
        float scale = 1f / Math.max(1, size);
        // Attaching and the confirmation run on the region owning the origin chunk.
        plugin.getServer().getRegionScheduler().execute(plugin, world, originX >> 4, originZ >> 4, () -> {
            ornaments.attach(world, originX, originY, originZ, scale, span, quarter, label, voxels);
            feedback.message(player, Component.text(
                    "「" + label + "」を置きました。上に乗れます。", NamedTextColor.GREEN));
        });
    }

    /** 召喚物を組み立てる: 透明な親モブ、ホログラム、座席、鞍、ブロック表示、塗り。 */
    private void spawn(Player player, List<FigureVoxel> voxels, List<Material> materials, RkgkStatus status,
            int size, String givenName, Set<CorePart> found, List<CanvasPaint.Face> paints) {
        int lowest = Integer.MAX_VALUE;
        for (FigureVoxel voxel : voxels) {
            lowest = Math.min(lowest, voxel.y());
        }
        // Drops the figure to y 0 as on the ranch. The `MAX_VALUE` test skips the shift when there
        // are no voxels.
        if (lowest > 0 && lowest != Integer.MAX_VALUE) {
            List<FigureVoxel> grounded = new ArrayList<>(voxels.size());
            for (FigureVoxel voxel : voxels) {
                grounded.add(new FigureVoxel(voxel.x(), voxel.y() - lowest, voxel.z(), voxel.material(),
                        voxel.data()));
            }
            voxels = grounded;
            paints = CanvasPaint.lift(paints, -lowest);
        }
        // The figure appears two blocks ahead if there is ground within three blocks below;
        // otherwise at the player's feet.
        Location base = inFrontOf(player);
        if (!hasGround(base)) {
            base = player.getLocation();
        }
        World world = base.getWorld();
        // The generation is raised before the old figure is swept and before any part is stamped.
        // `sweepOwned(keepCurrent)` therefore keeps only parts stamped after this line, and `mark`
        // writes the new number onto them.
        generation.merge(player.getUniqueId(), 1, Integer::sum);
        // The old figure is removed immediately only when it is in the target world. One in
        // another world is removed on its own region, and stray parts are left to the generation
        // sweep and to chunk-load cleanup.
        dismissQuiet(player.getUniqueId(), world);
        float scale = settings.summonScale();
        float center = -size * scale / 2f;
        int quarter = FigureTurn.quarter(player.getLocation().getYaw());
        // 解放済みのパーツだけが体の形に効く
        Set<CorePart> parts = EnumSet.noneOf(CorePart.class);
        parts.addAll(found);
        parts.retainAll(progress.unlockedParts(player.getUniqueId()));
        PetBody body = PetBody.choose(parts);
        // `preparePet` runs in the spawn consumer, so the mob is already invisible and stamped
        // when it enters the world.
        LivingEntity parent = world.spawn(base, body.mobClass(), entity -> preparePet(entity, player));
        float foot = 0.08f;
        List<UUID> displays = new ArrayList<>();
        // The chunk of the spawn base is recorded once; later region tasks for this figure use it
        // even after the pet has walked away.
        Figure figure = new Figure(player.getUniqueId(), world, parent.getUniqueId(), displays,
                base.getBlockX() >> 4, base.getBlockZ() >> 4);
        // Registered before any part spawns, so chunk-load cleanup counts the parts as tracked as
        // soon as they are added.
        figures.put(player.getUniqueId(), figure);
        String shown = givenName != null && !givenName.isBlank() ? givenName : "ラクガキ";
        // Placed at the full cube height plus 0.45, not at the top of the highest block.
        UUID hologram = attachHologram(world, base, parent, figure, status, shown, foot + size * scale + 0.45f);
        combat.register(parent, player.getUniqueId(), shown, status, parts, materials.size(), hologram);
        celebrate(base);
        int topBlock = 0;
        for (FigureVoxel voxel : voxels) {
            topBlock = Math.max(topBlock, voxel.y() + 1);
        }
        float top = foot + topBlock * scale;
        // The click box is at least 2.4 wide and 1.8 tall, so small figures stay easy to click and
        // ride.
        Interaction seat = world.spawn(base, Interaction.class, entity -> {
            entity.setInteractionWidth(Math.max(2.4f, size * scale));
            entity.setInteractionHeight(Math.max(1.8f, top));
            entity.setResponsive(true);
            mark(entity, player.getUniqueId());
        });
        figure.displayIds().add(seat.getUniqueId());
        parent.addPassenger(seat);
        // 見えない鞍: 大きさで座る高さを体の上面に合わせる
        ArmorStand saddle = world.spawn(base, ArmorStand.class, entity -> {
            entity.setInvisible(true);
            entity.setGravity(false);
            entity.setInvulnerable(true);
            entity.setSilent(true);
            entity.setBasePlate(false);
            entity.setArms(false);
            entity.setCanPickupItems(false);
            entity.setPersistent(true);
            AttributeInstance height = entity.getAttribute(Attribute.SCALE);
            if (height != null) {
                // An armor stand is 1.975 tall at scale 1, so dividing puts the seat at the figure
                // top. A top of 1.0 gives about 0.506, clamped to 0.0625..16.
                height.setBaseValue(Math.max(0.0625, Math.min(16.0, top / 1.975)));
            }
            mark(entity, player.getUniqueId());
        });
        figure.displayIds().add(saddle.getUniqueId());
        saddles.put(parent.getUniqueId(), saddle.getUniqueId());
        parent.addPassenger(saddle);
        // The baked yaw is the direction the blocks were turned to at build time; `faceFigure`
        // rotates by the difference from it.
        float baked;
        switch (quarter) {
            case 1:
                baked = 90f;
                break;
            case 2:
                baked = 180f;
                break;
            case 3:
                baked = 270f;
                break;
            default:
                baked = 0f;
                break;
        }
        bakedYaw.put(parent.getUniqueId(), baked);
        // The follow task starts before the blocks exist; it already moves the parent and poses
        // whatever displays are attached so far.
        rideAlong(parent, player, body);
        spawnBatch(figure, parent, FigureBoxes.merge(voxels), scale, center, foot, size, quarter, 0, player,
                status, body, shown);
        // The no-op consumer is enough here because the figure itself stamps and tracks each
        // plate.
        attachPaint(figure, parent, paints, scale, center, foot, size, quarter, entity -> {});
        float figureTop = foot + topOf(voxels) * scale;
        // `settle` runs after 3 ticks. Batches spawned after that subtract the measured sink
        // themselves.
        parent.getScheduler().runDelayed(plugin, task -> settle(parent, figureTop), null, 3L);
    }

    private static int topOf(List<FigureVoxel> voxels) {
        int top = 0;
        for (FigureVoxel voxel : voxels) {
            // Height in cells is one above the highest voxel; an empty list gives 0.
            top = Math.max(top, voxel.y() + 1);
        }
        return top;
    }

    /** 乗せた表示要素が親より上に浮いていたら、その分だけ基準位置・名札・鞍を下げる。 */
    private void settle(LivingEntity parent, float top) {
        if (!parent.isValid()) {
            return;
        }
        // One block display is taken as the sample; all passengers are assumed to float by the
        // same amount.
        BlockDisplay sample = null;
        for (Entity passenger : parent.getPassengers()) {
            if (passenger instanceof BlockDisplay display) {
                sample = display;
                break;
            }
        }
        if (sample == null) {
            return;
        }
        float delta = (float) (sample.getLocation().getY() - parent.getLocation().getY());
        // Offsets under 0.05 are treated as none, so an unchanged figure does not write poses
        // again.
        if (delta < 0.05f) {
            return;
        }
        // Recorded so paint and segments spawned later are lowered by the same amount.
        sink.put(parent.getUniqueId(), delta);
        for (Entity passenger : parent.getPassengers()) {
            if (passenger instanceof BlockDisplay display) {
                Vector3f rest = displayRest.get(display.getUniqueId());
                if (rest != null) {
                    // The `Vector3f` in `displayRest` is changed in place, and the next
                    // `faceFigure` call writes the lowered position.
                    rest.y -= delta;
                }
                continue;
            }
            if (passenger instanceof TextDisplay label) {
                Transformation now = label.getTransformation();
                label.setTransformation(new Transformation(
                        new Vector3f(now.getTranslation()).sub(0f, delta, 0f),
                        now.getLeftRotation(), now.getScale(), now.getRightRotation()));
                continue;
            }
            if (passenger instanceof ArmorStand saddle) {
                AttributeInstance height = saddle.getAttribute(Attribute.SCALE);
                if (height != null) {
                    height.setBaseValue(Math.max(0.0625, Math.min(16.0, (top - delta) / 1.975)));
                }
            }
        }
        // Clearing the cached pose forces `faceFigure` to rewrite every transform on its next
        // call.
        lastPose.remove(parent.getUniqueId());
    }

    /** 親モブを透明・無音・燃えない状態にし、持ち主を刻む。 */
    private void preparePet(LivingEntity entity, Player player) {
        // Duration −1 makes the effects last indefinitely; the false flags hide particles and
        // icons.
        entity.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, -1, 0, false, false, false));
        entity.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, -1, 0, false, false, false));
        entity.setInvisible(true);
        entity.setFireTicks(0);
        entity.setVisualFire(false);
        entity.setSilent(true);
        // Left vulnerable so the combat code can damage the pet, unlike the invulnerable ranch
        // wolves.
        entity.setInvulnerable(false);
        entity.setCollidable(false);
        entity.setPersistent(true);
        if (entity instanceof Mob mob) {
            mob.setRemoveWhenFarAway(false);
            mob.setAware(true);
        }
        if (entity instanceof Ageable ageable) {
            ageable.setAdult();
        }
        if (entity instanceof Slime slime) {
            slime.setSize(1);
        }
        if (entity instanceof Tameable tameable) {
            tameable.setTamed(true);
            // Tameable bodies are tamed to the summoner.
            tameable.setOwner(player);
        }
        if (entity instanceof Wolf wolf) {
            wolf.setSitting(false);
            wolf.setAngry(false);
        }
        if (entity instanceof Allay allay) {
            allay.setCanDuplicate(false);
        }
        if (entity instanceof Phantom phantom) {
            AttributeInstance scale = phantom.getAttribute(Attribute.SCALE);
            if (scale != null) {
                // A phantom body is shrunk to the smallest allowed scale, leaving the block
                // displays as the only visible shape.
                scale.setBaseValue(0.0625);
            }
        }
        // Stamped last with owner and the already-raised generation.
        mark(entity, player.getUniqueId());
    }

    /** ブロックごとのタグからコアパーツを集める。未知のタグは無視する。 */
    private Set<CorePart> partsOf(List<FigureVoxel> voxels, Function<FigureVoxel, String> tagFor) {
        Set<CorePart> parts = EnumSet.noneOf(CorePart.class);
        for (FigureVoxel voxel : voxels) {
            String tag = tagFor.apply(voxel);
            // "-" and null both mean untagged. Unknown tag names are skipped silently.
            if ("-".equals(tag) || tag == null) {
                continue;
            }
            try {
                parts.add(CorePart.valueOf(tag));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return parts;
    }

    /** 保存行のタグからコアパーツを集める。 */
    private Set<CorePart> partsOf(List<String> lines) {
        List<FigureVoxel> voxels = new ArrayList<>(lines.size());
        // Identity keys map each parsed voxel to the tag of its own line, even if two voxels
        // compare equal.
        Map<FigureVoxel, String> tags = new IdentityHashMap<>();
        for (String line : lines) {
            FigureVoxel voxel = FigureVoxel.parse(line);
            if (voxel != null) {
                voxels.add(voxel);
                tags.put(voxel, FigureVoxel.tagOf(line));
            }
        }
        return partsOf(voxels, tags::get);
    }

    /** 牧場に放せる数の上限。 */
    public static final int RANCH_LIMIT = 5;
    /**
     * Null until `setAreas`; `addToRanch` and `fillRanches` check for it.
     */
    private RakugakiAreas areas;
    /** 放し飼いの一覧(持ち主ごとの保存名)。 */
    private final java.io.File ranchFile;
    private final YamlConfiguration ranchYaml;

    /**
     * 召喚物を持ち主に追従させ、乗られていれば操縦、戦闘中は戦闘に任せる。
     */
    private void rideAlong(LivingEntity mob, Player player, PetBody body) {
        // Per-pet counters in one-element arrays, touched only by the pet's scheduler: orbit
        // angle, a tick count for the 40- and 10-tick cycles, and the animation phase.
        double[] steps = {0};
        int[] total = {0};
        int[] anim = {0};
        mob.getScheduler().runAtFixedRate(plugin, task -> {
            if (!mob.isValid()) {
                task.cancel();
                return;
            }
            // The task stops when the owner goes offline; the mob itself is handled by `onQuit`.
            if (!player.isOnline()) {
                task.cancel();
                return;
            }
            mob.setFireTicks(0);
            mob.setVisualFire(false);
            // Any vanilla target is cleared every tick, so the mob never picks fights on its own;
            // fighting goes through `combat.tick`.
            if (mob instanceof Mob m && m.getTarget() != null) {
                m.setTarget(null);
            }
            if (mob instanceof org.bukkit.entity.Wolf w) {
                w.setSitting(false);
            }
            // While ridden the pet only steers: no follow, pathing, regather or combat.
            Player rider = riderOf(mob);
            if (rider != null) {
                steer(mob, rider, body.flies());
                return;
            }
            // A parent without a baked entry uses its current yaw, so the difference to the wanted
            // yaw starts at that value.
            float baked = bakedYaw.getOrDefault(mob.getUniqueId(), mob.getYaw());
            float want = heading(mob, player);
            mob.setRotation(want, 0f);
            int phase = anim[0]++;
            boolean walking = mob.getVelocity().setY(0).lengthSquared() > 0.0009;
            float squish = 0f;
            int spread = 20;
            float bob = 0f;
            if (walking) {       // 歩き: 左右に揺れて弾む
                spread = 5;
                boolean up = (phase / 5) % 2 == 0;
                // Hopping bodies bob without sideways roll.
                squish = body.hops() ? 0f : (up ? 5f : -5f); // 跳ねる体は揺らさない
                bob = up ? 0.08f : 0f;
            } else {
                bob = (phase / 20) % 2 == 0 ? 0.04f : 0f; // 止まっている間はゆっくり上下する
            }
            faceFigure(mob, want, 0f, baked, 0f, 6, squish, bob, spread);
            if (mob instanceof Mob m) {
                m.setAware(true);
            }
            // Steering may have turned gravity off for swimming or crossing lava.
            mob.setGravity(true);
            // 飛ばない体が持ち主より 5 マス以上下に落ちていたら持ち主のところへ運ぶ
            if (!body.flies() && !mob.isOnGround()
                    && mob.getLocation().getY() < player.getLocation().getY() - 5.0
                    && mob.getWorld().equals(player.getWorld())) {
                mob.setVelocity(new org.bukkit.util.Vector());
                mob.setFallDistance(0f);
                carry(mob, player.getLocation());
                return;
            }
            // 2 秒ごとに外れた部品を乗せ直す
            if (total[0] % 40 == 0) {
                regather(mob, player.getUniqueId());
            }
            if (total[0]++ % 10 != 0) {
                return; // 経路探索は 10 tick ごと
            }
            // A true result means combat moved the mob this cycle, so following is skipped.
            if (combat.tick(mob, player, body.speed(), body.flies())) {
                return;
            }
            // A walking body whose goal has no ground within three blocks heads to the owner's
            // position instead.
            Location dest = goal(body, player.getLocation(), steps);
            if (!body.flies() && !hasGround(dest)) {
                dest = player.getLocation();
            }
            double gap = flatDistance(mob.getLocation(), player.getLocation());
            // More than 16 blocks apart horizontally, or in different worlds, teleports the pet
            // with its passengers.
            if (gap > 16.0 || !mob.getWorld().equals(player.getWorld())) {
                carry(mob, dest);
                return;
            }
            double dist = flatDistance(mob.getLocation(), dest);
            // Within 1.8 blocks of the goal the pet stands still.
            if (dist < 1.8) {
                return;
            }
            if (mob instanceof Mob m) {
                // Beyond 10 blocks the body speed is multiplied by 1.3.
                double speed = gap > 10.0 ? 1.3 : 1.0; // 離れていれば急ぐ
                boolean pathed = m.getPathfinder().moveTo(dest, body.speed() * speed);
                // 跳ねる体か、経路が見つからない時は自分で跳んで進む
                org.bukkit.util.Vector delta = dest.toVector().subtract(mob.getLocation().toVector())
                        .setY(0);
                // Hopping bodies, or any body whose path failed, launch themselves: slimes 0.18
                // sideways and 0.38 up, others 0.22 and 0.34.
                if (mob.isOnGround() && delta.lengthSquared() > 0.01
                        && (body.hops() || !pathed)) {
                    delta.normalize().multiply(body == PetBody.SLIME ? 0.18 : 0.22);
                    mob.setVelocity(delta.setY(body == PetBody.SLIME ? 0.38 : 0.34));
                }
            }
        }, null, 1L, 1L);
    }

    /**
     * ライダーの入力と向きを読み、乗騎側のスケジューラで操縦を反映する。
     */
    private void steer(LivingEntity mob, Player rider, boolean flies) {
        // Input is read on the rider's scheduler and applied on the mob's, since the two entities
        // may belong to different regions.
        rider.getScheduler().run(plugin, t -> {
            if (!rider.isOnline() || !mob.isValid()) {
                return;
            }
            org.bukkit.Input in = rider.getCurrentInput();
            float[] look = riderLook.get(rider.getUniqueId());
            float yaw = look != null ? look[0] : rider.getYaw();
            float pitch = look != null ? look[1] : rider.getPitch();
            // The key state is copied into an immutable record before crossing to the mob's
            // scheduler.
            Keys keys = new Keys(in.isForward(), in.isBackward(), in.isLeft(), in.isRight(),
                    in.isJump(), in.isSneak(), in.isSprint());
            // With no baked entry the look yaw is used, making the turn delta zero.
            float bake = bakedYaw.getOrDefault(mob.getUniqueId(), yaw);
            mob.getScheduler().run(plugin, t2 -> applySteer(mob, rider, flies, yaw, pitch, bake, keys), null);
        }, null);
    }

    private record Keys(boolean forward, boolean back, boolean left, boolean right,
                        boolean up, boolean down, boolean sprint) {}

    /** 最大スタミナ(最大 HP から決まる)。 */
    private double staminaMax(LivingEntity mob) {
        // Maximum HP 40 gives 5 + 10 = 15 stamina.
        return 5.0 + combat.maxHpOf(mob.getUniqueId()) / 4.0;
    }

    /** 入力から乗騎の速度を決める。属性によって泳ぐ・溶岩を渡る・速く走る/飛ぶ。 */
    private void applySteer(LivingEntity mob, Player rider, boolean flies, float yaw, float pitch,
            float bake, Keys in) {
        Element e = combat.elementOf(mob.getUniqueId());
        boolean inWater = mob.isInWater();
        boolean inLava = mob.isInLava();
        // The block 0.2 below the feet is checked; standing on a lava surface without being in it
        // counts as skimming.
        org.bukkit.Material feet = mob.getLocation().subtract(0, 0.2, 0).getBlock().getType();
        boolean skim = !inLava && feet == org.bukkit.Material.LAVA;
        boolean fiery = e == Element.FIRE;
        boolean aqua = e == Element.WATER;
        // 水属性は水中を泳ぎ、炎属性は溶岩を渡れる(飛ぶ体を除く)
        boolean swim = aqua && inWater && !flies;
        // Flying bodies never swim or walk on lava, whatever their element.
        boolean lavaStep = fiery && (inLava || skim) && !flies;
        if (swim) {
            rider.addPotionEffect(new org.bukkit.potion.PotionEffect(
                    org.bukkit.potion.PotionEffectType.WATER_BREATHING, 60, 0, false, false, false));
        }
        if (fiery) {
            rider.addPotionEffect(new org.bukkit.potion.PotionEffect(
                    org.bukkit.potion.PotionEffectType.FIRE_RESISTANCE, 60, 0, false, false, false));
        }
        // Gravity is off while flying, swimming or on lava; `rideAlong` turns it back on once the
        // rider leaves.
        mob.setGravity(!flies && !swim && !lavaStep);
        if (mob instanceof Mob steered) {
            // AI is switched off while ridden; the follow loop sets it back to aware.
            steered.setAware(false);
            steered.setTarget(null);
        }
        // Flyers bank by a quarter of the rider's pitch, clamped to ±18°: pitch 40 gives 10, pitch
        // 90 gives 18.
        float bank = flies ? Math.max(-18f, Math.min(18f, pitch * 0.25f)) : 0f;
        mob.setRotation(yaw, 0f);
        faceFigure(mob, yaw, bank, bake, 0f);

        // At yaw 0, forward is (0, 0, 1) and the right-hand side is (−1, 0, 0), so right adds
        // `side` and left subtracts it.
        org.bukkit.util.Vector fwd = new org.bukkit.util.Vector(
                -Math.sin(Math.toRadians(yaw)), 0, Math.cos(Math.toRadians(yaw)));
        org.bukkit.util.Vector side = new org.bukkit.util.Vector(
                -Math.cos(Math.toRadians(yaw)), 0, -Math.sin(Math.toRadians(yaw)));
        org.bukkit.util.Vector wish = new org.bukkit.util.Vector();
        if (in.forward()) {
            wish.add(fwd);
        }
        if (in.back()) {
            wish.subtract(fwd);
        }
        if (in.right()) {
            wish.add(side);
        }
        if (in.left()) {
            wish.subtract(side);
        }
        boolean moving = wish.lengthSquared() > 0.01;
        if (moving) {
            // Normalised so diagonal input is not faster than a single direction.
            wish.normalize();
        }
        // スタミナ: ダッシュ 1.0/秒、空中の羽ばたき 0.6/秒を消費し、使っていない間は回復する
        double maxSp = staminaMax(mob);
        // Stamina is created full the first time a mount is steered.
        double[] sp = stamina.computeIfAbsent(mob.getUniqueId(), k -> new double[]{maxSp});
        boolean airborne = flies && !nearGround(mob);
        boolean lift = airborne && (moving || in.up());
        boolean dash = in.sprint() && moving && sp[0] > 0;
        // Per-second rates are divided by 20 per tick. Dash and flight together cost 1.6/s, so
        // full stamina of 15 lasts about 9 s. Recovery is 3/s near ground and 0.5/s in the air.
        double drain = (dash ? 1.0 : 0.0) + (lift ? 0.6 : 0.0);
        if (drain > 0) {
            sp[0] = Math.max(0, sp[0] - drain / 20.0);
        } else {
            sp[0] = Math.min(maxSp, sp[0] + (airborne ? 0.5 : 3.0) / 20.0);
        }
        rider.setFallDistance(0f);
        boolean exhausted = sp[0] <= 0;
        // 表示は 10 tick ごと
        if ((drain > 0 || sp[0] < maxSp) && rider.getTicksLived() % 10 == 0) {
            int bars = 10;
            // Ten bars, rounded: 7.5 of 15 fills 5.
            int filled = (int) Math.round(sp[0] / maxSp * bars);
            StringBuilder gauge = new StringBuilder();
            for (int i = 0; i < bars; i++) {
                gauge.append(i < filled ? '■' : '□');
            }
            net.kyori.adventure.text.format.NamedTextColor tone =
                    exhausted ? NamedTextColor.RED
                            : sp[0] < maxSp * 0.3 ? NamedTextColor.GOLD : NamedTextColor.GREEN;
            feedback.actionBar(rider, Component.text(
                            "スタミナ " + gauge + (exhausted ? "  つかれた…" : ""), tone));
        }
        double dashBoost = dash && !exhausted ? 1.6 : 1.0;
        if (swim) {
            // Swimming follows the head. Pitch 30° down gives horizontal ×0.866 and vertical −0.5
            // before the 0.35 factor; jump sets vertical to 0.8.
            org.bukkit.util.Vector v = moving ? wish.clone().multiply(Math.cos(Math.toRadians(pitch))) : new org.bukkit.util.Vector();
            double liftW = moving && in.forward() ? -Math.sin(Math.toRadians(pitch)) : 0;
            if (in.up()) {
                liftW = 0.8;
            }
            mob.setVelocity(v.setY(liftW).multiply(0.35 * dashBoost));
            return;
        }
        if (lavaStep) {
            org.bukkit.util.Vector w = wish.multiply(0.4 * dashBoost);
            // Inside lava the mount rises at 0.25 toward the surface; on the surface, jump gives
            // 0.5.
            w.setY(inLava ? 0.25 : in.up() ? 0.5 : 0);
            mob.setVelocity(w);
            return;
        }
        if (!flies) {
            // Ground acceleration is 0.4, 0.55 for nature, and 0.15 when wading in water or lava.
            double acc = e == Element.NATURE ? 0.55 : 0.4;
            if (inWater || inLava) {
                acc = 0.15;
            }
            double py = mob.getVelocity().getY();
            org.bukkit.util.Vector ground = wish.multiply(acc * dashBoost);
            // The current vertical speed is kept unless jump is pressed on ground (0.5) or in
            // water (0.2).
            ground.setY(in.up() && (mob.isOnGround() || inWater)
                    ? (inWater ? 0.2 : 0.5) : py);
            mob.setVelocity(ground);
            return;
        }
        if (exhausted && airborne) {
            // 疲れて空中にいる間はゆっくり降りていく
            wish.multiply(0.5).setY(-0.25);
            mob.setVelocity(wish.multiply(0.55));
            return;
        }
        if (in.up()) {
            // Vertical input is set after normalising, so climbing while moving is faster than
            // either alone.
            wish.setY(1);
        } else if (in.down()) {
            wish.setY(-1);
        }
        if (wish.lengthSquared() < 0.01) {
            mob.setVelocity(new org.bukkit.util.Vector());
            return;
        }
        // Flight speed is 0.55, or 0.8 for lightning, times the dash boost.
        double speed = e == Element.LIGHTNING ? 0.8 : 0.55;
        mob.setVelocity(wish.multiply(speed * dashBoost));
    }

    private void faceFigure(LivingEntity mob, float yawDeg, float pitchDeg, float baked, float lift) {
        faceFigure(mob, yawDeg, pitchDeg, baked, lift, 0, 0f, 0f, 0);
    }

    /** ベイク向きの象限ごとの前方向(x, z)。傾きの回転軸に使う。 */
    private static final float[][] FORWARD = {{0f, 1f}, {-1f, 0f}, {0f, -1f}, {1f, 0f}};

    /** 乗せたブロック表示を向き・傾き・上下動に合わせる。前回と同じ姿勢なら何もしない。 */
    private void faceFigure(LivingEntity mob, float yawDeg, float pitchDeg, float baked, float lift, int ticks,
            float roll, float bob, int swayTicks) {
        // The displays were built facing the baked yaw, so only the difference needs to be
        // applied.
        float delta = yawDeg - baked;
        float[] last = lastPose.get(mob.getUniqueId());
        List<Entity> passengers = mob.getPassengers();
        int riders = passengers.size();
        // The cache key includes the passenger count, so a part added by `regather` forces a
        // rewrite. Tick and spread values are not part of the key.
        if (last != null && last[0] == delta && last[1] == pitchDeg && last[2] == lift && last[3] == riders
                && last[4] == roll && last[5] == bob) {
            return;
        }
        lastPose.put(mob.getUniqueId(), new float[]{delta, pitchDeg, lift, riders, roll, bob});
        int quarter = Math.floorMod(Math.round(baked / 90f), 4);
        // Roll tilts around the figure's forward axis at its baked facing; zero roll uses the
        // identity rotation.
        Quaternionf tilt = roll == 0f ? new Quaternionf()
                : new Quaternionf().rotateAxis((float) Math.toRadians(roll),
                        FORWARD[quarter][0], 0f, FORWARD[quarter][1]);
        for (Entity passenger : passengers) {
            if (passenger instanceof BlockDisplay display) {
                Vector3f rest = displayRest.get(display.getUniqueId());
                if (rest == null) {
                    // A display with no stored rest takes its current translation as the rest.
                    rest = display.getTransformation().getTranslation();
                    displayRest.put(display.getUniqueId(), new Vector3f(rest));
                }
                Vector3f posed = tilt.transform(new Vector3f(rest), new Vector3f());
                // The bob is added and the lift removed from the rest height.
                posed.y += bob - lift;
                Transformation current = display.getTransformation();
                // Transforms are rewritten only when they change, with interpolation over
                // `swayTicks`.
                if (!current.getTranslation().equals(posed) || !current.getLeftRotation().equals(tilt)) {
                    display.setInterpolationDelay(0);
                    display.setInterpolationDuration(swayTicks);
                    display.setTransformation(new Transformation(posed, new Quaternionf(tilt),
                            current.getScale(), new Quaternionf()));
                }
                display.setTeleportDuration(Math.max(1, ticks));
                // Each display's own yaw and pitch turn its whole translated model around the
                // parent, so a single delta turns the figure.
                display.setRotation(delta, pitchDeg);
            }
        }
    }

    /** クリックされたもの(またはその乗り物)が召喚物の親モブならそれを返す。 */
    private LivingEntity mountOf(Entity clicked) {
        // A non-player, non-armor-stand living entity is taken as the body; otherwise its vehicle
        // is (seat, display, saddle, hologram).
        Entity body = clicked instanceof LivingEntity && !(clicked instanceof Player)
                && !(clicked instanceof ArmorStand) ? clicked : clicked.getVehicle();
        // Only a stamped living non-player counts as a mount, so unrelated vehicles give null.
        if (body instanceof LivingEntity living && !(body instanceof Player)
                && living.getPersistentDataContainer().has(ownerKey, PersistentDataType.STRING)) {
            return living;
        }
        return null;
    }

    /** 直接か鞍スタンド経由で乗っているプレイヤー。 */
    private static Player riderOf(LivingEntity mob) {
        for (Entity passenger : mob.getPassengers()) {
            if (passenger instanceof Player player) {
                return player;
            }
            // A rider on the saddle sits one level down, so saddle passengers are searched too.
            if (passenger instanceof ArmorStand saddle) {
                for (Entity rider : saddle.getPassengers()) {
                    if (rider instanceof Player seated) {
                        return seated;
                    }
                }
            }
        }
        return null;
    }

    /** 鞍スタンドは壊れない。 */
    @EventHandler(priority = EventPriority.LOW)
    public void onSaddleDamage(EntityDamageEvent event) {
        // Any owner-stamped armor stand is protected, not just the one linked in `saddles`.
        if (event.getEntity() instanceof ArmorStand
                && event.getEntity().getPersistentDataContainer().has(ownerKey, PersistentDataType.STRING)) {
            event.setCancelled(true);
        }
    }

    /** 鞍スタンドの装備はいじれない。 */
    @EventHandler(priority = EventPriority.LOW)
    public void onSaddleUse(PlayerArmorStandManipulateEvent event) {
        if (event.getRightClicked().getPersistentDataContainer().has(ownerKey, PersistentDataType.STRING)) {
            event.setCancelled(true);
        }
    }

    /**
     * 乗客を乗せたままテレポートさせる。
     */
    private static void carry(LivingEntity mob, Location to) {
        // Passengers are kept, so displays, seat and saddle arrive attached.
        mob.teleportAsync(to, PlayerTeleportEvent.TeleportCause.PLUGIN,
                io.papermc.paper.entity.TeleportFlag.EntityState.RETAIN_PASSENGERS);
    }

    /**
     * 親から外れた部品を乗せ直す。
     */
    private void regather(LivingEntity parent, UUID owner) {
        Figure figure = figures.get(owner);
        // Only the owner's current figure is regathered; a parent from an older summon is ignored.
        if (figure == null || !figure.parentId().equals(parent.getUniqueId())) {
            return;
        }
        World world = parent.getWorld();
        for (List<UUID> ids : List.of(figure.displayIds(), figure.looseDisplays())) {
            // Each list is copied before iterating, since other tasks may add ids while this runs.
            for (UUID id : List.copyOf(ids)) {
                org.bukkit.entity.Entity part = world.getEntity(id);
                // Only valid parts without a vehicle are re-mounted.
                if (part != null && part.isValid() && part.getVehicle() == null) {
                    parent.addPassenger(part);
                }
            }
        }
    }

    /**
     * 着地しているか、足元 1.2 マス以内に固体があるか。
     */
    private static boolean nearGround(LivingEntity mob) {
        if (landed(mob)) {
            return true;
        }
        org.bukkit.Location at = mob.getLocation();
        // Solid blocks 0.8 or 1.2 below also count, so a flyer just above ground uses ground
        // recovery rates.
        return at.clone().subtract(0, 0.8, 0).getBlock().getType().isSolid()
                || at.clone().subtract(0, 1.2, 0).getBlock().getType().isSolid();
    }

    // ============ 追従 / 戦闘 ============

    /**
     * 地面に着いているか。
     */
    private static boolean landed(LivingEntity mob) {
        if (mob.isOnGround()) {
            return true;
        }
        org.bukkit.Location feet = mob.getLocation();
        // `getLocation` returns a fresh object, so shifting it down 0.3 does not move the mob.
        return feet.subtract(0, 0.3, 0).getBlock().getType().isSolid();
    }

    /**
     * 3 マス下までに空でないブロックがあるか。
     */
    private static boolean hasGround(Location at) {
        for (int d = 1; d <= 3; d++) {
            // Any non-air block counts, water and lava included.
            if (!at.clone().subtract(0, d, 0).getBlock().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static double flatDistance(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * 追従の目標: ファントムは持ち主の上空を回り、アレイは背後の少し上、ほかは背後。
     */
    private static Location goal(PetBody body, Location owner, double[] steps) {
        if (body == PetBody.PHANTOM) {
            // The orbit advances 0.35 rad per call; called every 10 ticks, a full 5-block circle
            // takes about 18 calls (180 ticks).
            steps[0] += 0.35;
            return owner.clone().add(Math.cos(steps[0]) * 5, 3,
                    Math.sin(steps[0]) * 5);
        }
        Location behind = behind(owner, 2.5);
        // Allays hover 1.6 above the spot 2.5 blocks behind the owner.
        return body == PetBody.ALLAY ? behind.add(0, 1.6, 0) : behind;
    }

    /**
     * 持ち主の視線の水平方向で distance だけ後ろ。
     */
    private static Location behind(Location owner, double distance) {
        org.bukkit.util.Vector dir = owner.getDirection().setY(0);
        // Looking straight up or down leaves no horizontal direction, so +z is used instead.
        if (dir.lengthSquared() < 0.0001) {
            dir = new org.bukkit.util.Vector(0, 0, 1);
        }
        return owner.clone().subtract(dir.normalize().multiply(distance));
    }

    /**
     * 向く方向: 戦闘の相手、動いていれば進行方向、それ以外は持ち主。90° 単位にスナップし、55° 未満の変化は無視する。
     */
    private float heading(LivingEntity mob, Player owner) {
        LivingEntity target = combat.targetOf(mob.getUniqueId());
        org.bukkit.util.Vector dir;
        org.bukkit.util.Vector velo = mob.getVelocity().setY(0);
        // Priority is a target in the same world, then horizontal motion above 0.04 blocks per
        // tick, then the owner.
        if (target != null && target.getWorld().equals(mob.getWorld())) {
            dir = target.getLocation().toVector().subtract(mob.getLocation().toVector());
        } else if (velo.lengthSquared() > 0.0016) {
            dir = velo;
        } else {
            dir = owner.getLocation().toVector().subtract(mob.getLocation().toVector());
        }
        dir.setY(0);
        Float held = heading.get(mob.getUniqueId());
        if (dir.lengthSquared() < 0.0001) {
            return held == null ? mob.getYaw() : held;
        }
        float want = (float) Math.toDegrees(Math.atan2(-dir.getX(), dir.getZ()));
        // Changes under 55° keep the held yaw. Held 0 with want 40 stays at 0; want 60 snaps to
        // round(60/90)·90 = 90.
        if (held != null && Math.abs(wrap(want - held)) < 55f) {
            return held;
        }
        float snapped = Math.round(want / 90f) * 90f;
        heading.put(mob.getUniqueId(), snapped);
        return snapped;
    }

    /**
     * 角度を -180〜180 に収める。
     */
    private static float wrap(float degrees) {
        // Java's remainder keeps the sign: 270 becomes −90 and −200 becomes 160.
        float d = degrees % 360f;
        if (d > 180f) {
            d -= 360f;
        } else if (d < -180f) {
            d += 360f;
        }
        return d;
    }

    /**
     * 頭上に名前と HP のホログラムを乗せる。
     */
    private UUID attachHologram(World world, Location at, LivingEntity vehicle, Figure figure,
            RkgkStatus status, String name, float topY) {
        // The hologram opens at full health, with current and maximum both set to the maximum.
        int hp = (int) PetCombat.maxHp(status);
        TextDisplay holo = world.spawn(at, TextDisplay.class, d -> {
            d.text(Component.text(name, status.element().color())
                        .append(Component.newline())
                        .append(Component.text("HP: " + hp + " / " + hp, NamedTextColor.WHITE)));
            d.setBillboard(Display.Billboard.CENTER);
            d.setAlignment(TextDisplay.TextAlignment.CENTER);
            d.setBackgroundColor(Color.fromARGB(140, 0, 0, 0));
            d.setLineWidth(200);
            d.setTransformation(new Transformation(new Vector3f(0, topY, 0),
                    new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf()));
            d.setSeeThrough(false);
            mark(d, figure.ownerId());
        });
        figure.displayIds().add(holo.getUniqueId());
        vehicle.addPassenger(holo);
        return holo.getUniqueId();
    }

    /**
     * ブロック表示を 1 tick あたり summonBatchSize 個ずつ生やし、終わったら能力値を知らせる。
     */
    private void spawnBatch(Figure figure, LivingEntity vehicle, List<FigureBoxes.Box> boxes,
            float scale, float center, float lift, int size, int quarter,
            int index, Player owner, RkgkStatus status, PetBody body, String name) {
        if (!vehicle.isValid()) {
            return;
        }
        World world = vehicle.getWorld();
        Location origin = vehicle.getLocation();
        // The batch size comes from settings. With 100 boxes and a batch of 30, the ranges 0–29,
        // 30–59, 60–89 and 90–99 spawn over four ticks.
        int limit = Math.min(index + settings.summonBatchSize(), boxes.size());
        for (int i = index; i < limit; i++) {
            FigureBoxes.Box b = boxes.get(i).turned(Math.max(0, size - 1), quarter);
            FigureVoxel v = b.voxel();
            BlockDisplay segment = world.spawn(origin, BlockDisplay.class, d -> {
                d.setBlock(v.blockData(quarter));
                Vector3f rest = new Vector3f(
                        center + b.x() * scale,
                        lift + b.y() * scale - sink.getOrDefault(vehicle.getUniqueId(), 0f),
                        center + b.z() * scale);
                displayRest.put(d.getUniqueId(), rest);
                d.setTransformation(new Transformation(
                        new Vector3f(rest),
                        new Quaternionf(),
                        new Vector3f(b.w() * scale, b.h() * scale, b.d() * scale),
                        new Quaternionf()));
                d.setTeleportDuration(2);
                d.setViewRange(0.5f);
                d.setRotation(0, 0);
                mark(d, figure.ownerId());
            });
            figure.displayIds().add(segment.getUniqueId());
            // A failed mount keeps the id in the loose list as well, so `regather` retries it.
            if (!vehicle.addPassenger(segment)) {
                figure.looseDisplays().add(segment.getUniqueId());
            }
        }
        if (limit < boxes.size()) {
            // The next batch runs one tick later on the region of the recorded chunk, and only if
            // the parent still exists.
            plugin.getServer().getRegionScheduler().runDelayed(plugin, world,
                    figure.chunkX(), figure.chunkZ(), task -> {
                        if (vehicle.isValid()) {
                            spawnBatch(figure, vehicle, boxes, scale, center, lift, size, quarter,
                                    limit, owner, status, body, name);
                        }
                    }, 1L);
            return;
        }
        // The stats message is sent only after the final batch.
        feedback.message(owner, Component.text(
                        name + "  HP " + status.hp() + "  攻 " + status.attack()
                                + "  魔 " + status.magic() + "  バリア " + status.barrier()
                                + "  速 " + status.speed() + "  " + body.followLine(),
                        status.element().color()));
        feedback.message(owner, Component.text(
                "近くにモンスターが来ると戦います。" + combat.describe(figure.parentId()),
                NamedTextColor.GRAY));
    }

    /** 新しい召喚の前に前の召喚物を片付ける(メッセージなし)。 */
    private void dismissQuiet(UUID owner, World world) {
        // The old entry is always taken out of `figures`, so it is no longer tracked whichever
        // branch removes it.
        Figure old = figures.remove(owner);
        if (old != null && old.world().equals(world)) {
            remove(old);
        } else if (old != null) {
            // 別のワールドの召喚物は、そのリージョンで片付ける
            plugin.getServer().getRegionScheduler().execute(plugin, old.world(), old.chunkX(), old.chunkZ(), () -> remove(old));
        }
        // 現在の世代以外の部品を掃除する
        sweepOwned(owner, true);
    }

    /**
     * 召喚物の親と部品を消し、関連する状態を忘れる。
     */
    private void remove(Figure figure) {
        World world = figure.world();
        // Ids that no longer resolve in the world are skipped.
        org.bukkit.entity.Entity parent = world.getEntity(figure.parentId());
        if (parent != null) {
            parent.remove();
        }
        for (UUID id : figure.displayIds()) {
            org.bukkit.entity.Entity display = world.getEntity(id);
            if (display != null) {
                display.remove();
            }
        }
        for (UUID id : figure.looseDisplays()) {
            org.bukkit.entity.Entity display = world.getEntity(id);
            if (display != null) {
                display.remove();
            }
        }
        // State keyed by the parent is forgotten here, including combat's record.
        bakedYaw.remove(figure.parentId());
        saddles.remove(figure.parentId());
        combat.forget(figure.parentId());
        lastPose.remove(figure.parentId());
        sink.remove(figure.parentId());
        heading.remove(figure.parentId());
        // Loose ids are also in `displayIds`, so this loop clears every stored rest position.
        for (UUID id : figure.displayIds()) {
            displayRest.remove(id);
        }
    }

    // ============ 掃除 ============

    /** 持ち主ごとの召喚世代。召喚のたびに増え、部品に刻まれる。 */
    private final ConcurrentHashMap<UUID, Integer> generation = new ConcurrentHashMap<>();
    /** 掃除するチャンクの範囲(プレイヤーのチャンク ± この値)。 */
    private static final int SWEEP_RADIUS = 6;

    /** プレイヤーの周りのロード済みチャンクから、その持ち主の部品を消す。keepCurrent なら現在の世代は残す。 */
    private void sweepOwned(UUID owner, boolean keepCurrent) {
        String tag = owner.toString();
        // The current generation is read once, before any chunk task is queued.
        int current = generation.getOrDefault(owner, 0);
        org.bukkit.entity.Player player = Bukkit.getPlayer(owner);
        // With the owner offline nothing is swept; chunk-load cleanup handles those parts later.
        if (player == null) {
            return;
        }
        World world = player.getWorld();
        int centerX = player.getLocation().getBlockX() >> 4;
        int centerZ = player.getLocation().getBlockZ() >> 4;
        // Covers a 13 × 13 chunk square around the player; unloaded chunks are skipped.
        for (int cx = centerX - SWEEP_RADIUS; cx <= centerX + SWEEP_RADIUS; cx++) {
            for (int cz = centerZ - SWEEP_RADIUS; cz <= centerZ + SWEEP_RADIUS; cz++) {
                if (!world.isChunkLoaded(cx, cz)) {
                    continue;
                }
                org.bukkit.Chunk chunk = world.getChunkAt(cx, cz);
                plugin.getServer().getRegionScheduler().execute(plugin, world, cx, cz, () -> {
                    for (org.bukkit.entity.Entity entity : chunk.getEntities()) {
                        String owned = entity.getPersistentDataContainer().get(
                                ownerKey, PersistentDataType.STRING);
                        if (!tag.equals(owned)) {
                            continue;
                        }
                        Integer gen = entity.getPersistentDataContainer().get(
                                generationKey, PersistentDataType.INTEGER);
                        // Without `keepCurrent` every part of this owner is removed. With it,
                        // parts with a missing or different generation are removed.
                        if (!keepCurrent || gen == null || gen != current) {
                            entity.remove();
                        }
                    }
                });
            }
        }
    }

    /**
     * 持ち主と召喚世代を PDC に刻む。
     */
    private void mark(org.bukkit.entity.Entity entity, UUID owner) {
        entity.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING,
                owner.toString());
        // The generation is read at marking time. Parts marked before the increment in spawn keep
        // the old number.
        entity.getPersistentDataContainer().set(generationKey, PersistentDataType.INTEGER,
                generation.getOrDefault(owner, 0));
        // Parts persist, so they are written with the chunk and meet the chunk-load cleanup when
        // it loads again.
        entity.setPersistent(true);
    }

    /**
     * 召喚の演出(花火のパーティクルとレベルアップ音)。
     */
    private static void celebrate(Location at) {
        org.bukkit.World world = at.getWorld();
        // 40 firework particles in a small box around the spawn point, plus the level-up sound.
        world.spawnParticle(Particle.FIREWORK, at, 40, 0.4, 0.6, 0.4, 0.02);
        world.playSound(at, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
    }

    /**
     * プレイヤーの視線の水平方向で 2 マス前。
     */
    private static Location inFrontOf(Player player) {
        Location feet = player.getLocation().clone();
        org.bukkit.util.Vector dir = feet.getDirection().setY(0);
        if (dir.lengthSquared() < 0.0001) {
            dir = new org.bukkit.util.Vector(0, 0, 1);
        }
        // Two blocks ahead along the horizontal look direction, defaulting to +z when looking
        // straight up or down.
        return feet.add(dir.normalize().multiply(2));
    }

    /** 召喚物 1 体ぶんの構成(親モブと乗せた部品)。 */
    private static final class Figure {

        private final UUID ownerId;

        private final World world;

        private final UUID parentId;

        /**
         * The list object spawn passes in and keeps filling after construction: seat, saddle,
         * hologram, segments and plates.
         */
        private final List<UUID> displayIds;

        /**
         * The subset of parts whose mount failed, retried by `regather`.
         */
        private final List<UUID> looseDisplays;

        /**
         * The chunk of the spawn base; it is not updated as the pet moves, and all later region
         * tasks for the figure use it.
         */
        private final int chunkX;

        private final int chunkZ;

        /**
         * Starts with a fresh empty list for the parts that failed to mount.
         */
        private Figure(UUID ownerId, World world, UUID parentId,
                List<UUID> displayIds, int chunkX, int chunkZ) {
            this(ownerId, world, parentId, displayIds, new ArrayList<>(), chunkX, chunkZ);
        }

        private Figure(UUID ownerId, World world, UUID parentId,
                List<UUID> displayIds, List<UUID> looseDisplays, int chunkX, int chunkZ) {
            this.ownerId = ownerId;
            this.world = world;
            this.parentId = parentId;
            this.displayIds = displayIds;
            this.looseDisplays = looseDisplays;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        private UUID ownerId() {
            return ownerId;
        }

        private World world() {
            return world;
        }

        private UUID parentId() {
            return parentId;
        }

        private List<UUID> displayIds() {
            return displayIds;
        }

        private List<UUID> looseDisplays() {
            return looseDisplays;
        }

        private int chunkX() {
            return chunkX;
        }

        private int chunkZ() {
            return chunkZ;
        }
    }
}
