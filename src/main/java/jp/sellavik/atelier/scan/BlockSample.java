package jp.sellavik.atelier.scan;

import org.bukkit.Material;

/** スキャン/取り込み共通のブロックサンプル（盤面絶対座標＋ブロック状態文字列）。 */
record BlockSample(int x, int y, int z, Material material, boolean occluding, String data) {}
