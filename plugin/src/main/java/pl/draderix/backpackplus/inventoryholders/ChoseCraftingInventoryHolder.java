package pl.draderix.backpackplus.inventoryholders;

import me.draderix.api.gui.GUI;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Holder of one page of the screen that chooses the tier whose recipe is edited.
 */
public record ChoseCraftingInventoryHolder(GUI gui, int pageIndex) implements InventoryHolder {

    @Override
    public @NotNull Inventory getInventory() {
        return gui.getPage(pageIndex).getInventory();
    }
}
