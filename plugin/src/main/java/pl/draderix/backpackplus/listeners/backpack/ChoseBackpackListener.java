/*
 * Stops items being moved in or out of an inventory held by ChoseCraftingInventoryHolder, and
 * routes clicks on that inventory's own slots to the page whose index the holder stores.
 */
package pl.draderix.backpackplus.listeners.backpack;

import me.draderix.api.gui.Page;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

import pl.draderix.backpackplus.inventoryholders.ChoseCraftingInventoryHolder;

/**
 * Keeps the screen that chooses a tier's recipe to edit view-only and hands its clicks to the
 * page's buttons.
 */
public class ChoseBackpackListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onChoseBackpackInventoryClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof ChoseCraftingInventoryHolder holder)) return;

        // Cancelled before the clicked-inventory check, so clicks in the player's own inventory
        // below, such as shift-clicks, also cannot move items in.
        e.setCancelled(true);

        if (e.getClickedInventory() == null || !(e.getClickedInventory().getHolder() instanceof ChoseCraftingInventoryHolder)) return;

        Page page = holder.gui().getPage(holder.pageIndex());
        // When the gui has no page at that index, the click stays cancelled and does nothing.
        if (page == null) return;

        page.handleGuiButtonClick(e);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onChoseBackpackInventoryDrag(InventoryDragEvent e) {
        if (e.getInventory().getHolder() instanceof ChoseCraftingInventoryHolder) e.setCancelled(true);
    }
}
