/*
 * Holds a fixed, ordered set of named sample figures for a size-5 plot, each a list of
 * "x,y,z,MATERIAL" lines. The static block builds the raw figures, then appends "|PARTNAME" to
 * every line whose material equals some CorePart's default material, and freezes the result.
 * exists checks both the plot size and the name, blocks returns the stored immutable list for a
 * name, and names lists the figures in the order they were added.
 */
package jp.sellavik.atelier.canvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.sellavik.atelier.core.CorePart;

/**
 * サイズ5の区画向けのお手本図面。各行は「相対x,相対y,相対z,素材」で、素材が
 * いずれかの部位コアの既定素材なら末尾に「|部位名」を付けて持つ。
 */
public final class CanvasSamples
{
    /** お手本図面が対応する区画サイズ。 */
    public static final int SIZE = 5;

    /** 図名 → ブロック配置（登録順を保つ）。 */
    private static final Map<String, List<String>> FIGURES;
    static
    {
        // A LinkedHashMap keeps the insertion order below, which names later reports unchanged.
        Map<String, List<String>> figures = new LinkedHashMap<>();
        // Each line is relative x, y, z and a material name, and every coordinate in these tables
        // lies between 0 and SIZE-1.
        figures.put("スライム", List.of(
            "1,0,1,LIME_CONCRETE", "2,0,1,LIME_CONCRETE", "3,0,1,LIME_CONCRETE",
            "1,0,2,LIME_CONCRETE", "2,0,2,EMERALD_BLOCK", "3,0,2,LIME_CONCRETE",
            "1,0,3,LIME_CONCRETE", "2,0,3,LIME_CONCRETE", "3,0,3,LIME_CONCRETE",
            "1,1,2,LIME_CONCRETE", "2,1,2,EMERALD_BLOCK", "3,1,2,LIME_CONCRETE",
            "1,1,3,BLACK_CONCRETE", "3,1,3,BLACK_CONCRETE", "2,2,2,LIME_CONCRETE"));
        figures.put("カエル", List.of(
            "1,0,1,REDSTONE_LAMP", "3,0,1,REDSTONE_LAMP", "1,0,3,REDSTONE_LAMP",
            "3,0,3,REDSTONE_LAMP", "2,1,1,MOSS_BLOCK", "1,1,2,MOSS_BLOCK", "2,1,2,EMERALD_BLOCK",
            "3,1,2,MOSS_BLOCK", "2,1,3,GREEN_CONCRETE", "1,2,2,LIME_CONCRETE", "2,2,2,GREEN_CONCRETE",
            "3,2,2,LIME_CONCRETE", "1,2,3,WHITE_CONCRETE", "3,2,3,WHITE_CONCRETE"));
        figures.put("オオカミ", List.of(
            "1,0,1,REDSTONE_LAMP", "3,0,1,REDSTONE_LAMP", "1,0,3,REDSTONE_LAMP",
            "3,0,3,REDSTONE_LAMP", "1,1,1,LIGHT_GRAY_CONCRETE", "2,1,1,LIGHT_GRAY_CONCRETE",
            "3,1,1,LIGHT_GRAY_CONCRETE", "2,1,2,EMERALD_BLOCK", "1,1,3,LAPIS_BLOCK", "2,1,3,LIGHT_GRAY_CONCRETE",
            "3,1,3,LAPIS_BLOCK", "1,2,3,GRAY_CONCRETE", "2,2,3,GOLD_BLOCK", "3,2,3,GRAY_CONCRETE",
            "2,2,4,WHITE_CONCRETE"));
        figures.put("ネコ", List.of(
            "1,0,1,REDSTONE_LAMP", "3,0,1,REDSTONE_LAMP", "1,0,3,REDSTONE_LAMP",
            "3,0,3,REDSTONE_LAMP", "1,1,1,ORANGE_CONCRETE", "2,1,1,ORANGE_CONCRETE", "3,1,1,ORANGE_CONCRETE",
            "2,1,2,EMERALD_BLOCK", "1,1,3,LAPIS_BLOCK", "2,1,3,ORANGE_CONCRETE", "3,1,3,LAPIS_BLOCK",
            "1,2,3,ORANGE_CONCRETE", "2,2,3,GOLD_BLOCK", "3,2,3,ORANGE_CONCRETE", "2,1,0,ORANGE_TERRACOTTA"));
        figures.put("ペンギン", List.of(
            "1,0,2,REDSTONE_LAMP", "3,0,2,REDSTONE_LAMP", "2,1,1,BLUE_CONCRETE",
            "1,1,2,BLUE_CONCRETE", "2,1,2,EMERALD_BLOCK", "3,1,2,BLUE_CONCRETE", "2,1,3,WHITE_CONCRETE",
            "1,2,2,BLUE_CONCRETE", "2,2,2,BLUE_CONCRETE", "3,2,2,BLUE_CONCRETE", "2,2,3,WHITE_CONCRETE",
            "0,2,2,LAPIS_BLOCK", "4,2,2,LAPIS_BLOCK", "2,3,2,BLUE_CONCRETE", "2,3,3,ORANGE_CONCRETE"));
        figures.put("ヒヨコ", List.of(
            "1,0,2,REDSTONE_LAMP", "3,0,2,REDSTONE_LAMP", "2,1,1,YELLOW_CONCRETE",
            "1,1,2,YELLOW_CONCRETE", "2,1,2,EMERALD_BLOCK", "3,1,2,YELLOW_CONCRETE", "2,1,3,YELLOW_CONCRETE",
            "1,2,2,YELLOW_CONCRETE", "2,2,2,GOLD_BLOCK", "3,2,2,YELLOW_CONCRETE", "2,2,3,ORANGE_CONCRETE",
            "2,3,2,RED_CONCRETE"));
        figures.put("アレイ", List.of(
            "2,0,2,CYAN_CONCRETE", "2,1,2,LIGHT_BLUE_CONCRETE", "2,2,2,LIGHT_BLUE_CONCRETE",
            "2,3,2,LIGHT_BLUE_STAINED_GLASS", "1,2,2,LAPIS_BLOCK", "3,2,2,LAPIS_BLOCK", "1,1,1,WHITE_WOOL",
            "1,2,1,WHITE_WOOL", "0,3,1,WHITE_WOOL", "3,1,1,WHITE_WOOL", "3,2,1,WHITE_WOOL", "4,3,1,WHITE_WOOL"));
        figures.put("ファントム", List.of(
            "2,2,0,GRAY_CONCRETE", "2,2,1,STONE", "2,2,2,GRAY_CONCRETE", "2,2,3,STONE",
            "2,2,4,LIME_CONCRETE", "1,2,1,WHITE_WOOL", "1,2,2,WHITE_WOOL", "0,3,2,WHITE_WOOL", "3,2,1,WHITE_WOOL",
            "3,2,2,WHITE_WOOL", "4,3,2,WHITE_WOOL", "2,3,0,GRAY_CONCRETE"));
        figures.put("ドラゴン", List.of(
            "2,0,1,REDSTONE_LAMP", "2,0,3,REDSTONE_LAMP", "2,1,0,RED_CONCRETE",
            "2,1,1,RED_CONCRETE", "2,1,2,EMERALD_BLOCK", "2,1,3,RED_CONCRETE", "2,2,3,RED_CONCRETE",
            "2,2,4,MAGMA_BLOCK", "2,3,4,STONE", "1,2,2,WHITE_WOOL", "0,3,2,WHITE_WOOL", "3,2,2,WHITE_WOOL",
            "4,3,2,WHITE_WOOL"));
        figures.put("ロボット", List.of(
            "1,0,2,REDSTONE_LAMP", "3,0,2,REDSTONE_LAMP", "1,1,2,IRON_BLOCK",
            "2,1,2,EMERALD_BLOCK", "3,1,2,IRON_BLOCK", "0,1,2,LAPIS_BLOCK", "4,1,2,LAPIS_BLOCK", "1,2,2,IRON_BLOCK",
            "2,2,2,IRON_BLOCK", "3,2,2,IRON_BLOCK", "2,3,2,GOLD_BLOCK", "2,3,3,LIGHT_BLUE_STAINED_GLASS",
            "2,4,2,REDSTONE_BLOCK"));
        // 素材が部位コアの既定素材なら部位名を「|部位名」で付け足す
        Map<String, List<String>> tagged = new LinkedHashMap<>();
        // Tagging runs once at class load, after all figures are in, so lookups never repeat it.
        figures.forEach((figure, lines) ->
        {
            List<String> entries = new ArrayList<>(lines.size());
            for (String line : lines)
            {
                // The material is everything after the last comma; for "2,1,2,EMERALD_BLOCK" that
                // is "EMERALD_BLOCK", and the raw tables hold no "|" suffix yet.
                String material = line.substring(line.lastIndexOf(',') + 1);
                String part = null;
                // The loop does not stop at the first match, so if two parts shared a default
                // material the later one in enum order would become the tag.
                for (CorePart candidate : CorePart.values())
                {
                    if (candidate.defaultMaterial().name().equals(material)) part = candidate.name();
                }
                // Lines with no matching part are kept unchanged, so a consumer must accept both
                // the four-field and the tagged form.
                entries.add(part == null ? line : line + "|" + part);
            }
            // List.copyOf makes each stored list immutable, so the list handed out by blocks
            // cannot be altered by callers.
            tagged.put(figure, List.copyOf(entries));
        });
        FIGURES = Collections.unmodifiableMap(tagged);
    }

    private CanvasSamples()
    {
    }

    /** サイズ {@code size} の区画で図名 {@code figure} のお手本図面が存在するか。 */
    public static boolean exists(int size, String figure)
    {
        // Any size other than SIZE returns false even for a known name, because every figure is
        // laid out for a 5-wide plot.
        return size == SIZE && FIGURES.containsKey(figure);
    }

    /** 図名 {@code figure} のお手本図面のブロック配置（無ければ空）。 */
    public static List<String> blocks(String figure)
    {
        List<String> entries = FIGURES.get(figure);
        // An unknown name yields an empty immutable list rather than null, so callers can iterate
        // without a check.
        return entries == null ? List.of() : entries;
    }

    /** お手本図面の名前一覧。 */
    public static List<String> names()
    {
        // Returns a fresh immutable copy of the keys in insertion order, starting with スライム.
        return List.copyOf(FIGURES.keySet());
    }
}
