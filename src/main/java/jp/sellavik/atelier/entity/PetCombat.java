/*
 * Runs combat for registered pet entities, keeping a per-pet record of custom health, current
 * target, cooldown timestamps and a fighting style derived from status numbers. An external
 * repeating caller drives each pet through tick, which keeps or reselects a target, heals while
 * idle, and otherwise taunts, casts, strikes or closes distance; every landed attack goes through
 * hit. Incoming damage to a pet is cancelled in onDamage, and only monster hits and fall() lower
 * the custom health, after which afterHurt redraws the hologram, endures at 1 HP, or drops the pet
 * and fires the faint callback. State lives in a concurrent map keyed by entity UUID, so a pet
 * must be registered before any other call affects it.
 */
package jp.sellavik.atelier.entity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;

import jp.sellavik.atelier.core.CorePart;
import jp.sellavik.atelier.status.Element;
import jp.sellavik.atelier.status.RkgkStatus;
import jp.sellavik.atelier.status.WeightClass;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Flying;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Vex;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * ペットの戦闘AI・被ダメージ・気絶を扱う。
 *
 * 戦力スタッツのうち最も突出した指標で戦い方(Style)が決まり、パーツごとに追加の効果がつく
 * (あたま:踏みとどまる、からだ:回復2倍、あし:足が速い、はね:空の敵も狙う、CORE_HORN:はね返す)。
 * ペットへのダメージはバニラの処理を打ち消し、独自の体力で管理する。
 */
final class PetCombat implements Listener {

    /** 戦力スタッツのHPから戦闘用の最大体力を出す(最低20)。 */
    static double maxHp(RkgkStatus st) {
        // Divides the status HP by 20 with a floor of 20; hp 1000 gives 50, while hp 200 gives 10
        // and is raised to 20.
        return Math.max(20, st.hp() / 20.0);
    }

    /**
     * Radius around the owner inside which a new target is chosen; valid() allows 1.5 times its
     * square before a target is dropped.
     */
    private static final double GUARD_RANGE = 12.0;
    /** 近接攻撃が届く距離。 */
    private static final double MELEE_REACH = 2.6;
    /** まほう型が魔法を撃つ距離。 */
    private static final double MAGIC_REACH = 8.0;
    /**
     * After a head-part pet survives a lethal hit, it cannot endure again until this many
     * milliseconds have passed.
     */
    private static final long ENDURE_MILLIS = 30_000L;

    /** 戦い方。最も突出した指標で決まる。 */
    enum Style {
        FIGHTER("こうげき型", "近づいて殴る"),
        MAGE("まほう型", "離れて魔法を撃ち、まわりにも当たる"),
        GUARD("まもり型", "モンスターを引きつけ、ダメージをはね返す"),
        RUNNER("すばやさ型", "すばやく殴り、攻撃をかわす");

        /**
         * describe() shows the label, then the detail.
         */
        private final String label;
        private final String detail;

        Style(String label, String detail) {
            this.label = label;
            this.detail = detail;
        }
    }

    /** 生存中ペット1頭ぶんの戦闘状態。 */
    private static final class Pet {
        private final UUID owner;
        private final String name;
        private final RkgkStatus status;
        private final Set<CorePart> parts;
        private final Style style;
        private final double maxHp;
        /**
         * UUID of the TextDisplay that shows name and HP; when null, no hologram is ever updated.
         */
        private final UUID hologram;

        /**
         * Custom health kept apart from vanilla health, because onDamage cancels every damage
         * event for a registered pet; tick, hit, fall and onDamage all write it.
         */
        private volatile double hp;
        private volatile LivingEntity target;
        /**
         * Millisecond time before which no attack is made; like tauntAt it starts at 0, so a new
         * pet may act on its first engaged tick.
         */
        private volatile long readyAt;
        private volatile long tauntAt;
        /** あたま: 次に踏みとどまれるようになる時刻。 */
        private volatile long endureAt;

        private Pet(UUID owner, String name, RkgkStatus status, Set<CorePart> parts, int materialCount, UUID hologram) {
            this.owner = owner;
            this.name = name;
            this.status = status;
            // Set.copyOf keeps an immutable copy, so later changes to the caller's set do not
            // alter the pet's parts, and null elements are rejected.
            this.parts = Set.copyOf(parts);
            this.style = styleOf(status, materialCount);
            this.maxHp = maxHp(status);
            // A new or re-registered pet always starts at full health.
            this.hp = this.maxHp;
            this.hologram = hologram;
        }

        private boolean has(CorePart part) {
            return parts.contains(part);
        }

        /** 会心率: 速度から決まる(上限30%)。 */
        private double critChance() {
            // Speed 20 gives 0.20, and any speed of 30 or more is capped at 0.30.
            return Math.min(0.30, status.speed() / 100.0);
        }

        /** 回避率: すばやさ型だけが持つ(上限35%)。 */
        private double dodgeChance() {
            // Speed 20 gives 0.25 and speed 28 already reaches the 0.35 cap; every other style
            // returns 0, which also hides the dodge text in describe().
            return style == Style.RUNNER ? Math.min(0.35, status.speed() / 80.0) : 0.0;
        }
    }

    /**
     * Keyed by the pet entity's UUID; an entry exists from register until forget or a faint in
     * afterHurt, and isPet and every accessor read only this map.
     */
    private final Map<UUID, Pet> pets = new ConcurrentHashMap<>();
    /**
     * Receives the owner UUID and pet name when a pet faints without enduring.
     */
    private final BiConsumer<UUID, String> onFaint;

    PetCombat(BiConsumer<UUID, String> onFaint) {
        this.onFaint = onFaint;
    }

    /** 素材数で補正した各指標を比べ、最も高いものを戦い方にする。 */
    static Style styleOf(RkgkStatus status, int materialCount) {
        // 素材が多いほど指標の基準を引き上げる。
        double scale = Math.sqrt(Math.max(1, materialCount));
        // With 4 materials, scale 2 gives limits 92, 92 and 112, so attack 46 scores 0.5, magic 69
        // scores 0.75, barrier 56 scores 0.5, speed 4 scores 0.45, and the result is MAGE.
        double magicLim = 80 + 6.0 * scale;
        double attackLim = 80 + 6.0 * scale;
        double barrierLim = 100 + 6.0 * scale;
        double attack = status.attack() / attackLim;
        double score = attack;
        Style style = Style.FIGHTER;
        double magic = status.magic() / magicLim;
        // Comparisons are strict, so on a tie the earlier style in the order fighter, mage, guard,
        // runner wins.
        if (magic > score) {
            score = magic;
            style = Style.MAGE;
        }
        double barrier = status.barrier() / barrierLim;
        if (barrier > score) {
            score = barrier;
            style = Style.GUARD;
        }
        // Speed is not scaled by material count; speed 8 always scores 0.9 whatever the material
        // count.
        double speed = status.speed() / 8.0 * 0.9;
        if (speed > score) {
            style = Style.RUNNER;
        }
        return style;
    }

    void register(LivingEntity entity, UUID owner, String name, RkgkStatus status,
                  Set<CorePart> parts, int materialCount, UUID hologram) {
        // Replaces any existing state for the same entity, so re-registering resets health, target
        // and cooldowns.
        pets.put(entity.getUniqueId(), new Pet(owner, name, status, parts, materialCount, hologram));
    }

    void forget(UUID entityId) {
        // Clears only the combat state; the entity and its hologram are left as they are.
        pets.remove(entityId);
    }

    /** ステータス表示用。追跡していなければ空文字。 */
    String describe(UUID entityId) {
        Pet p = pets.get(entityId);
        if (p == null) return "";
        // Produces text such as "こうげき型：近づいて殴る（クリティカル 20%）", followed by the part skills after a
        // separator when any part is present.
        StringBuilder sb = new StringBuilder(p.style.label + "：" + p.style.detail);
        sb.append("（クリティカル ").append(Math.round(p.critChance() * 100)).append("%");
        if (p.dodgeChance() > 0) sb.append("・かわす ").append(Math.round(p.dodgeChance() * 100)).append("%");
        sb.append("）");
        StringBuilder skills = new StringBuilder();
        if (p.has(CorePart.CORE_HEAD)) skills.append(" あたま:踏みとどまる");
        if (p.has(CorePart.CORE_BODY)) skills.append(" からだ:回復2倍");
        if (p.has(CorePart.CORE_LEG)) skills.append(" あし:足が速い");
        if (p.has(CorePart.CORE_WING)) skills.append(" はね:空の敵も狙う");
        if (p.has(CorePart.CORE_HORN)) skills.append(" かたい:はね返す");
        return skills.isEmpty() ? sb.toString() : sb + " ／" + skills;
    }

    LivingEntity targetOf(UUID entityId) {
        Pet p = pets.get(entityId);
        return p == null ? null : p.target;
    }

    Element elementOf(UUID entityId) {
        Pet p = pets.get(entityId);
        return p == null ? Element.NEUTRAL : p.status.element();
    }

    double maxHpOf(UUID entityId) {
        Pet p = pets.get(entityId);
        // 20 matches the floor that maxHp applies.
        return p == null ? 20 : p.maxHp;
    }

    UUID hologramOf(UUID entityId) {
        Pet p = pets.get(entityId);
        return p == null ? null : p.hologram;
    }

    /** 落下ダメージを体力から差し引く。 */
    void fall(LivingEntity entity, double damage) {
        Pet p = pets.get(entity.getUniqueId());
        // Non-positive amounts and untracked entities are ignored; this path is needed because
        // onDamage cancels vanilla fall damage along with all other damage to pets.
        if (p == null || damage <= 0) return;
        p.hp -= damage;
        Location at = entity.getLocation().add(0, 1, 0);
        entity.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, at, 4, 0.3, 0.3, 0.3, 0.1);
        entity.getWorld().playSound(at, Sound.ENTITY_GENERIC_BIG_FALL, 0.8f, 1.0f);
        // Shares the faint and endure handling with monster hits.
        afterHurt(entity, p);
    }

    boolean isPet(Entity entity) {
        return pets.containsKey(entity.getUniqueId());
    }

    /** 体力表示用の文言。 */
    String hpLine(UUID entityId) {
        Pet p = pets.get(entityId);
        if (p == null) return "";
        // Health is rounded up and max health truncated, so hp 12.3 of 50 shows "HP: 13 / 50" and
        // a living pet never shows 0.
        return "HP: " + (int) Math.ceil(p.hp) + " / " + (int) p.maxHp;
    }

    /**
     * 1ペット・1ティックぶんの行動。
     * @return 戦闘中なら true、敵がいなければ false
     */
    boolean tick(LivingEntity pet, Player owner, double followSpeed, boolean flying) {
        Pet p = pets.get(pet.getUniqueId());
        if (p == null) return false;

        LivingEntity target = p.target;
        // A cached target is kept only while alive, in the pet's world, and within range of an
        // owner in that same world; otherwise a new search runs on every tick.
        if (!valid(target, pet, owner)) {
            target = findTarget(pet, owner, p);
            p.target = target;
        }
        if (target == null) {
            // 敵がいない間は少しずつ回復する(からだがあれば2倍)。
            if (p.hp < p.maxHp) {
                double ratio = p.has(CorePart.CORE_BODY) ? 0.02 : 0.01;
                // With max 50 this heals 0.5 per tick, or 1.0 with the body part, never above max;
                // the hologram is redrawn only while healing.
                p.hp = Math.min(p.maxHp, p.hp + p.maxHp * ratio);
                refreshHologram(pet, p);
            }
            return false;
        }

        long now = System.currentTimeMillis();

        // まもり型は定期的に近くのモンスターを引きつける。
        if (p.style == Style.GUARD && now >= p.tauntAt) {
            taunt(pet, p);
            // Taunts are paced to one every 3 seconds, independent of the attack cooldown.
            p.tauntAt = now + 3000;
        }

        face(pet, target);
        double dist = pet.getLocation().distance(target.getLocation());
        boolean mage = p.style == Style.MAGE;
        // Once the cooldown has passed and the target is within reach, the pet attacks and returns
        // without moving that tick.
        if (now >= p.readyAt) {
            if (mage && dist <= MAGIC_REACH) {
                cast(pet, owner, p, target);
                // Magic uses a 1500 ms base, melee 1000 ms and runners 700 ms, each shortened by
                // speed in cooldown().
                p.readyAt = now + cooldown(p, 1500);
                return true;
            }
            if (!mage && dist <= MELEE_REACH) {
                strike(pet, owner, p, target);
                long base = p.style == Style.RUNNER ? 700 : 1000;
                p.readyAt = now + cooldown(p, base);
                return true;
            }
        }
        // 魔法型は離れて撃ちたいので、遠い時だけ詰める。
        double stopAt = mage ? MAGIC_REACH - 2 : MELEE_REACH - 1;
        // The mage stops closing at 6 blocks and melee at 1.6, so a mage standing 6 to 8 blocks
        // away holds position and casts whenever the cooldown allows.
        if (dist > stopAt) {
            // The leg part and the runner style each multiply by 1.2, so both together give 1.44
            // times followSpeed.
            double speed = followSpeed * (p.has(CorePart.CORE_LEG) ? 1.2 : 1.0)
                    * (p.style == Style.RUNNER ? 1.2 : 1.0);
            approach(pet, target, speed, flying);
        }
        // Returns true even while only approaching or waiting, because a target exists.
        return true;
    }

    private static long cooldown(Pet p, long base) {
        long speed = p.status.speed();
        // Each speed point cuts 15 ms, down to the smaller of half the base and 350; base 1000
        // with speed 20 gives 700, and speed 60 would give 100, so 350 is used. For the bases
        // passed here the floor is always 350.
        return Math.max(Math.min(base / 2, 350), base - speed * 15);
    }

    private static boolean valid(LivingEntity target, LivingEntity pet, Player owner) {
        // Staying range is measured from the owner, and is 1.5 times the square of GUARD_RANGE
        // (about 14.7 blocks). That is wider than the 12 used when picking, so a target is not
        // dropped right at the edge. An owner in another world drops it.
        return target != null && target.isValid() && !target.isDead()
                && target.getWorld().equals(pet.getWorld()) && owner.getWorld().equals(pet.getWorld())
                && target.getLocation().distanceSquared(owner.getLocation()) <= GUARD_RANGE * GUARD_RANGE * 1.5;
    }

    private static boolean airborne(LivingEntity entity) {
        return entity instanceof Flying || entity instanceof Vex || entity instanceof Blaze;
    }

    private LivingEntity findTarget(LivingEntity pet, Player owner, Pet p) {
        // Without an owner in the same world no target is chosen, matching the check in valid().
        if (!owner.getWorld().equals(pet.getWorld())) return null;
        boolean reachUp = p.has(CorePart.CORE_WING) || p.style == Style.MAGE;
        LivingEntity best = null;
        // Starts at the squared guard range, so only enemies within 12 blocks of the owner can
        // win, even though the scan box around the pet is 16 wide.
        double bestDist = GUARD_RANGE * GUARD_RANGE;
        for (Entity near : pet.getNearbyEntities(16.0, 6.0, 16.0)) {
            // Only living, hostile, not-dead entities count, and other registered pets are
            // skipped.
            if (!(near instanceof Enemy) || !(near instanceof LivingEntity enemy) || enemy.isDead()) continue;
            if (pets.containsKey(near.getUniqueId())) continue;
            // 飛んでいる敵は、はね持ちかまほう型だけが狙う。
            if (airborne(enemy) && !reachUp) continue;
            // Distance is measured from the owner, not the pet, so the pet goes for the enemy
            // closest to its owner; among equal distances the first found wins.
            double d = enemy.getLocation().distanceSquared(owner.getLocation());
            if (d < bestDist) {
                bestDist = d;
                best = enemy;
            }
        }
        return best;
    }

    /** まもり型: 近くのモンスターの標的を自分に向けさせる。 */
    private void taunt(LivingEntity pet, Pet p) {
        int drawn = 0;
        // Scans an 8 by 4 by 8 box; only hostile mobs that are not pets get their target set to
        // this pet, and the effect plays only if at least one was drawn.
        for (Entity near : pet.getNearbyEntities(8.0, 4.0, 8.0)) {
            if (!(near instanceof Mob mob)) continue;
            if (!(near instanceof Enemy) || pets.containsKey(near.getUniqueId())) continue;
            mob.setTarget(pet);
            drawn++;
        }
        if (drawn > 0) {
            Location at = pet.getLocation().add(0, 1.5, 0);
            pet.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, at, 4, 0.4, 0.3, 0.4, 0.0);
            pet.getWorld().playSound(at, Sound.ITEM_SHIELD_BLOCK, 0.7f, 0.8f);
        }
    }

    /** 近接攻撃。攻撃力がダメージを、重さと戦い方がノックバックを決める。 */
    private void strike(LivingEntity pet, Player owner, Pet p, LivingEntity target) {
        // Attack 120 gives 4.0 damage before crit and element.
        double damage = 2.0 + p.status.attack() / 60.0;
        hit(pet, owner, p, target, damage, DamageType.MOB_ATTACK);
        Location at = target.getLocation().add(0, target.getHeight() * 0.6, 0);
        pet.getWorld().spawnParticle(Particle.SWEEP_ATTACK, at, 1);
        pet.getWorld().playSound(at, Sound.ENTITY_PLAYER_ATTACK_STRONG, 0.8f, 1.1f);
        // 地上で殴った時は軽く跳ねる。
        if (pet.isOnGround()) pet.setVelocity(pet.getVelocity().setY(0.3));
        // 重たい体は相手を大きく押しのける。
        double knockback = p.status.weight() == WeightClass.HEAVY ? 0.8
                : (p.style == Style.FIGHTER ? 0.55 : 0.35);
        // Knockback is horizontal from pet to target: heavy pets push 0.8, fighters 0.55 and the
        // rest 0.35, plus a fixed 0.25 lift.
        Vector push = target.getLocation().toVector().subtract(pet.getLocation().toVector()).setY(0);
        // Skipped when both stand at the same spot, since a zero vector cannot be normalized.
        if (push.lengthSquared() > 1e-4) {
            target.setVelocity(target.getVelocity().add(push.normalize().multiply(knockback).setY(0.25)));
        }
    }

    /** まほう型の遠距離魔法。 */
    private void cast(LivingEntity pet, Player owner, Pet p, LivingEntity target) {
        // Magic 90 gives 3.0, and each nearby enemy then takes 1.5; the splash uses this base
        // value, not the crit- or element-adjusted amount from hit().
        double damage = 1.5 + p.status.magic() / 60.0;
        // 自分から標的まで光の筋を描く。
        Location from = pet.getLocation().add(0, 1.0, 0);
        Location to = target.getLocation().add(0, target.getHeight() * 0.6, 0);
        Vector beam = to.toVector().subtract(from.toVector());
        // Three particle points per block, at least 4; a 6-block beam draws 18 points and a
        // 1-block beam 4.
        int steps = (int) Math.max(4, beam.length() * 3);
        beam.multiply(1.0 / steps);
        Location point = from.clone();
        for (int i = 0; i < steps; i++) {
            point.add(beam);
            pet.getWorld().spawnParticle(Particle.ENCHANT, point, 3, 0.05, 0.05, 0.05, 0.1);
            pet.getWorld().spawnParticle(Particle.WITCH, point, 1, 0.0, 0.0, 0.0, 0);
        }
        pet.getWorld().playSound(from, Sound.ENTITY_EVOKER_CAST_SPELL, 0.8f, 1.3f);
        hit(pet, owner, p, target, damage, DamageType.INDIRECT_MAGIC);
        pet.getWorld().spawnParticle(Particle.WITCH, to, 25, 1.2, 0.5, 1.2, 0.05);
        // 標的のまわりのモンスターにも半分のダメージ。
        for (Entity near : target.getNearbyEntities(2.5, 2.0, 2.5)) {
            // getNearbyEntities around the target excludes the target itself, so it is not hit
            // twice; pets and dead entities are skipped too.
            if (!(near instanceof LivingEntity other) || !(near instanceof Enemy)
                    || pets.containsKey(near.getUniqueId()) || other.isDead()) continue;
            // Splash damage bypasses hit(), so it gets no crit, element effect, retargeting or
            // hologram refresh.
            other.damage(damage * 0.5,
                    DamageSource.builder(DamageType.INDIRECT_MAGIC).withCausingEntity(owner).withDirectEntity(pet).build());
        }
    }

    /** 命中共通: 会心 → 属性 → ダメージ → 標的の向き直し → ホログラム。 */
    private void hit(LivingEntity pet, Player owner, Pet p, LivingEntity target, double damage, DamageType type) {
        Location at = target.getLocation().add(0, target.getHeight() * 0.5, 0);
        // Crit is rolled before the element step, so NATURE heals from boosted damage, and a crit
        // plus a lightning proc multiply to 2.25 times.
        if (ThreadLocalRandom.current().nextDouble() < p.critChance()) {
            damage *= 1.5;
            pet.getWorld().spawnParticle(Particle.CRIT, at, 25, 0.4, 0.5, 0.4, 0.3);
            pet.getWorld().playSound(at, Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.9f, 1.0f);
        }

        switch (p.status.element()) {
            case FIRE -> {
                // Keeps any longer burn already on the target, otherwise sets 60 ticks.
                target.setFireTicks(Math.max(target.getFireTicks(), 60));
                pet.getWorld().spawnParticle(Particle.FLAME, at, 12, 0.3, 0.4, 0.3, 0.02);
            }
            case WATER -> {
                // Slowness level II for 40 ticks.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1));
                pet.getWorld().spawnParticle(Particle.SPLASH, at, 20, 0.3, 0.4, 0.3, 0.1);
            }
            case NATURE -> {
                // 与えたダメージの3割を吸い、己の体力を繕う。
                p.hp = Math.min(p.maxHp, p.hp + damage * 0.3);
                pet.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                        pet.getLocation().add(0, 1.0, 0), 6, 0.3, 0.3, 0.3, 0);
            }
            case LIGHTNING -> {
                if (ThreadLocalRandom.current().nextDouble() < 0.2) {
                    // The lightning effect is visual only; the extra damage comes from the 1.5
                    // multiplier.
                    target.getWorld().strikeLightningEffect(target.getLocation());
                    damage *= 1.5;
                }
                pet.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, at, 12, 0.3, 0.4, 0.3, 0.1);
            }
            case NEUTRAL ->
                    pet.getWorld().spawnParticle(Particle.CRIT, at, 10, 0.3, 0.4, 0.3, 0.1);
        }

        // ダメージは主人が与えたものとして扱う。
        target.damage(damage,
                DamageSource.builder(type).withCausingEntity(owner).withDirectEntity(pet).build());
        // Whether or not the hit kills, a living mob has a 50 percent chance of switching its
        // aggression to the pet.
        if (target instanceof Mob mob && ThreadLocalRandom.current().nextBoolean()) {
            mob.setTarget(pet); // 半分の確率で標的をペットへ向け直す
        }
        // Redrawn after every hit because NATURE may have changed health.
        refreshHologram(pet, p);
    }

    private static void approach(LivingEntity pet, LivingEntity target, double speed, boolean flying) {
        if (!flying && pet instanceof Mob mob) {
            // Ground pets try the pathfinder at 1.3 times speed; if it fails, or the pet flies or
            // is not a Mob, the velocity fallback uses fixed speeds that ignore the speed
            // argument.
            if (mob.getPathfinder().moveTo(target, speed * 1.3)) return;
        }
        Vector dir = target.getLocation().add(0, flying ? 1.5 : 0, 0).toVector()
                .subtract(pet.getLocation().toVector());
        if (dir.lengthSquared() > 1e-4) {
            Vector velocity = dir.normalize().multiply(flying ? 0.45 : 0.3);
            // On the ground the pet hops with 0.35 upward; in the air it keeps its existing
            // vertical velocity instead of overriding it.
            if (!flying) velocity.setY(pet.isOnGround() ? 0.35 : pet.getVelocity().getY());
            pet.setVelocity(velocity);
        }
    }

    private static void face(LivingEntity pet, LivingEntity target) {
        Vector to = target.getLocation().toVector().subtract(pet.getLocation().toVector());
        if (to.lengthSquared() > 1e-4) {
            Location l = pet.getLocation().setDirection(to);
            // Only yaw is taken from the direction; pitch is forced to 0, so the pet does not tilt
            // toward tall or short targets.
            pet.setRotation(l.getYaw(), 0);
        }
    }

    private void refreshHologram(LivingEntity pet, Pet p) {
        // Does nothing when there is no hologram UUID or that entity is not a TextDisplay found in
        // the pet's world.
        if (p.hologram != null && pet.getWorld().getEntity(p.hologram) instanceof TextDisplay display) {
            // 名前は属性の色、体力表示は残量に応じた色。
            NamedTextColor tone = p.hp > p.maxHp * 0.5 ? NamedTextColor.WHITE
                    : p.hp > p.maxHp * 0.25 ? NamedTextColor.YELLOW : NamedTextColor.RED;
            // With max 40, health above 20 shows white, above 10 yellow, otherwise red.
            display.text(Component.text(p.name, p.status.element().color())
                    .append(Component.newline()).append(Component.text(hpLine(pet.getUniqueId()), tone)));
        }
    }

    // ---- 被ダメージ・生存 ----

    @EventHandler(priority = EventPriority.LOW)
    public void onDamage(EntityDamageEvent event) {
        Pet p = pets.get(event.getEntity().getUniqueId());
        if (p == null) return;

        // Read before cancelling; this raw amount drives both the reduced damage taken and the
        // reflected damage.
        double raw = event.getDamage();
        // ペットへのダメージはすべてバニラの処理を打ち消す。体力が減るのはモンスターからの攻撃だけ。
        event.setCancelled(true);
        // Damage from anything that is not a monster, including players, the environment and other
        // pets, is cancelled with no health loss; projectiles are judged by their shooter.
        if (event instanceof EntityDamageByEntityEvent byEntity && fromMonster(byEntity.getDamager())) {
            if (!(event.getEntity() instanceof LivingEntity pet)) return;
            Location at = pet.getLocation().add(0, 1.0, 0);

            // すばやさ型はモンスターの攻撃をかわすことがある。
            if (ThreadLocalRandom.current().nextDouble() < p.dodgeChance()) {
                // A dodge skips the hit entirely, so no damage, reflection or counter-target
                // follows.
                pet.getWorld().spawnParticle(Particle.CLOUD, at, 8, 0.4, 0.3, 0.4, 0.02);
                pet.getWorld().playSound(at, Sound.ENTITY_BREEZE_JUMP, 0.6f, 1.4f);
                return;
            }

            // Barrier 250 halves damage, so raw 10 becomes 5; barrier 0 takes the full amount.
            double taken = raw * 250.0 / (250.0 + p.status.barrier());
            p.hp -= taken;
            pet.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, at, 4, 0.3, 0.3, 0.3, 0.1);
            pet.getWorld().playSound(at, Sound.ENTITY_PLAYER_HURT, 0.7f, 1.3f);

            // はね返し: まもり型の地力 + CORE_HORN。
            LivingEntity attacker = attackerOf(byEntity.getDamager());
            // Reflection uses the raw, unreduced damage: a guard with the horn part returns 0.4 of
            // it, so a raw 10 hit sends back 4 as thorns damage.
            double reflect = (p.style == Style.GUARD ? 0.25 : 0.0) + (p.has(CorePart.CORE_HORN) ? 0.15 : 0.0);
            if (reflect > 0 && attacker != null && !attacker.isDead()) {
                attacker.damage(raw * reflect,
                        DamageSource.builder(DamageType.THORNS).withCausingEntity(pet).withDirectEntity(pet).build());
                pet.getWorld().spawnParticle(Particle.ENCHANTED_HIT,
                        attacker.getLocation().add(0, 1.0, 0), 8, 0.3, 0.3, 0.3, 0.1);
            }
            // Counterattacks only when idle, so an existing target is never switched here.
            if (attacker != null && p.target == null) p.target = attacker; // 殴り返す
            afterHurt(pet, p);
        }
    }

    private void afterHurt(LivingEntity pet, Pet p) {
        Location at = pet.getLocation().add(0, 1.0, 0);
        // Checked after any health loss, whether from monsters or falls.
        if (p.hp <= 0) {
            long now = System.currentTimeMillis();
            // あたま持ちは一定時間ごとに一度だけ踏みとどまる。
            if (p.has(CorePart.CORE_HEAD) && now >= p.endureAt) {
                // The head part revives at 1 HP; endureAt starts at 0, so the first lethal hit is
                // always survived and the next only 30 seconds later.
                p.hp = 1.0;
                p.endureAt = now + ENDURE_MILLIS;
                pet.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, at, 30, 0.4, 0.6, 0.4, 0.3);
                pet.getWorld().playSound(at, Sound.ITEM_TOTEM_USE, 0.6f, 1.2f);
                refreshHologram(pet, p);
                return;
            }
            // Only the combat state is cleared here; this class does not remove the entity itself.
            pets.remove(pet.getUniqueId());
            pet.getWorld().spawnParticle(Particle.POOF, at, 30, 0.4, 0.4, 0.4, 0.05);
            pet.getWorld().playSound(at, Sound.ENTITY_PLAYER_BIG_FALL, 1.0f, 0.8f);
            onFaint.accept(p.owner, p.name);
        } else {
            refreshHologram(pet, p);
        }
    }

    private static LivingEntity attackerOf(Entity damager) {
        // Projectile damage resolves to the shooter, so reflection and counterattacks go to
        // whoever fired; a damager that is not living gives null.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof LivingEntity shooter) {
            return shooter;
        }
        return damager instanceof LivingEntity living ? living : null;
    }

    private boolean fromMonster(Entity damager) {
        // Projectiles count as their shooter, so an arrow from a hostile mob counts as a monster
        // hit, while one fired by a pet does not.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            damager = shooter;
        }
        return damager instanceof Enemy && !pets.containsKey(damager.getUniqueId());
    }

}
