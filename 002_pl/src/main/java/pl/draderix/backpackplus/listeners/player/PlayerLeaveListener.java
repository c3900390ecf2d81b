/*
 * On quit, closes and saves each backpack this player was the last to use, unlocks it and removes
 * it from BackpackManager's map. It finds backpacks in two ways: a "BackpackPlus" metadata entry
 * holding the open backpack, and BackpackManager's search by last player. Finally it clears the
 * manager's record of backpacks this player used.
 */
package pl.draderix.backpackplus.listeners.player;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.utils.Utils;

public class PlayerLeaveListener implements Listener {

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();

        if (player.hasMetadata("BackpackPlus")) {
            Backpack backpack = (Backpack) player.getMetadata("BackpackPlus").get(0).value();
            // A null metadata value ends the handler here, so the search and
            // removeBackpackUsedByPlayer below don't run.
            if (backpack == null) return;

            // The backpack is handled only if this player was its last user, so a backpack someone
            // else opened since is left alone.
            if (backpack.getLastPlayerUniqueId().equals(player.getUniqueId())) {
                // Saving and unlocking happen before removal from the map, so the backpack is
                // stored and free when the manager drops it.
                backpack.closeAndSaveBackpack(false);
                backpack.setLocked(false);
                BackpackManager.getInstance().removeBackpackFromMap(backpack.getBackpackUniqueId());
            }
        }

        List<Backpack> playerUsedBackpacks = BackpackManager.getInstance().findBackpacksByLastPlayer(player.getUniqueId());

        if (playerUsedBackpacks.isEmpty()) {
            Utils.debugLogToConsole("[PlayerLeaveListener] (onPlayerQuit) player used backpacks is empty");
            return;
        }

        playerUsedBackpacks.forEach(backpack -> {
            if (backpack.getLastPlayerUniqueId().equals(player.getUniqueId())) {
                backpack.closeAndSaveBackpack(false);
                backpack.setLocked(false);
                BackpackManager.getInstance().removeBackpackFromMap(backpack.getBackpackUniqueId());
            }
        });

        // This runs after all of the player's backpacks are saved, so the manager stops linking
        // them to the departed player.
        BackpackManager.getInstance().removeBackpackUsedByPlayer(player.getUniqueId());

    }

}
