/*
 * Cancels any block placement made with a backpack stack, whatever its material, so a backpack
 * stays an item and never becomes a placed block.
 */
package pl.draderix.backpackplus.listeners.player;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackManager;

public class PlayerBlockPlace implements Listener {

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        ItemStack itemInHand = e.getItemInHand();

        if (BackpackManager.getInstance().isBackpackStack(itemInHand))
            e.setCancelled(true);
    }

}
