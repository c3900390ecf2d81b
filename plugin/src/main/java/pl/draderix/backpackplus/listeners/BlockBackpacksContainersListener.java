package pl.draderix.backpackplus.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.Settings;

/**
 * Refuses putting a backpack into a container whose type is listed in "blocked-containers", by
 * click, shift-click, number key, off-hand swap or drag.
 */
public class BlockBackpacksContainersListener implements Listener {

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onContainerClick(InventoryClickEvent e) {
        Inventory top = e.getView().getTopInventory();
        Inventory clicked = e.getClickedInventory();

        if (clicked == null || !Settings.BLOCKED_CONTAINERS.contains(top.getType())) return;

        Player player = (Player) e.getWhoClicked();
        ItemStack movedStack = null;

        if (clicked == top) {
            // The item that would land in the container slot.
            movedStack = switch (e.getClick()) {
                case NUMBER_KEY -> player.getInventory().getItem(e.getHotbarButton());
                case SWAP_OFFHAND -> player.getInventory().getItemInOffHand();
                default -> e.getCursor();
            };
        } else if (e.isShiftClick()) {
            // A shift-click in the player's own inventory moves the clicked item into the
            // container.
            movedStack = e.getCurrentItem();
        }

        if (!BackpackManager.getInstance().isBackpackStack(movedStack)) return;

        e.setResult(Event.Result.DENY);
        e.setCancelled(true);
        LanguageManager.sendMessage(player, "blocked-backpack-insert-message");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onContainerDrag(InventoryDragEvent e) {
        Inventory top = e.getView().getTopInventory();

        if (!Settings.BLOCKED_CONTAINERS.contains(top.getType())) return;
        if (!BackpackManager.getInstance().isBackpackStack(e.getOldCursor())) return;
        // Raw slots below the top inventory's size belong to the container.
        if (e.getRawSlots().stream().noneMatch(slot -> slot < top.getSize())) return;

        e.setResult(Event.Result.DENY);
        e.setCancelled(true);
        LanguageManager.sendMessage((Player) e.getWhoClicked(), "blocked-backpack-insert-message");
    }
}
