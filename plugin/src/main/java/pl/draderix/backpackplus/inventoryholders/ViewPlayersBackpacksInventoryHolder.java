package pl.draderix.backpackplus.inventoryholders;

import me.draderix.api.gui.PagedLazyGUI;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Holder of one page of the list of all players with backpacks.
 */
public record ViewPlayersBackpacksInventoryHolder(int pageIndex, PagedLazyGUI gui) implements InventoryHolder {

    @Override
    public @NotNull Inventory getInventory() {
        return gui.getPage(pageIndex).getInventory();
    }
}
