/*
 * Runs the crafting-recipe editor view for backpack tiers. In the editor's own inventory, clicks
 * on the 3x3 grid slots pass through so items can be placed there. Every other click in that
 * inventory is cancelled and sent to the button on the tier's edit-crafting page. Closing the view
 * while the player is still marked as a crafting editor reopens the editor inventory on the next
 * tick.
 */
package pl.draderix.backpackplus.listeners.backpack;

import java.util.UUID;

import me.draderix.api.gui.Page;
import me.draderix.api.gui.button.Button;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.crafting.CraftingManager;
import pl.draderix.backpackplus.inventoryholders.ChangeCraftingInventoryHolder;

public class ChangeBackpackCraftingListener implements Listener
{
    @EventHandler(priority = EventPriority.HIGH)
    public void onCraftingInventoryClose(InventoryCloseEvent e)
    {
        if (e.getInventory().getHolder() instanceof ChangeCraftingInventoryHolder)
        {
            UUID playerUniqueId = e.getPlayer().getUniqueId();

            if (CraftingManager.getInstance().isCraftingEditor(playerUniqueId))
            {
                // The reopen is deferred to the next tick through the FoliaLib scheduler instead
                // of being opened inside the close event.
                BackpackPlus.getInstance().getFoliaLib().getScheduler().runNextTick(task ->
                        e.getPlayer().openInventory(CraftingManager.getInstance().getEditorInventory(playerUniqueId)));
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBackpackInventoryClick(InventoryClickEvent e)
    {
        if (e.getInventory().getHolder() instanceof ChangeCraftingInventoryHolder changeCraftingInventoryHolder)
        {
            int rawSlot = e.getRawSlot();

            // Clicks outside any inventory, and clicks in the player's own inventory, return
            // uncancelled.
            if (e.getClickedInventory() == null)
            {
                return;
            }

            if (!(e.getClickedInventory().getHolder() instanceof ChangeCraftingInventoryHolder))
            {
                return;
            }

            // The 3x3 crafting grid slots stay editable
            switch (rawSlot)
            {
                // Raw slots count across the 9-wide top inventory; for example, raw 13 is row 1,
                // column 4, the centre of the grid.
                case 3,4,5,
                        12,13,14,
                        21,22,23:
                    return;
                default:
                    e.setCancelled(true);

                    // The holder's backpackId is used as the tier for looking up settings.
                    Page page = BackpackManager.getInstance().getBackpackSettingsByTier(
                            changeCraftingInventoryHolder.backpackId()).getEditCraftingPage();

                    if (page == null)
                    {
                        return;
                    }

                    Button button = page.getButton(e.getSlot(), e.getClick());

                    if (button != null)
                    {
                        button.onButtonClick(page, (Player) e.getWhoClicked(), e);
                    }

                    break;
            }
        }
    }
}
