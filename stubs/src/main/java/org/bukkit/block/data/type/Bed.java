// Stand-in of the Paper API for running the plugin here; not the real server.
// A bed is two blocks long: the foot, and the head on the side it faces.
package org.bukkit.block.data.type;

import java.util.Locale;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class Bed extends BlockData {
    public enum Part { HEAD, FOOT }

    public Bed(Material material, TreeMap<String, String> properties) {
        super(material, properties);
    }

    public Part getPart() { return Part.valueOf(properties.get("part").toUpperCase(Locale.ROOT)); }

    public BlockFace getFacing() { return BlockFace.valueOf(properties.get("facing").toUpperCase(Locale.ROOT)); }
}
