/*
 * Looks up a special move name by action and element. MAGIC picks from one set of five names, and
 * every other action uses a second set keyed only by element.
 */
package jp.sellavik.atelier.battle;

import jp.sellavik.atelier.status.Element;

/**
 * 行動と属性から**必殺技の名前**を引くユーティリティ。
 */
final class SpecialMoves {

    private SpecialMoves() {
    }

    /**
     * 行動と属性に対応する**必殺技の名前**を返す。MAGIC は魔法名、それ以外は属性に応じた固定の技名。
     *
     * @param action    使った行動
     * @param element   属性
     * @return          必殺技の名前
     */
    static String name(BattleAction action, Element element) {
        if (action == BattleAction.MAGIC) {
            // Both switches list each Element constant with no default, so a new element must be
            // added to both before this compiles.
            return switch (element) {
                case FIRE -> "メテオフレア";
                case WATER -> "タイダルウェイブ";
                case NATURE -> "フォレストストーム";
                case LIGHTNING -> "サンダーレイン";
                case NEUTRAL -> "ミラクルスケッチ";
            };
        }
        return switch (element) {
            case FIRE -> "紅蓮インパクト";
            case WATER -> "アクアブレイカー";
            case NATURE -> "大樹ハンマー";
            case LIGHTNING -> "雷鳴ストライク";
            case NEUTRAL -> "ラクガキバスター";
        };
    }
}
