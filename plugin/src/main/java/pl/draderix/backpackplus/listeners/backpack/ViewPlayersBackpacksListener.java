package pl.draderix.backpackplus.listeners.backpack;

import me.draderix.api.gui.Page;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

import pl.draderix.backpackplus.inventoryholders.ViewPlayersBackpacksInventoryHolder;

/**
 * Keeps the list of all players with backpacks view-only and hands its clicks to the page's
 * buttons: a head opens that player's backpacks, the page buttons move between pages.
 */
public class ViewPlayersBackpacksListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayersBackpacksInventoryClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof ViewPlayersBackpacksInventoryHolder holder)) return;

        e.setCancelled(true);

        if (e.getClickedInventory() == null || !(e.getClickedInventory().getHolder() instanceof ViewPlayersBackpacksInventoryHolder)) return;

        // Only cached pages are returned; a page dropped from the cache has no buttons to answer.
        Page page = holder.gui().getPage(holder.pageIndex());
        if (page == null) return;

        page.handleGuiButtonClick(e);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayersBackpacksInventoryDrag(InventoryDragEvent e) {
        if (e.getInventory().getHolder() instanceof ViewPlayersBackpacksInventoryHolder) e.setCancelled(true);
    }
}
