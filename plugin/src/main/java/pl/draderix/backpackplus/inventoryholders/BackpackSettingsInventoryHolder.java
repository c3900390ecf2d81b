/*
 * Inventory holder for one tier's settings screen, so listeners can recognise the screen and reach
 * its GUI.
 */
package pl.draderix.backpackplus.inventoryholders;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.gui.backpack.settings.BackpackSettingsMainGUI;

/**
 * Holder of a tier's settings screen.
 */
public record BackpackSettingsInventoryHolder(BackpackSettingsMainGUI gui) implements InventoryHolder {

    @Override
    public @NotNull Inventory getInventory() {
        // The GUI has a single page, so no page index is kept.
        return gui.getPage().getInventory();
    }
}
