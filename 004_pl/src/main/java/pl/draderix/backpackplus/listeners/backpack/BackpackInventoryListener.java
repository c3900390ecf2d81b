/*
 * Guards backpack GUI inventories against unwanted item moves and plays bundle sounds when items
 * go in or out. The click handler first stops bundles and backpack stacks from being combined in
 * any inventory. For inventories held by a BackpackInventoryHolder, it then switches on the click
 * action: GUI or page buttons go to the current Page, backpack stacks are rejected, filtered
 * backpacks check the item and NBT rules, and blocked items are refused. The drag handler applies
 * the same checks to the top-inventory slots a drag covers. The close handler asks BackpackManager
 * whether another backpack view is still open and fires a BackpackCloseEvent only when none is;
 * the cooldowns map is the only state kept between calls.
 */
package pl.draderix.backpackplus.listeners.backpack;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Logger;

import me.draderix.api.gui.Page;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.DragType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.backpackcontent.BackpackGUI;
import pl.draderix.backpackplus.enums.BackpackType;
import pl.draderix.backpackplus.events.BackpackCloseEvent;
import pl.draderix.backpackplus.inventoryholders.BackpackInventoryHolder;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.settings.BackpackSettingsData;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Utils;

/**
 * Bukkit listener whose handlers all run at HIGH priority and take effect only after the class is
 * registered with the plugin manager; each handler returns early for inventories that are not
 * backpack views, except the first bundle check in the click handler.
 */
public class BackpackInventoryListener implements Listener {

    // Time of the last number-key swap per player, used to throttle repeated swaps
    private final HashMap<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Handles one click: bundle-versus-backpack checks for any inventory first, then the action
     * switch for backpack views; every refusal cancels the event, and most also send a language
     * message.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBackpackInventoryClick(InventoryClickEvent e) {
        ItemStack currentItem = e.getCurrentItem();
        ItemStack cursorItem = e.getCursor();
        try {
            // Runs before the holder check, so in any inventory a backpack on the cursor cannot be
            // dropped onto a bundle and a bundle cannot be dropped onto a backpack; an
            // IllegalArgumentException from either test is swallowed and the click continues to
            // the holder checks.
            if(currentItem != null && currentItem.getType() == Material.BUNDLE && BackpackManager.getInstance().isBackpackStack(cursorItem)){
                e.setCancelled(true);
                return;
            }
            if(BackpackManager.getInstance().isBackpackStack(currentItem) && cursorItem != null && cursorItem.getType() == Material.BUNDLE){
                e.setCancelled(true);
                return;
            }
        } catch (IllegalArgumentException ignored){}

        // Inventories without a holder cannot be backpack views, so they get no further checks.
        if(e.getInventory().getHolder() == null)
            return;

        if(e.getInventory().getHolder() instanceof BackpackInventoryHolder holder) {
            // Settings come from the GUI's parent backpack; the cast assumes the holder's GUI is a
            // BackpackGUI and throws ClassCastException for any other GUI type.
            BackpackSettings backpackSettings = ((BackpackGUI) holder.gui()).getParent().getBackpackSettings();
            BackpackSettingsData backpackData = backpackSettings.getData();

            ClickType clickType = e.getClick();
            Player player = (Player) e.getWhoClicked();
            Inventory clicketInventory = e.getClickedInventory();

            if(e.getInventory().getHolder() instanceof BackpackInventoryHolder bpInventoryHolder) {
                // Arrow-form cases do not fall through, so each action runs only its own block; a
                // plain break exits the switch and ends the handler.
                switch (e.getAction()) {
                    case HOTBAR_SWAP, HOTBAR_MOVE_AND_READD -> {
                        // A swap with the off-hand key is always refused, whatever items are
                        // involved.
                        if (e.getClick() == ClickType.SWAP_OFFHAND) {
                            Utils.sendMessage(e.getWhoClicked(),
                                    LanguageManager.getInstance().getString("blocked-backpack-insert-message"));
                            e.setCancelled(true);
                            break;
                        }
                        // Only number-key clicks are checked here; rawSlotStack is the view item
                        // under the mouse, hotBarStack is the item in the hotbar slot chosen by
                        // the key, and slotStack is set only when the clicked inventory is the
                        // player's own.
                        if (e.getClick() == ClickType.NUMBER_KEY) {
                            ItemStack rawSlotStack = e.getView().getItem(e.getRawSlot());
                            ItemStack hotBarStack = player.getInventory().getItem(e.getHotbarButton());
                            ItemStack slotStack = null;

                            if (clicketInventory != null)
                                if (clicketInventory.getType() == InventoryType.PLAYER)
                                    slotStack = clicketInventory.getItem(e.getSlot());


                            // Swaps are throttled per player: with a last swap at 1000 ms, a swap
                            // at 1150 ms has elapsed 150 ≤ 200 and is denied without refreshing
                            // the stamp, while one at 1250 ms drops the entry and goes on to the
                            // checks.
                            if(cooldowns.containsKey(player.getUniqueId())){
                                long timeElapsed = System.currentTimeMillis() - cooldowns.get(player.getUniqueId());
                                if(timeElapsed <= 200f){
                                    e.setCancelled(true);
                                    e.setResult(Event.Result.DENY);
                                    return;
                                }else{
                                    cooldowns.remove(player.getUniqueId());
                                }
                            }

                            // A GUI or page button in any of the three positions cancels the swap
                            // and passes the click to the page currently shown, so number keys can
                            // press buttons but never move them.
                            if (Utils.isGuiOrPageButtonItem(rawSlotStack)
                                    || Utils.isGuiOrPageButtonItem(hotBarStack)
                                    || Utils.isGuiOrPageButtonItem(slotStack)) {
                                e.setCancelled(true);
                                Page page = holder.gui().getPage(holder.pageIndex());
                                if (page != null)
                                    page.handleGuiButtonClick(e);
                                return;
                            }

                            // A backpack stack cannot be swapped in or out of any of the three
                            // positions while a backpack view is open.
                            if (Utils.isBackpackStack(rawSlotStack)
                                    || Utils.isBackpackStack(hotBarStack)
                                    || Utils.isBackpackStack(slotStack)) {
                                e.setCancelled(true);
                                Utils.sendMessage(player,
                                        LanguageManager.getInstance().getString("blocked-backpack-insert-message"));
                                return;
                            }

                            // An item leaving a chest-type slot for an empty hotbar slot adds
                            // nothing to the backpack, so it returns here with the removal sound
                            // and a fresh cooldown, before the filter and blocked-item checks.
                            if (currentItem != null && hotBarStack == null
                                    && clicketInventory != null && clicketInventory.getType() == InventoryType.CHEST
                                    && slotStack == null && rawSlotStack != null) {
                                playRemoveItemSong(player);
                                cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
                                return;
                            }

                            // Any single stack can trip either flag, and both flags must be set: a
                            // hotbar stack failing only the item rule plus a slot stack failing
                            // only the NBT rule still cancels the swap.
                            if (backpackData.getBackpackType() == BackpackType.FILTERED) {
                                boolean disallowedItem = (rawSlotStack != null && !backpackData.isAllowedItem(rawSlotStack)) ||
                                        (hotBarStack != null && !backpackData.isAllowedItem(hotBarStack)) ||
                                        (slotStack != null && !backpackData.isAllowedItem(slotStack));

                                boolean disallowedNBT = (rawSlotStack != null && !backpackData.isAllowedNBT(rawSlotStack)) ||
                                        (hotBarStack != null && !backpackData.isAllowedNBT(hotBarStack)) ||
                                        (slotStack != null && !backpackData.isAllowedNBT(slotStack));

                                if (disallowedNBT && disallowedItem) {
                                    e.setCancelled(true);
                                    Utils.sendMessage(e.getWhoClicked(),
                                            LanguageManager.getInstance().getString("filtered-backpack-item-not-allowed"));
                                    return;
                                }
                            }

                            // Checks all three stacks against the blocked list in one call; nulls
                            // are passed through as they are.
                            if (Utils.hasBlockedItem(rawSlotStack, hotBarStack, slotStack)) {
                                e.setCancelled(true);
                                Utils.sendMessage(player,
                                        LanguageManager.getInstance().getString("blocked-backpack-insert-message"));
                                return;
                            }

                            // A sound plays only when the clicked inventory is the chest-type top,
                            // so number-key swaps inside the player's own inventory stay silent.
                            if (clicketInventory != null && clicketInventory.getType() == InventoryType.CHEST) {
                                if (currentItem != null && slotStack == null && rawSlotStack != null && hotBarStack == null) {
                                    playRemoveItemSong(player);
                                } else {
                                    playInsertItemSong(player);
                                }
                            }
                            // The stamp is set for every number-key swap that gets this far,
                            // including ones with no sound, so the next swap within 200 ms is
                            // denied.
                            cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
                        }
                    }
                    // Placing from the cursor is checked only when it targets a non-player
                    // inventory; if both stacks are null there is nothing to check.
                    case PLACE_ALL, PLACE_ONE, PLACE_SOME -> {
                        if (currentItem == null && cursorItem == null) return;
                        if (clicketInventory == null) return;
                        if (clicketInventory.getType() == InventoryType.PLAYER) return;
                        // A bundle on the cursor or already in the slot is denied outright, with
                        // no message.
                        if ((Utils.stackIsBundle(currentItem) || Utils.stackIsBundle(cursorItem)) && clicketInventory.getType() != InventoryType.PLAYER) {
                            e.setCancelled(true);
                            e.setResult(Event.Result.DENY);
                            return;
                        }

                        if (Utils.isGuiOrPageButtonItem(currentItem) || Utils.isGuiOrPageButtonItem(cursorItem)) {
                            e.setCancelled(true);
                            Page page = holder.gui().getPage(holder.pageIndex());
                            if (page != null)
                                page.handleGuiButtonClick(e);
                            return;
                        }

                        // Here both stacks must fail a rule before a flag is set: with a
                        // disallowed item on the cursor and an allowed stack already in the slot,
                        // neither flag is fully true and the placement goes ahead.
                        if (backpackData.getBackpackType() == BackpackType.FILTERED) {
                            boolean disallowedItem = !backpackData.isAllowedItem(cursorItem) &&
                                    !backpackData.isAllowedItem(currentItem);
                            boolean disallowedNBT = !backpackData.isAllowedNBT(cursorItem) &&
                                    !backpackData.isAllowedNBT(currentItem);
                            if (disallowedNBT && disallowedItem) {
                                e.setCancelled(true);
                                Utils.sendMessage(e.getWhoClicked(),
                                        LanguageManager.getInstance().getString("filtered-backpack-item-not-allowed"));
                                return;
                            }
                        }

                        // Cancels when either the cursor stack or the slot stack is on the blocked
                        // list.
                        if (Utils.hasBlockedItem(cursorItem, currentItem)) {
                            Utils.sendMessage(e.getWhoClicked(),
                                    LanguageManager.getInstance().getString("blocked-backpack-insert-message"));
                            e.setCancelled(true);
                            return;
                        }

                        // The insert sound needs a cursor stack and a chest-type clicked
                        // inventory; the PLAYER case already returned above.
                        if (clicketInventory.getType() == InventoryType.CHEST && cursorItem != null) {
                            playInsertItemSong(player);
                        }
                    }
                    // Exchanging the cursor stack with the clicked slot; button, bundle and
                    // backpack checks run before the filter.
                    case SWAP_WITH_CURSOR -> {
                        if (Utils.isGuiOrPageButtonItem(currentItem) || Utils.isGuiOrPageButtonItem(cursorItem)) {
                            e.setCancelled(true);
                            Page page = holder.gui().getPage(holder.pageIndex());
                            if (page != null)
                                page.handleGuiButtonClick(e);
                            return;
                        }
                        // A bundle on the cursor cannot be swapped into any non-player slot, and
                        // the refusal sends no message.
                        if(Utils.stackIsBundle(cursorItem) && clicketInventory != null && clicketInventory.getType() != InventoryType.PLAYER) {
                            e.setCancelled(true);
                            e.setResult(Event.Result.DENY);
                            return;
                        }
                        // Reached only for player-inventory or null clicks, because the previous
                        // check denied the others; a right-click with a bundle over an item
                        // returns with no further checks and leaves the event as it is.
                        if(clickType == ClickType.RIGHT && cursorItem != null && cursorItem.getType() == Material.BUNDLE && currentItem != null) return;

                        // Backpack stacks are refused on either side of the swap, whichever
                        // inventory was clicked.
                        if (Utils.isBackpackStack(cursorItem) || Utils.isBackpackStack(currentItem)) {
                            e.setCancelled(true);
                            Utils.sendMessage(player,
                                    LanguageManager.getInstance().getString("blocked-backpack-insert-message"));
                            return;
                        }

                        // Unlike placing, either stack failing sets a flag: if the cursor is
                        // allowed but the slot holds a stack failing both rules, the swap is
                        // cancelled even though that stack would be leaving.
                        if (backpackData.getBackpackType() == BackpackType.FILTERED) {
                            if (cursorItem == null && currentItem == null) return;

                            boolean disallowedItem = !backpackData.isAllowedItem(cursorItem) || !backpackData.isAllowedItem(currentItem);
                            boolean disallowedNBT = !backpackData.isAllowedNBT(cursorItem) || !backpackData.isAllowedNBT(currentItem);

                            if (disallowedNBT && disallowedItem && clicketInventory != null && clicketInventory.getType() != InventoryType.PLAYER) {
                                e.setCancelled(true);
                                Utils.sendMessage(e.getWhoClicked(),
                                        LanguageManager.getInstance().getString("filtered-backpack-item-not-allowed"));
                                return;
                            }
                        }

                        // Uses the local isBlockedItem on the cursor stack only, which also counts
                        // GUI buttons, backpacks and bundles, and applies only to non-player
                        // slots.
                        if (isBlockedItem(cursorItem) && clicketInventory != null && clicketInventory.getType() != InventoryType.PLAYER) {
                            e.setCancelled(true);
                            Utils.sendMessage(player,
                                    LanguageManager.getInstance().getString("blocked-backpack-insert-message"));
                            return;
                        }

                        // The insert sound needs a stack already in the chest-type slot, which is
                        // swapped with the cursor stack.
                        if (clicketInventory != null && clicketInventory.getType() == InventoryType.CHEST && currentItem != null) {
                            playInsertItemSong(player);
                        }
                    }
                    // Picking up goes out of a slot, so only backpack stacks in the player's
                    // inventory and GUI buttons are refused, and no filter or blocked-item check
                    // runs.
                    case PICKUP_ALL, PICKUP_HALF -> {
                        if (clicketInventory == null) return;
                        // While a backpack view is open, a backpack stack in the player's own
                        // inventory cannot be picked up.
                        if (clicketInventory.getType() == InventoryType.PLAYER &&
                                (BackpackManager.getInstance().isBackpackStack(cursorItem) || BackpackManager.getInstance().isBackpackStack(currentItem))) {
                            e.setCancelled(true);
                            Utils.sendMessage(e.getWhoClicked(),
                                    LanguageManager.getInstance().getString("blocked-backpack-insert-message"));
                            return;
                        }
                        if (Utils.isGuiOrPageButtonItem(currentItem) || Utils.isGuiOrPageButtonItem(cursorItem)) {
                            e.setCancelled(true);
                            Page page = holder.gui().getPage(holder.pageIndex());
                            if (page != null)
                                page.handleGuiButtonClick(e);
                            return;
                        }

                        // Taking a stack out of the chest-type top plays the removal sound.
                        if (clicketInventory.getType() == InventoryType.CHEST && currentItem != null) {
                            playRemoveItemSong(player);
                        }
                    }
                    // Shift-clicks move a stack between the top and bottom inventories, so the
                    // clicked inventory decides the direction: from PLAYER means into the
                    // backpack, from CHEST means out of it.
                    case MOVE_TO_OTHER_INVENTORY -> {
                        if (clicketInventory == null) return;
                        // Both operands are currentItem, so only the clicked stack is tested for
                        // being a backpack, in either direction.
                        if (Utils.isBackpackStack(currentItem) || Utils.isBackpackStack(currentItem)) {
                            e.setCancelled(true);
                            Utils.sendMessage(player,
                                    LanguageManager.getInstance().getString("blocked-backpack-insert-message"));
                            return;
                        }
                        // Unlike the other cases, a button here is cancelled without being passed
                        // to the page.
                        if (Utils.isGuiOrPageButtonItem(currentItem) || Utils.isGuiOrPageButtonItem(cursorItem)) {
                            e.setCancelled(true);
                            return;
                        }

                        // Bundles cannot be shift-clicked in either direction, and no message is
                        // sent.
                        if (Utils.stackIsBundle(currentItem) || Utils.stackIsBundle(cursorItem)) {
                            e.setCancelled(true);
                            return;
                        }

                        if (backpackData.getBackpackType() == BackpackType.FILTERED) {
                            if (currentItem == null && cursorItem == null) return;

                            boolean disallowedItem = !backpackData.isAllowedItem(currentItem) && !backpackData.isAllowedItem(cursorItem);
                            boolean disallowedNBT = !backpackData.isAllowedNBT(currentItem) && !backpackData.isAllowedNBT(cursorItem);

                            // The filter applies only when the stack comes from the player's
                            // inventory, since only then does it enter the backpack; both stacks
                            // must fail both rules.
                            if (disallowedNBT && disallowedItem && clicketInventory.getType() == InventoryType.PLAYER) {
                                e.setCancelled(true);
                                Utils.sendMessage(e.getWhoClicked(),
                                        LanguageManager.getInstance().getString("filtered-backpack-item-not-allowed"));
                                return;
                            }
                        }

                        // Blocked items are refused only on the way in; shift-clicking one out of
                        // the backpack is allowed.
                        if (Utils.hasBlockedItem(cursorItem, currentItem)) {
                            if (clicketInventory.getType() == InventoryType.PLAYER) {
                                e.setCancelled(true);
                                Utils.sendMessage(player,
                                        LanguageManager.getInstance().getString("blocked-backpack-insert-message"));
                                return;
                            }
                        }

                        // The return stops the insert-sound check below, so a shift-click plays
                        // exactly one sound.
                        if (clicketInventory.getType() == InventoryType.CHEST && currentItem != null) {
                            playRemoveItemSong(player);
                            return;
                        }

                        if (clicketInventory.getType() == InventoryType.PLAYER && currentItem != null) {
                            playInsertItemSong(player);
                        }
                    }
                    // Actions that change nothing need no checks.
                    case NOTHING -> {
                        return;
                    }
                    // Every other action, such as collecting to the cursor, dropping or cloning,
                    // gets the general button, backpack, filter and blocked-item checks.
                    default -> {
                        if (Utils.isGuiOrPageButtonItem(currentItem) || Utils.isGuiOrPageButtonItem(cursorItem)) {
                            e.setCancelled(true);
                            Page page = holder.gui().getPage(holder.pageIndex());
                            if (page != null)
                                page.handleGuiButtonClick(e);
                            return;
                        }

                        // Both operands are currentItem, so only the clicked stack is tested for
                        // being a backpack.
                        if (Utils.isBackpackStack(currentItem) || Utils.isBackpackStack(currentItem)) {
                            e.setCancelled(true);
                            Utils.sendMessage(player,
                                    LanguageManager.getInstance().getString("blocked-backpack-insert-message"));
                            return;
                        }

                        if (backpackData.getBackpackType() == BackpackType.FILTERED) {
                            if (currentItem == null && cursorItem == null) return;

                            boolean disallowedItem = !backpackData.isAllowedItem(currentItem) && !backpackData.isAllowedItem(cursorItem);
                            boolean disallowedNBT = !backpackData.isAllowedNBT(currentItem) && !backpackData.isAllowedNBT(cursorItem);

                            // A null clicked inventory, as with a click outside the window, is
                            // treated like a non-player inventory, so the filter still applies.
                            if (disallowedNBT && disallowedItem && (clicketInventory == null || clicketInventory.getType() != InventoryType.PLAYER)) {
                                e.setCancelled(true);
                                Utils.sendMessage(e.getWhoClicked(),
                                        LanguageManager.getInstance().getString("filtered-backpack-item-not-allowed"));
                                return;
                            }
                        }

                        // The last check, so no return follows; the event is cancelled and the
                        // handler ends.
                        if (Utils.hasBlockedItem(cursorItem, currentItem)) {
                            e.setCancelled(true);
                            Utils.sendMessage(player,
                                    LanguageManager.getInstance().getString("blocked-backpack-insert-message"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles drags for a backpack view on top; only raw slots below the top inventory size are
     * checked, and a single failing slot can cancel the whole drag.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onItemDrag(InventoryDragEvent e){
        if(e.getView().getTopInventory().getHolder() == null)
            return;

        if(e.getView().getTopInventory().getHolder() instanceof BackpackInventoryHolder holder) {
            BackpackSettings backpackSettings = ((BackpackGUI)holder.gui()).getParent().getBackpackSettings();

            // The drag is left alone when the inventory reported by the event is the player's.
            if(e.getInventory().getType() == InventoryType.PLAYER)
                return;


            ItemStack oldCursorStack = e.getOldCursor();
            ItemStack cursorStack = e.getCursor();
            DragType dragType = e.getType();

            BackpackSettingsData backpackData = backpackSettings.getData();

            // SINGLE is a right-button drag that places one item per slot; any other type, such as
            // EVEN, goes to the else branch.
            if(dragType == DragType.SINGLE){
                Map<Integer, ItemStack> newItems = e.getNewItems();
                // With no new items, the first raw slot decides; raw slots count the top inventory
                // first, so with a size of 27, slots 0 to 26 are the backpack and slot 30 returns
                // here.
                if(newItems.isEmpty()){
                    int rawSlot = e.getRawSlots().iterator().next();
                    if(rawSlot > e.getInventory().getSize() - 1)
                        return;
                    //FILTER
                    if(backpackSettings.getData().getBackpackType() == BackpackType.FILTERED){
                        // Both the old and new cursor stacks must fail a rule for the flag to be
                        // set, as in the place case.
                        boolean disallowedItem = !backpackData.isAllowedItem(oldCursorStack) && !backpackData.isAllowedItem(cursorStack);
                        boolean disallowedNBT = !backpackData.isAllowedNBT(oldCursorStack) && !backpackData.isAllowedNBT(cursorStack);
                        if(disallowedNBT && disallowedItem) {
                            e.setCancelled(true);
                            return;
                        }
                    }
                    if(Utils.hasBlockedItem(oldCursorStack, cursorStack)){
                        e.setCancelled(true);
                        return;
                    }
                    playInsertItemSong((Player)e.getWhoClicked());
                }else {
                    // res counts the top-inventory slots that pass; a filter failure cancels and
                    // stops the loop, while a blocked item cancels the event but the loop goes on
                    // through the other slots.
                    int res = 0;
                    for(Map.Entry<Integer, ItemStack> newItem: newItems.entrySet()){
                        int rawSlot = newItem.getKey();
                        // Slots beyond the top inventory are in the player's inventory and are
                        // skipped.
                        if(rawSlot > e.getInventory().getSize() - 1)
                            continue;
                        if(backpackSettings.getData().getBackpackType() == BackpackType.FILTERED){
                            boolean disallowedItem = !backpackData.isAllowedItem(newItem.getValue());
                            boolean disallowedNBT = !backpackData.isAllowedNBT(newItem.getValue());
                            if (disallowedItem && disallowedNBT) {
                                e.setCancelled(true);
                                return;
                            }
                        }

                        if (Utils.isBlockedItem(newItem.getValue())) {
                            e.setCancelled(true);
                            continue;
                        }
                        res++;
                    }

                    if(res > 0)
                        playInsertItemSong((Player)e.getWhoClicked());
                }
            }
            else {
                // For other drag types the same old cursor stack is checked once for each
                // top-inventory slot, so every pass gets the same result and res ends as either
                // zero or the number of top slots.
                int res = 0;
                for(int rawSlot : e.getRawSlots()) {
                    if(rawSlot > e.getInventory().getSize() - 1)
                        continue;
                    if(backpackSettings.getData().getBackpackType() == BackpackType.FILTERED){
                        boolean disallowedItem = !backpackData.isAllowedItem(oldCursorStack);
                        boolean disallowedNBT = !backpackData.isAllowedNBT(oldCursorStack);
                        if(disallowedNBT && disallowedItem){
                            e.setCancelled(true);
                            return;
                        }
                    }

                    if (Utils.isBlockedItem(oldCursorStack)) {
                        e.setCancelled(true);
                        continue;
                    }
                    res++;
                }

                if(res > 0)
                    playInsertItemSong((Player)e.getWhoClicked());
            }
        }
    }

    /**
     * Fires BackpackCloseEvent when a backpack view closes, unless the server is shutting down or
     * the player still has a backpack inventory open.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBackpackInventoryClose(InventoryCloseEvent e) {
        if(e.getInventory().getHolder() instanceof BackpackInventoryHolder bpInventoryHolder) {

            // During shutdown the close is only logged, and the manager is never asked about open
            // inventories.
            if(BackpackPlus.getInstance().isServerShutdown()) {
                Utils.debugLogToConsole("Server is in shutdown process onBackpackInventoryClose is skipped");
                return;
            }

            // The callback value is cast to Boolean; true means a backpack inventory is still open
            // for the player, so no close event is fired.
            BackpackManager.getInstance().playerHasOpenBackpackInventory(((Player) e.getPlayer()), callback -> {
                if ((Boolean) callback) return;

                // The backpack is looked up by the UUID stored in the holder; if it is no longer
                // in the manager's map, nothing is fired.
                Backpack backpack = BackpackManager.getInstance()
                        .getBackpackFromMap(bpInventoryHolder.backpackUniqueId());

                if(backpack == null)
                    return;

                BackpackCloseEvent event = new BackpackCloseEvent(backpack, ((Player) e.getPlayer()).getPlayer());
                Bukkit.getPluginManager().callEvent(event);
            });
        }
    }

    //Potrzebne do debugowania co users mogą robić z tymi invami
    private void logEventInfo(InventoryClickEvent e){
        Logger logger = BackpackPlus.getInstance().getLogger();

        logger.info("\n");
        logger.info("[InventoryClickEvent] Action: " + e.getAction().name());
        logger.info("[InventoryClickEvent] Click: " + e.getClick().name());
        logger.info("[InventoryClickEvent] CurrentItem: " + (e.getCurrentItem() != null ? e.getCurrentItem().getType().name() : "AIR"));
        logger.info("[InventoryClickEvent] CursorItem: " + (e.getCursor() != null ? e.getCursor().getType().name() : "AIR"));
        logger.info("[InventoryClickEvent] Result: " + e.getResult().name());

        // The hotbar line is written only for button indexes 1 to 8; both -1 and 0 skip it.
        if(e.getHotbarButton() != -1 && e.getHotbarButton() > 0 && e.getHotbarButton() < 9)
            logger.info("[InventoryClickEvent] HotBarButton: " + e.getHotbarButton() + " Item Name: " +
                    (e.getWhoClicked().getInventory().getItem(e.getHotbarButton()) == null ? "Empty" : e.getWhoClicked().getInventory().getItem(e.getHotbarButton()).getType().name()));

        // Slot and raw-slot items are read only when a clicked inventory exists, because a click
        // outside the window has none.
        if(e.getClickedInventory() != null) {
            ItemStack clicked = e.getClickedInventory().getItem(e.getSlot());
            logger.info("[InventoryClickEvent] Slot: " + e.getSlot() + " Item Name: " + (clicked != null ? clicked.getType().name() : "Empty") );
            ItemStack rawSlotStack = e.getView().getItem(e.getRawSlot());
            logger.info("[InventoryClickEvent] Raw Slot: " +  e.getRawSlot() + " Item Name: " + (rawSlotStack != null ? rawSlotStack.getType().name() : "Empty"));
        }

        logger.info("[InventoryClickEvent] SlotType: " + e.getSlotType().name());
        logger.info("[InventoryClickEvent] Clicked Inventory: " + (e.getClickedInventory() != null ? e.getClickedInventory().getType().name() : "Null") );
        logger.info("[InventoryClickEvent] Inventory: " + e.getInventory().getType().name());
        logger.info("\n");
    }

    /**
     * Treats null as allowed, and otherwise counts a stack as blocked when it is on the manager's
     * blocked list, is a GUI or page button, is a backpack, or is a bundle, checked in that order.
     */
    private boolean isBlockedItem(ItemStack item){
        if(item == null) return false;
        if(BackpackManager.getInstance().isBlocked(item)) return true;
        if(Utils.isGuiOrPageButtonItem(item)) return true;
        if(BackpackManager.getInstance().isBackpackStack(item)) return true;
        return item.getType() == Material.BUNDLE;
    }

    /**
     * Controlled by the global sound setting; each call makes new Random objects and draws a
     * volume from [0.7, 2) and a pitch from [0, 0.7), bounds exclusive, so repeated inserts sound
     * slightly different.
     */
    private void playInsertItemSong(Player player){
        if(!Settings.PLAY_SONG_WHEN_ITEM_MOVED_IN_BACKPACK) return;

        float volume = new Random().nextFloat(0.7f, 2f);
        float pitch = new Random().nextFloat(0f, 0.7f);

        player.playSound(player, Sound.ITEM_BUNDLE_INSERT, volume, pitch);
    }

    /**
     * Same as the insert sound but with the bundle remove-one sound and a narrower pitch range of
     * [0, 0.5).
     */
    private void playRemoveItemSong(Player player){
        if(!Settings.PLAY_SONG_WHEN_ITEM_MOVED_IN_BACKPACK) return;

        float volume = new Random().nextFloat(0.7f, 2f);
        float pitch = new Random().nextFloat(0f, 0.5f);

        player.playSound(player, Sound.ITEM_BUNDLE_REMOVE_ONE, volume, pitch);
    }
}
