/*
 * On join, it records the player's UUID and name in OfflinePlayersData. It then discovers each
 * backpack crafting recipe key the player has not yet discovered, so those recipes become
 * available in the recipe book.
 */
package pl.draderix.backpackplus.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import pl.draderix.backpackplus.crafting.CraftingManager;
import pl.draderix.backpackplus.utils.OfflinePlayersData;

public class PlayerJoinListener implements Listener {

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        // Saved before the recipe check, so the player is recorded even when no recipes exist.
        OfflinePlayersData.getInstance().savePlayer(e.getPlayer().getUniqueId(), e.getPlayer().getName());

        if (CraftingManager.getInstance().backpackCraftingRecipes.isEmpty()) {
            return;
        }

        CraftingManager.getInstance().backpackCraftingRecipes.keySet().forEach(recipeKey -> {
            // Already-discovered keys are skipped, so repeated joins do not rediscover them.
            if (!e.getPlayer().hasDiscoveredRecipe(recipeKey)) {
                e.getPlayer().discoverRecipe(recipeKey);
            }
        });
    }

}
