/*
 * Inventory holder for one page of a tier's allowed-items editor. It keeps the GUI, the page index
 * and the tier settings, so listeners can recognise that page.
 */
package pl.draderix.backpackplus.inventoryholders;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.gui.backpack.settings.AllowedItemsGUI;
import pl.draderix.backpackplus.settings.BackpackSettings;

/**
 * Holder of one page of a tier's allowed items editor.
 */
public record BackpackAllowedItemsInventoryHolder(AllowedItemsGUI gui, int pageIndex, BackpackSettings settings) implements InventoryHolder {

    @Override
    public @NotNull Inventory getInventory() {
        // The page is fetched from the GUI by index on every call rather than stored.
        return gui.getPage(pageIndex).getInventory();
    }
}
