/*
 * Inventory holder for a tier's recipe-edit page that stores only the tier number.
 */
package pl.draderix.backpackplus.inventoryholders;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.BackpackManager;

/**
 * Holder of a tier's edit-crafting page; backpackId is the tier.
 */
public record ChangeCraftingInventoryHolder(int backpackId) implements InventoryHolder {

    @Override
    public @NotNull Inventory getInventory() {
        // The settings are looked up by tier through the manager singleton on every call, so the
        // page comes from whatever settings are current.
        return BackpackManager.getInstance().getBackpackSettingsByTier(backpackId).getEditCraftingPage().getInventory();
    }
}
