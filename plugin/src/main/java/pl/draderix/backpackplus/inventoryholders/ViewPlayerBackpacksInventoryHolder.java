package pl.draderix.backpackplus.inventoryholders;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.gui.backpack.PlayerBackpacksGUI;

/**
 * Holder of one page of the list of one player's backpacks.
 */
public record ViewPlayerBackpacksInventoryHolder(UUID playerUniqueId, int pageIndex, PlayerBackpacksGUI gui) implements InventoryHolder {

    @Override
    public @NotNull Inventory getInventory() {
        return gui.getPage(pageIndex).getInventory();
    }
}
