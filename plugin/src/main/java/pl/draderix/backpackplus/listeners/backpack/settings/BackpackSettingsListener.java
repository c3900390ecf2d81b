/*
 * Both handlers run at high priority and check only the top inventory's holder. A drag is
 * cancelled outright, while a click is cancelled first and then forwarded only when it landed in
 * the settings inventory rather than the player's own.
 */
package pl.draderix.backpackplus.listeners.backpack.settings;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

import pl.draderix.backpackplus.inventoryholders.BackpackSettingsInventoryHolder;

/**
 * Keeps a tier's settings screen view-only and hands its clicks to the screen's buttons.
 */
public class BackpackSettingsListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onBackpackSettingsInventoryClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof BackpackSettingsInventoryHolder holder)) return;

        // Cancelling before the clicked-inventory check means clicks in the player's own
        // inventory, shift-clicks included, are blocked too even though they reach no button.
        e.setCancelled(true);

        if (e.getClickedInventory() == null || !(e.getClickedInventory().getHolder() instanceof BackpackSettingsInventoryHolder)) return;

        holder.gui().getPage().handleGuiButtonClick(e);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBackpackSettingsInventoryDrag(InventoryDragEvent e) {
        if (e.getInventory().getHolder() instanceof BackpackSettingsInventoryHolder) e.setCancelled(true);
    }
}
