package jp.sellavik.atelier.battle;

/** セットの進行段階。 */
public enum BattlePhase {
    /** 登場演出中。 */
    ENTERING,
    /** 双方の選択待ち。 */
    CHOOSING,
    /** 選択の確定後。 */
    LOCKED,
    /** 結果の処理中。 */
    RESOLVING,
    /** 演出の再生中。 */
    ANIMATING
}
