package pl.draderix.backpackplus.listeners.player;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Utils;

/**
 * Enforces the per-player backpack limit on inventory clicks and, on inventory close, on backpacks
 * left on the cursor or in certain workstation inventories.
 */
public class PlayerItemMoveListener implements Listener {

    @EventHandler
    public void onItemMove(InventoryClickEvent e) {
        if (!Settings.BACKPACK_LIMITS.isEnabled()) return;
        if (!(e.getWhoClicked() instanceof Player player)) return;

        if (e.getCurrentItem() == null) return;
        InventoryAction action = e.getAction();
        Inventory clickedInventory = e.getClickedInventory();
        if (clickedInventory == null) return;

        ItemStack cursorItem = e.getCursor();

        boolean currentIsBackpack = Utils.isBackpackStack(e.getCurrentItem());
        InventoryView view = e.getView();
        boolean cursorIsBackpack = BackpackManager.getInstance().isBackpackStack(cursorItem);

        int maxBackpackAmount = Settings.BACKPACK_LIMITS.getPlayerLimit(player);

        ClickType clickType = e.getClick();
        if (player.getGameMode() == GameMode.CREATIVE) return;

        // Computed once and shared by every branch below; true means a click adding another
        // backpack gets cancelled.
        boolean hasLimit = Utils.playerHasBackpackInInventory(player, maxBackpackAmount);

        switch (action) {
            case PICKUP_ALL:
                if ((cursorIsBackpack || currentIsBackpack) && (clickedInventory.getType() != InventoryType.PLAYER && clickedInventory.getType() != InventoryType.CRAFTING)) {
                }
                break;
            // A shift-click from any inventory other than the player's own or its crafting grid
            // moves the item into the player's inventory, so it is blocked at the limit.
            case MOVE_TO_OTHER_INVENTORY:
                if ((cursorIsBackpack || currentIsBackpack) && (clickedInventory.getType() != InventoryType.PLAYER && clickedInventory.getType() != InventoryType.CRAFTING)) {
                    if (hasLimit) {
                        e.setCancelled(true);
                        sendLimitMessage(player, maxBackpackAmount);
                    }
                }
                break;
            case HOTBAR_SWAP:
                if (clickType == ClickType.NUMBER_KEY) {
                    // Number-key swap: block taking a backpack out of a non-player inventory when the limit is reached
                    // Only taking from a non-player inventory is checked; swapping between slots
                    // of the player's own inventory does not change their backpack count.
                    if (clickedInventory.getType() != InventoryType.PLAYER && currentIsBackpack && hasLimit) {
                        e.setCancelled(true);
                        sendLimitMessage(player, maxBackpackAmount);
                    }
                } else if (clickType == ClickType.SWAP_OFFHAND) {
                    // Swap with offhand: block taking a backpack out of the top inventory (raw slot less than top inventory size)
                    boolean clickedTop = e.getRawSlot() < e.getView().getTopInventory().getSize();
                    if (clickedTop && currentIsBackpack && hasLimit) {
                        e.setCancelled(true);
                        sendLimitMessage(player, maxBackpackAmount);
                    }
                }
                break;
            case DROP_ALL_CURSOR:
            case DROP_ALL_SLOT:
            case DROP_ONE_CURSOR:
            case DROP_ONE_SLOT:
                // dropping items doesn't add new backpack into player inventory, skip
                break;
            default:
                // All other actions: cancel clicks in player or crafting inventories involving a backpack when the limit is reached
                if ((cursorIsBackpack || currentIsBackpack) && (clickedInventory.getType() == InventoryType.PLAYER || (clickedInventory.getType() == InventoryType.CRAFTING && clickedInventory.getHolder() instanceof Player))) {
                    if (hasLimit) {
                        e.setCancelled(true);
                        sendLimitMessage(player, maxBackpackAmount);
                    }
                }
                break;
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player player)) return;
        if (!Settings.BACKPACK_LIMITS.isEnabled()) return;
        int limit = Settings.BACKPACK_LIMITS.getPlayerLimit(player);
        InventoryView view = e.getView();

        // If cursor contains backpack(s) AND the player already meets/exceeds the limit, drop the cursor stack.
        ItemStack cursor = view.getCursor();
        if (cursor != null && cursor.getType() != Material.AIR && Utils.isBackpackStack(cursor)) {
            int count = 0;
            // Counts individual backpacks, not slots: a stack of 2 adds 2.
            for (ItemStack i : player.getInventory().getContents()) {
                if (i != null && Utils.isBackpackStack(i)) count += i.getAmount();
            }
            if (count >= limit) {
                // inventory already at or above limit -> drop this stack instead of keeping it
                sendLimitMessage(player, limit);
                ItemStack drop = cursor.clone();
                // The cursor is cleared before the drop is scheduled, so the stack does not end up
                // both on the cursor and on the ground.
                view.setCursor(null);
                // The drop goes through the FoliaLib scheduler at the player's location, not
                // straight from this handler.
                BackpackPlus.getInstance().getFoliaLib().getScheduler().runAtLocation(player.getLocation(), t -> player.getWorld().dropItemNaturally(player.getLocation(), drop));
            }
        }

        // The player's own inventory view has a crafting top inventory, which holds nothing to
        // return here.
        if (view.getTopInventory().getType() == InventoryType.CRAFTING) return;

        Inventory top = view.getTopInventory();
        if (top == null) return;

        // Only the types listed in isReturnInventory are redistributed; any other top inventory is
        // left as is.
        if (!isReturnInventory(top)) return;

        int topCount = 0;
        for (ItemStack i : top.getContents()) {
            if (i != null && Utils.isBackpackStack(i)) {
                topCount += i.getAmount();
            }
        }

        if (topCount == 0) return;

        // The top inventory holds backpacks that are returned on close. Strategy:
        //  1) fill player inventory up to `limit` with top backpacks
        //  2) place remaining backpacks on the ground
        //  3) notify the player if at least one backpack will be dropped

        int playerCount = 0;
        for (ItemStack i : player.getInventory().getContents()) {
            if (i != null && Utils.isBackpackStack(i)) playerCount += i.getAmount();
        }

        // Example: limit 3, player holds 2, top holds 4 -> freeSpace 1, toInventory 1, and 3 are dropped.
        // Math.max keeps freeSpace at 0 when the player is already over the limit.
        int freeSpace = Math.max(0, limit - playerCount); // how many backpacks player can still accept
        int toInventory = Math.min(freeSpace, topCount);

        // notify player if we will drop some backpacks
        if (playerCount + topCount > limit) {
            // This condition holds exactly when fewer than topCount fit.
            sendLimitMessage(player, limit);
        }

        // Remove backpack-stacks from the top inventory (they will be either added to player or dropped)
        List<ItemStack> removed = new ArrayList<>();
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack it = top.getItem(i);
            if (it == null) continue;
            if (Utils.isBackpackStack(it)) {
                removed.add(it.clone());
                top.setItem(i, null);
            }
        }

        // Give to player up to available free space, drop the rest
        int remaining = toInventory;
        for (ItemStack stack : removed) {
            int giveAmount = Math.min(remaining, stack.getAmount());
            remaining -= giveAmount;
            if (giveAmount > 0) {
                ItemStack give = stack.clone();
                give.setAmount(giveAmount);
                for (ItemStack left : player.getInventory().addItem(give).values()) {
                    BackpackPlus.getInstance().getFoliaLib().getScheduler().runAtLocation(player.getLocation(), t -> player.getWorld().dropItemNaturally(player.getLocation(), left));
                }
            }
            if (stack.getAmount() > giveAmount) {
                ItemStack drop = stack.clone();
                drop.setAmount(stack.getAmount() - giveAmount);
                BackpackPlus.getInstance().getFoliaLib().getScheduler().runAtLocation(player.getLocation(), t -> player.getWorld().dropItemNaturally(player.getLocation(), drop));
            }
        }
    }

    /**
     * The singular message is used when the limit is 1 or less. Otherwise the plural one is used,
     * with %amount% replaced by the limit.
     */
    private void sendLimitMessage(Player player, int maxAmount) {
        if (maxAmount > 1) {
            String message = LanguageManager.getInstance().getString("multiple-backpack-per-inventory").replace("%amount%", String.valueOf(maxAmount));
            Utils.sendPlayerOnceMessage(player, message, 10);
        } else {
            Utils.sendPlayerOnceMessage(player, LanguageManager.getInstance().getString("one-backpack-per-inventory"), 10);
        }
    }

    /**
     * Inventory types whose backpacks onInventoryClose moves back to the player or onto the
     * ground.
     */
    private boolean isReturnInventory(Inventory top) {
        return switch (top.getType()) {
            case ANVIL, MERCHANT, BEACON, LOOM, SMITHING, GRINDSTONE, CARTOGRAPHY, STONECUTTER, ENCHANTING -> true;
            default -> false;
        };
    }
}
