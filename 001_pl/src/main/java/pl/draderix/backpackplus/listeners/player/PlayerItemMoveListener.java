/*
 * Enforces the per-inventory backpack limit in two places: when inventory slots are clicked and
 * when an inventory is closed. Both are gated by LIMIT_BACKPACK_PER_INVENTORY. A click that would
 * bring a backpack into a player who has already reached the limit is cancelled. On close, a
 * backpack left on the cursor, or backpacks left in a crafting-style top inventory, are counted
 * against the limit, and the excess is dropped at the player through FoliaLib's location
 * scheduler. Both paths report through sendLimitMessage.
 */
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

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Utils;

public class PlayerItemMoveListener implements Listener {

    /**
     * Pilnuje limitu plecaków w ekwipunku gracza podczas klikania i przenoszenia przedmiotów
     * (przeniesienie do innego ekwipunku, zamiana z hotbarem lub drugą ręką, odkładanie).
     * Przekroczenie limitu anuluje akcję i wysyła graczowi wiadomość.
     */
    @EventHandler
    public void onItemMove(InventoryClickEvent e) {
        if (!Settings.LIMIT_BACKPACK_PER_INVENTORY) return;

        // Only player clickers are checked. Clicks on empty slots, where the current item is null,
        // and clicks outside any inventory return early.
        if (e.getWhoClicked() instanceof Player p) {
            if (e.getCurrentItem() == null) return;
            InventoryAction action = e.getAction();
            Inventory clickedInventory = e.getClickedInventory();
            if (clickedInventory == null) return;
            ItemStack cursorItem = e.getCursor();
            boolean currentIsBackpack = Utils.isBackpackStack(e.getCurrentItem());
            InventoryView playerInventoryView = e.getView();
            boolean cursorIsBackpack = BackpackManager.getInstance().isBackpackStack(cursorItem);
            int maxBackpackAmount = Settings.LIMIT_BACKPACK_PER_INVENTORY_AMOUNT;

            ClickType clickType = e.getClick();

            if(!Settings.LIMIT_BACKPACK_PER_INVENTORY) return;

            // Creative players are never limited, just as in the interaction and pickup listeners.
            if (p.getGameMode() == GameMode.CREATIVE) return;

            // Computed once, from the inventory as it is before the click takes effect. Every
            // cancelling branch below requires it.
            boolean hasLimit = Utils.playerHasBackpackInInventory(p, maxBackpackAmount);

            switch (action) {
                // Picking a stack up onto the cursor and dropping items never add a backpack to
                // the player's inventory, so they are always allowed. Placing the cursor later
                // goes through the default branch.
                case PICKUP_ALL,
                     DROP_ALL_CURSOR,
                     DROP_ALL_SLOT,
                     DROP_ONE_CURSOR,
                     DROP_ONE_SLOT -> {}

                case MOVE_TO_OTHER_INVENTORY -> {
                    // Shift-click is cancelled only when a backpack is involved, the clicked
                    // inventory is neither the player's own nor the crafting view, and the limit
                    // is reached. In practice this means shift-clicking a backpack out of a chest.
                    // Shift-clicks from the player's side always pass.
                    if (!(!cursorIsBackpack && !currentIsBackpack || clickedInventory.getType() == InventoryType.PLAYER || clickedInventory.getType() == InventoryType.CRAFTING) && hasLimit) {
                        e.setCancelled(true);
                        sendLimitMessage(p, maxBackpackAmount);
                    }
                }

                case HOTBAR_SWAP -> {
                    // With a number key on a backpack in a non-player inventory, the backpack is
                    // pulled into the hotbar, so the key press is cancelled at the limit.
                    if (clickType == ClickType.NUMBER_KEY) {
                        int hotbarButton = e.getHotbarButton();
                        ItemStack hotbarItem = p.getInventory().getItem(hotbarButton);
                        boolean isSwappingBackpack = BackpackManager.getInstance().isBackpackStack(hotbarItem);
                        if (!(clickedInventory.getType() == InventoryType.PLAYER) && currentIsBackpack && hasLimit) {
                            e.setCancelled(true);
                            sendLimitMessage(p, maxBackpackAmount);
                        }
                    } else if (clickType == ClickType.SWAP_OFFHAND) {
                        // Raw slots below the top inventory's size belong to the top inventory. In
                        // a 27-slot chest, raw slot 5 is the chest and raw slot 30 is the
                        // player's. Only an offhand swap from the top can bring a backpack in.
                        boolean _clickedTop = e.getRawSlot() < e.getView().getTopInventory().getSize();
                        ItemStack offhand = p.getInventory().getItemInOffHand();
                        boolean _offhand = Utils.isBackpackStack(offhand);
                        if (_clickedTop && currentIsBackpack && hasLimit) {
                            e.setCancelled(true);
                            sendLimitMessage(p, maxBackpackAmount);
                        }
                    }
                }

                default -> {
                    // Passes only when a backpack is on the cursor or in the slot and the clicked
                    // inventory is the player's own, or a CRAFTING inventory held by a player.
                    // Placing a cursor backpack into a chest slot therefore never triggers the
                    // limit.
                    if (!(!cursorIsBackpack && !currentIsBackpack || (clickedInventory.getType() != InventoryType.PLAYER && (clickedInventory.getType() != InventoryType.CRAFTING || !(clickedInventory.getHolder() instanceof Player))))
                    )
                        if (hasLimit) {
                            e.setCancelled(true);
                            sendLimitMessage(p, maxBackpackAmount);
                        }
                }
            }
        }
    }

    /**
     * Przy zamknięciu ekwipunku pilnuje limitu plecaków: plecak pod kursorem ponad limit zostaje wyrzucony,
     * a plecaki z górnego ekwipunku (workbench itd.) trafiają do gracza, nadmiar ponad limit jest wyrzucany na ziemię.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (e.getPlayer() instanceof Player p) {
            if (!Settings.LIMIT_BACKPACK_PER_INVENTORY) return;
            InventoryView view = e.getView();
            // 1. Obsługa przedmiotu pod kursorem
            ItemStack cursor = view.getCursor();
            // Counts stack amounts, so a stack of two backpacks counts as two. At or above the
            // limit, the cursor backpack cannot join the inventory.
            if (cursor != null && cursor.getType() != Material.AIR && Utils.isBackpackStack(cursor)) {
                int limit = Settings.LIMIT_BACKPACK_PER_INVENTORY_AMOUNT;
                int count = 0;
                for (ItemStack item : p.getInventory().getContents()) {
                    if (item != null && Utils.isBackpackStack(item)) {
                        count += item.getAmount();
                    }
                }
                if (count >= limit) {
                    sendLimitMessage(p, limit);
                    ItemStack drop = cursor.clone();
                    // The cursor is cleared before the drop is scheduled, so closing does not also
                    // put the item back into the inventory. The drop runs on the region scheduler
                    // for the player's location, as Folia requires for world changes.
                    view.setCursor(null);
                    BackpackPlus.getInstance().getFoliaLib().getScheduler().runAtLocation(p.getLocation(), t -> {
                        p.getWorld().dropItemNaturally(p.getLocation(), drop);
                    });
                    // Returning here skips the top-inventory handling after a cursor drop.
                    return;
                }
            }
            // 2. Obsługa standardowych workbench (włącznie z ekwipunkiem gracza)
            if (view.getTopInventory().getType() == InventoryType.CRAFTING) {
                if (cursor == null || cursor.getType() == Material.AIR) return;
                if (!Utils.isBackpackStack(cursor)) return;
                int limit = Settings.LIMIT_BACKPACK_PER_INVENTORY_AMOUNT;
                int playerCount = 0;
                for (ItemStack item : p.getInventory().getContents()) {
                    if (item != null && Utils.isBackpackStack(item)) {
                        playerCount += item.getAmount();
                    }
                }
                if (playerCount >= limit) {
                    sendLimitMessage(p, limit);
                    ItemStack drop = cursor.clone();
                    view.setCursor(null);
                    BackpackPlus.getInstance().getFoliaLib().getScheduler().runAtLocation(p.getLocation(), t -> {
                        p.getWorld().dropItemNaturally(p.getLocation(), drop);
                    });
                }
                return;
            }

            // 3. Obsługa innych workbench'y (np. anvil, cartography, itp)
            Inventory top = view.getTopInventory();
            if (top == null) return;
            // Tylko workbench'e zwracające itemy
            if (!isReturnInventory(top)) return;

            int limit = Settings.LIMIT_BACKPACK_PER_INVENTORY_AMOUNT;
            int topCount = 0;
            ItemStack template = null;
            for (ItemStack item : top.getContents()) {
                if (item != null && Utils.isBackpackStack(item)) {
                    topCount += item.getAmount();
                    // Only the first backpack stack found is kept as the template. Every backpack
                    // given back or dropped below is a copy of it with only the amount changed.
                    if (template == null) template = item.clone();
                }
            }
            if (topCount == 0) return;

            int playerCount = 0;
            for (ItemStack item : p.getInventory().getContents()) {
                if (item != null && Utils.isBackpackStack(item)) {
                    playerCount += item.getAmount();
                }
            }
            // Example with a limit of 2, one backpack carried and three in the top: freeSpace is
            // 1, toInventory is 1, toDrop is 2, and the message is sent because 1 + 3 > 2.
            int freeSpace = Math.max(0, limit - playerCount);
            int toInventory = Math.min(freeSpace, topCount);
            int toDrop = topCount - toInventory;

            if (playerCount + topCount > limit) {
                sendLimitMessage(p, limit);
            }

            // Backpacks are removed from the top before they are handed out, so the vanilla close
            // does not return them a second time.
            for (int i = 0; i < top.getSize(); i++) {
                ItemStack item = top.getItem(i);
                if (item != null && Utils.isBackpackStack(item)) {
                    top.setItem(i, null);
                }
            }
            if (toInventory > 0) {
                ItemStack give = template.clone();
                give.setAmount(toInventory);
                // Co nie zmieściło się w ekwipunku, ląduje na ziemi
                for (ItemStack leftover : p.getInventory().addItem(give).values()) {
                    BackpackPlus.getInstance().getFoliaLib().getScheduler().runAtLocation(p.getLocation(), t -> {
                        p.getWorld().dropItemNaturally(p.getLocation(), leftover);
                    });
                }
            }
            if (toDrop > 0) {
                ItemStack drop = template.clone();
                drop.setAmount(toDrop);
                BackpackPlus.getInstance().getFoliaLib().getScheduler().runAtLocation(p.getLocation(), t -> {
                    p.getWorld().dropItemNaturally(p.getLocation(), drop);
                });
            }
        }
    }

    /**
     * A limit above 1 sends the plural message with %amount% filled in. Otherwise the
     * single-backpack message is sent. Both go through the once-per-player sender with the same
     * argument of 10.
     */
    private void sendLimitMessage(Player player, int maxAmount) {
        if (maxAmount > 1) {
            String message = LanguageManager.getInstance()
                    .getString("multiple-backpack-per-inventory")
                    .replace("%amount%", String.valueOf(maxAmount));
            Utils.sendPlayerOnceMessage(player, message, 10);
        } else {
            Utils.sendPlayerOnceMessage(player, LanguageManager.getInstance().getString("one-backpack-per-inventory"), 10);
        }
    }

    // Metoda pomocnicza do rozpoznawania workbench'y zwracających itemy
    private boolean isReturnInventory(Inventory top) {
        // CRAFTING is listed but never reaches this check, because the CRAFTING branch above
        // always returns first.
        switch (top.getType()) {
            case CRAFTING:
            case WORKBENCH:
            case ANVIL:
            case MERCHANT:
            case BEACON:
            case LOOM:
            case SMITHING:
            case GRINDSTONE:
            case CARTOGRAPHY:
            case STONECUTTER:
            case ENCHANTING:
                return true;
            default:
                return false;
        }
    }

}
