/*
 * Sets the name of an anvil result that is a backpack stack. An empty rename restores the tier's
 * configured display name with colour codes applied. Any other text becomes the name, prefixed
 * with the white colour code; the typed text itself is not colour-translated. Other results, and
 * results without meta, are left untouched.
 */
package pl.draderix.backpackplus.listeners.backpack;

import me.draderix.utils.Utils;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.draderix.backpackplus.BackpacksManager;

public class BackpackNameChangeListener implements Listener
{
    @EventHandler
    public void onNameChange(PrepareAnvilEvent event)
    {
        ItemStack anvilStack = event.getResult();

        if (anvilStack == null)
        {
            return;
        }

        AnvilInventory anvilInventory = event.getInventory();

        if (BackpacksManager.getInstance().isBackpackStack(anvilStack))
        {
            ItemMeta meta = anvilStack.getItemMeta();

            if (meta == null)
            {
                return;
            }

            final String newName = anvilInventory.getRenameText();

            if (newName == null || newName.isEmpty())
            {
                // The tier is read from the result stack, so the restored name is the one for that
                // backpack's tier.
                String backpackName = BackpacksManager.getInstance()
                        .getBackpackSettings(BackpacksManager.getInstance()
                                .getBackpackTier(anvilStack)).getDisplayName();

                meta.setDisplayName(Utils.setColour(backpackName));
            }
            else
            {
                meta.setDisplayName(Utils.setColour("&f") + newName);
            }

            anvilStack.setItemMeta(meta);
        }
    }
}
