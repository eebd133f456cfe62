/*
 * Builds a two-line text review of a figure. The first line comes from the bounding box and voxel
 * count, and the second comes from the equipped chips or, if there are none, from the strongest
 * stat. Both helpers only read their arguments, so of simply calls them in order.
 */
package jp.sellavik.atelier.battle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.sellavik.atelier.core.CorePart;
import jp.sellavik.atelier.scan.FigureVoxel;
import jp.sellavik.atelier.status.RkgkStatus;

/**
 * フィギュアの形と特技から 2 行の寸評を作る静的ユーティリティ。
 */
final class FigureReview {

    private FigureReview() {
    }

    /**
     * 2 行の寸評（フィギュアの形 ／ 特技）を返す。
     *
     * @param voxels  出場するフィギュアのボクセル
     * @param status  算出済みの出場能力
     * @param parts   装備しているチップ
     * @return        「フィギュアの形」「特技」の 2 行
     */
    static List<String> of(List<FigureVoxel> voxels, RkgkStatus status, Map<CorePart, Integer> parts) {
        // Capacity 2 matches the two lines that are always added, in the order shape then
        // strength.
        List<String> lines = new ArrayList<>(2);
        lines.add(shape(voxels));
        lines.add(strength(status, parts));
        return lines;
    }

    /**
     * 「フィギュアの形」寸評：背丈・横幅・ボクセル数からコメントを 1 行選ぶ。
     *
     * @param voxels  出場するフィギュアのボクセル
     * @return        背の高さや横幅に応じたコメント
     */
    private static String shape(List<FigureVoxel> voxels) {
        // Returning early on an empty list matters: otherwise the MAX/MIN sentinels would survive
        // the loop and the span subtractions would overflow.
        if (voxels.isEmpty()) {
            return "ふしぎな形！";
        }
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (FigureVoxel v : voxels) {
            minX = Math.min(minX, v.x());
            maxX = Math.max(maxX, v.x());
            minY = Math.min(minY, v.y());
            maxY = Math.max(maxY, v.y());
            minZ = Math.min(minZ, v.z());
            maxZ = Math.max(maxZ, v.z());
        }
        int height = maxY - minY + 1;
        // Width is the larger of the X and Z spans, so a figure 1 wide and 9 deep counts as 9
        // wide. Spans are inclusive: x from 2 to 4 gives 3.
        int width = Math.max(maxX - minX, maxZ - minZ) + 1;
        int volume = voxels.size();
        // Checks run in order and the first match wins, so a 5-voxel column 5 tall gets the small
        // comment, not the tall one.
        if (volume <= 8) {
            return "小さくて身軽そう！";
        }
        // Example: height 10 and width 4 gives 10 >= 8, so tall. Height 7 and width 4 is neither
        // tall nor wide, so the volume check decides.
        if (height >= width * 2) {
            return "背が高い！ 見晴らしのいいタイプ";
        }
        if (width >= height * 2) {
            return "横に大きい！ どっしりタイプ";
        }
        if (volume >= 200) {
            return "ぎっしり描きこまれた大作！";
        }
        return "バランスのいい形！";
    }

    /**
     * 「特技」寸評。装備チップを優先し、無ければ能力の偏りから出す。
     *
     * @param status  算出済みの出場能力
     * @param parts   装備しているチップ
     * @return        特技の一言
     */
    private static String strength(RkgkStatus status, Map<CorePart, Integer> parts) {
        List<String> chips = new ArrayList<>();
        // Iterating CorePart.values() keeps chip names in enum declaration order. Absent parts and
        // counts of zero or below are skipped.
        for (CorePart part : CorePart.values()) {
            if (parts.getOrDefault(part, 0) > 0) {
                chips.add(part.defaultDisplayName());
            }
        }
        if (!chips.isEmpty()) {
            return "特技: " + String.join("・", chips);
        }
        int attack = status.attack();
        int magic = status.magic();
        int barrier = status.barrier();
        // Ties favour attack, then magic. Equal stats give the attack line, and magic equal to
        // barrier but above attack gives the magic line.
        if (attack >= magic && attack >= barrier) {
            return "こうげき自慢の" + status.element().label() + "属性！";
        }
        if (magic >= barrier) {
            return "まほうが得意な" + status.element().label() + "属性！";
        }
        return "守りの固い" + status.element().label() + "属性！";
    }
}
