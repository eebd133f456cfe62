/*
 * Builds combat stats from the materials of a drawing. One pass classifies each block through
 * BlockCatalog, counting blocks per element, light blocks, heavy blocks and blocks that are fire
 * or heavy. The counts, taken as fractions of the total, scale bonuses that grow with the square
 * root of the block count.
 */
package jp.sellavik.atelier.status;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * 描いたブロックの構成から決まるステータス。
 *
 * <ul>
 *   <li><b>体力 = ブロック数</b></li>
 *   <li><b>火力 = ブロック数 × 炎属性・重いブロックの割合</b></li>
 *   <li><b>魔力 = ブロック数 × 水属性の割合</b></li>
 *   <li><b>防御 = ブロック数 × 重いブロックの割合</b></li>
 *   <li><b>素早さ = 雷属性・軽いブロックの割合</b> ── 重いブロックが多いほど遅い。</li>
 *   <li><b>属性 = 数が最も多い属性</b> ── 炎/水/雷/自然/無。</li>
 *   <li><b>重量 = 重いブロックと軽いブロックの数の比較</b></li>
 * </ul>
 */
public record RkgkStatus(
        int hp,
        int attack,    // 火力
        int magic,     // 魔力
        int speed,     // 素早さ
        int barrier,   // 防御力
        Element element,
        WeightClass weight
) {

    public static RkgkStatus from(List<Material> materials, BlockCatalog catalog) {
        // n is clamped to 1 so an empty list never divides by zero. Empty input then gives hp 400,
        // attack 80, magic 80, barrier 100, speed 8, NEUTRAL and LIGHT.
        int n = Math.max(1, materials.size());

        Map<Element, Integer> areaByElement = new EnumMap<>(Element.class);
        int lightCount = 0;
        int heavyCount = 0;
        // 炎属性または重いブロックの数。火力に効く。
        int fireOrHeavy = 0;

        for (Material m : materials) {
            Element element = catalog.elementOf(m);
            areaByElement.merge(element, 1, Integer::sum);

            // A null weight (unclassified) counts as neither light nor heavy, but the block still
            // counts in n and so dilutes every fraction.
            WeightClass wc = catalog.weightOf(m);
            boolean isHeavy = wc == WeightClass.HEAVY;
            if (wc == WeightClass.LIGHT) {
                lightCount++;
            } else if (isHeavy) {
                heavyCount++;
            }

            if (element == Element.FIRE || isHeavy) {
                fireOrHeavy++;
            }
        }

        double waterRatio = ratio(areaByElement, Element.WATER, n);
        double lightningRatio = ratio(areaByElement, Element.LIGHTNING, n);

        double lightFrac = (double) lightCount / n;
        double heavyFrac = (double) heavyCount / n;
        double fireOrHeavyFrac = (double) fireOrHeavy / n;

        // 100 blocks, half of them heavy: size is 10, hp is 400+400=800, barrier is
        // 100+10*(6+10)=260, and speed is 8-8=0, which is clamped to 1.
        double size = Math.sqrt(materials.size());

        // 体力はブロック数の平方根に比例。
        int hp = (int) Math.round(400 + size * 40);
        // 炎属性・重いブロックの割合で火力を上乗せ。
        int attack = (int) Math.round(80 + size * (6 + fireOrHeavyFrac * 18));
        // 水属性の割合で魔力を上乗せ。
        int magic = (int) Math.round(80 + size * (6 + waterRatio * 18));
        // 重いブロックの割合で防御を上乗せ。
        int barrier = (int) Math.round(100 + size * (6 + heavyFrac * 20));
        // 素早さ = 雷属性 + 軽さ。重いほど遅い。
        int speed = Math.max(1,
                (int) Math.round(8 + lightningRatio * 24 + lightFrac * 16 - heavyFrac * 16));

        Element element = dominant(areaByElement);
        // 重量: 重いブロックが軽いブロックより多ければ重い。同数なら 60 ブロック以上で重い。
        WeightClass weight = heavyCount > lightCount
                || (heavyCount == lightCount && materials.size() >= 60)
                ? WeightClass.HEAVY : WeightClass.LIGHT;

        return new RkgkStatus(hp, attack, magic, speed, barrier, element, weight);
    }

    private static double ratio(Map<Element, Integer> areaByElement, Element e, int n) {
        return (double) areaByElement.getOrDefault(e, 0) / n;
    }

    private static Element dominant(Map<Element, Integer> areaByElement) {
        Element best = Element.NEUTRAL;
        int bestArea = 0;
        // Only the four cycle elements compete, in this fixed order, and the test is a strict >,
        // so a tie goes to the earlier element; 10 neutral blocks and 1 fire block give FIRE.
        for (Element e : List.of(Element.FIRE, Element.WATER, Element.NATURE, Element.LIGHTNING)) {
            int area = areaByElement.getOrDefault(e, 0);
            if (area > bestArea) {
                best = e;
                bestArea = area;
            }
        }
        // bestArea is 0 only when no block belongs to one of the four cycle elements.
        return bestArea == 0 ? Element.NEUTRAL : best;
    }
}
