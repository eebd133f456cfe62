// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.block.data.type;

import java.util.Locale;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

/**
 * Unlike the server's chest data, this one has no getFacing or waterlogged accessors; facing can
 * only be set.
 */
public class Chest extends BlockData {
    public enum Type { SINGLE, LEFT, RIGHT }

    public Chest(Material material, TreeMap<String, String> properties) {
        super(material, properties);
    }

    public void setFacing(BlockFace facing) {
        if (facing != BlockFace.NORTH && facing != BlockFace.EAST && facing != BlockFace.SOUTH && facing != BlockFace.WEST) {
            throw new IllegalArgumentException("Invalid face, only cardinal faces are allowed for this property!");
        }
        properties.put("facing", facing.name().toLowerCase(Locale.ROOT));
    }

    public Type getType() { return Type.valueOf(properties.get("type").toUpperCase(Locale.ROOT)); }

    public void setType(Type type) { properties.put("type", type.name().toLowerCase(Locale.ROOT)); }
}
