/*
 * Registers shaped recipes with the server and keeps two public maps. One holds the crafting
 * editor inventory each player has open, by player UUID. The other holds each backpack recipe's
 * ingredient list, by recipe key, which BackpackRecipesGUI reads to fill its grid. The constructor
 * stores itself as the static instance, so getInstance returns the last manager built, or null
 * before one is built.
 */
package pl.draderix.backpackplus.crafting;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.java.JavaPlugin;

public class CraftingManager {

    public HashMap<UUID, Inventory> craftingEditor;
    public HashMap<NamespacedKey, List<ItemStack>> backpackCraftingRecipes;
    private static CraftingManager instance;
    private final JavaPlugin plugin;

    public CraftingManager(JavaPlugin plugin){
        instance = this;
        this.plugin = plugin;
        craftingEditor = new HashMap<>();
        backpackCraftingRecipes = new HashMap<>();
    }

    /**
     * Any recipe already registered under craftingKey is removed first so the new one replaces it;
     * if the add then fails, only a warning is logged and the old recipe stays removed.
     */
    public void addRecipe(NamespacedKey craftingKey, ShapedRecipe recipe) {
        if(plugin.getServer().getRecipe(craftingKey) != null) {
            plugin.getServer().removeRecipe(craftingKey);
        }
        boolean added = plugin.getServer().addRecipe(recipe);
        if(!added) {
            plugin.getLogger().warning(() -> "Recipe: " + craftingKey.getKey() + " Cannot be added!");
        }
    }

    /**
     * A player has at most one editor inventory; putting again replaces the earlier one.
     */
    public void addCraftingEditor(UUID playerUniqueId, Inventory inventory) {
        craftingEditor.put(playerUniqueId, inventory);
    }

    public void removeCraftingEditor(UUID playerUniqueId) {
        craftingEditor.remove(playerUniqueId);
    }

    public boolean isCraftingEditor(UUID playerUniqueId) {
        return craftingEditor.containsKey(playerUniqueId);
    }

    public Inventory getEditorInventory(UUID playerUniqueId) {
        return craftingEditor.get(playerUniqueId);
    }

    public static CraftingManager getInstance() {
        return instance;
    }
}
