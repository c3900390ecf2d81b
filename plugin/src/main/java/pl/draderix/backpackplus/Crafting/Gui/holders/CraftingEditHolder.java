/*
 * Bukkit InventoryHolder with no state, whose getInventory method always returns null to callers.
 */
package pl.draderix.backpackplus.Crafting.Gui.holders;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class CraftingEditHolder implements InventoryHolder {

    @Override
    public Inventory getInventory() {
        return null;
    }
}
