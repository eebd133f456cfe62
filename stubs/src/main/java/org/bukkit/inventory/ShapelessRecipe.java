// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /**
     * This stub accepts any number of ingredients, unlike Bukkit, which throws once a tenth is
     * added.
     */
    public ShapelessRecipe addIngredient(RecipeChoice choice) { ingredients.add(choice); return this; }
    public ShapelessRecipe addIngredient(Material material) { return addIngredient(new RecipeChoice.MaterialChoice(material)); }
    public List<RecipeChoice> getChoiceList() { return List.copyOf(ingredients); }
    public NamespacedKey getKey() { return key; }
    public ItemStack getResult() { return result.clone(); }
}
