/*
 * On join, records the player's id and name in OfflinePlayersData, then unlocks every backpack
 * crafting recipe in the player's recipe book.
 */
package pl.draderix.backpackplus.listeners.player;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import pl.draderix.backpackplus.crafting.CraftingManager;
import pl.draderix.backpackplus.utils.OfflinePlayersData;

public class PlayerJoinListener implements Listener {

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        OfflinePlayersData.getInstance().savePlayer(e.getPlayer().getUniqueId(), e.getPlayer().getName());

        // With no backpack recipes registered there is nothing to unlock, so the loop is skipped.
        if (CraftingManager.getInstance().backpackCraftingRecipes.isEmpty()) return;

        // The map keys are recipe keys; the discovered check avoids calling discoverRecipe for
        // recipes the player already knows.
        CraftingManager.getInstance().backpackCraftingRecipes.keySet().forEach(recipeKey -> {
            if (!e.getPlayer().hasDiscoveredRecipe(recipeKey)) {
                e.getPlayer().discoverRecipe(recipeKey);
            }
        });

    }

}
