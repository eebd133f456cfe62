/*
 * Maps a tower floor number to a floor event with a title and detail text. NONE has empty strings
 * and is returned for floors without an event.
 */
package jp.sellavik.atelier.battle;

/**
 * 塔の階に起きるハプニング。
 *
 * <p>{@code floor >= 5 && floor % 10 != 0 && floor % 7 == 5} を満たす階に限って、{@code floor / 7 % 3} で 3 種から 1 種が決まる。
 */
enum Happening {
    NONE("", ""),
    HALF(
            "ブロック半分！",
            "こちらの能力が 6 割になってしまった！"
    ),
    REVERSE(
            "相性逆転！",
            "属性の有利・不利がひっくり返る！"
    ),
    TWINS(
            "双子の敵！",
            "敵が 2 体に！ HP と攻撃力がアップ！"
    );

    private final String title;
    private final String detail;

    Happening(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }

    String title() {
        return this.title;
    }

    String detail() {
        return this.detail;
    }

    /**
     * 指定階に起きるハプニングを返す。対象階でなければ {@link #NONE}。
     */
    static Happening at(int floor) {
        // Examples: 5 gives 5/7=0, HALF. 12 gives 1, REVERSE. 19 gives 2, TWINS. 26 gives 3%3=0,
        // HALF. 40 has 40%7=5 but is a multiple of 10, so NONE.
        if (floor < 5 || floor % 10 == 0 || floor % 7 != 5) {
            return NONE;
        }
        return switch ((floor / 7) % 3) {
            case 0 -> HALF;
            case 1 -> REVERSE;
            default -> TWINS;
        };
    }
}
