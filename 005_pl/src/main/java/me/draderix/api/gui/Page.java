/*
 * Holds one page of a Bukkit chest GUI: an inventory built from the holder, size and title, and a
 * map from each slot to the buttons registered there. Adding buttons also places their icons in
 * the inventory. A click is routed by its slot and click type to the first matching button, whose
 * onButtonClick then runs. Changing the title or size rebuilds the inventory while the button map
 * stays as it is.
 */
package me.draderix.api.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import me.draderix.api.gui.button.Button;
import me.draderix.api.gui.interfaces.SetItemInGUICallback;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.inventoryholders.BackpackInventoryHolder;
import pl.draderix.backpackplus.utils.Utils;

public class Page {

    private final InventoryHolder inventoryHolder;
    /**
     * Several buttons may share a slot; their list order decides which one answers a click.
     */
    protected final Map<Integer /*slot*/, List<Button>> buttons;
    @Getter
    private final int index;
    @Getter
    private String title;
    @Getter
    private int size;

    @Getter
    private Inventory inventory;

    public Page(InventoryHolder inventoryHolder, int index, int size, String title) {
        this.inventoryHolder = inventoryHolder;
        this.index = index;
        this.buttons = new HashMap<>();
        this.title = title;
        this.size = size;
        updateInventory();
    }

    public void addButton(int slot, Button button) {
        // Appends to any buttons already in the slot, so the newest button's icon is shown while
        // click lookup still prefers earlier ones.
        buttons.computeIfAbsent(slot, integer -> new ArrayList<>()).add(button);
        inventory.setItem(slot, button.getButtonIcon());
    }

    public void addButton(Button button) {
        addButton(button.getButtonSlot(), button);
    }

    public void setButton(int slot, boolean setIcon, Button... buttons) {
        // Replaces every button in the slot. The list is unmodifiable, so this slot can later be
        // changed only by another setButton call, not extended with addButton.
        this.buttons.put(slot, List.of(buttons));
        // With setIcon true at least one button must be passed, since the first one's icon is
        // placed.
        if (setIcon)
            inventory.setItem(slot, buttons[0].getButtonIcon());
    }

    @Nullable
    public Button getButton(int slot, @NotNull ClickType clickType) {
        List<Button> existingButtons = buttons.get(slot);
        if (existingButtons != null) {
            // Picks the first button in insertion order that accepts this click type; a button
            // built with no click types accepts any click.
            return existingButtons.stream()
                    .filter(button -> button.hasAction(clickType))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    @Nullable
    public Button getButton(int slot) {
        List<Button> existingButtons = buttons.get(slot);
        return existingButtons != null && !existingButtons.isEmpty() ? existingButtons.get(0) : null;
    }

    public void setTitle(String title) {
        this.title = title;
        updateInventory();
    }

    public void setSize(int size) {
        this.size = size;
        updateInventory();
    }

    protected void updateInventory() {
        // Creates a new, empty inventory, so items and icons placed before are not in it and must
        // be set again.
        this.inventory = Bukkit.createInventory(inventoryHolder, size, title);
    }

    public void setItem(int slot, ItemStack stack, SetItemInGUICallback callback) {
        inventory.setItem(slot, stack);
        // The callback runs after the item is already in the inventory.
        callback.execute(slot, stack);
    }

    @Nullable
    public ItemStack getItem(int slot) {
        return inventory.getItem(slot);
    }

    public void addItem(ItemStack... stacks) {
        inventory.addItem(stacks);
    }

    public void fillInventory(ItemStack stack, int startSlot, int endSlot) {
        // Clamps the range to the inventory. For example, with size 27, start -5 and end 40 fill
        // slots 0 to 26, and a start above the end fills nothing.
        startSlot = Math.max(0, startSlot);
        endSlot = Math.min(endSlot, size - 1);
        for(int i = startSlot; i <= endSlot; i++) {
            inventory.setItem(i, stack);
        }
    }

    private void handleBackpackInventoryClick(InventoryClickEvent e, BackpackInventoryHolder bpInventoryHolder) {
        ItemStack currentItem = e.getCurrentItem();
        if (currentItem == null) return; //ignore clicking on empty slots
        // Any click on a non-empty slot refreshes the backpack's use through updateUse, even if
        // the item is not a GUI button.
        Backpack backpack = BackpackManager.getInstance().getBackpackFromMap(bpInventoryHolder.backpackUniqueId());
        if (backpack != null)
            backpack.updateUse();
        if (Utils.isGuiOrPageButtonItem(currentItem)) handleGuiButtonClick(e);
    }

    public void handleGuiButtonClick(InventoryClickEvent e) {
        // Cancels before the lookup, so the item cannot be moved even when no button matches the
        // click.
        e.setCancelled(true);
        e.setResult(Event.Result.DENY);
        Button button = getButton(e.getSlot(), e.getClick());
        if (button == null) return;
        // Assumes the clicker is a Player; the cast fails otherwise.
        button.onButtonClick(this, (Player) e.getWhoClicked(), e);
    }
}
