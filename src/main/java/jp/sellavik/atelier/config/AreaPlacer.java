package jp.sellavik.atelier.config;

import java.io.File;
import java.util.UUID;
import java.util.function.Consumer;

import jp.sellavik.atelier.battle.ArenaHall;
import jp.sellavik.atelier.battle.BattleManager;
import jp.sellavik.atelier.canvas.AtelierPlots;
import jp.sellavik.atelier.canvas.CanvasBounds;
import jp.sellavik.atelier.canvas.CanvasManager;
import jp.sellavik.atelier.canvas.CanvasMode;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Places and removes a player's atelier, arena and ranch areas.
 *
 * The requested region is read from the player's own selection. Atelier and
 * arena terrain is saved to a snapshot when the area is placed and restored
 * from it when the area is moved or removed.
 */
public final class AreaPlacer {

  /** Largest number of blocks an atelier or arena may cover. */
  public static final long MAX_VOLUME = 400_000L;

  private final Plugin plugin;
  private final RakugakiSettings settings;
  private final RakugakiAreas areas;
  private final AtelierPlots plots;
  private final ArenaHall hall;
  private final CanvasManager canvases;
  private final CanvasMode mode;
  private final BattleManager battles;

  /** Called with the owner's id whenever their ranch is placed, moved or removed. */
  private Consumer<UUID> ranchChanged = id -> {};

  public AreaPlacer(Plugin plugin, RakugakiSettings settings, RakugakiAreas areas, AtelierPlots plots,
      ArenaHall hall, CanvasManager canvases, CanvasMode mode, BattleManager battles) {
    this.plugin = plugin;
    this.settings = settings;
    this.areas = areas;
    this.plots = plots;
    this.hall = hall;
    this.canvases = canvases;
    this.mode = mode;
    this.battles = battles;
    // The atelier's terrain is restored after a canvas inside it is removed,
    // and cleared before a canvas is created inside it.
    canvases.setAfterRemove(this::afterCanvasRemoved);
    canvases.setBeforeCreate(this::beforeCanvasCreated);
  }

  /** Place, or move, the player's area of a kind onto their selection. */
  public void place(Player player, RakugakiAreas.Kind kind) {
    UUID id = player.getUniqueId();
    String problem = areas.selectionProblem(id);
    if (problem != null) {
      tell(player, problem, NamedTextColor.RED);
      return;
    }
    RakugakiAreas.Box floor = areas.selection(id);
    if (kind == RakugakiAreas.Kind.RANCH) {
      placeRanch(player, floor);
      return;
    }
    RakugakiAreas.Box box = fitted(floor, kind);
    World world = RakugakiAreas.worldOf(floor);
    if (box == null) {
      problem = kind == RakugakiAreas.Kind.ARENA
          ? "横 " + hall.need()[0] + " × 奥 " + hall.need()[2]
          + " 以上が要ります（今は 横 " + floor.width() + " × 奥 " + floor.depth() + "）。"
          : "横と奥はどちらも " + AtelierPlots.needFor(settings.minSize())[0]
          + " 以上にしてください（今は 横 " + floor.width() + " × 奥 " + floor.depth() + "）。";
    } else {
      // The world is checked for null before check(), which reads its height limits.
      problem = world == null ? "そのワールドは今読み込まれていません。" : check(player, kind, box, world);
    }
    if (problem != null) {
      tell(player, kind.label() + "にできません。" + problem, NamedTextColor.RED);
      return;
    }
    // Only one area change per player may run at a time. Every path after this point must reach
    // areas.end(id), including the failure paths, or the player stays locked out of further
    // changes.
    if (!areas.begin(id)) {
      tell(player, "範囲を処理中です。少し待ってください。", NamedTextColor.RED);
      return;
    }
    tell(player, kind.label() + "の範囲を準備しています…", NamedTextColor.AQUA);
    // The old area is restored before the new one is captured. If the two overlap, the new
    // snapshot then records the original terrain and not what the old area left there.
    clearOld(player, kind, cleared -> {
      if (!cleared) {
        areas.end(id);
        return; // the old area is left as it was
      }
      File file = areas.snapshotFile(id, kind);
      // The capture is written to a side file. A failed capture then never leaves a partial
      // snapshot under the real name.
      File temp = new File(file.getParentFile(), file.getName() + ".new");
      AreaSnapshot.capture(plugin, world, box, temp, player, failure -> {
        if (failure != null) {
          temp.delete();
          areas.end(id);
          tell(player, kind.label() + "にできませんでした。" + failure, NamedTextColor.RED);
          return;
        }
        // The target is deleted first, because File.renameTo may not replace an existing file on
        // every platform.
        file.delete();
        temp.renameTo(file);
        areas.setOwn(id, kind, box);
        if (kind == RakugakiAreas.Kind.ARENA) {
          int[] origin = hall.origin(box);
          // The arena terrain is captured first, then the box is cleared and the hall is built.
          // The lock is held until the build finishes, so no other change runs in between.
          AreaSnapshot.clear(plugin, world, box, () -> hall.build(world, origin[0], origin[1],
              origin[2], () -> {
                areas.end(id);
                tell(player, "闘技場を建てました: " + box.describe(), NamedTextColor.GREEN);
                tell(player, "うまく置けなかったら、選び直して置き直せます。やめると元の地形に戻ります。",
                    NamedTextColor.GRAY);
              }));
          return;
        }
        areas.end(id);
        int size = plots.fit(id, settings.maxSize());
        tell(player, "アトリエの範囲を決めました: " + box.describe(), NamedTextColor.GREEN);
        tell(player, "キャンバスは最大 " + size + "×" + size + "×" + size
                + " まで入ります。メニューの「アトリエに入る」で、この範囲の真ん中に作ります。",
            NamedTextColor.GRAY);
        tell(player, "アトリエを出ると、範囲は元の地形に戻ります。置き直しは /rkgk area atelier、"
            + "やめるときは /rkgk area remove atelier。", NamedTextColor.GRAY);
      });
    });
  }

  /**
   * Remove the player's area of a kind. Atelier and arena terrain is restored
   * from its snapshot.
   */
  public void remove(Player player, RakugakiAreas.Kind kind) {
    UUID id = player.getUniqueId();
    if (areas.own(id, kind) == null) {
      tell(player, "自分の" + kind.label() + "の範囲はありません。", NamedTextColor.YELLOW);
      return;
    }
    // A ranch has no terrain snapshot, so it is simply forgotten.
    if (kind == RakugakiAreas.Kind.RANCH) {
      areas.removeOwn(id, kind);
      ranchChanged.accept(id);
      tell(player, "牧場をやめました。牧場のラクガキは片付けました（保存したラクガキはそのままです）。",
          NamedTextColor.GREEN);
      return;
    }
    String busy = busyReason(player, kind);
    if (busy != null) {
      tell(player, busy, NamedTextColor.RED);
      return;
    }
    if (!areas.begin(id)) {
      tell(player, "範囲を処理中です。少し待ってください。", NamedTextColor.RED);
      return;
    }
    // The lock is released on both outcomes. When clearing fails, clearOld has already told the
    // player.
    clearOld(player, kind, cleared -> {
      areas.end(id);
      if (cleared) {
        tell(player, kind.label() + "の範囲をやめて、元の地形に戻しました。", NamedTextColor.GREEN);
      }
    });
  }

  /** The region a selection becomes for a kind, or none when it is too small. */
  private RakugakiAreas.Box fitted(RakugakiAreas.Box floor, RakugakiAreas.Kind kind) {
    if (kind == RakugakiAreas.Kind.ARENA) {
      int[] need = hall.need();
      if (floor.width() < need[0] || floor.depth() < need[2]) {
        return null;
      }
      return RakugakiAreas.shape(floor, need[0], need[1], need[2]);
    }
    // For example, if needFor(0)[0] is 4, a 40×50 floor with maxSize 32 gives min(32, 40 - 4) =
    // 32. The shorter side of the floor limits the canvas.
    int border = AtelierPlots.needFor(0)[0]; // the room a plot needs beyond the canvas itself
    int size = Math.min(settings.maxSize(), Math.min(floor.width(), floor.depth()) - border);
    if (size < settings.minSize()) {
      return null;
    }
    int[] need = AtelierPlots.needFor(size);
    return RakugakiAreas.shape(floor, need[0], need[1], need[2]);
  }

  /** Sets the callback run when a player's ranch is placed, moved or removed. */
  public void setRanchChanged(Consumer<UUID> ranchChanged) {
    this.ranchChanged = ranchChanged;
  }

  /**
   * Places the player's ranch. It needs no terrain snapshot: the box reaches
   * from 8 blocks below to 24 blocks above the selected floor.
   */
  private void placeRanch(Player player, RakugakiAreas.Box floor) {
    UUID id = player.getUniqueId();
    String problem = null;
    if (RakugakiAreas.worldOf(floor) == null) {
      problem = "そのワールドは今読み込まれていません。";
    } else if (floor.width() < 6 || floor.depth() < 6) {
      problem = "牧場にできません。横と奥はどちらも 6 以上にしてください（今は 横 "
          + floor.width() + " × 奥 " + floor.depth() + "）。";
    } else if (floor.width() > 96 || floor.depth() > 96) {
      problem = "牧場にできません。横と奥はどちらも 96 までにしてください（今は 横 "
          + floor.width() + " × 奥 " + floor.depth() + "）。";
    }
    if (problem != null) {
      tell(player, problem, NamedTextColor.RED);
      return;
    }
    // The ranch box is 33 blocks tall. For example, a floor at y = 64 gives a box from y = 56 to y
    // = 88.
    RakugakiAreas.Box box = new RakugakiAreas.Box(floor.world(), floor.minX(), floor.minY() - 8,
        floor.minZ(), floor.maxX(), floor.minY() + 24, floor.maxZ());
    String overlap = areas.overlap(box, id, RakugakiAreas.Kind.RANCH);
    if (overlap != null) {
      tell(player, "牧場にできません。" + overlap, NamedTextColor.RED);
      return;
    }
    // This is read before setOwn, so the message can tell a move from a first placement.
    boolean moved = areas.own(id, RakugakiAreas.Kind.RANCH) != null;
    areas.setOwn(id, RakugakiAreas.Kind.RANCH, box);
    ranchChanged.accept(id);
    tell(player, (moved ? "牧場を置き直しました: " : "牧場の範囲を決めました: ") + "横 " + floor.width()
        + " × 奥 " + floor.depth(), NamedTextColor.GREEN);
    tell(player, "メニューの「牧場」から、保存したラクガキを 5 体まで放せます。柵で囲むと牧場らしくなります。",
        NamedTextColor.GRAY);
  }

  /** Why an area of the requested size cannot be placed here, or null. */
  private String check(Player player, RakugakiAreas.Kind kind, RakugakiAreas.Box box, World world) {
    String busy = busyReason(player, kind);
    if (busy != null) {
      return busy;
    }
    if (box.volume() > MAX_VOLUME) {
      return "範囲が大きすぎます（" + box.volume() + " ブロック。400000 まで）。";
    }
    // Both bounds are strict, so the box keeps one block clear at the bottom and two below the
    // top. With heights -64 to 320, minY must be at least -63 and maxY at most 318.
    if (box.minY() <= world.getMinHeight() || box.maxY() >= world.getMaxHeight() - 1) {
      return "ワールドの高さ（" + world.getMinHeight() + "〜" + (world.getMaxHeight() - 1)
          + "）の中に収めてください。";
    }
    if (kind == RakugakiAreas.Kind.ARENA) {
      String small = hall.check(box);
      if (small != null) {
        return small;
      }
    } else {
      int[] need = AtelierPlots.needFor(settings.minSize());
      if (box.width() < need[0] || box.height() < need[1] || box.depth() < need[2]) {
        return "いちばん小さいキャンバスでも 横 " + need[0] + " × 高さ " + need[1] + " × 奥 " + need[2]
            + " 以上が要ります。";
      }
    }
    return areas.overlap(box, player.getUniqueId(), kind);
  }

  /**
   * Why the player's area of this kind cannot be changed right now, or null:
   * the player is in a battle, or inside the atelier.
   */
  private String busyReason(Player player, RakugakiAreas.Kind kind) {
    if (battles.inBattle(player)) {
      return "バトル中は変えられません。";
    }
    // An arena is blocked only by a battle. Being inside the atelier blocks changes to the atelier
    // alone.
    if (kind == RakugakiAreas.Kind.ATELIER && mode.isActive(player)) {
      return "アトリエの中では変えられません。先にアトリエを出てください。";
    }
    return null;
  }

  /**
   * Restore the terrain of the player's current area of a kind and forget it.
   * {@code done} gets false when the atelier's canvases could not be put away.
   */
  private void clearOld(Player player, RakugakiAreas.Kind kind, Consumer<Boolean> done) {
    UUID id = player.getUniqueId();
    // The area is looked up only when restore runs, which may be after the canvases are put away.
    // Having no old area counts as cleared.
    Runnable restore = () -> {
      RakugakiAreas.Box old = areas.own(id, kind);
      if (old == null) {
        done.accept(true);
        return;
      }
      File file = areas.snapshotFile(id, kind);
      AreaSnapshot.restore(plugin, RakugakiAreas.worldOf(old), old, file, () -> {
        // The area is forgotten and its snapshot deleted only after the terrain has been restored.
        areas.removeOwn(id, kind);
        file.delete();
        done.accept(true);
      });
    };
    if (kind == RakugakiAreas.Kind.ATELIER) {
      // Canvases must be put away before the atelier terrain is restored.
      canvases.putAway(player, ok -> {
        if (!ok) {
          tell(player, "キャンバスを片付けられなかったので、何も変えていません。", NamedTextColor.RED);
          done.accept(false);
          return;
        }
        restore.run();
      });
      return;
    }
    restore.run();
  }

  /** Clear the atelier's terrain before a canvas is created inside it. */
  private void beforeCanvasCreated(Player player, CanvasBounds bounds, Runnable then) {
    UUID id = player.getUniqueId();
    RakugakiAreas.Box own = areas.own(id, RakugakiAreas.Kind.ATELIER);
    World world = RakugakiAreas.worldOf(own);
    // Only the world and the canvas's minimum X and Z corner are compared with the atelier box.
    // Any canvas starting inside it counts.
    if (own == null || world == null || !world.getUID().equals(bounds.worldId())
        || bounds.minX() < own.minX() || bounds.minZ() < own.minZ()
        || bounds.minX() > own.maxX() || bounds.minZ() > own.maxZ()) {
      // This canvas is not inside the player's atelier: leave the terrain be.
      then.run();
      return;
    }
    // The whole atelier box is cleared, not just the canvas bounds, before the canvas is created.
    AreaSnapshot.clear(plugin, world, own, then);
  }

  /** Restore the atelier's terrain after a canvas inside it was removed. */
  private void afterCanvasRemoved(Player player, CanvasBounds bounds) {
    UUID id = player.getUniqueId();
    RakugakiAreas.Box own = areas.own(id, RakugakiAreas.Kind.ATELIER);
    World world = RakugakiAreas.worldOf(own);
    if (own == null || world == null || !world.getUID().equals(bounds.worldId())
        || bounds.minX() < own.minX() || bounds.minZ() < own.minZ()
        || bounds.minX() > own.maxX() || bounds.minZ() > own.maxZ()) {
      return;
    }
    if (!areas.begin(id)) {
      // another change to the area is already running
      return;
    }
    // The lock is released when the restore finishes.
    AreaSnapshot.restore(plugin, world, own, areas.snapshotFile(id, RakugakiAreas.Kind.ATELIER),
        () -> areas.end(id));
  }

  private static void tell(Player player, String text, NamedTextColor color) {
    player.sendMessage(Component.text(text, color));
  }
}
