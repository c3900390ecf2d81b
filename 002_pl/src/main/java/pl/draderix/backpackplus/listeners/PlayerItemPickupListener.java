/*
 * With the per-inventory limit on, it cancels a player's pickup of a backpack item when Utils
 * reports one already in the inventory, so the item stays on the ground. Other entities pick up
 * backpacks freely.
 */
package pl.draderix.backpackplus.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;

public class PlayerItemPickupListener implements Listener {

    @EventHandler
    public void onPlayerPickupItem(EntityPickupItemEvent e) {
        if (!Settings.LIMIT_BACKPACK_PER_INVENTORY) {
            return;
        }

        // Pattern-matching instanceof binds the player and skips every non-player entity.
        if (e.getEntity() instanceof Player player) {

            if (!BackpackManager.getInstance().isBackpackStack(e.getItem().getItemStack())) {
                return;
            }

            if (Utils.playerHasBackpackInInventory(player)) {
                Utils.sendPlayerOnceMessage(player, Text.setColour(LanguageManager.getInstance().getString("one-backpack-per-inventory")), 10);
                e.setCancelled(true);
            }
        }
    }
}
