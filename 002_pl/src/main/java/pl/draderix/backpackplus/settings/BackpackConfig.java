/*
 * Holds one backpack tier's settings and turns them into a working item and crafting recipe.
 * Calling initialize builds the tier's backpack item, then builds a 3x3 shaped recipe from the
 * crafting map. It registers both the recipe and a list of its ingredients with the crafting
 * manager. Until initialize has run, getBackpackStack returns null.
 */
package pl.draderix.backpackplus.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.Crafting.CraftingManager;
import pl.draderix.backpackplus.Utils.Backpacks;
import pl.draderix.backpackplus.Utils.Utils;

public class BackpackConfig {

    private final int tier;
    private final String displayName;
    private final int modelId;
    private final int size;
    /**
     * Not final, so setCrafting can replace it. Only initialize reads it, so a replacement made
     * after initialize leaves the registered recipe unchanged.
     */
    private HashMap<Character, String> crafting;

    /**
     * Null until initialize assigns it.
     */
    private ItemStack backpackStack;

    public BackpackConfig(int tier, String displayName, int modelId, int size, HashMap<Character, String> crafting) {
        this.tier = tier;
        this.displayName = displayName;
        this.modelId = modelId;
        this.size = size;
        this.crafting = crafting;
    }

    public void initialize() {
        ItemStack backpackItem = Backpacks.backpackItemStack(displayName, tier, modelId, Material.BROWN_DYE);
        backpackStack = backpackItem;

        CraftingManager cm = CraftingManager.getInstance();

        // The key embeds the tier (tier 2 gives "backpackT2Recipe"), so configs with different
        // tiers get distinct keys and two configs with the same tier share one.
        NamespacedKey recipeKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackT" + tier + "Recipe");
        ShapedRecipe recipe = new ShapedRecipe(recipeKey, backpackItem);
        // Entries are added in the crafting map's iteration order, one per map entry, and this
        // list is stored beside the recipe under the same key.
        List<ItemStack> craftingList = new ArrayList<>();
        // Each crafting map key is meant to be one of these nine characters; setIngredient binds a
        // key to a slot of this shape.
        recipe.shape("123", "456", "789");

        // Each value is either an encoded item stack or a material name
        crafting.forEach((key, value) -> {
            Optional<ItemStack> stackOptional = Utils.decodeItemStack(value);
            if (stackOptional.isEmpty()) {
                Material material = Material.getMaterial(value.toUpperCase());
                if (material != null) {
                    recipe.setIngredient(key, material);
                    craftingList.add(new ItemStack(material));
                } else {
                    // A value that is neither a decodable stack nor a known material leaves the
                    // slot empty: air cannot be an ingredient, so only the list holds AIR.
                    craftingList.add(new ItemStack(Material.AIR));
                }
            } else {
                // ExactChoice matches only items equal to the decoded stack, including its meta,
                // not just any item of the same material.
                recipe.setIngredient(key, new RecipeChoice.ExactChoice(stackOptional.get()));
                craftingList.add(stackOptional.get());
            }
        });

        // The ingredient list is stored under the recipe key before the recipe itself is added.
        cm.backpackCraftingRecipes.put(recipeKey, craftingList);

        cm.addRecipe(recipeKey, recipe);
    }

    public int getTier() {
        return tier;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getModelId() {
        return modelId;
    }

    public int getSize() {
        return size;
    }

    public HashMap<Character, String> getCrafting() {
        return crafting;
    }

    public ItemStack getBackpackStack() { return backpackStack; }

    public void setCrafting(HashMap<Character, String> crafting) {
        this.crafting = crafting;
    }
}
