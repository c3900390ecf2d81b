/*
 * Builds one shaped crafting recipe per backpack tier from the configured ingredient map, keeps
 * the ingredient items of each recipe keyed by recipe key, and registers the recipes with the
 * server. The constructor stores the shared instance and immediately runs initCrafting, so
 * Backpack.getInstance() and Settings must already be ready. All three tier builders parse the
 * same way: a decodable item becomes an exact-match ingredient, a backpack{tier:N} token becomes
 * that tier's backpack, and anything else is looked up as a material name.
 */
package pl.draderix.backpackplus.Crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;

import pl.draderix.backpackplus.Backpack;
import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.Backpacks;
import pl.draderix.backpackplus.Utils.Utils;

public class CraftingManager {

    /**
     * Per-UUID editing sessions; nothing in this class reads or writes it.
     */
    public HashMap<UUID, EditingCrafting> craftingEditor = new HashMap<>();
    //Recipe Key, Items in crafting
    public HashMap<NamespacedKey, List<ItemStack>> backpackCraftingRecipes = new HashMap<>();

    private static CraftingManager instance;
    public CraftingManager(){
        instance = this;
        initCrafting();
    }



    /**
     * Builds the basic tier recipe, whose result is the basic backpack. A configuration key
     * outside 1 to 9 makes setIngredient throw, because the shape has no such symbol.
     */
    public ShapedRecipe T_1_Backpack(){
        HashMap<Character, String> craftingSets = Settings.Backpack_Tier_1.crafting;
        NamespacedKey recipeKey = new NamespacedKey(Backpack.getInstance(), "backpackT1Recipe");
        ShapedRecipe recipe = new ShapedRecipe(recipeKey,  Backpacks.backpackTierBasic());
        List<ItemStack> crafting = new ArrayList<>();
        // Each row string names three slots, so keys 1 to 9 map left to right, top to bottom; for
        // example 5 is the centre slot.
        recipe.shape("123", "456", "789");
        craftingSets.forEach((character, craftingItem) -> {
            // Decoding is tried first; only a null result falls back to the token and
            // material-name checks.
            ItemStack item = Utils.decodeItemStack(craftingItem);
            if(item == null) {
                if (craftingItem.contains("backpack")) {
                    // matches() needs the whole string to fit, so backpack{tier:2} passes but
                    // backpack{tier:2}x is skipped, adding neither an ingredient nor a list entry.
                    Pattern backpackPattern = Pattern.compile("backpack\\{tier:(\\d+)}");
                    Matcher matcher = backpackPattern.matcher(craftingItem);
                    if (matcher.matches()) {
                        // A digit run too large for int makes parseInt throw; a tier outside 1 to
                        // 3, such as 7, yields the basic backpack through the default branch of
                        // getBackpackByTier.
                        int backpackTier = Integer.parseInt(matcher.group(1));
                        ItemStack backpack = Backpack.getInstance().getBackpackByTier(backpackTier);
                        crafting.add(backpack);
                        // ExactChoice makes the grid item match this backpack stack including its
                        // meta, not just its material.
                        recipe.setIngredient(character, new RecipeChoice.ExactChoice(backpack));
                    }
                } else {
                    // Upper-casing lets "diamond" resolve to DIAMOND; an unknown name leaves the
                    // slot empty, as air cannot be an ingredient, and lists AIR.
                    Material material = Material.getMaterial(craftingItem.toUpperCase());
                    if (material != null) {
                        recipe.setIngredient(character, material);
                        crafting.add(new ItemStack(material));
                    }else{
                        crafting.add(new ItemStack(Material.AIR));
                    }

                }
            }else{
                recipe.setIngredient(character, new RecipeChoice.ExactChoice(item));
                crafting.add(item);
            }

        });
        // The list follows the map's iteration order rather than slot order, and put replaces any
        // earlier list stored under the same key.
        backpackCraftingRecipes.put(recipeKey, crafting);
        return recipe;
    }
    public ShapedRecipe T_2_Backpack(){
        HashMap<Character, String> craftingSets = Settings.Backpack_Tier_2.crafting;
        NamespacedKey recipeKey = new NamespacedKey(Backpack.getInstance(), "backpackT2Recipe");
        // Same parsing as the basic tier; the result comes from getBackpackByTier(2), the golden
        // backpack.
        ShapedRecipe recipe = new ShapedRecipe(recipeKey,  Backpack.getInstance().getBackpackByTier(2));
        List<ItemStack> crafting = new ArrayList<>();
        recipe.shape("123", "456", "789");
        craftingSets.forEach((character, craftingItem) -> {
            ItemStack item = Utils.decodeItemStack(craftingItem);
            if(item == null) {
                if (craftingItem.contains("backpack")) {
                    Pattern backpackPattern = Pattern.compile("backpack\\{tier:(\\d+)}");
                    Matcher matcher = backpackPattern.matcher(craftingItem);
                    if (matcher.matches()) {
                        int backpackTier = Integer.parseInt(matcher.group(1));
                        ItemStack backpack = Backpack.getInstance().getBackpackByTier(backpackTier);
                        crafting.add(backpack);
                        recipe.setIngredient(character, new RecipeChoice.ExactChoice(backpack));
                    }
                } else {
                    Material material = Material.getMaterial(craftingItem.toUpperCase());
                    if (material != null) {
                        recipe.setIngredient(character, material);
                        crafting.add(new ItemStack(material));
                    }else{
                        crafting.add(new ItemStack(Material.AIR));
                    }

                }
            }else{
                recipe.setIngredient(character, new RecipeChoice.ExactChoice(item));
                crafting.add(item);
            }

        });
        backpackCraftingRecipes.put(recipeKey, crafting);
        return recipe;
    }
    public ShapedRecipe T_3_Backpack(){
        HashMap<Character, String> craftingSets = Settings.Backpack_Tier_3.crafting;
        NamespacedKey recipeKey = new NamespacedKey(Backpack.getInstance(), "backpackT3Recipe");
        // Same again with tier 3, whose result is the diamond backpack.
        ShapedRecipe recipe = new ShapedRecipe(recipeKey,  Backpack.getInstance().getBackpackByTier(3));
        List<ItemStack> crafting = new ArrayList<>();
        recipe.shape("123", "456", "789");
        craftingSets.forEach((character, craftingItem) -> {
            ItemStack item = Utils.decodeItemStack(craftingItem);
            if(item == null) {
                if (craftingItem.contains("backpack")) {
                    Pattern backpackPattern = Pattern.compile("backpack\\{tier:(\\d+)}");
                    Matcher matcher = backpackPattern.matcher(craftingItem);
                    if (matcher.matches()) {
                        int backpackTier = Integer.parseInt(matcher.group(1));
                        ItemStack backpack = Backpack.getInstance().getBackpackByTier(backpackTier);
                        crafting.add(backpack);

                        recipe.setIngredient(character, new RecipeChoice.ExactChoice(backpack));
                    }
                } else {
                    Material material = Material.getMaterial(craftingItem.toUpperCase());
                    if (material != null) {
                        recipe.setIngredient(character, material);
                        crafting.add(new ItemStack(material));
                    }else{
                        crafting.add(new ItemStack(Material.AIR));
                    }

                }
            }else{
                recipe.setIngredient(character, new RecipeChoice.ExactChoice(item));
                crafting.add(item);
            }

        });
        backpackCraftingRecipes.put(recipeKey, crafting);
        return recipe;
    }

    /**
     * Keys are rebuilt with the names the builders use, so NamespacedKey equality makes them refer
     * to the same recipes; each builder also refreshes backpackCraftingRecipes before
     * registration.
     */
    public void initCrafting(){
        addRecipe(new NamespacedKey(Backpack.getInstance(), "backpackT1Recipe"), T_1_Backpack());
        addRecipe(new NamespacedKey(Backpack.getInstance(), "backpackT2Recipe"), T_2_Backpack());
        addRecipe(new NamespacedKey(Backpack.getInstance(), "backpackT3Recipe"), T_3_Backpack());
    }

    /**
     *
     * @param craftingKey key of recipe, which we insert
     * @param recipe recipe which will be added
     */
    public void addRecipe(NamespacedKey craftingKey, ShapedRecipe recipe){
        // Removing any recipe already under the key lets a rebuilt recipe replace it. The check
        // uses craftingKey while registration uses the recipe's own key, and initCrafting passes
        // matching keys.
        if(Backpack.getInstance().getServer().getRecipe(craftingKey) != null){
            Backpack.getInstance().getServer().removeRecipe(craftingKey);
        }
        Backpack.getInstance().getServer().addRecipe(recipe);
    }
    /**
     * Null until a CraftingManager has been constructed.
     */
    public static CraftingManager getInstance(){ return instance; }
}
