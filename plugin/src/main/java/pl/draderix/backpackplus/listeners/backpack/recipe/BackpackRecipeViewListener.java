/*
 * Handles clicks while a backpack recipe view is open. Every click is cancelled so no item can be
 * moved. A click inside the view itself is then passed to the button on that slot of the page for
 * the backpack's tier.
 */
package pl.draderix.backpackplus.listeners.backpack.recipe;

import me.draderix.api.gui.Page;
import me.draderix.api.gui.button.Button;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

import pl.draderix.backpackplus.inventoryholders.BackpackRecipeViewInventoryHolder;

public class BackpackRecipeViewListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH)
    public void onBackpackInventoryClick(InventoryClickEvent e) {

        // The top inventory's holder decides this. Clicks in the player's own inventory below the
        // view still reach this point and are cancelled, but they dispatch no button.
        if (!(e.getInventory().getHolder() instanceof BackpackRecipeViewInventoryHolder backpackRecipeViewInventoryHolder)) {
            return;
        }

        e.setCancelled(true);

        if (e.getClickedInventory() == null)
            return;

        if (!(e.getClickedInventory().getHolder() instanceof BackpackRecipeViewInventoryHolder))
            return;

        // The page is looked up with the tier from the holder's settings, so each tier has its own
        // recipe page; with no page for that tier the click is only cancelled.
        Page page = backpackRecipeViewInventoryHolder.getBackpackRecipesGUI().getBackpackRecipesInventory()
                .get(backpackRecipeViewInventoryHolder.settings().getData().getTier());

        if (page == null)
            return;

        Button button = page.getButton(e.getSlot(), e.getClick());
        if (button == null)
            return;
        button.onButtonClick(page, (Player)e.getWhoClicked(), e);
        e.setCancelled(true);
    }

}
