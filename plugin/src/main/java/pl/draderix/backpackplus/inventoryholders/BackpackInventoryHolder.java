/*
 * Inventory holder for one page of an open backpack. It keeps the backpack, its id and its GUI for
 * the click and close handlers.
 */
package pl.draderix.backpackplus.inventoryholders;

import java.util.UUID;

import me.draderix.api.gui.GUI;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.backpackcontent.Backpack;

/**
 * Holder of one page of a backpack.
 */
public record BackpackInventoryHolder(int pageIndex, UUID backpackUniqueId, GUI gui, Backpack backpack) implements InventoryHolder {

    @Override
    public @NotNull Inventory getInventory() {
        // Each call asks the GUI for the page again, so the holder stores no inventory.
        return gui.getPage(pageIndex).getInventory();
    }
}
