/*
 * Stops backpacks from being used as ingredients in any recipe other than the backpack tier
 * recipes. The prepare handler empties the result slot, and the craft handler also cancels the
 * craft itself. Both rely on one shared check.
 */
package pl.draderix.backpackplus.listeners;

import org.bukkit.Keyed;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.settings.BackpackSettings;

/**
 * Keeps backpacks from being used up as ingredients. Only the backpack tier recipes may take a
 * backpack from the crafting grid.
 */
public class BackpackCraftListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepareCraft(PrepareItemCraftEvent e) {
        if (usesBackpackInForeignRecipe(e.getRecipe(), e.getInventory())) {
            // A null result leaves the output slot empty, so there is nothing to take.
            e.getInventory().setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onCraft(CraftItemEvent e) {
        // This repeats the check at craft time, in case a result is still present when the craft
        // happens.
        if (usesBackpackInForeignRecipe(e.getRecipe(), e.getInventory())) {
            e.setResult(Event.Result.DENY);
            e.setCancelled(true);
        }
    }

    private boolean usesBackpackInForeignRecipe(Recipe recipe, CraftingInventory inventory) {
        // With no matched recipe there is no result to block.
        if (recipe == null) return false;
        // Tier recipes are recognised by the path of their key matching VALID_RECIPE_KEY. A recipe
        // that is not Keyed always goes on to the grid scan.
        if (recipe instanceof Keyed keyed && BackpackSettings.VALID_RECIPE_KEY.matcher(keyed.getKey().getKey()).matches()) {
            return false;
        }

        // One backpack anywhere in the grid is enough to block the recipe.
        for (ItemStack ingredient : inventory.getMatrix()) {
            if (BackpackManager.getInstance().isBackpackStack(ingredient)) return true;
        }

        return false;
    }
}
