/*
 * When the one-backpack-per-inventory setting is on, it cancels clicks on a backpack in a
 * container other than the player's own inventory if Utils reports the player already carries one.
 * The player is then sent a message. Only the clicked slot's item is checked.
 */
package pl.draderix.backpackplus.listeners;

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
        if (!Settings.LIMIT_BACKPACK_PER_INVENTORY) {
            return;
        }


        Player player = (Player) e.getWhoClicked();


        if (e.getCurrentItem() == null) {
            return;
        }

        if (e.getClickedInventory() == null) {
            return;
        }

        // Clicks inside the player's own inventory are never blocked by this rule.
        if (e.getClickedInventory().getType() == InventoryType.PLAYER) {
            return;
        }

        // Dropping the backpack out of a container slot is allowed, since the item does not end up
        // in the player's inventory.
        if (e.getClickedInventory().getType() != InventoryType.PLAYER
                && (e.getAction().equals(InventoryAction.DROP_ALL_SLOT) || e.getAction().equals(InventoryAction.DROP_ONE_SLOT))) {
            return;
        }

        if (!BackpackManager.getInstance().isBackpackStack(e.getCurrentItem())) {
            return;
        }


        if (Utils.playerHasBackpackInInventory(player)) {
            // The event is cancelled after the message, so the backpack stays in the container.
            Utils.sendPlayerOnceMessage(player, LanguageManager.getInstance().getString("one-backpack-per-inventory"), 10);
            e.setCancelled(true);
        }
    }

}
