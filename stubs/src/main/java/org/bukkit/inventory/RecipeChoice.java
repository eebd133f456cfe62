// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.Tag;

public interface RecipeChoice extends Predicate<ItemStack> {

    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this.choices = List.of(choices);
        }

        public MaterialChoice(Tag<Material> tag) {
            this.choices = List.copyOf(tag.getValues());
        }


        @Override
        public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }
    }
}
