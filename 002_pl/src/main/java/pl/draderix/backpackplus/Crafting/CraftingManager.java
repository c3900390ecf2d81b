package pl.draderix.backpackplus.Crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;

import pl.draderix.backpackplus.MainBackpack;

/**
 * Holds recipe ingredients and open crafting editors. The constructor makes the newest instance
 * the one getInstance() returns.
 */
public class CraftingManager {

    public HashMap<UUID, EditingCrafting> craftingEditor;
    public HashMap<NamespacedKey, List<ItemStack>> backpackCraftingRecipes;
    private static CraftingManager instance;

    public CraftingManager(){
        instance = this;
        craftingEditor = new HashMap<>();
        backpackCraftingRecipes = new HashMap<>();
    }

    public void addRecipe(NamespacedKey craftingKey, ShapedRecipe recipe) {
        // Removing any recipe under this key first lets an edited recipe replace the old one
        // instead of being rejected as a duplicate.
        if(MainBackpack.getInstance().getServer().getRecipe(craftingKey) != null) {
            MainBackpack.getInstance().getServer().removeRecipe(craftingKey);
        }
        boolean added = MainBackpack.getInstance().getServer().addRecipe(recipe);
        if(!added) {
            MainBackpack.getInstance().getLogger().warning(() -> "Recipe: " + craftingKey.getKey() + " Cannot be added!");
        }

        // Ingredients are recorded even when the server refused the recipe.
        if(backpackCraftingRecipes.containsKey(craftingKey)) {
            backpackCraftingRecipes.replace(craftingKey, new ArrayList<>(recipe.getIngredientMap().values()));
        } else {
            backpackCraftingRecipes.put(craftingKey, new ArrayList<>(recipe.getIngredientMap().values()));
        }
    }

    public static CraftingManager getInstance() {
        return instance;
    }
}
