/*
 * Inventory holder for a tier's view-only recipe page. It keeps the recipes GUI and the settings
 * whose tier picks the inventory shown.
 */
package pl.draderix.backpackplus.inventoryholders;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.gui.backpack.BackpackRecipesGUI;
import pl.draderix.backpackplus.settings.BackpackSettings;

/**
 * Holder of the view-only recipe page of one tier.
 */
public record BackpackRecipeViewInventoryHolder(BackpackRecipesGUI backpackRecipesGUI, BackpackSettings settings) implements InventoryHolder {

    /**
     * This duplicates the record's generated backpackRecipesGUI() accessor.
     */
    public BackpackRecipesGUI getBackpackRecipesGUI() {
        return backpackRecipesGUI;
    }

    @Override
    public @NotNull Inventory getInventory() {
        // The tier from the settings is the lookup key into the recipes GUI's collection, so
        // holders of different tiers show different inventories.
        return backpackRecipesGUI.getBackpackRecipesInventory().get(settings.getData().getTier()).getInventory();
    }
}
