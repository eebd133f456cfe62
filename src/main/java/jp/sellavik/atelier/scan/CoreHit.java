package jp.sellavik.atelier.scan;

import jp.sellavik.atelier.core.CorePart;

/** スキャンで見つかったコア1部品の位置。 */
record CoreHit(CorePart part, int x, int y, int z) {}
