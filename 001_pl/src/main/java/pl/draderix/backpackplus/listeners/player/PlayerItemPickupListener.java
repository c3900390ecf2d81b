/*
 * Cancels the pickup of a backpack item by a non-creative player when the per-inventory limit is
 * enabled and Utils.playerHasBackpackInInventory reports the limit as reached. The player gets the
 * plural message with the amount when the limit is above 1, or the single-backpack message
 * otherwise, both sent through the once-per-player sender.
 */
package pl.draderix.backpackplus.listeners.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Utils;

public class PlayerItemPickupListener implements Listener {

    @EventHandler
    public void onEntityPickupItem(EntityPickupItemEvent e) {
        if(e.getEntity() instanceof Player p){
            if(!Settings.LIMIT_BACKPACK_PER_INVENTORY) return;
            if (!BackpackManager.getInstance().isBackpackStack(e.getItem().getItemStack())) return;
            if(p.getGameMode() == GameMode.CREATIVE) return;
            int maxBackpackAmount = Settings.LIMIT_BACKPACK_PER_INVENTORY_AMOUNT;
            if (Utils.playerHasBackpackInInventory(p, maxBackpackAmount)) {
                if (maxBackpackAmount > 1) {
                    String message = LanguageManager.getInstance().getString("multiple-backpack-per-inventory").replace("%amount%", String.valueOf(maxBackpackAmount));
                        Utils.sendPlayerOnceMessage(p, message, 10);
                } else {
                    Utils.sendPlayerOnceMessage(p, LanguageManager.getInstance().getString("one-backpack-per-inventory"), 10);
                }
                // The whole dropped stack stays on the ground. Picking up items that are not
                // backpacks is never affected.
                e.setCancelled(true);
            }
        }
    }

}
