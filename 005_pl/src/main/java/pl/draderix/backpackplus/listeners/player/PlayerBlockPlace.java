package pl.draderix.backpackplus.listeners.player;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackManager;

public class PlayerBlockPlace implements Listener {

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        Player player = e.getPlayer();
        ItemStack mainHandStack = player.getInventory().getItemInMainHand();

        if (BackpackManager.getInstance().isBackpackStack(mainHandStack))
            e.setCancelled(true);
    }

}
