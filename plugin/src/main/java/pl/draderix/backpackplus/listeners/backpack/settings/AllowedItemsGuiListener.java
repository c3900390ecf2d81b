package pl.draderix.backpackplus.listeners.backpack.settings;

import me.draderix.api.gui.Page;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

import pl.draderix.backpackplus.gui.backpack.settings.BackpackSettingsMainGUI;
import pl.draderix.backpackplus.inventoryholders.BackpackAllowedItemsInventoryHolder;
import pl.draderix.backpackplus.utils.Utils;

/**
 * Drives a tier's allowed items editor. Content slots stay free to edit; filler items and page
 * buttons belong to the page. Leaving the editor saves the list and releases the editor lock.
 */
public class AllowedItemsGuiListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onAllowedItemsInventoryClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof BackpackAllowedItemsInventoryHolder holder)) return;

        if (e.getClickedInventory() == null || !(e.getClickedInventory().getHolder() instanceof BackpackAllowedItemsInventoryHolder)) return;

        if (!Utils.isGuiOrPageButtonItem(e.getCurrentItem())) return;

        Page page = holder.gui().getPage(holder.pageIndex());
        if (page == null) {
            e.setCancelled(true);
            return;
        }

        page.handleGuiButtonClick(e);
    }

    @EventHandler
    public void onAllowedItemsInventoryClose(InventoryCloseEvent e) {
        if (!(e.getInventory().getHolder() instanceof BackpackAllowedItemsInventoryHolder holder)) return;

        Player player = (Player) e.getPlayer();

        // A page button closes this page before it opens the next one, so the editor is left only
        // when no allowed items page is open a tick later.
        Utils.playerHasOpenInventory(player, BackpackAllowedItemsInventoryHolder.class, hasOpen -> {
            if (Boolean.TRUE.equals(hasOpen)) return;

            holder.gui().save();

            BackpackSettingsMainGUI settingsMainGUI = holder.settings().getBackpackSettingsMainGUI();
            settingsMainGUI.removeEditor(player.getUniqueId());
            settingsMainGUI.updateButtons();
        });
    }
}
