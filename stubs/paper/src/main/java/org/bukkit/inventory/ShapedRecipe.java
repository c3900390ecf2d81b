// Stand-in for the Paper API (not the real Paper): a crafting recipe with a shape and an ingredient per symbol.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows;
    private Map<Character, RecipeChoice> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        if (result == null || result.getType().isAir()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = key;
        this.result = new ItemStack(result);
    }

    /** One to three rows of up to three symbols; a space is an empty slot. */
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        Map<Character, RecipeChoice> kept = new HashMap<>();
        for (String row : shape) {
            if (row == null || row.isEmpty() || row.length() > 3) throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters");
            for (char c : row.toCharArray()) {
                if (c != ' ') kept.put(c, ingredients.get(c));
            }
        }
        this.rows = shape.clone();
        this.ingredients = kept;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(ingredient));
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key)) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        ingredients.put(key, ingredient);
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    /** Symbol → an item that shows its ingredient; null for a symbol without one. */
    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> map = new HashMap<>();
        ingredients.forEach((c, choice) -> map.put(c, choice == null ? null : choice.getItemStack()));
        return map;
    }

    /** Symbol → its ingredient; null for a symbol without one. */
    public Map<Character, RecipeChoice> getChoiceMap() {
        Map<Character, RecipeChoice> map = new HashMap<>();
        ingredients.forEach((c, choice) -> map.put(c, choice == null ? null : choice.clone()));
        return map;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
