/*
 * Stops a player from crafting a backpack when crafting permissions are switched on and the player
 * lacks the craft permission set for that backpack's tier, which is read from the recipe result.
 */
package pl.draderix.backpackplus.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.settings.Settings;

public class CraftingListener implements Listener {


    @EventHandler
    public void onItemCraft(CraftItemEvent e) {
        // With the setting off, every craft goes through unchecked.
        if (!Settings.CRAFTING_BACKPACK_REQUIRES_PERMISSIONS) {
            return;
        }
        if (!BackpackManager.getInstance().isBackpackStack(e.getRecipe().getResult())) {
            return;
        }
        int backpackTier = BackpackManager.getInstance().getBackpackTier(e.getRecipe().getResult());
        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);
        Player player = (Player) e.getView().getPlayer();
        // An empty permission string means the tier needs no permission.
        if (!backpackSettings.getData().getCraftPermission().isEmpty() && !player.hasPermission(backpackSettings.getData().getCraftPermission())) {
            // Denies the result and also cancels the event.
            e.setResult(Event.Result.DENY);
            e.setCancelled(true);
        }
    }
}
