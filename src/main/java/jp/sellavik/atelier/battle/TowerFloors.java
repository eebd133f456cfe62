/*
 * Builds each tower floor's opponent from the floor number alone. Its element cycles every five
 * floors, and its stats grow with the square root of TowerProgress.blocksAt for the previous floor
 * index. The body is a five-block dummy on ordinary floors, a sample character on every tenth
 * floor, and a gold-tinted wolf from TowerProgress.TOP_FLOOR upward. Bosses and the top floor get
 * higher stat multipliers and larger size values.
 */
package jp.sellavik.atelier.battle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.sellavik.atelier.canvas.CanvasSamples;
import jp.sellavik.atelier.progress.TowerProgress;
import jp.sellavik.atelier.scan.FigureVoxel;
import jp.sellavik.atelier.status.Element;
import jp.sellavik.atelier.status.RkgkStatus;
import jp.sellavik.atelier.status.WeightClass;

import org.bukkit.Material;

/**
 * バトルの塔の敵を、すべて自動生成する。
 *
 * <ul>
 *   <li>通常の層: 属性ごとの色のダミー。名前は「(属性)のダミー」。</li>
 *   <li>10・20・…層: ボス。サンプルキャラを順番に使い、
 *       名前は「(N)層のボス「(キャラ名)」」。</li>
 *   <li>100 層以上: 塔の主（金色のオオカミ）。</li>
 * </ul>
 *
 * <p>ステータスは塔の進行に応じたブロック数で底上げし、ボス・塔の主はさらに倍率を掛ける。
 */
final class TowerFloors {

    /**
     * Indexed by floor - 1, so floor 1 is NEUTRAL, floor 2 FIRE, floor 5 LIGHTNING and floor 6
     * NEUTRAL again.
     */
    private static final Element[] CYCLE = {
            Element.NEUTRAL, Element.FIRE, Element.WATER, Element.NATURE, Element.LIGHTNING};
    /**
     * Bosses are used in order, one per ten floors: floor 10 takes index 0, floor 90 index 8, and
     * floor 100 wraps to index 0.
     */
    private static final String[] BOSSES =
            {"スライム", "カエル", "ネコ", "ペンギン", "ヒヨコ", "アレイ", "ロボット", "ファントム", "ドラゴン"};

    /** 塔の主に使う倍率。 */
    static final float TOP_GROW = 2.2f;

    private TowerFloors() {
    }

    /** {@code floor} 層の相手を生成する。 */
    static Opponent floor(int floor) {
        int index = floor - 1;
        // The top check comes first in the returns, so a top floor that is a multiple of 10
        // becomes the wolf, yet still gets HEAVY weight from this flag.
        boolean boss = floor % 10 == 0;
        boolean top = floor >= TowerProgress.TOP_FLOOR;
        Element element = CYCLE[index % CYCLE.length];
        // 中ボス・塔の主は雑魚より明確に手強く（HPも攻撃もガッと上げる）。
        double strengthMul = top ? 1.6 : boss ? 1.3 : 1.0;

        // 塔の進行（ブロック数）の平方根で底上げする。
        double scale = Math.sqrt(TowerProgress.blocksAt(index));
        // With scale 0, an ordinary floor gets round(400 * 1.1) = 440 HP and 80 attack; a boss
        // multiplies by 1.3 to get 572 HP and 104 attack.
        int maxHp = (int) Math.round((400 + scale * 40) * 1.1 * strengthMul);
        int atk = (int) Math.round((80 + scale * 13) * strengthMul);
        int spAtk = (int) Math.round((80 + scale * 13) * strengthMul);

        // The fourth value rises by one every six floors: floors 1–6 give 6, and floor 7 gives 7.
        RkgkStatus status = new RkgkStatus(maxHp, atk, spAtk, 6 + index / 6,
                (int) Math.round((100 + scale * 10) * strengthMul), element,
                boss ? WeightClass.HEAVY : WeightClass.LIGHT);

        if (top) {
            // Every sample voxel is recoloured to gold blocks.
            return new Opponent("塔の主", sample("オオカミ", Material.GOLD_BLOCK), 5, TOP_GROW,
                    status, true, Map.of(), floor, true);
        }
        if (boss) {
            String name = BOSSES[(floor / 10 - 1) % BOSSES.length];
            // The name is embedded in the label and also selects the sample shape, kept in its own
            // colours.
            return new Opponent(floor + "層のボス「" + name + "」", sample(name, null), 5, 1.6f,
                    status, true, Map.of(), floor, false);
        }
        return new Opponent(element.label() + "のダミー", dummy(element), 3, 1.0f,
                status, false, Map.of(), floor, false);
    }

    /** サンプルキャラを、任意で単色（Material）に差し替えて返す。 */
    private static List<FigureVoxel> sample(String name, Material tint) {
        List<FigureVoxel> voxels = new ArrayList<>();
        for (String line : CanvasSamples.blocks(name)) {
            // Lines that parse to null are skipped, so a sample with no valid lines gives an empty
            // body.
            FigureVoxel v = FigureVoxel.parse(line);
            if (v != null) {
                // With a tint, only the material changes; the position stays the same.
                voxels.add(tint == null ? v : new FigureVoxel(v.x(), v.y(), v.z(), tint));
            }
        }
        return voxels;
    }

    /** 属性ごとの色違いの木人ダミー。 */
    private static List<FigureVoxel> dummy(Element element) {
        // One colour per element, used for both arms of the dummy.
        Material skin = switch (element) {
            case FIRE -> Material.RED_CONCRETE;
            case WATER -> Material.LIGHT_BLUE_CONCRETE;
            case NATURE -> Material.LIME_CONCRETE;
            case LIGHTNING -> Material.YELLOW_CONCRETE;
            case NEUTRAL -> Material.WHITE_CONCRETE;
        };
        // A fence post at the bottom, arms on either side of a hay body, and a carved pumpkin on
        // top.
        return List.of(
                new FigureVoxel(1, 0, 1, Material.OAK_FENCE),
                new FigureVoxel(0, 1, 1, skin),
                new FigureVoxel(1, 1, 1, Material.HAY_BLOCK),
                new FigureVoxel(2, 1, 1, skin),
                new FigureVoxel(1, 2, 1, Material.CARVED_PUMPKIN));
    }
}
