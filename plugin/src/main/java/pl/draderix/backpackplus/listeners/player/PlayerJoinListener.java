/*
 * On join, clears leftover BackpackPlus metadata from the player, records their UUID and name with
 * the offline-player store, and marks every registered backpack crafting recipe as discovered for
 * them.
 */
package pl.draderix.backpackplus.listeners.player;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.crafting.CraftingManager;
import pl.draderix.backpackplus.utils.offlineplayersapi.OfflinePlayersDataAPI;

public class PlayerJoinListener implements Listener {
	
	@EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
		Player player = e.getPlayer();
		if (player.hasMetadata("BackpackPlus")) player.removeMetadata("BackpackPlus", BackpackPlus.getInstance());
		OfflinePlayersDataAPI.getInstance().savePlayer(player.getUniqueId(), player.getName());

        // With no registered recipes there is nothing to unlock; otherwise only recipes the player
        // has not yet discovered are passed to discoverRecipe.
        if (CraftingManager.getInstance().backpackCraftingRecipes.isEmpty()) return;
		CraftingManager.getInstance().backpackCraftingRecipes.keySet().forEach(recipeKey -> {
			if (!player.hasDiscoveredRecipe(recipeKey))
				player.discoverRecipe(recipeKey);
		});
	}
}
