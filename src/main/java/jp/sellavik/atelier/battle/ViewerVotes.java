/*
 * Collects viewers' votes for the enemy's next action and turns them into counts, a winner and a
 * sidebar line. open clears the last round, records the action that may not be chosen and stamps
 * the start time. cast accepts votes only while the round is open. close stops voting but keeps
 * the votes, so tally, winner and line still work afterwards. The concurrent map and volatile
 * fields let votes arrive on one thread while another reads the results.
 */
package jp.sellavik.atelier.battle;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * コメント投票。敵の次の行動を1・2・3・4の番号 か 行動の日本名/英名 で投票できる。
 * 「同じ行動を2回続けて選べない」縛りがある: 直前の行動と同じ行動には投票できない。
 */
final class ViewerVotes {

    /**
     * Keyed by voter, so a new vote replaces that viewer's earlier one, and total counts voters
     * rather than casts.
     */
    private final Map<UUID, BattleAction> votes = new ConcurrentHashMap<>();
    private volatile boolean open;
    /** 投票を開いた時刻(経過tick計算の起点)。 */
    private volatile long openedAt;
    /** 直前の行動(連続では選べない)。 */
    private volatile BattleAction blocked;

    void open(BattleAction blockedAction) {
        votes.clear();
        this.blocked = blockedAction;
        this.openedAt = System.nanoTime();
        // open is written last, so a thread that sees it true also sees the cleared votes, blocked
        // action and start time.
        this.open = true;
    }

    void close() {
        this.open = false;
    }

    boolean isOpen() {
        return open;
    }

    long elapsedTicks() {
        // 50,000,000 ns is one 50 ms game tick. For example, 1.2 s after open this gives 24.
        return (System.nanoTime() - openedAt) / 50_000_000L;
    }

    /** 投票を受け付ける。失敗時は理由を返す（何度でも上書き投票できる）。 */
    String cast(UUID voter, BattleAction action) {
        if (!open) {
            return "今は投票できません。";
        }
        // When open was given null, no action is refused on this ground.
        if (action == blocked) {
            return "前回と同じ行動（" + action.shortName() + "）には投票できません。";
        }
        votes.put(voter, action);
        return null;
    }

    Map<BattleAction, Integer> tally() {
        // Seeded with zeros so every action appears, in enum order, even without votes.
        Map<BattleAction, Integer> counts = new EnumMap<>(BattleAction.class);
        for (BattleAction action : BattleAction.values()) {
            counts.put(action, 0);
        }
        for (BattleAction action : votes.values()) {
            counts.merge(action, 1, Integer::sum);
        }
        return counts;
    }

    int total() {
        return votes.size();
    }

    /** 最多票の行動(同数はランダム)。投票ゼロなら null。 */
    BattleAction winner() {
        Map<BattleAction, Integer> counts = tally();
        int best = 0;
        List<BattleAction> leaders = new ArrayList<>();
        for (Map.Entry<BattleAction, Integer> entry : counts.entrySet()) {
            // best starts at 0, and the best > 0 guard keeps zero-vote actions out of leaders. For
            // example, with 2, 3, 3, 0 the leaders are the second and third actions, and one is
            // picked at random. The blocked action cannot win, because cast never stores it.
            if (entry.getValue() > best) {
                best = entry.getValue();
                leaders.clear();
            }
            if (entry.getValue() == best && best > 0) {
                leaders.add(entry.getKey());
            }
        }
        if (leaders.isEmpty()) {
            return null;
        }
        return leaders.get(ThreadLocalRandom.current().nextInt(leaders.size()));
    }

    /** 投票ワードを行動に翻訳（番号・日本語・英語）。 */
    static BattleAction parse(String input) {
        // Trimming and lowercasing with ROOT lets " Attack" match. Full-width digits are accepted
        // as well. Anything else gives null.
        return switch (input.trim().toLowerCase(Locale.ROOT)) {
            case "1", "１", "こうげき", "攻撃", "attack" -> BattleAction.ATTACK;
            case "2", "２", "ばりあ", "バリア", "barrier" -> BattleAction.BARRIER;
            case "3", "３", "まほう", "魔法", "magic" -> BattleAction.MAGIC;
            case "4", "４", "ちゃーじ", "チャージ", "charge" -> BattleAction.CHARGE;
            default -> null;
        };
    }

    /** サイドバー用の集計行。 */
    String line() {
        Map<BattleAction, Integer> counts = tally();
        StringBuilder result = new StringBuilder("視聴者投票（敵の次の行動）  ");
        for (BattleAction action : BattleAction.values()) {
            result.append(action.slot() + 1).append(":").append(action.shortName());
            // The blocked action shows ✖ instead of its count. The trim at the end drops the
            // trailing spaces.
            result.append(action == blocked ? " ✖" : " " + counts.get(action)).append("  ");
        }
        return result.toString().trim();
    }
}
