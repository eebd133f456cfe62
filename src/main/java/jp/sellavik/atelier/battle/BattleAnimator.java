/*
 * Plays battle animations on figures built from BlockDisplay entities by setting interpolated
 * transformations. All of this work runs through the region scheduler at each figure's base
 * location. Most sequences bump the figure's generation counter and schedule timed steps, and a
 * step runs only if abort is false and the generation is unchanged, so a newer sequence silently
 * cancels an older one's pending steps. Poses are computed from the rest transformations
 * registered through remember and multiplied by the figure's grow factor. Most sequences end with
 * settle, which clears glow and snaps the displays back to rest.
 */
package jp.sellavik.atelier.battle;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * バトル演出。フィギュアを構成する BlockDisplay を Transformation の補間で動かし、
 * 処理はフィギュア位置の Folia リージョンで実行する。
 */
final class BattleAnimator {

    /** 演出対象のフィギュア（構成する BlockDisplay とその基準姿勢）。 */
    static final class Figure {
        private final World world;
        private final Location base;
        /**
         * Multiplied into every Z rotation angle and X offset below, so its sign mirrors each
         * motion along the X axis.
         */
        private final float facing;
        /**
         * Unscaled height; callers read it through height(), which applies grow.
         */
        private final float height;
        /**
         * Used only to place effects and the barrier relative to the figure's sides along X.
         */
        private final float width;
        /** entity uuid → 基準姿勢。 */
        private final Map<UUID, Transformation> rest = new ConcurrentHashMap<>();
        /** アニメ間の重なりを防ぐ世代。 */
        private int generation;
        /** 変身後の拡大率。1=通常。pose() が自動で掛ける。 */
        private volatile float grow = 1f;

        Figure(final World world, final Location base, final float facing, final float height, final float width) {
            this.world = world;
            this.base = base;
            this.facing = facing;
            this.height = height;
            this.width = width;
        }

        /**
         * Only displays registered here are posed or made to glow; registering the same entity
         * again replaces its rest transformation.
         */
        void remember(final BlockDisplay display, final Transformation rest) {
            this.rest.put(display.getUniqueId(), rest);
        }

        Location base() {
            return this.base;
        }

        /**
         * After transform, for example, a height of 2 becomes 2 × 1.3 = 2.6, so effects anchored
         * to height() rise with the enlarged figure.
         */
        float height() {
            return this.height * this.grow;
        }

        float facing() {
            return this.facing;
        }
    }

    /**
     * pose never mutates these, because rotation.transform writes into a fresh vector and the
     * rotation is copied, so one shared instance serves every call.
     */
    private static final Quaternionf NO_TURN = new Quaternionf();
    private static final Vector3f NO_SHIFT = new Vector3f();
    private final Plugin plugin;

    BattleAnimator(final Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 立役者の演出＋被弾側のよろめきを、すべて各フィギュアの所属リージョンで予約する。
     * 被弾は攻撃モーションの溜め（6〜8tick）を見せてから始める。
     */
    void play(final List<Figure> winners, final BattleAction winnerAction,
              final List<Figure> hurt, final BooleanSupplier abort, final Consumer<UUID> onSpawn) {
        // Each winner's sequence is scheduled independently; actions other than these three give
        // the winner no motion.
        for (final Figure winner : winners) {
            switch (winnerAction) {
                case ATTACK -> this.attack(winner, abort);
                case MAGIC -> this.magic(winner, abort);
                case BARRIER -> this.barrier(winner, abort, onSpawn);
                default -> {
                }
            }
        }
        // The hit reaction waits 6 ticks after a barrier and 8 ticks otherwise, so it lands after
        // the attacker's wind-up; the attack lunge, for example, starts at tick 3 and interpolates
        // for 3 ticks.
        final long strikeDelay = winnerAction == BattleAction.BARRIER ? 6L : 8L;
        for (final Figure loser : hurt) {
            // later checks only abort; when hurt runs it bumps the loser's generation, which
            // cancels whatever steps that figure still had pending.
            this.later(loser, strikeDelay, abort, () -> this.hurt(loser, abort));
        }
    }

    // ===== 必殺技: 撃ち手の溜めと放出、対象への着弾 =====

    void special(final List<Figure> casters, final BattleAction action,
                 final List<Figure> targets, final BooleanSupplier abort) {
        // 撃ち手: 反って溜めてから前へ放つ
        for (final Figure caster : casters) {
            // Captured before anything is scheduled, so every step below belongs to this cast and
            // is dropped once another sequence starts on the caster.
            final int gen = ++caster.generation;
            // Positive 15° leans back for the charge, and the -30° below swings forward; both are
            // signed by facing.
            final Quaternionf reel = new Quaternionf().rotateZ((float) Math.toRadians(15.0) * caster.facing);
            final Quaternionf unleash = new Quaternionf().rotateZ((float) Math.toRadians(-30.0) * caster.facing);
            // The charge pose runs through now, which checks neither abort nor generation: the
            // figure lifts by 0.5, grows to 1.6 times size over 8 ticks, and gets a burst of
            // particles at 80% of its height.
            this.now(caster, () -> {
                this.pose(caster, reel, new Vector3f(0, 0.5f, 0), 1.6f, 8);
                caster.world.playSound(caster.base, Sound.ENTITY_WITHER_SHOOT, 1.0f, 0.7f);
                caster.world.spawnParticle(
                    action == BattleAction.MAGIC ? Particle.ENCHANT : Particle.FLAME,
                    caster.base.clone().add(0, caster.height() * 0.8, 0), 80, 0.8, 0.8, 0.8, 0.40
                );
            });
            // At tick 10 the figure lunges 0.9 blocks toward facing over 3 ticks, still at 1.6
            // times size.
            this.step(caster, gen, 10L, abort, () -> this.pose(
                caster, unleash, new Vector3f(0.9f * caster.facing, 0.2f, 0), 1.6f, 3
            ));
            // At tick 18 the figure returns to rest scale over 6 ticks, and settle at tick 26
            // snaps it exactly to rest.
            this.step(caster, gen, 18L, abort, () -> this.pose(caster, NO_TURN, NO_SHIFT, 1f, 6));
            this.settle(caster, gen, 26L, abort);
        }
        // 着弾: 相手を大爆発させてからよろめきへ
        for (final Figure target : targets) {
            // The impact fires at tick 12, just after the caster's release at tick 10. Only abort
            // guards it, and hurt then takes over the target's generation.
            this.later(target, 12L, abort, () -> {
                final Location center = target.base.clone().add(0, target.height() * 0.5, 0);
                target.world.spawnParticle(Particle.EXPLOSION_EMITTER, center, 1);
                target.world.spawnParticle(
                    action == BattleAction.MAGIC ? Particle.ELECTRIC_SPARK : Particle.FLAME,
                    center, 120, 0.8, 0.8, 0.8, 0.3
                );
                target.world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 0.8f);
                this.hurt(target, abort);
            });
        }
    }

    // ===== 登場演出 =====

    /** 登場時の演出: 通常姿勢へ補間してから、落雷と煙とともに現れる。 */
    void entrance(final Figure figure, final BooleanSupplier abort) {
        // The step at tick 3 blends the displays into rest over 12 ticks, finishing at tick 15 as
        // the lightning and smoke fire; settle follows at tick 18.
        final int gen = ++figure.generation;
        this.step(figure, gen, 3L, abort, () -> this.pose(figure, NO_TURN, NO_SHIFT, 1f, 12));
        this.step(figure, gen, 15L, abort, () -> {
            figure.world.strikeLightningEffect(figure.base.clone());
            figure.world.playSound(figure.base, Sound.ENTITY_WITHER_SPAWN, 0.8f, 1.0f);
            figure.world.spawnParticle(
                Particle.CLOUD, figure.base.clone().add(0, 0.2, 0),
                60, figure.width / 2, 0.1, figure.width / 2, 0.08
            );
        });
        this.settle(figure, gen, 18L, abort);
    }

    // ===== 変身演出: 一回り大きく変貌する =====

    /** 変身: 拡大率を上げて持ち上がり→通常姿勢へ戻る。拡大率は保つ。 */
    void transform(final Figure figure, final BooleanSupplier abort) {
        final int gen = ++figure.generation;
        // Set synchronously before any task runs and never reset here, so every later pose and
        // height() call uses 1.3, including the steps below and those of other sequences.
        figure.grow = 1.3f;
        this.now(figure, () -> {
            this.glow(figure, false);
            // With grow at 1.3, a scale of 1.0 still yields a total of 1.3; the figure also rises
            // 0.6 blocks over 10 ticks.
            this.pose(figure, NO_TURN, new Vector3f(0, 0.6f, 0), 1.0f, 10);
            figure.world.playSound(figure.base, Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 0.8f);
            figure.world.spawnParticle(
                Particle.SONIC_BOOM, figure.base.clone().add(0, figure.height() * 0.5, 0),
                3, 0.3, 0.3, 0.3, 0
            );
        });
        // 立ち直り: 姿勢だけを戻し、大きさ（grow）は保つ
        this.step(figure, gen, 12L, abort, () -> this.pose(figure, NO_TURN, NO_SHIFT, 1f, 6));
        // settle keeps grow, so the figure stays enlarged at rest after tick 20.
        this.settle(figure, gen, 20L, abort);
    }

    // ===== 決着演出（勝者=勝利の舞／敗者=倒れ込み）=====

    void finale(final List<Figure> winners, final List<Figure> losers, final BooleanSupplier abort) {
        // Losers are scheduled before winners, but each figure has its own generation, so the two
        // groups do not cancel each other.
        for (final Figure loser : losers) {
            this.defeat(loser, abort);
        }
        for (final Figure winner : winners) {
            this.victory(winner, abort);
        }
    }

    private void victory(final Figure figure, final BooleanSupplier abort) {
        final int gen = ++figure.generation;
        // A single vector is shared by all the spin steps; pose only reads it.
        final Vector3f hop = new Vector3f(0, 0.8f, 0);
        this.now(figure, () -> {
            this.glow(figure, false);
            this.pose(figure, NO_TURN, hop, 1f, 5); // ぴょんと跳ねる
        });
        // Beats 1 to 4 rotate about Y by 90°, 180°, 270° and 360°, at ticks 5, 8, 11 and 14, each
        // over 3 ticks while the hop height is held.
        for (int beat = 1; beat <= 4; beat++) {
            final Quaternionf spin = new Quaternionf().rotateY((float) Math.toRadians(90 * beat));
            this.step(figure, gen, 5L + (beat - 1) * 3L, abort, () -> this.pose(figure, spin, hop, 1f, 3));
        }
        // At tick 17 the figure returns to rest over 4 ticks, and the confetti bursts 0.8 blocks
        // above its scaled height.
        this.step(figure, gen, 17L, abort, () -> {
            this.pose(figure, NO_TURN, NO_SHIFT, 1f, 4); // 姿勢を戻してから紙吹雪
            final Location top = figure.base.clone().add(0, figure.height() + 0.8, 0);
            figure.world.spawnParticle(Particle.FIREWORK, top, 60, 0.5, 0.5, 0.5, 0.15);
            figure.world.spawnParticle(Particle.TOTEM_OF_UNDYING, top, 40, 0.6, 0.6, 0.6, 0.3);
            figure.world.playSound(top, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
        });
        // A small 0.4 hop at tick 23 and a landing at tick 26 precede settle at tick 32.
        this.step(figure, gen, 23L, abort, () -> this.pose(figure, NO_TURN, new Vector3f(0, 0.4f, 0), 1f, 3));
        this.step(figure, gen, 26L, abort, () -> this.pose(figure, NO_TURN, NO_SHIFT, 1f, 3));
        this.settle(figure, gen, 32L, abort);
    }

    private void defeat(final Figure figure, final BooleanSupplier abort) {
        // No settle is scheduled, so the figure stays fallen until another sequence or reset moves
        // it.
        final int gen = ++figure.generation;
        final Quaternionf fall = new Quaternionf().rotateZ((float) Math.toRadians(75.0) * figure.facing);
        // A delay of 0 routes through now, but this step is still guarded by abort and generation.
        this.step(figure, gen, 0L, abort, () -> {
            this.glow(figure, false);
            // The figure rotates 75° about Z toward facing and shifts 0.2 blocks the other way, so
            // it topples sideways over 8 ticks.
            this.pose(figure, fall, new Vector3f(-0.2f * figure.facing, 0, 0), 1f, 8); // 横倒し
            final Location chest = figure.base.clone().add(0, figure.height() * 0.5, 0);
            figure.world.spawnParticle(Particle.POOF, chest, 20, 0.4, 0.3, 0.4, 0.02);
            figure.world.playSound(chest, Sound.ENTITY_PLAYER_BIG_FALL, 1.0f, 0.8f);
        });
    }

    // ===== 攻撃: 溜めてからの踏み込み斬り =====

    private void attack(final Figure figure, final BooleanSupplier abort) {
        // Timeline: a wind-up immediately over 3 ticks, a lunge and strike at tick 3, a return at
        // tick 10, and settle at tick 16.
        final int gen = ++figure.generation;
        final Quaternionf swing = new Quaternionf().rotateZ((float) Math.toRadians(-25.0) * figure.facing);
        final Quaternionf windUp = new Quaternionf().rotateZ((float) Math.toRadians(10.0) * figure.facing);
        // 小さく後ろへ溜めて
        this.now(figure, () -> this.pose(figure, windUp, new Vector3f(-0.15f * figure.facing, 0, 0), 1f, 3));
        // 前へ踏み込みながら振り下ろし
        this.step(figure, gen, 3L, abort, () -> {
            this.pose(figure, swing, new Vector3f(0.6f * figure.facing, 0, 0), 1f, 3);
            // The strike point sits ahead of the figure's side by facing × (width / 2 + 0.8) on X,
            // at half the scaled height.
            final Location strike = figure.base.clone().add(
                figure.facing * (figure.width / 2 + 0.8), figure.height() * 0.5, 0
            );
            figure.world.spawnParticle(Particle.SWEEP_ATTACK, strike, 2, 0.2, 0.2, 0.2, 0);
            figure.world.spawnParticle(Particle.CRIT, strike, 20, 0.3, 0.4, 0.3, 0.2);
            figure.world.playSound(strike, Sound.ENTITY_PLAYER_ATTACK_STRONG, 1.0f, 0.9f);
        });
        this.step(figure, gen, 10L, abort, () -> this.pose(figure, NO_TURN, NO_SHIFT, 1f, 5));
        this.settle(figure, gen, 16L, abort);
    }

    // ===== 魔法: 光の粒をまとった詠唱 =====

    private void magic(final Figure figure, final BooleanSupplier abort) {
        // Timeline: the figure lifts 0.6 over 6 ticks, particle bursts come every 3 ticks, it
        // returns at tick 14, and settle follows at tick 22.
        final int gen = ++figure.generation;
        this.now(figure, () -> {
            this.pose(figure, NO_TURN, new Vector3f(0, 0.6f, 0), 1f, 6); // 浮き上がって詠唱姿勢
            figure.world.playSound(figure.base, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.2f);
        });
        // Five bursts fire, at ticks 0, 3, 6, 9 and 12; the tick-0 burst goes through now but is
        // still guarded.
        for (long tick = 0; tick <= 12L; tick += 3L) {
            this.step(figure, gen, tick, abort, () -> {
                // Recomputed on each burst from height(), so a figure enlarged in the meantime
                // gets a higher and taller particle column.
                final Location circle = figure.base.clone().add(0, figure.height() * 0.6 + 0.6, 0);
                final double radius = figure.width / 2 + 0.4;
                figure.world.spawnParticle(
                    Particle.ENCHANT, circle, 40, radius, figure.height() * 0.5, radius, 1.0
                );
                figure.world.spawnParticle(Particle.WITCH, circle, 6, radius, figure.height() * 0.4, radius, 0);
            });
        }
        this.step(figure, gen, 14L, abort, () -> this.pose(figure, NO_TURN, NO_SHIFT, 1f, 6));
        this.settle(figure, gen, 22L, abort);
    }

    // ===== 防御: 前方に現れる半透明の障壁 =====

    private void barrier(final Figure figure, final BooleanSupplier abort, final Consumer<UUID> onSpawn) {
        // No generation is taken, so the barrier neither cancels nor is cancelled by the figure's
        // other steps. abort is checked only here, and the grow, shrink and removal tasks
        // scheduled below run regardless of it.
        this.now(figure, () -> {
            if (abort.getAsBoolean()) {
                return;
            }
            // Both sizes are at least 1.2; for example, height 2 gives 2.4, and width 0.5 gives
            // max(1.2, 0.9) = 1.2.
            final float barrierHeight = Math.max(1.2f, figure.height() + 0.4f);
            final float barrierWidth = Math.max(1.2f, figure.width + 0.4f);
            // The wall stands on the ground ahead of the figure, facing × (width / 2 + 0.5) along
            // X.
            final Location floor = figure.base.clone().add(figure.facing * (figure.width / 2 + 0.5), 0, 0);
            // The full wall is a slab 0.10 thick with its local origin at the middle of its X and
            // Z extents, so it spans barrierWidth along Z centred on the spawn point.
            final Transformation closed = new Transformation(
                new Vector3f(-0.05f, 0, -barrierWidth / 2), new Quaternionf(),
                new Vector3f(0.10f, barrierHeight, barrierWidth), new Quaternionf()
            );
            // The starting state has zero scale at the slab's vertical centre, so interpolating
            // from it toward closed makes the wall grow outward from its middle.
            final Transformation opening = new Transformation(
                new Vector3f(-0.05f, barrierHeight / 2, 0), new Quaternionf(),
                new Vector3f(0.10f, 0, 0), new Quaternionf()
            );
            // The transformation and flags are applied inside the spawn callback, before the
            // entity enters the world, so it never appears at full size; non-persistent keeps it
            // out of saved chunks.
            final BlockDisplay wall = figure.world.spawn(floor, BlockDisplay.class, entity -> {
                entity.setBlock(Material.LIGHT_BLUE_STAINED_GLASS.createBlockData());
                entity.setTransformation(opening);
                entity.setGlowing(true);
                entity.setGlowColorOverride(Color.AQUA);
                entity.setPersistent(false);
            });
            // onSpawn receives the wall's UUID as soon as the wall exists, before it has grown or
            // been removed.
            onSpawn.accept(wall.getUniqueId());
            // These run on the region thread that owns the wall's location, which is the same
            // region the delayed tasks below target.
            figure.world.playSound(floor, Sound.BLOCK_ANVIL_PLACE, 0.8f, 2.0f);
            figure.world.spawnParticle(
                Particle.END_ROD, floor.clone().add(0, barrierHeight / 2, 0),
                15, 0.1, barrierHeight / 3, barrierWidth / 3, 0.02
            );
            // 中心から広がり、しばらくして縮んでから消える
            this.plugin.getServer().getRegionScheduler().runDelayed(
                this.plugin, floor, task -> this.animate(wall, closed, 3), 1L
            );
            // Tick 1 expands the wall over 3 ticks, tick 13 shrinks it back over 3 ticks (ending
            // at 16), and tick 17 removes it once the shrink has finished.
            this.plugin.getServer().getRegionScheduler().runDelayed(
                this.plugin, floor, task -> this.animate(wall, opening, 3), 13L
            );
            this.plugin.getServer().getRegionScheduler().runDelayed(
                this.plugin, floor, task -> wall.remove(), 17L
            );
        });
    }

    // ===== 被弾: 赤く光ってよろめく =====

    private void hurt(final Figure figure, final BooleanSupplier abort) {
        // hurt runs synchronously inside a scheduled task, so the red glow, sound and first sway
        // happen at once, while the remaining sways are guarded steps.
        final int gen = ++figure.generation;
        this.glow(figure, true);
        final Location strike = figure.base.clone().add(0, figure.height() * 0.5, 0);
        figure.world.playSound(strike, Sound.ENTITY_PLAYER_HURT, 1.0f, 1.0f);
        figure.world.spawnParticle(Particle.DAMAGE_INDICATOR, strike, 6, 0.3, 0.3, 0.3, 0.1);
        // よろめき: 後ろへ小刻みに揺れてから通常姿勢へ戻る
        final float lean = -figure.facing;
        // Each pair is {backward X amount scaled by -facing, sideways Z offset}; the alternating Z
        // signs make the figure wobble side to side.
        final float[][] sways = {{0.10f, 0.14f}, {0.05f, -0.14f}, {0.08f, 0.10f}, {0.03f, -0.10f}, {0.04f, 0.05f}};
        this.pose(figure, NO_TURN, new Vector3f(lean * sways[0][0], 0, sways[0][1]), 1f, 1);
        // Sways 1 to 4 land at ticks 2, 4, 6 and 8, each interpolated over 2 ticks.
        for (int step = 1; step < sways.length; step++) {
            final float[] sway = sways[step];
            this.step(
                figure, gen, step * 2L, abort,
                () -> this.pose(figure, NO_TURN, new Vector3f(lean * sway[0], 0, sway[1]), 1f, 2)
            );
        }
        // With five sways, the return to rest is at tick 10 and settle at tick 14.
        this.step(figure, gen, sways.length * 2L, abort, () -> this.pose(figure, NO_TURN, NO_SHIFT, 1f, 2));
        this.settle(figure, gen, sways.length * 2 + 4L, abort);
    }

    /** 予約済みのアクションが終わる頃に光を落として姿勢を戻す。 */
    private void settle(final Figure figure, final int gen, final long afterTicks, final BooleanSupplier abort) {
        // Guarded like every step, so a newer sequence on the same figure skips this reset and
        // performs its own.
        this.step(figure, gen, afterTicks, abort, () -> this.reset(figure));
    }

    /**
     * 光を落として基準姿勢へ即座に戻す。grow はそのまま保つ。
     */
    void reset(final Figure figure) {
        this.glow(figure, false);
        // A duration of 0 jumps straight to the rest pose, and passing false to glow also clears
        // any red override.
        this.pose(figure, NO_TURN, NO_SHIFT, 1f, 0);
    }

    // ===== 姿勢制御 =====

    private void pose(final Figure figure, final Quaternionf rotation, final Vector3f shift, final float scale, final int duration) {
        // For example, grow 1.3 with scale 1.6 gives a total of 2.08, applied to both translation
        // and scale.
        final float total = figure.grow * scale; // 変身の拡大率（grow）も掛ける
        for (final Map.Entry<UUID, Transformation> entry : figure.rest.entrySet()) {
            // Displays no longer found in the world are skipped but stay in the map.
            if (!(figure.world.getEntity(entry.getKey()) instanceof BlockDisplay display)) {
                continue;
            }
            final Transformation rest = entry.getValue();
            // Each part's rest offset is scaled, rotated about the entity origin so the figure
            // turns as one body, and then shifted without rotation. For example, (0.5, 1, 0) at
            // total 1.3 with no turn and a shift of (0, 0.6, 0) gives (0.65, 1.9, 0).
            final Vector3f offset = rotation.transform(new Vector3f(rest.getTranslation()).mul(total), new Vector3f()).add(shift);
            // The turn is prepended to the part's own left rotation, so each part's orientation
            // follows its rotated position.
            final Quaternionf left = new Quaternionf(rotation).mul(rest.getLeftRotation());
            this.animate(display, new Transformation(
                offset, left, new Vector3f(rest.getScale()).mul(total), new Quaternionf(rest.getRightRotation())
            ), duration);
        }
    }

    private static void animate(final BlockDisplay display, final Transformation target, final int duration) {
        // Removed or unloaded displays are ignored.
        if (!display.isValid()) {
            return;
        }
        // Interpolation is configured before the new transformation is set, so the change blends
        // over duration ticks starting from the current state.
        display.setInterpolationDelay(0);
        display.setInterpolationDuration(duration);
        display.setTransformation(target);
    }

    private static void glow(final Figure figure, final boolean on) {
        // Keys are iterated from a snapshot; turning glow on sets a red override, and turning it
        // off clears the override.
        for (final UUID id : List.copyOf(figure.rest.keySet())) {
            if (figure.world.getEntity(id) instanceof BlockDisplay display) {
                display.setGlowColorOverride(on ? Color.RED : null);
                display.setGlowing(on);
            }
        }
    }

    // ===== スケジューリング（いずれもフィギュア位置のリージョンで実行される）=====

    private void now(final Figure figure, final Runnable body) {
        // Runs on the region owning base without any abort or generation check; callers that need
        // those checks wrap body themselves.
        this.plugin.getServer().getRegionScheduler().execute(this.plugin, figure.base, body);
    }

    /**
     * abort is evaluated when the task fires, not when it is scheduled.
     */
    private void later(final Figure figure, final long delay, final BooleanSupplier abort, final Runnable body) {
        this.plugin.getServer().getRegionScheduler().runDelayed(
            this.plugin, figure.base, task -> {
                if (!abort.getAsBoolean()) {
                    body.run();
                }
            }, Math.max(1L, delay)
        );
    }

    /** 世代が進んでいたら（=そのフィギュアの次のアクションが始まっていたら）実行しない。 */
    private void step(final Figure figure, final int gen, final long delay, final BooleanSupplier abort, final Runnable body) {
        final Runnable guarded = () -> {
            // Both conditions are read at run time, so calling another sequence's ++generation
            // after scheduling is enough to cancel this step.
            if (!abort.getAsBoolean() && figure.generation == gen) {
                body.run();
            }
        };
        // A delay of 0 or less runs through now instead of waiting a tick; the later path gets a
        // constant false because guarded already checks abort.
        if (delay <= 0L) {
            this.now(figure, guarded);
        } else {
            this.later(figure, delay, () -> false, guarded);
        }
    }
}
