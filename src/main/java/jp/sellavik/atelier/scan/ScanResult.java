/*
 * Pairs the sampled block count with an unmodifiable copy of the hits.
 */
package jp.sellavik.atelier.scan;

import java.util.List;

/**
 * キャンバス1枚のスキャン結果（調べたブロック数と見つかったコア部品）。
 */
record ScanResult(int sampledBlocks, List<CoreHit> cores) {
    public ScanResult {
        cores = List.copyOf(cores);
    }
}
