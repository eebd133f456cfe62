/*
 * Holds one capture in four forms. The compact constructor replaces each list with an unmodifiable
 * copy, so later changes to the caller's lists do not reach the figure.
 */
package jp.sellavik.atelier.scan;

import java.util.List;

import org.bukkit.Material;

/**
 * 採取した形。
 * {@code voxels}=内部に埋もれたブロックを除いた外面（正面を位置0に正規化済み）、
 * {@code solids}=内部を含む全件（正規化済み）、
 * {@code materials}=採取順の材質列、
 * {@code raw}＝内部を含む全件（正規化前）。
 */
public record CapturedFigure(List<FigureVoxel> voxels, List<FigureVoxel> solids,
                             List<Material> materials, List<FigureVoxel> raw) {
    public CapturedFigure {
        voxels = List.copyOf(voxels);
        solids = List.copyOf(solids);
        materials = List.copyOf(materials);
        raw = List.copyOf(raw);
    }
}
