/*
 * On quit, it closes and saves the backpack the player had open and then unlocks it. This happens
 * only if the backpack records this player as its last user. The backpack is taken from the
 * player's "BackpackPlus" metadata when present. Otherwise it is looked up through
 * BackpackManager's record of which backpack the player is using.
 */
package pl.draderix.backpackplus.listeners;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.backpackcontent.Backpack;

public class PlayerLeaveListener implements Listener {

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();

        if (player.hasMetadata("BackpackPlus")) {
            // Reads only the first metadata value and casts it to Backpack.
            Backpack backpack = (Backpack) player.getMetadata("BackpackPlus").get(0).value();
            if (backpack == null) {
                return;
            }

            // If another player opened the backpack after this one, it is left open and locked.
            if (backpack.getLastPlayerUniqueId().equals(player.getUniqueId())) {
                backpack.closeAndSaveBackpack(false);
                backpack.setLocked(false);
            }
        } else {
            // Without metadata, the player's UUID maps to a backpack UUID, which maps to the
            // loaded Backpack. A missing Backpack ends the handler.
            if (BackpackManager.getInstance().playerUsedBackpack(player.getUniqueId())) {
                UUID backpackUniqueId = BackpackManager.getInstance().getPlayerUsingBackpack(player.getUniqueId());
                Backpack backpack = BackpackManager.getInstance().getBackpackFromMap(backpackUniqueId);
                if (backpack == null) {
                    return;
                }
                if (backpack.getLastPlayerUniqueId().equals(player.getUniqueId())) {
                    backpack.closeAndSaveBackpack(false);
                    backpack.setLocked(false);
                }
            }
        }

    }

}
