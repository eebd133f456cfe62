/*
 * Immutable description of a battle opponent. Floor separates normal battles (0) from tower
 * floors, and both predicates read only that field.
 */
package jp.sellavik.atelier.battle;

import java.util.List;
import java.util.Map;

import jp.sellavik.atelier.core.CorePart;
import jp.sellavik.atelier.scan.FigureVoxel;
import jp.sellavik.atelier.status.RkgkStatus;

/**
 * バトルの相手。
 */
public record Opponent(String name, List<FigureVoxel> voxels, int size, float grow,
                       RkgkStatus status, boolean endures, Map<CorePart, Integer> parts,
                       int floor, boolean secondForm) {

    /** 塔の敵か。通常戦は {@code floor == 0}。 */
    public boolean tower() {
        return this.floor > 0;
    }

    /** 塔の 10 の倍数階のボスか。 */
    public boolean boss() {
        // The floor > 0 test is needed because 0 % 10 == 0 would otherwise make every normal
        // battle a boss.
        return this.floor > 0 && (this.floor % 10) == 0;
    }
}
