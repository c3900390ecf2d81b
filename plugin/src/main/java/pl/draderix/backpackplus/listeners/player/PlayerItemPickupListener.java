/*
 * Cancels a player's pickup of a backpack stack when backpack limits are enabled, the player is
 * not in creative mode and the limit check on their inventory returns true, then sends them a
 * limit message worded for one or several backpacks.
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

        if (!(e.getEntity() instanceof Player player)) return;
        if (!Settings.BACKPACK_LIMITS.isEnabled()) return;

        // Non-backpack items return early, so the per-player limit is looked up only for backpack
        // pickups.
        if (!BackpackManager.getInstance().isBackpackStack(e.getItem().getItemStack())) return;
        if (player.getGameMode() == GameMode.CREATIVE) return;

        int maxBackpackAmount = Settings.BACKPACK_LIMITS.getPlayerLimit(player);
        if (Utils.playerHasBackpackInInventory(player, maxBackpackAmount)) {
            // A limit above 1 fills %amount% in the multiple-backpack message; a limit of 1 or
            // less uses the single-backpack message.
            if (maxBackpackAmount > 1) {
                String message = LanguageManager.getInstance().getString("multiple-backpack-per-inventory").replace("%amount%", String.valueOf(maxBackpackAmount));
                Utils.sendPlayerOnceMessage(player, message, 10);
            } else
                Utils.sendPlayerOnceMessage(player, LanguageManager.getInstance().getString("one-backpack-per-inventory"), 10);
            e.setCancelled(true);
        }

    }

}
