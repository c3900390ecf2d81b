/*
 * Cancels the pickup of a backpack item by a player when the one-per-inventory limit is on and
 * Utils reports that the player already carries a backpack.
 */
package pl.draderix.backpackplus.listeners.player;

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
    public void onEntityPickupItem(EntityPickupItemEvent e) {
        // Mobs and other non-player entities pick up backpacks unaffected.
        if(!(e.getEntity() instanceof Player player)) return;

        if (!Settings.LIMIT_BACKPACK_PER_INVENTORY) return;

        if (!BackpackManager.getInstance().isBackpackStack(e.getItem().getItemStack())) return;

        if (Utils.playerHasBackpackInInventory(player)) {
            // The message is colour-translated here before being passed to sendPlayerOnceMessage.
            Utils.sendPlayerOnceMessage(player, Text.setColour(LanguageManager.getInstance().getString("one-backpack-per-inventory")), 10);
            e.setCancelled(true);
        }

    }

}
