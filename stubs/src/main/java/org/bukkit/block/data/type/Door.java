// Stand-in of the Paper API for running the plugin here; not the real server.
// A door is two blocks high: the lower and the upper half.
package org.bukkit.block.data.type;

import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;

public class Door extends BlockData implements Bisected {
    public Door(Material material, TreeMap<String, String> properties) {
        super(material, properties);
    }

    @Override
    public Half getHalf() { return properties.get("half").equals("upper") ? Half.TOP : Half.BOTTOM; }
}
