/*
 * Cancels clicks and drags while an inventory held by ViewPlayerBackpacksInventoryHolder is open,
 * and passes clicks on its own slots to the page the holder points to by index.
 */
package pl.draderix.backpackplus.listeners.backpack;

import me.draderix.api.gui.Page;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

import pl.draderix.backpackplus.inventoryholders.ViewPlayerBackpacksInventoryHolder;

/**
 * Keeps the list of one player's backpacks view-only and hands its clicks to the page's buttons:
 * view, give and the page buttons.
 */
public class ViewPlayerBackpacksListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerBackpacksInventoryClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof ViewPlayerBackpacksInventoryHolder holder)) return;

        e.setCancelled(true);

        // Clicks outside the window have a null clicked inventory, and clicks in the player's
        // inventory have another holder; both end here, already cancelled.
        if (e.getClickedInventory() == null || !(e.getClickedInventory().getHolder() instanceof ViewPlayerBackpacksInventoryHolder)) return;

        Page page = holder.gui().getPage(holder.pageIndex());
        if (page == null) return;

        page.handleGuiButtonClick(e);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerBackpacksInventoryDrag(InventoryDragEvent e) {
        // A drag can cover slots of both inventories, so every drag is cancelled while this view
        // is the top inventory.
        if (e.getInventory().getHolder() instanceof ViewPlayerBackpacksInventoryHolder) e.setCancelled(true);
    }
}
