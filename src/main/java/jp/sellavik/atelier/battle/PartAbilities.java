/*
 * Static helpers that turn an equipped-part count map into battle abilities: endures tests a
 * single part, and describe gives the passive text for a part.
 */
package jp.sellavik.atelier.battle;

import java.util.Map;

import jp.sellavik.atelier.core.CorePart;

/**
 * 装備パーツから得られるバトルの能力。
 */
public final class PartAbilities {

    private PartAbilities() {
    }

    /** CORE_HEAD を装備していれば、やられそうなとき HP1 で耐える。 */
    public static boolean endures(Map<CorePart, Integer> parts) {
        return count(parts, CorePart.CORE_HEAD) > 0;
    }

    /** パーツのパッシブ能力の説明文を返す。 */
    public static String describe(CorePart part) {
        // The switch covers every CorePart constant with no default, so adding a constant to
        // CorePart stops this from compiling until a case is added.
        return switch (part) {
            case CORE_HEAD -> "やられそうになったとき、一度だけHP1で踏みとどまる";
            case CORE_BODY -> "毎ターン、HPを少し（5%）回復する";
            case CORE_ARM -> "こうげきで勝ったとき、ときどき（25%）もう一発";
            case CORE_LEG -> "同じ行動どうしのとき、先に動ける";
            case CORE_WING -> "こうげき・まほうを、ときどき（20%）かわす";
            case CORE_HORN -> "相手の必殺技のダメージを半分にする";
        };
    }

    private static int count(Map<CorePart, Integer> parts, CorePart part) {
        // Absent parts count as 0 and negative counts are clamped to 0.
        return Math.max(0, parts.getOrDefault(part, 0));
    }
}
