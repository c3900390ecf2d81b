/*
 * Enforces the one-backpack-per-inventory limit for clicks in inventories other than the player's
 * own. When the limit is on and the clicked slot holds a backpack, the click is cancelled if Utils
 * reports that the player already carries one. The player is then told through
 * sendPlayerOnceMessage.
 */
package pl.draderix.backpackplus.listeners.player;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Utils;

public class PlayerItemMoveListener implements Listener {

    @EventHandler
    public void onItemMove(InventoryClickEvent e) {
        if (!Settings.LIMIT_BACKPACK_PER_INVENTORY) return;

        Player player = (Player) e.getWhoClicked();

        if (e.getCurrentItem() == null) return;
        if (e.getClickedInventory() == null) return;

        // Clicks inside the player's own inventory never move a backpack in from outside, so they
        // pass unchecked.
        if (e.getClickedInventory().getType() == InventoryType.PLAYER) return;
        if (e.getClickedInventory().getType() != InventoryType.PLAYER) {
            // Dropping a slot from another inventory sends the item to the world, not to the
            // player, so it is allowed even at the limit.
            if (e.getAction().equals(InventoryAction.DROP_ALL_SLOT) || e.getAction().equals(InventoryAction.DROP_ONE_SLOT)) return;
        }

        if (!BackpackManager.getInstance().isBackpackStack(e.getCurrentItem())) return;

        // Only the clicked item is tested as a backpack; the count of backpacks already carried
        // comes from Utils.
        if (Utils.playerHasBackpackInInventory(player)) {
            Utils.sendPlayerOnceMessage(player, LanguageManager.getInstance().getString("one-backpack-per-inventory"), 10);
            e.setCancelled(true);
        }

    }

}
