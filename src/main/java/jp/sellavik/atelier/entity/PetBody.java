package jp.sellavik.atelier.entity;

import java.util.Set;

import jp.sellavik.atelier.core.CorePart;

import org.bukkit.entity.Allay;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Wolf;

/**
 * The mob bodies a combined core can become.
 *
 * <p>{@link #choose} keys on <strong>parts</strong>.
 */
public enum PetBody {
    /** Needs the wings <em>and</em> the horns. */
    PHANTOM(EntityType.ALLAY, Allay.class, 1.0,
        "空を飛びながらついてきます。", true),
    /** Needs the wings. */
    ALLAY(EntityType.ALLAY, Allay.class, 0.9,
        "ふわふわ浮かびながらついてきます。", true),
    /** Needs body, head, arms and legs. */
    WOLF(EntityType.WOLF, Wolf.class, 1.0, "走ってついてきます。", false),
    /** Needs the legs. */
    FROG(EntityType.WOLF, Wolf.class, 0.9, "跳ねながらついてきます。", false),
    /** The fallback: every creation gets something. */
    SLIME(EntityType.WOLF, Wolf.class, 0.8, "ポンポン跳ねてついてきます。", false);

    private final EntityType type;
    private final Class<? extends LivingEntity> mobClass;
    private final double speed;
    private final String followLine;
    private final boolean flies;

    PetBody(
        final EntityType type,
        final Class<? extends LivingEntity> mobClass,
        final double speed,
        final String followLine,
        final boolean flies
    ) {
        this.type = type;
        this.mobClass = mobClass;
        this.speed = speed;
        this.followLine = followLine;
        this.flies = flies;
    }

    public EntityType type() {
        return this.type;
    }

    public Class<? extends LivingEntity> mobClass() {
        return this.mobClass;
    }

    public double speed() {
        return this.speed;
    }

    public String followLine() {
        return this.followLine;
    }

    /** Whether this body flies. */
    public boolean flies() {
        return this.flies;
    }

    /** Whether following means hopping rather than walking. */
    public boolean hops() {
        // The hopping bodies are exactly the two non-flying bodies other than WOLF. All three use
        // the wolf mob.
        return this == FROG || this == SLIME;
    }

    /**
     * Chosen by <strong>parts</strong>, not by what the grid looks like.
     */
    public static PetBody choose(final Set<CorePart> parts) {
        // The order of checks decides ties. Wings win over everything, and wings with horns are
        // checked before wings alone.
        final boolean wing = parts.contains(CorePart.CORE_WING);
        final boolean horn = parts.contains(CorePart.CORE_HORN);
        // Horns without wings have no effect on the choice.
        if (wing && horn) {
            return PHANTOM;
        }
        if (wing) {
            return ALLAY;
        }

        // These parts only matter when there are no wings.
        final boolean body = parts.contains(CorePart.CORE_BODY);
        final boolean head = parts.contains(CorePart.CORE_HEAD);
        final boolean arm = parts.contains(CorePart.CORE_ARM);
        final boolean leg = parts.contains(CorePart.CORE_LEG);

        // A complete body.
        if (body && head && arm && leg) {
            return WOLF;
        }
        // Has legs but is not complete.
        if (leg) {
            return FROG;
        }
        // No legs and no wings: a blob.
        return SLIME;
    }
}
