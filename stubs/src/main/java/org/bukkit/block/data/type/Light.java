// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.block.data.type;

import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Light extends BlockData {
    public Light(Material material, TreeMap<String, String> properties) {
        super(material, properties);
    }

    public int getLevel() { return Integer.parseInt(properties.get("level")); }

    public void setLevel(int level) {
        if (level < 0 || level > 15) {
            throw new IllegalArgumentException("level must be 0..15");
        }
        properties.put("level", Integer.toString(level));
    }
}
