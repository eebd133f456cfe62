/*
 * Drives one ItemDisplay rig that spectating players are locked onto, framing the two fixed
 * locations ally and enemy. spawn places the rig at the wide shot, and attach switches a player to
 * spectator mode targeting the rig; detach reverses this and teleports the player. Each shot
 * computes a position and a look direction, then teleports the rig with a teleport duration so
 * clients glide between shots. attached reflects only the most recent attach or detach call, not a
 * per-player state.
 */
package jp.sellavik.atelier.battle;

import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * 観戦用のカメラリグ。ItemDisplay を動かし、観客はそれを観戦対象にする。
 * 引き画・寄り画・正面寄りを切り替える。
 */
final class BattleCamera {

    private final ItemDisplay rig;
    private final Location ally;
    private final Location enemy;
    private boolean attached;

    private BattleCamera(final ItemDisplay rig, final Location ally, final Location enemy) {
        this.rig = rig;
        this.ally = ally;
        this.enemy = enemy;
    }

    /** 引き画の位置にリグを召喚する（観客の attach は別途）。 */
    static BattleCamera spawn(final World world, final Location ally, final Location enemy, final Consumer<ItemDisplay> mark) {
        final Location start = wide(ally, enemy);
        final ItemDisplay rig = world.spawn(start, ItemDisplay.class, entity -> {
            // Only the initial glide length; every move call overwrites it.
            entity.setTeleportDuration(20);   // 移動に 20 tick かけて滑る
            entity.setPersistent(false);
            mark.accept(entity);
        });
        return new BattleCamera(rig, ally, enemy);
    }

    boolean attached() {
        return this.attached;
    }

    ItemDisplay rig() {
        return this.rig;
    }

    /** 観客をリグに追従させて固定カメラに張る（SPECTATOR + spectatorTarget）。 */
    void attach(final Player player) {
        // Does nothing once the rig is gone, and then leaves attached unchanged.
        if (!this.rig.isValid()) {
            return;
        }
        this.attached = true;
        if (player.getGameMode() != GameMode.SPECTATOR) {
            player.setGameMode(GameMode.SPECTATOR);
        }
        player.setSpectatorTarget(this.rig);
    }

    /** 追従を解いて ADVENTURE に戻し、指定位置へ戻す。 */
    void detach(final Player player, final Location view) {
        this.attached = false;
        // The game mode is restored only for players still in spectator mode, but the teleport to
        // view always happens.
        if (player.getGameMode() == GameMode.SPECTATOR) {
            player.setSpectatorTarget(null);
            player.setGameMode(GameMode.ADVENTURE);
        }
        player.teleportAsync(view);
    }

    /** 両者を引きで収める構図へ滑らかに戻す。 */
    void showWide(final int slideTicks) {
        this.move(wide(this.ally, this.enemy), slideTicks);
    }

    /** 寄り画: 行動側から相手へ向けた構図に寄せる。 */
    void closeUp(final boolean allyActing, final int ticks) {
        final Location actor = allyActing ? this.ally : this.enemy;
        final Location target = allyActing ? this.enemy : this.ally;
        // Horizontal only; if both locations are within 0.01 blocks horizontally, +X is used so
        // normalize has a nonzero vector.
        Vector dir = target.toVector().subtract(actor.toVector()).setY(0);
        if (dir.lengthSquared() < 1.0E-4) {
            dir = new Vector(1, 0, 0);
        }
        dir.normalize();
        final double gap = actor.distance(target);
        // For example, with a gap of 4, the camera moves 1 block toward the target and rises 2.6,
        // then pulls back 5.8 along +Z; it aims 2.4 blocks along the line at 0.6 height.
        final Location pos = actor.clone()
            .add(dir.clone().multiply(gap * 0.25))     // 相手方向へ 1/4 進み
            .add(0, 2.2 + gap * 0.1, gap * 0.7 + 3.0); // 上方かつ +Z 側へ引いて見下ろす
        final Location aim = actor.clone().add(dir.clone().multiply(gap * 0.6))
            .add(0, 0.6, 0); // ふたりの"間"よりやや相手寄り
        this.move(look(pos, aim), ticks);
    }

    /** 正面寄り: 片側のフィギュアを +Z 側の正面から映す。 */
    void front(final boolean allyActing, final int ticks) {
        final Location actor = allyActing ? this.ally : this.enemy;
        final Location pos = actor.clone().add(0, 1.2, 3.4);
        this.move(look(pos, actor.clone().add(0, 0.6, 0)), ticks);
    }

    void remove() {
        if (this.rig.isValid()) {
            this.rig.remove();
        }
    }

    private void move(final Location location, final int ticks) {
        if (!this.rig.isValid()) {
            return;
        }
        // teleportDuration は 0〜59 tick に収める
        this.rig.setTeleportDuration(Math.max(0, Math.min(59, ticks)));
        // The duration must be set before the teleport so that this move uses it.
        this.rig.teleportAsync(location);
    }

    /** 引き画: 両者とその間の戦場を収める俯瞰。 */
    private static Location wide(final Location ally, final Location enemy) {
        // Adds and halves coordinates to get the midpoint between the two figures.
        final Location mid = ally.clone().add(enemy).multiply(0.5);
        final double span = ally.distance(enemy);
        // For example, a span of 10 puts the camera 4.0 above and 12 blocks along +Z from the
        // midpoint, aimed 0.5 above it.
        final Location pos = mid.clone().add(0, 2.5 + span * 0.15, span * 0.9 + 3.0);
        return look(pos, mid.clone().add(0, 0.5, 0));
    }

    private static Location look(final Location pos, final Location at) {
        final Vector dir = at.toVector().subtract(pos.toVector());
        final Location rotated = pos.clone();
        // setDirection derives yaw and pitch from the vector, so the rig faces the aim point.
        rotated.setDirection(dir);
        return rotated;
    }
}
