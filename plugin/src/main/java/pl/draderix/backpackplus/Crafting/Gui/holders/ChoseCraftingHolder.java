/*
 * Implements Bukkit's InventoryHolder without fields; getInventory always returns null instead of
 * an inventory.
 */
package pl.draderix.backpackplus.Crafting.Gui.holders;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class ChoseCraftingHolder implements InventoryHolder {

    @Override
    public Inventory getInventory() {
        return null;
    }
}
