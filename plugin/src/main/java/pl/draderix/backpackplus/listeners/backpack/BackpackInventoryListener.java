/*
 * Enforces backpack rules on inventory clicks, drags and closes: it keeps backpack stacks out of
 * backpack GUIs and out of bundles, applies the filtered-backpack and blocked-item rules, and
 * passes GUI button clicks to the open page. onInventoryClick first denies bundle actions that
 * pair a backpack stack with a bundle in any view. It then hands every click in a view whose top
 * inventory has a BackpackInventoryHolder to onBackpackInventoryClick, which branches on the
 * InventoryAction and runs handleBlockedItems on the stack that would enter the backpack. A denial
 * always cancels the event and sets its result to DENY, and often sends a language message.
 * onItemDrag applies similar checks to dragged slots in the top inventory, and the close handler
 * waits one tick before firing BackpackCloseEvent.
 */
package pl.draderix.backpackplus.listeners.backpack;

import java.util.ArrayList;
import java.util.List;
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
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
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
 * The class has no fields, so every decision is made from the event and from shared singletons
 * such as BackpackManager.getInstance(), Settings and Utils. Bukkit only calls the handlers after
 * an instance is registered as a Listener.
 */
public class BackpackInventoryListener implements Listener {
    /**
     * HIGH priority runs after LOW and NORMAL handlers and before HIGHEST and MONITOR ones.
     * Earlier handlers may already have cancelled the event, which is why the sound checks read
     * isCancelled(). Later handlers can still undo a cancellation made here.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent e) {
        ClickType clickType = e.getClick();
        Player player = (Player) e.getWhoClicked();
        UUID playerUUID = player.getUniqueId();
        Inventory inventoryClicked = e.getClickedInventory();
        InventoryView view = e.getView();
        InventoryAction action = e.getAction();
        InventoryType.SlotType slotType = e.getSlotType();
        ItemStack pickupItem = e.getCurrentItem();
        ItemStack cursorItem = e.getCursor();

        // isOnBackpack describes the cursor stack and pickupIsBackpack describes the stack in the
        // clicked slot. The bundle flags below use the same cursor and slot split.
        boolean isOnBackpack = BackpackManager.getInstance().isBackpackStack(cursorItem);
        boolean pickupIsBackpack = BackpackManager.getInstance().isBackpackStack(pickupItem);
        // Any material whose name contains BUNDLE counts, so dyed bundles are caught here.
        // isBlockedItem uses the same name test.
        boolean isOnBundle = cursorItem != null && cursorItem.getType().name().contains("BUNDLE");
        boolean pickupIsBundle = pickupItem != null && pickupItem.getType().name().contains("BUNDLE");

        // Block bundle actions that combine a backpack with a bundle
        if(action.name().equals("PICKUP_ALL_INTO_BUNDLE")) {
            // Only LEFT clicks are denied here. For PICKUP_ALL_INTO_BUNDLE this covers two cases:
            // a backpack in the slot with a bundle on the cursor, or a backpack on the cursor with
            // a bundle in the slot. Either way the backpack would end up inside the bundle, so the
            // click stops before any holder check.
            if(clickType == ClickType.LEFT) {
                if(pickupIsBackpack && isOnBundle) {
                    e.setCancelled(true);
                    e.setResult(Event.Result.DENY);
                    return;
                } else if(isOnBackpack && pickupIsBundle) {
                    e.setCancelled(true);
                    e.setResult(Event.Result.DENY);
                    return;
                }
            }
        } else if(action.name().equals("PLACE_ALL_INTO_BUNDLE")) {
            // For PLACE_ALL_INTO_BUNDLE, a left click with a backpack on the cursor over a bundle
            // in the slot is denied.
            if(clickType == ClickType.LEFT) {
                if(pickupItem != null && pickupItem.getType().name().contains("BUNDLE") && isOnBackpack) {
                    e.setCancelled(true);
                    e.setResult(Event.Result.DENY);
                    return;
                }
            }
        }

        // e.getInventory() is the view's top inventory. When it has no holder, none of the checks
        // below run, although the bundle denials above have already been applied.
        if(e.getInventory().getHolder() == null) return;

        // Every click in a backpack GUI view goes to onBackpackInventoryClick, including clicks in
        // the player's own inventory shown below the GUI. That method tells the two apart through
        // getClickedInventory().
        if(e.getInventory().getHolder() instanceof BackpackInventoryHolder holder) {
            onBackpackInventoryClick(e, holder);
        } else if(isOnBundle) {
            if(!pickupIsBackpack) return;
            if (action != InventoryAction.PLACE_ALL && !(clickType == ClickType.RIGHT && action == InventoryAction.SWAP_WITH_CURSOR)) {
                if(clickType == ClickType.CREATIVE) return;
                e.setCancelled(true);
                e.setResult(Event.Result.DENY);
            }
        } else if(pickupIsBundle) {
            // This is the reverse pairing: a bundle in the slot and a backpack on the cursor. Only
            // a LEFT click is denied; right clicks and other click types pass.
            if(!isOnBackpack) return;
            if(clickType != ClickType.LEFT) return;
            e.setCancelled(true);
            e.setResult(Event.Result.DENY);
        }
    }

    /**
     * Gets the backpack's settings from the holder's GUI. The cast needs holder.gui() to be a
     * BackpackGUI; any other type makes it throw ClassCastException. The method first applies the
     * hand-slot denials, then the bundle action names, then a switch on the action. Each branch
     * returns right after its first denial or GUI-button hand-off, so checks placed further down a
     * branch only see clicks that passed the earlier ones.
     */
    private void onBackpackInventoryClick(InventoryClickEvent e, BackpackInventoryHolder holder) {
        ClickType clickType = e.getClick();
        Player player = (Player) e.getWhoClicked();
        Inventory inventoryClicked = e.getClickedInventory();
        InventoryAction action = e.getAction();
        int clickedSlot = e.getSlot();
        ItemStack pickupItem = e.getCurrentItem();
        ItemStack cursorItem = e.getCursor();

        boolean isOnBackpack = BackpackManager.getInstance().isBackpackStack(cursorItem);
        boolean pickupIsBackpack = BackpackManager.getInstance().isBackpackStack(pickupItem);
        // backpackData is read once here and supplies the FILTERED type and the allow-lists that
        // handleBlockedItems checks.
        BackpackSettings backpackSettings = ((BackpackGUI) holder.gui()).getParent().getBackpackSettings();
        BackpackSettingsData backpackData = backpackSettings.getData();

        ItemStack mainHandItem = player.getInventory().getItemInMainHand();
        ItemStack offHandItem = player.getInventory().getItemInOffHand();
        int heldSlot = player.getInventory().getHeldItemSlot();
        boolean hasBackpackInMainHand = BackpackManager.getInstance().isBackpackStack(mainHandItem);
        boolean hasBackpackInOffHand = BackpackManager.getInstance().isBackpackStack(offHandItem);
        // clickedSlot is the index within the clicked inventory, so a player-inventory slot equal
        // to the held hotbar slot (0 to 8) means the click hit the main-hand item. For example,
        // with held slot 3, a click on player slot 3 sets clickMainHand, while a click on
        // top-inventory slot 3 does not.
        boolean clickMainHand = heldSlot == clickedSlot && inventoryClicked != null && inventoryClicked.getType() == InventoryType.PLAYER;
        // In the player inventory's indexing, slot 40 is the off-hand slot.
        boolean clickOffHand = clickedSlot == 40 && inventoryClicked != null && inventoryClicked.getType() == InventoryType.PLAYER;

        //prevent adding backpack to backpack from main or off hand
        if((clickMainHand && hasBackpackInMainHand) || (clickOffHand && hasBackpackInOffHand)) {
            // Every action on a hand slot that holds a backpack stack is denied, not only placing
            // it. This also stops picking up, swapping or dropping that stack while this GUI is
            // open.
            e.setResult(Event.Result.DENY);
            e.setCancelled(true);
            LanguageManager.sendMessage(player, "blocked-backpack-insert-message");
            return;
        }

        //block clicking a hand slot while both hands hold backpacks
        if(hasBackpackInMainHand && hasBackpackInOffHand) {
            if(clickMainHand || clickOffHand) {
                e.setResult(Event.Result.DENY);
                e.setCancelled(true);
                LanguageManager.sendMessage(player, "blocked-backpack-insert-message");
                return;
            }
        }

        // PLACE_FROM_BUNDLE checks every item that would leave the cursor bundle into a slot of
        // the backpack.
        if(action.name().equals("PLACE_FROM_BUNDLE")) {
            //It makes no sense to check inventory below, if item is moved to same inventory or from backpack
            if(inventoryClicked != null && inventoryClicked.getType() == InventoryType.PLAYER) return;
            // Additionally check if the click is actually on backpack inventory
            int slot = e.getSlot();
            // The player-inventory case has already returned, so the slot is in the top inventory.
            // The range test checks it against the top size; in a 54-slot GUI, slots 0 to 53 pass.
            if(slot >= 0 && slot < e.getView().getTopInventory().getSize()) {
                if(cursorItem != null && cursorItem.getType().name().contains("BUNDLE")) {
                    // The loop does not stop at the first denial. Once the event is cancelled it
                    // stays cancelled, but on a filtered backpack each refused item sends its own
                    // message.
                    List<ItemStack> bundleContents = getBundleContents(cursorItem);

                    // Check each item inside the bundle
                    for(ItemStack bundleItem : bundleContents) {
                        if(bundleItem != null) {
                            handleBlockedItems(e, backpackData, bundleItem);
                        }
                    }
                }
            }
        } else if(action.name().equals("PLACE_ALL_INTO_BUNDLE")) {
            //It makes no sense to check inventory below, if item is moved to same inventory or from backpack
            if(inventoryClicked != null && inventoryClicked.getType() == InventoryType.PLAYER) return;
            if(cursorItem == null) return;

            // This is the local isBlockedItem, which also refuses bundles, backpack stacks and GUI
            // items. So any bundle on the cursor is denied here, whatever
            // Settings.ALLOW_BUNDLES_IN_BACKPACKS says.
            if(isBlockedItem(cursorItem)) {
                e.setResult(Event.Result.DENY);
                e.setCancelled(true);
                return;
            }
        } else if(action.name().equals("PICKUP_ALL_INTO_BUNDLE")) {
            //It makes no sense to check inventory below, if item is moved to same inventory or from backpack
            if(inventoryClicked != null && inventoryClicked.getType() == InventoryType.PLAYER) return;

            if(Utils.isBackpackStack(pickupItem)) {
                e.setResult(Event.Result.DENY);
                e.setCancelled(true);
                return;
            }
        } else if(action.name().equals("PICKUP_FROM_BUNDLE")) return;

        switch(action) {
            // A swap puts the cursor stack into the clicked slot. The checks therefore run in this
            // order: a backpack on the cursor, then GUI items, then the filters applied to the
            // cursor stack.
            case SWAP_WITH_CURSOR -> {
                //It makes no sense to check inventory below, if item is moved to same inventory or from backpack
                if(inventoryClicked != null && inventoryClicked.getType() == InventoryType.PLAYER) return;

                if(isOnBackpack) {
                    e.setResult(Event.Result.DENY);
                    e.setCancelled(true);
                    LanguageManager.sendMessage(player, "blocked-backpack-insert-message");
                    return;
                }

                //prevent gui items
                if(Utils.isGuiOrPageButtonItem(pickupItem) || Utils.isGuiOrPageButtonItem(cursorItem)) {
                    // The event is cancelled before the page sees it, so the button item stays in
                    // place. If getPage returns null, the click stays cancelled and nothing else
                    // happens.
                    e.setCancelled(true);
                    Page page = holder.gui().getPage(holder.pageIndex());
                    if(page != null) {
                        page.handleGuiButtonClick(e);
                    }
                    return;
                }

                handleBlockedItems(e, backpackData, cursorItem);
            }
            // These cases neither deny nor filter, because taking an item out never adds anything
            // to the backpack. GUI buttons go to the page, which decides whether to cancel. A
            // pickup from the top plays the remove sound unless the event was already cancelled,
            // and a pickup from the player's inventory does nothing.
            case PICKUP_ALL, PICKUP_HALF, PICKUP_ONE, PICKUP_SOME -> {
                // prevent taking gui item
                if(Utils.isGuiOrPageButtonItem(pickupItem)) {
                    Page page = holder.gui().getPage(holder.pageIndex());
                    if(page != null) {
                        page.handleGuiButtonClick(e);
                    }
                    return;
                } else if(inventoryClicked != null && inventoryClicked.getType() != InventoryType.PLAYER) {
                    if(!e.isCancelled()) playRemoveItemSong((Player) e.getWhoClicked());
                    return;
                }
            }
            case HOTBAR_SWAP, HOTBAR_MOVE_AND_READD -> {
                // With NUMBER_KEY, e.getHotbarButton() gives the hotbar index 0 to 8 whose item
                // trades places with the clicked slot.
                if(clickType == ClickType.NUMBER_KEY) {
                    int hotbarButton = e.getHotbarButton();
                    ItemStack itemOnHotbar = player.getInventory().getItem(e.getHotbarButton());
                    // prevent clicking item with slot action on gui item
                    if(Utils.isGuiOrPageButtonItem(pickupItem)) {
                        e.setResult(Event.Result.DENY);
                        e.setCancelled(true);
                        return;
                    }
                    // block putting item on the hotbar into the backpack
                    if(BackpackManager.getInstance().isBackpackStack(itemOnHotbar)) {
                        // A backpack on the pressed hotbar key would move into the backpack slot,
                        // so it is denied only when the clicked inventory is the backpack GUI.
                        if(inventoryClicked != null && inventoryClicked.getHolder() instanceof BackpackInventoryHolder){
                            e.setResult(Event.Result.DENY);
                            e.setCancelled(true);
                            LanguageManager.sendMessage(player, "blocked-backpack-insert-message");
                            return;
                        }
                    }
                    // block replacing item on the same hand
                    if(hotbarButton == heldSlot && BackpackManager.getInstance().isBackpackStack(itemOnHotbar)) {
                        e.setResult(Event.Result.DENY);
                        e.setCancelled(true);
                        LanguageManager.sendMessage(player, "blocked-backpack-insert-message");
                        return;
                    }

                    // Swaps inside the player's own inventory skip the item filters because
                    // nothing enters the backpack.
                    if(inventoryClicked != null && inventoryClicked.getType() == InventoryType.PLAYER) return;

                    // Here the hotbar stack is the one entering the backpack, so it is the stack
                    // that gets filtered.
                    handleBlockedItems(e, backpackData, itemOnHotbar);
                } else if(clickType == ClickType.SWAP_OFFHAND) {
                    ItemStack itemOnOffHand = player.getInventory().getItemInOffHand();
                    // prevent clicking item with slot action on gui item
                    if(Utils.isGuiOrPageButtonItem(pickupItem)) {
                        e.setResult(Event.Result.DENY);
                        e.setCancelled(true);
                    }

                    // block swapping a backpack with the off hand
                    if(pickupIsBackpack || BackpackManager.getInstance().isBackpackStack(itemOnOffHand)) {
                        e.setResult(Event.Result.DENY);
                        e.setCancelled(true);
                        LanguageManager.sendMessage(player, "blocked-backpack-insert-message");
                        return;
                    }
                    if(inventoryClicked != null && inventoryClicked.getType() == InventoryType.PLAYER) return;

                    handleBlockedItems(e, backpackData, itemOnOffHand);
                }
            }
            case PLACE_ALL, PLACE_ONE -> {
                //It makes no sense to check inventory below, if item is moved to same inventory or from backpack
                if(inventoryClicked != null && inventoryClicked.getType() == InventoryType.PLAYER) return;

                // prevent placing gui item
                if(Utils.isGuiOrPageButtonItem(cursorItem)) {
                    Page page = holder.gui().getPage(holder.pageIndex());
                    if(page != null) {
                        page.handleGuiButtonClick(e);
                    }
                    return;
                }

                // Block putting backpack inside backpack
                if(isOnBackpack) {
                    e.setResult(Event.Result.DENY);
                    e.setCancelled(true);
                    LanguageManager.sendMessage(player, "blocked-backpack-insert-message");
                    return;
                }

                // Block items based on backpack type (filtered/normal)
                if(inventoryClicked == null || inventoryClicked.getType() != InventoryType.PLAYER) {
                    handleBlockedItems(e, backpackData, cursorItem);
                }
                // The insert sound only plays when no check here or earlier cancelled the place.
                if(!e.isCancelled()) playInsertItemSong((Player) e.getWhoClicked());
            }
            // A shift-click from the top moves a stack out of the backpack, and a shift-click from
            // the player inventory moves one in. A backpack stack is denied in both directions.
            case MOVE_TO_OTHER_INVENTORY, CLONE_STACK -> {
                // Prevent moving gui item
                if(Utils.isGuiOrPageButtonItem(pickupItem)) {
                    Page page = holder.gui().getPage(holder.pageIndex());
                    if(page != null) {
                        page.handleGuiButtonClick(e);
                    }
                    return;
                }

                // Block moving a backpack item
                if(pickupIsBackpack) {
                    e.setResult(Event.Result.DENY);
                    e.setCancelled(true);
                    LanguageManager.sendMessage(player, "blocked-backpack-insert-message");
                    return;
                }

                // Handle blocked items - check pickup item
                if (inventoryClicked != null && inventoryClicked.getType() == InventoryType.PLAYER) {
                    handleBlockedItems(e, backpackData, pickupItem);
                }

                // The sound follows the direction: a move from the top plays the remove sound, and
                // a move from the player side, or a null clicked inventory, plays the insert
                // sound.
                if (!e.isCancelled()) {
                    if (inventoryClicked != null && inventoryClicked.getType() != InventoryType.PLAYER) {
                        playRemoveItemSong((Player) e.getWhoClicked());
                    } else {
                        playInsertItemSong((Player) e.getWhoClicked());
                    }
                }
            }
            case NOTHING -> {}
            case DROP_ONE_CURSOR, DROP_ALL_CURSOR, DROP_ALL_SLOT, DROP_ONE_SLOT -> {
                // It makes no sense to check inventory below, if item is moved to same inventory or from backpack
                if (inventoryClicked != null && !(inventoryClicked.getHolder() instanceof BackpackInventoryHolder)) return;

                // Prevent dropping gui item
                if (Utils.isGuiOrPageButtonItem(pickupItem)) {
                    Page page = holder.gui().getPage(holder.pageIndex());
                    if (page != null) {
                        page.handleGuiButtonClick(e);
                    }
                    return;
                }

                // Block dropping backpack items
                if (pickupIsBackpack) {
                    e.setResult(Event.Result.DENY);
                    e.setCancelled(true);
                    LanguageManager.sendMessage(player, "blocked-backpack-insert-message");
                    return;
                }

                // Handle blocked items - check pickup item
                if (inventoryClicked != null && inventoryClicked.getType() == InventoryType.PLAYER) {
                    handleBlockedItems(e, backpackData, pickupItem);
                }

                if (!e.isCancelled()) {
                    if (inventoryClicked != null && inventoryClicked.getType() != InventoryType.PLAYER) {
                        playRemoveItemSong((Player) e.getWhoClicked());
                    } else {
                        playInsertItemSong((Player) e.getWhoClicked());
                    }
                }
            }
            // A double-click gathers matching stacks onto the cursor, so a backpack on the cursor
            // would pull items out of both inventories. That case is denied.
            case COLLECT_TO_CURSOR -> {
                // Block collecting items to cursor if it's a backpack
                if (isOnBackpack) {
                    e.setResult(Event.Result.DENY);
                    e.setCancelled(true);
                    LanguageManager.sendMessage(player, "blocked-backpack-insert-message");
                    return;
                }

                // Play appropriate sound based on inventory
                if (inventoryClicked != null) {
                    // The sound depends only on which inventory was clicked: the player inventory
                    // plays remove, and a backpack GUI plays insert.
                    if (inventoryClicked.getType() == InventoryType.PLAYER) {
                        if(!e.isCancelled()) playRemoveItemSong((Player) e.getWhoClicked());
                    } else if (inventoryClicked.getHolder() != null &&
                            inventoryClicked.getHolder() instanceof BackpackInventoryHolder) {
                        if(!e.isCancelled()) playInsertItemSong((Player) e.getWhoClicked());
                    }
                }
            }
            // Any action not listed above gets the same handling as a shift-click move: GUI items
            // go to the page, backpack stacks are denied, and a stack from the player inventory is
            // filtered.
            default -> {
                // Prevent moving gui item
                if (Utils.isGuiOrPageButtonItem(pickupItem)) {
                    Page page = holder.gui().getPage(holder.pageIndex());
                    if (page != null) {
                        page.handleGuiButtonClick(e);
                    }
                    return;
                }

                // Block moving a backpack item
                if (pickupIsBackpack) {
                    e.setResult(Event.Result.DENY);
                    e.setCancelled(true);
                    LanguageManager.sendMessage(player, "blocked-backpack-insert-message");
                    return;
                }

                if(inventoryClicked != null && inventoryClicked.getType() == InventoryType.PLAYER) {
                    handleBlockedItems(e, backpackData, pickupItem);
                }

                if (!e.isCancelled()) {
                    if (inventoryClicked != null && inventoryClicked.getType() != InventoryType.PLAYER) {
                        playRemoveItemSong((Player) e.getWhoClicked());
                    } else {
                        playInsertItemSong((Player) e.getWhoClicked());
                    }
                }
            }
        }
    }

    /**
     * Block items based on backpack type and settings
     */
    private void handleBlockedItems(InventoryClickEvent e, BackpackSettingsData backpackData, ItemStack checkStack) {
        if (checkStack == null) return;

        // With bundles allowed, a bundle is still refused if any item inside it fails the local
        // isBlockedItem. That includes a nested bundle, a backpack stack or a GUI item. After the
        // contents pass, the bundle itself goes on to the filtered and blocked checks.
        if(checkStack.getType().name().contains("BUNDLE")) {
            if(!Settings.ALLOW_BUNDLES_IN_BACKPACKS) {
                e.setCancelled(true);
                e.setResult(Event.Result.DENY);
                return;
            }

            // Check if bundle contains blocked items
            List<ItemStack> bundleContents = getBundleContents(checkStack);
            if(!bundleContents.isEmpty()) {
                for(ItemStack stack : bundleContents) {
                    if (isBlockedItem(stack)) {
                        e.setCancelled(true);
                        e.setResult(Event.Result.DENY);
                        return;
                    }
                }
            }
        }

        // A filtered backpack needs both isAllowedItem and isAllowedNBT to accept the stack. If
        // the type is allowed but the NBT is not, the stack is still refused with the filtered
        // message.
        boolean isFilteredBp = backpackData.getBackpackType() == BackpackType.FILTERED;
        if(isFilteredBp) {
            boolean itemNotAllowed = !backpackData.isAllowedItem(checkStack);
            boolean nbtNotAllowed = !backpackData.isAllowedNBT(checkStack);
            if (nbtNotAllowed || itemNotAllowed) {
                e.setCancelled(true);
                e.setResult(Event.Result.DENY);
                LanguageManager.sendMessage((Player) e.getWhoClicked(), "filtered-backpack-item-not-allowed");
                return;
            }
        }

        if(Utils.isBlockedItem(checkStack)) {
            e.setCancelled(true);
            e.setResult(Event.Result.DENY);
            return;
        }
    }

    /**
     * Drags spread one cursor stack over several slots. The click handler never sees these moves,
     * so the backpack, filter and blocked-item checks are repeated here for each slot that
     * receives items.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onItemDrag(InventoryDragEvent e) {
        // A view whose top inventory has no holder is skipped. A top inventory of type PLAYER is
        // skipped on the next line too.
        if(e.getView().getTopInventory().getHolder() == null) return;
        if(e.getInventory().getType() == InventoryType.PLAYER) return;

        ItemStack oldCursor = e.getOldCursor();
        ItemStack newCursor = e.getCursor();
        DragType dragType = e.getType();
        Inventory inventory = e.getView().getTopInventory();
        InventoryType invType = inventory.getType();

        // The checks apply to backpack GUIs, and also to containers whose type is in
        // BLOCKED_CONTAINERS while BLOCK_BACKPACK_INSERT_CONTAINERS is on. For those containers
        // backpackSettings stays null, so only the filtered check is skipped; backpack stacks and
        // blocked items are still denied.
        if((Settings.BLOCKED_CONTAINERS.contains(invType) && Settings.BLOCK_BACKPACK_INSERT_CONTAINERS)
            || inventory.getHolder() instanceof BackpackInventoryHolder) {
            InventoryHolder holder = inventory.getHolder();
            BackpackInventoryHolder backpackInventoryHolder = null;
            BackpackSettings backpackSettings = null;
            BackpackSettingsData backpackData = null;
            if(holder instanceof BackpackInventoryHolder) {
                backpackInventoryHolder = (BackpackInventoryHolder) holder;
                backpackSettings = ((BackpackGUI) backpackInventoryHolder.gui()).getParent().getBackpackSettings();
                backpackData = backpackSettings.getData();
            }

            // Check each affected slot's new items
            Map<Integer, ItemStack> newItems = e.getNewItems();
            // getNewItems is keyed by raw view slot, and raw slots below the top size belong to
            // the top inventory. In a 27-slot chest, raw slot 26 is checked while raw slot 27, the
            // first player slot, is ignored.
            for(Map.Entry<Integer, ItemStack> entry : newItems.entrySet()) {
                int slot = entry.getKey();
                ItemStack item = entry.getValue();

                //only slots in the top inventory are checked
                if(slot < e.getView().getTopInventory().getSize()) {
                    if(BackpackManager.getInstance().isBackpackStack(item)) {
                        e.setCancelled(true);
                        e.setResult(Event.Result.DENY);
                        return;
                    }

                    if(backpackSettings != null) {
                        // Filter filtered items
                        if(backpackData.getBackpackType() == BackpackType.FILTERED) {
                            boolean itemNotAllowed = !backpackData.isAllowedItem(item);
                            boolean nbtNotAllowed = !backpackData.isAllowedNBT(item);
                            if (nbtNotAllowed || itemNotAllowed) {
                                e.setCancelled(true);
                                e.setResult(Event.Result.DENY);
                                return;
                            }
                        }
                    }

                    // Block blocked items
                    if(Utils.isBlockedItem(item)) {
                        e.setCancelled(true);
                        e.setResult(Event.Result.DENY);
                        return;
                    }

                    // Check the cursor stacks for blocked items
                    if(Utils.hasBlockedItem(oldCursor, newCursor)) {
                        e.setCancelled(true);
                        e.setResult(Event.Result.DENY);
                        return;
                    }

                    // Play sound if allowed
                    if(!e.isCancelled()) playInsertItemSong((Player) e.getWhoClicked());
                }
            }
        }
    }

    /**
     * Closing the backpack window fires BackpackCloseEvent, but only once no backpack GUI is open
     * any more.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBackpackInventoryClose(InventoryCloseEvent e) {
        if(e.getInventory().getHolder() instanceof BackpackInventoryHolder bpHolder) {
            Player player = (Player) e.getPlayer();

            // Schedule for the next tick
            BackpackPlus.getInstance().getFoliaLib().getScheduler().runAtEntityLater(player, t -> {
                // A player who logged out during the delay gets no close event.
                if (!player.isOnline()) return;

                // Check if any Backpack GUI is open
                boolean backpackOpen = false;

                // The backpack that was closed comes from bpHolder, captured when the event fired.
                // The hand stack is read at run time, one tick later.
                InventoryView open = player.getOpenInventory();
                if (open != null && open.getTopInventory() != null) {
                    InventoryHolder h = open.getTopInventory().getHolder();
                    if (h instanceof BackpackInventoryHolder) {
                        backpackOpen = true;
                    }
                }

                // If a backpack GUI is still open, skip
                if (backpackOpen) return;

                // Otherwise, the player really closed the backpack window
                BackpackCloseEvent event = new BackpackCloseEvent(
                        bpHolder.backpack(),
                        player,
                        getBackpackFromHands(player)
                );

                Bukkit.getPluginManager().callEvent(event);
            }, 1L);
        }
    }

    /**
     * Returns the main-hand stack if isBackpackStack and backpackIsUsed both accept it, otherwise
     * the off-hand stack under the same test, otherwise null. The main hand wins when both hands
     * qualify.
     */
    private ItemStack getBackpackFromHands(Player player) {
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();

        // Check if player has backpack in main hand
        if (BackpackManager.getInstance().isBackpackStack(mainHand) &&
                BackpackManager.getInstance().backpackIsUsed(mainHand)) {
            return mainHand;
        }

        // Check if player has backpack in off hand
        if (BackpackManager.getInstance().isBackpackStack(offHand) &&
                BackpackManager.getInstance().backpackIsUsed(offHand)) {
            return offHand;
        }

        return null;
    }

    /**
     * Writes one line per property of a click event to the plugin logger: the action, the player,
     * both slot indexes, the current and cursor items, the hotbar item, the inventories and the
     * view. Null or AIR stacks are printed as empty.
     */
    public static void logEventInfo(InventoryClickEvent event) {
        Logger logger = BackpackPlus.getInstance().getLogger();

        logger.info("==================== InventoryClickEvent Debug ====================");

        // Basic Event Properties
        logger.info("[Event] Action: " + event.getAction().name());
        logger.info("[Event] Click Type: " + event.getClick().name());
        logger.info("[Event] Result: " + event.getResult().name());
        logger.info("[Event] Cancelled: " + event.isCancelled());
        logger.info("[Event] Slot Type: " + event.getSlotType().name());

        // Player Information
        Player player = (Player) event.getWhoClicked();
        logger.info("[Player] Name: " + player.getName());
        logger.info("[Player] UUID: " + player.getUniqueId());
        logger.info("[Player] Game Mode: " + player.getGameMode().name());
        logger.info("[Player] Sneaking: " + player.isSneaking());

        // Slot Information
        logger.info("[Slot] Clicked Slot: " + event.getSlot());
        logger.info("[Slot] Raw Slot: " + event.getRawSlot());

        // Current Item Information
        ItemStack currentItem = event.getCurrentItem();
        if (currentItem != null && currentItem.getType() != Material.AIR) {
            logger.info("[CurrentItem] Type: " + currentItem.getType().name());
            logger.info("[CurrentItem] Amount: " + currentItem.getAmount());
            logger.info("[CurrentItem] Has Meta: " + currentItem.hasItemMeta());

            if (currentItem.hasItemMeta() && currentItem.getItemMeta().hasDisplayName()) {
                logger.info("[CurrentItem] Display Name: " + currentItem.getItemMeta().displayName());
            }

            if (currentItem.hasItemMeta() && currentItem.getItemMeta().hasCustomModelData()) {
                logger.info("[CurrentItem] Custom Model Data: " + currentItem.getItemMeta().getCustomModelData());
            }
        } else {
            logger.info("[CurrentItem] Type: AIR/NULL");
        }

        // Cursor Item Information
        ItemStack cursorItem = event.getCursor();
        if (cursorItem != null && cursorItem.getType() != Material.AIR) {
            logger.info("[CursorItem] Type: " + cursorItem.getType().name());
            logger.info("[CursorItem] Amount: " + cursorItem.getAmount());
            logger.info("[CursorItem] Has Meta: " + cursorItem.hasItemMeta());

            if (cursorItem.hasItemMeta() && cursorItem.getItemMeta().hasDisplayName()) {
                logger.info("[CursorItem] Display Name: " + cursorItem.getItemMeta().displayName());
            }
        } else {
            logger.info("[CursorItem] Type: AIR/NULL");
        }

        // Hotbar Information
        if (event.getHotbarButton() != -1) {
            logger.info("[Hotbar] Button: " + event.getHotbarButton());

            // Only buttons 0 to 8 are read from the player inventory, which keeps getItem inside
            // the hotbar range.
            if (event.getHotbarButton() >= 0 && event.getHotbarButton() < 9) {
                ItemStack hotbarItem = player.getInventory().getItem(event.getHotbarButton());
                if (hotbarItem != null && hotbarItem.getType() != Material.AIR) {
                    logger.info("[Hotbar] Item: " + hotbarItem.getType().name() + " x" + hotbarItem.getAmount());
                } else {
                    logger.info("[Hotbar] Item: Empty");
                }
            }
        }

        // Inventory Information
        if (event.getClickedInventory() != null) {
            logger.info("[ClickedInventory] Type: " + event.getClickedInventory().getType().name());
            logger.info("[ClickedInventory] Size: " + event.getClickedInventory().getSize());

            if (event.getClickedInventory().getHolder() != null) {
                logger.info("[ClickedInventory] Holder: " + event.getClickedInventory().getHolder().getClass().getSimpleName());
            }

            // Item in clicked slot
            ItemStack clickedItem = event.getClickedInventory().getItem(event.getSlot());
            if (clickedItem != null && clickedItem.getType() != Material.AIR) {
                logger.info("[ClickedSlot] Item: " + clickedItem.getType().name() + " x" + clickedItem.getAmount());
            } else {
                logger.info("[ClickedSlot] Item: Empty");
            }
        } else {
            logger.info("[ClickedInventory] Type: NULL");
        }

        // Main Inventory Information
        logger.info("[MainInventory] Type: " + event.getInventory().getType().name());
        logger.info("[MainInventory] Size: " + event.getInventory().getSize());

        if (event.getInventory().getHolder() != null) {
            logger.info("[MainInventory] Holder: " + event.getInventory().getHolder().getClass().getSimpleName());
        }

        // Inventory View Information
        logger.info("[View] Title: " + event.getView().getTitle());
        logger.info("[View] Type: " + event.getView().getType().name());
        logger.info("[View] Top Inventory Size: " + event.getView().getTopInventory().getSize());
        logger.info("[View] Bottom Inventory Size: " + event.getView().getBottomInventory().getSize());

        // Raw Slot Information
        ItemStack rawSlotItem = event.getView().getItem(event.getRawSlot());
        if (rawSlotItem != null && rawSlotItem.getType() != Material.AIR) {
            logger.info("[RawSlot] Item: " + rawSlotItem.getType().name() + " x" + rawSlotItem.getAmount());
        } else {
            logger.info("[RawSlot] Item: Empty");
        }

        // Click Modifiers
        logger.info("[Modifiers] Shift: " + event.getClick().isShiftClick());
        logger.info("[Modifiers] Right Click: " + event.getClick().isRightClick());
        logger.info("[Modifiers] Left Click: " + event.getClick().isLeftClick());
        logger.info("[Modifiers] Creative Action: " + event.getClick().isCreativeAction());

        // Debug Event Class
        logger.info("[Debug] Event Class: " + event.getClass().getSimpleName());
        logger.info("[Debug] Thread: " + Thread.currentThread().getName());
        logger.info("[Debug] Timestamp: " + System.currentTimeMillis());

        logger.info("================================================================");
    }

    /**
     * Prints a drag event to standard output rather than to the plugin logger. It lists the
     * cursors, the top inventory, the affected raw and inventory slots, the new items per slot,
     * and the current item in each raw slot.
     */
    public void logInventoryDragEvent(InventoryDragEvent event) {
        Player player = (Player) event.getWhoClicked();

        // Basic event information
        System.out.println("==================== INVENTORY DRAG EVENT ====================");
        System.out.println("Player: " + player.getName());
        System.out.println("Drag type: " + event.getType().name());
        System.out.println("Event cancelled: " + event.isCancelled());
        System.out.println("Result: " + event.getResult().name());

        // Cursor information
        ItemStack oldCursor = event.getOldCursor();
        ItemStack newCursor = event.getCursor();
        System.out.println("--- CURSOR ---");
        System.out.println("Old cursor: " + (oldCursor != null ? oldCursor.getType().name() + " x" + oldCursor.getAmount() : "null"));
        System.out.println("New cursor: " + (newCursor != null ? newCursor.getType().name() + " x" + newCursor.getAmount() : "null"));

        // Inventory information
        System.out.println("--- INVENTORY ---");
        System.out.println("Inventory type: " + event.getInventory().getType().name());
        System.out.println("Inventory size: " + event.getInventory().getSize());
        System.out.println("Inventory title: " + event.getView().getTitle());

        // Affected slots
        System.out.println("--- AFFECTED SLOTS ---");
        System.out.println("Raw slots: " + event.getRawSlots().toString());
        System.out.println("Inventory slots: " + event.getInventorySlots().toString());
        System.out.println("Number of affected slots: " + event.getRawSlots().size());

        // New items in slots
        System.out.println("--- NEW ITEMS ---");
        Map<Integer, ItemStack> newItems = event.getNewItems();
        for (Map.Entry<Integer, ItemStack> entry : newItems.entrySet()) {
            int slot = entry.getKey();
            ItemStack item = entry.getValue();
            System.out.println("Slot " + slot + ": " +
                    (item != null ? item.getType().name() + " x" + item.getAmount() : "null"));
        }

        // Additional slot details
        System.out.println("--- SLOT DETAILS ---");
        for (Integer rawSlot : event.getRawSlots()) {
            ItemStack currentItem = event.getView().getItem(rawSlot);
            System.out.println("Raw slot " + rawSlot + " - current item: " +
                    (currentItem != null ? currentItem.getType().name() + " x" + currentItem.getAmount() : "empty"));

            // Check if this is top inventory or bottom inventory
            if (rawSlot < event.getView().getTopInventory().getSize()) {
                System.out.println("  -> Slot in top inventory (chest/furnace/etc.)");
            } else {
                System.out.println("  -> Slot in bottom inventory (player)");
            }
        }

        // Drag type explanation
        System.out.println("--- DRAG TYPE ---");
        // Only SINGLE and EVEN have labels here; any other DragType is printed as unknown.
        switch (event.getType()) {
            case SINGLE:
                System.out.println("Single drag (left mouse button)");
                break;
            case EVEN:
                System.out.println("Even distribution (right mouse button)");
                break;
            default:
                System.out.println("Unknown drag type: " + event.getType());
        }

        System.out.println("================================================================");
    }

    /**
     * Returns true for any stack that isBlocked, isGuiOrPageButtonItem or isBackpackStack accepts,
     * and for any stack whose material name contains BUNDLE. It returns false for null. It is used
     * for the cursor in PLACE_ALL_INTO_BUNDLE and for bundle contents, which makes it stricter
     * than Utils.isBlockedItem.
     */
    private boolean isBlockedItem(ItemStack item) {
        if (item == null) return false;

        // Check if item is blocked by BackpackManager
        if (BackpackManager.getInstance().isBlocked(item)) return true;

        // Check if it's a GUI/Page button item
        if (Utils.isGuiOrPageButtonItem(item)) return true;

        // Prevent putting backpack inside backpack
        if (BackpackManager.getInstance().isBackpackStack(item)) return true;

        // Prevent putting bundle inside backpack
        if (item.getType().name().contains("BUNDLE")) return true;

        return false;
    }

    /**
     * Nothing plays while the setting is off. Random.nextFloat(origin, bound) excludes the bound,
     * so the volume lies in [0.7, 2) and the pitch in [0, 0.7); a draw such as 1.2 volume with 0.3
     * pitch gives a low-pitched insert sound.
     */
    private void playInsertItemSong(Player player) {
        if(!Settings.PLAY_SONG_WHEN_ITEM_MOVED_IN_BACKPACK) return;
        float volume = new Random().nextFloat(0.7f, 2f);
        float pitch = new Random().nextFloat(0f, 0.7f);
        player.playSound(player, Sound.ITEM_BUNDLE_INSERT, volume, pitch);
    }

    /**
     * This uses the same volume range as the insert sound, but the pitch is capped lower, in [0,
     * 0.5).
     */
    private void playRemoveItemSong(Player player) {
        if(!Settings.PLAY_SONG_WHEN_ITEM_MOVED_IN_BACKPACK) return;
        float volume = new Random().nextFloat(0.7f, 2f);
        float pitch = new Random().nextFloat(0f, 0.5f);
        player.playSound(player, Sound.ITEM_BUNDLE_REMOVE_ONE, volume, pitch);
    }

    /**
     * Always returns a new list, empty when the stack is null, has no meta or holds no items. The
     * BundleMeta cast relies on the caller passing a stack whose material name contains BUNDLE,
     * which both callers check first.
     */
    private List<ItemStack> getBundleContents(ItemStack bundle) {
        List<ItemStack> contents = new ArrayList<>();
        if (bundle != null && bundle.hasItemMeta()) {
            BundleMeta bundleMeta = (BundleMeta) bundle.getItemMeta();
            if (bundleMeta != null && bundleMeta.hasItems()) {
                contents.addAll(bundleMeta.getItems());
            }
        }
        return contents;
    }
}
