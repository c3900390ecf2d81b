package pl.draderix.backpackplus.listeners.backpack;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.utils.Text;

public class BackpackNameChangeListener implements Listener {

    /**
     * Handler on item rename
     * @param event - the event
     */
    @EventHandler
    public void onNameChange(PrepareAnvilEvent event) {

        // The result is null when the anvil currently has no output, so there is nothing to
        // rename.
        ItemStack anvilStack = event.getResult();
        if(anvilStack == null) {
            return;
        }

        // Only backpack items get the rename handling; every other anvil result is left as the
        // server produced it.
        if(!BackpackManager.getInstance().isBackpackStack(anvilStack)) {
            return;
        }

        ItemMeta meta = anvilStack.getItemMeta();
        if(meta == null) {
            return;
        }

        String newName = event.getView().getRenameText(); // You can get the text renamed by a player using this method
        // An empty or absent rename text resets the name to the tier's configured display name. Any other
        // text is shown in white, and colour codes typed by the player are not translated.
        if(newName == null || newName.isEmpty()) { // If a player renamed a item to a blank, rename the item to the ''default'' item name
            String backpackName = BackpackManager.getInstance().getBackpackSettingsByTier(BackpackManager.getInstance().getBackpackTier(anvilStack)).getData().getDisplayName();
            meta.setDisplayName(Text.setColour(backpackName));
        } else {
            meta.setDisplayName(Text.setColour("&f") + newName);
        }

        // The changed meta only appears on the result stack once it is set back.
        anvilStack.setItemMeta(meta);
    }

}
