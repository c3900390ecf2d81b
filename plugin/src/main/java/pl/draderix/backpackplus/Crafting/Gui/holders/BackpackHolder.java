/*
 * Stateless Bukkit InventoryHolder implementation whose getInventory always returns null, holding
 * no inventory reference.
 */
package pl.draderix.backpackplus.Crafting.Gui.holders;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class BackpackHolder implements InventoryHolder {

    @Override
    public Inventory getInventory() {
        return null;
    }

}
