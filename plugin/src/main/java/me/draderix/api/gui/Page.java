package me.draderix.api.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import me.draderix.api.gui.button.Button;
import me.draderix.api.gui.interfaces.SetItemInGUICallback;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.inventoryholders.BackpackInventoryHolder;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;

/**
 * A page is one inventory plus a map from slot to buttons. A slot may hold several buttons that
 * are told apart by click type.
 */
public class Page {
    private final InventoryHolder inventoryHolder;
    protected final Map<Integer, List<Button>> buttons;
    @Getter private final int index;
    @Getter private String title;
    @Getter private int size;
    @Getter private Inventory inventory;
    private TagResolver resolver;

    public Page(InventoryHolder inventoryHolder, int index, int size, String title) {
        this.inventoryHolder = inventoryHolder;
        this.index = index;
        this.buttons = new HashMap<>();
        this.title = title;
        this.resolver = null;
        this.size = size;
        // This call must come last, because it builds the inventory from title, size and resolver.
        this.updateInventory();
    }

    public Page(InventoryHolder inventoryHolder, int index, int size, String title, TagResolver resolver) {
        this.inventoryHolder = inventoryHolder;
        this.index = index;
        this.buttons = new HashMap<>();
        this.title = title;
        this.resolver = resolver;
        this.size = size;
        this.updateInventory();
    }

    /**
     * Adds a button to the specified slot in the GUI.
     *
     * @param slot   The slot position where the button should be placed.
     * @param button The button to be added.
     */
    public void addButton(int slot, Button button) {
        // This appends rather than replaces, so earlier buttons on the slot still answer their
        // click types. The icon shown is the newest one's.
        this.buttons.computeIfAbsent(slot, k -> new ArrayList<>()).add(button);
        this.inventory.setItem(slot, button.getButtonIcon());
    }

    /**
     * Adds a button at the predefined slot in the GUI.
     * The slot is determined by the button's internal configuration.
     *
     * @param button The button to be added.
     */
    public void addButton(Button button) {
        this.addButton(button.getButtonSlot(), button);
    }

    /**
     * Sets or replaces the buttons assigned to a specific slot in the inventory.
     * <p>
     * If {@code setIcon} is {@code true}, the first button in the array will visually be placed
     * in the GUI inventory at the specified {@code slot}.
     * <p>
     * Note: If multiple buttons are passed, only the first one will be visually displayed,
     * but all of them will be associated with the slot for click action handling.
     *
     * @param slot        the inventory slot where the button(s) should be assigned.
     * @param setIcon     whether to visually place the first button's icon in the GUI.
     * @param buttons     one or more {@link Button} instances to associate with the slot.
     */
    public void setButton(int slot, boolean setIcon, Button... buttons) {
        // List.of rejects null buttons and is unmodifiable, so a later addButton on this slot
        // throws. With setIcon true, at least one button must be passed.
        this.buttons.put(slot, List.of(buttons));

        if(setIcon) {
            this.inventory.setItem(slot, buttons[0].getButtonIcon());
        }
    }

    /**
     * Retrieves a button from a specified slot in the GUI that matches the given click type.
     *
     * @param slot      The slot position of the button.
     * @param clickType The type of click that triggered the action.
     * @return The matching button, or null if no button is found.
     */
    @Nullable
    public Button getButton(int slot, ClickType clickType) {
        List<Button> existingButtons = this.buttons.get(slot);

        if(existingButtons != null) {
            // The first button in insertion order that accepts the click type wins.
            return existingButtons.stream()
                    .filter(button -> button.hasAction(clickType))
                    .findFirst()
                    .orElse(null);
        }

        return null;
    }

    /**
     * Retrieves the first button assigned to the specified inventory slot.
     * <p>
     * If one or more buttons are registered for the slot, this method returns the first one.
     * If no buttons are found for the slot, or the list is empty, it returns {@code null}.
     *
     * @param slot the inventory slot to retrieve the button from.
     * @return the first {@link Button} found at the specified slot, or {@code null} if none exist.
     */
    @Nullable
    public Button getButton(int slot) {
        List<Button> existingButtons = this.buttons.get(slot);

        if(existingButtons == null || existingButtons.isEmpty()) {
            return null;
        }

        return existingButtons.get(0);
    }

    public void setTitle(String title) {
        this.title = title;
        // This clears any earlier resolver, so the new title is parsed without it.
        this.resolver = null;

        this.updateInventory();
    }

    public void setTitle(String title, TagResolver resolver) {
        this.title = title;
        this.resolver = resolver;

        this.updateInventory();
    }

    public void setSize(int size) {
        this.size = size;

        this.updateInventory();
    }

    /**
     * Each call creates a fresh inventory. Items placed earlier, including button icons, are not
     * carried over, while the button map is kept. Bukkit expects the size to be a multiple of 9.
     */
    protected void updateInventory() {
        Component title = resolver != null ? Text.toComponent(this.title, resolver) : Text.toComponent(this.title);

        this.inventory = Bukkit.createInventory(this.inventoryHolder, this.size, title);
    }

    /**
     * Sets an {@link ItemStack} at the specified slot in the GUI and triggers a callback
     * to handle any additional logic once the item has been placed.
     * <p>
     * This method is useful when the placed item requires extra handling,
     * such as registering buttons, applying metadata, or marking the slot.
     *
     * @param slot     the index of the inventory slot where the item should be placed
     * @param stack    the item to be set in the inventory slot
     * @param callback a callback to be executed after the item is placed
     */
    public void setItem(int slot, ItemStack stack, SetItemInGUICallback callback) {
        this.inventory.setItem(slot, stack);
        callback.execute(slot, stack);
    }

    @Nullable
    public ItemStack getItem(int slot) {
        return this.inventory.getItem(slot);
    }

    public void addItem(ItemStack... stacks) {
        this.inventory.addItem(stacks);
    }

    public void fillInventory(ItemStack stack, int startSlot, int endSlot) {
        // The range is inclusive and clipped to the inventory. On a 27-slot page, 45..52 sets
        // nothing.
        int start = Math.max(0, startSlot);
        int end = Math.min(endSlot, this.size - 1);

        for (int i = start; i <= end; i++) {
            this.inventory.setItem(i, stack);
        }
    }

    private void handleBackpackInventoryClick(InventoryClickEvent e, BackpackInventoryHolder bpInventoryHolder) {
        ItemStack currentItem = e.getCurrentItem();

        // A click on an empty slot returns before the backpack's use is updated.
        if(currentItem == null) {
            return;
        }


        Backpack backpack = BackpackManager.getInstance().getBackpackFromMap(bpInventoryHolder.backpackUniqueId());
        if (backpack != null) {
            backpack.updateUse();
        }

        // Only GUI and page-button items are passed on to button handling. This method leaves all
        // other clicks untouched.
        if (Utils.isGuiOrPageButtonItem(currentItem)) {
            this.handleGuiButtonClick(e);
        }
    }

    public void handleGuiButtonClick(InventoryClickEvent e) {
        // The click is cancelled even when no button matches, so an item in any slot that reaches
        // here cannot be taken.
        e.setCancelled(true);
        e.setResult(Event.Result.DENY);

        Button button = this.getButton(e.getSlot(), e.getClick());

        if(button == null) {
            return;
        }

        // The cast assumes the clicker is a player.
        button.onButtonClick(this, (Player) e.getWhoClicked(), e);
    }
}
