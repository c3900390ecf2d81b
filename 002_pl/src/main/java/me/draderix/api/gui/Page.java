package me.draderix.api.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.draderix.api.gui.button.Button;
import me.draderix.api.gui.interfaces.SetItemInGUICallback;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.inventoryholders.BackpackInventoryHolder;
import pl.draderix.backpackplus.utils.Utils;

/**
 * One Bukkit inventory plus buttons keyed by slot. A slot may hold several buttons, chosen by
 * click type.
 */
public class Page {

    private final InventoryHolder inventoryHolder;

    /**
     * List of buttons which are on this page.
     */
    protected final Map<Integer, List<Button>> buttons;


    /**
     * Index of this page.
     */
    private final int index;

    /**
     * Title of inventory.
     */
    private String title;

    /**
     * Size of inventory.
     */
    private int size;

    /**
     * Created Inventory.
     */
    private Inventory inventory;

    /**
     * Create page for main page class.
     *
     * @param inventoryHolder - inventory holder class to be represented
     * @param index           - assigned index for this page
     * @param size            - size of inventory
     * @param title           - title of inventory
     */
    public Page(InventoryHolder inventoryHolder, int index, int size, String title) {
        this.inventoryHolder = inventoryHolder;
        this.index = index;
        this.buttons = new HashMap<>();
        this.title = title;
        this.size = size;

        // The inventory exists from construction on, so setItem and addButton never meet a null
        // inventory.
        updateInventory();
    }

    /**
     * All buttons will be added to this map and one of them will be called when clicking on that item.
     *
     * @param slot   the slot
     * @param button a button instance
     */
    public void addButton(int slot, Button button) {
        // Appends, so earlier buttons on the slot stay. getButton(slot, click) returns the first
        // match in add order, while the icon shown is the last added.
        this.buttons
                .computeIfAbsent(slot, k -> new ArrayList<>())
                .add(button);
        this.inventory.setItem(slot, button.getButtonIcon());
    }

    /**
     * All buttons will be added to this map and one of them will be called when clicking on that item.
     *
     * @param button a button instance
     */
    public void addButton(Button button) {
        addButton(button.getButtonSlot(), button);
    }

    public void setButton(int slot, boolean setIcon, Button... buttons) {
        // Replaces every button on the slot with an immutable list, so addButton on that slot
        // afterwards throws UnsupportedOperationException. With setIcon true, at least one button
        // is required.
        this.buttons.put(slot, List.of(buttons));
        if (setIcon) {
            this.inventory.setItem(slot, buttons[0].getButtonIcon());
        }
    }

    @Nullable
    public Button getButton(int slot, ClickType clickType) {
        // Returns the first button on the slot that accepts this click type, or null.
        List<Button> existingButtons = this.buttons.get(slot);
        if (existingButtons != null) {
            return existingButtons.stream()
                    .filter(button -> button.hasAction(clickType))
                    .findFirst()
                    .orElse(null);
        }
        return null;

    }

    @Nullable
    public Button getButton(int slot) {
        List<Button> existingButtons = this.buttons.get(slot);
        // Ignores click type and returns the first button on the slot.
        return (existingButtons != null && !existingButtons.isEmpty()) ? existingButtons.get(0) : null;
    }

    /**
     * Set title of created page
     *
     * @param title - title for inventory
     */
    public void setTitle(String title) {
        this.title = title;
        // A new, empty inventory is created. Items are lost, button entries are kept without their
        // icons, and players viewing the old inventory keep it.
        updateInventory();
    }

    /**
     * Set size of created page
     *
     * @param size - size for inventory
     */
    public void setSize(int size) {
        this.size = size;
        updateInventory();
    }

    /**
     * Recreate inventory after changing title or size
     */
    protected void updateInventory() {
        // Bukkit requires size to be a multiple of 9 here.
        this.inventory = Bukkit.createInventory(inventoryHolder, size, title);
    }

    /**
     * Add in specific slot and callback for special action in created item
     *
     * @param slot     - index at which the item should be placed
     * @param stack    - the item
     * @param callback - default SetItemInGUICallback interface or any custom :)
     */
    public void setItem(int slot, ItemStack stack, SetItemInGUICallback callback) {
        this.inventory.setItem(slot, stack);
        // The callback runs after the item is placed, so it may overwrite the slot or register a
        // button on it.
        callback.execute(slot, stack);
    }

    /**
     * Return item from specific slot
     *
     * @param slot - index of the slot
     * @return specific slot ItemStack or null
     */
    @Nullable
    public ItemStack getItem(int slot) {
        return this.inventory.getItem(slot);
    }

    /**
     * Add new items to inventory
     *
     * @param stacks - the items
     */
    public void addItem(ItemStack... stacks) {
        // Items go into the first free slots. Leftovers returned by addItem are not passed on.
        this.inventory.addItem(stacks);
    }

    /**
     * Fill all slots in the given range with stack
     *
     * @param stack     - the item to fill
     * @param startSlot - starting index
     * @param endSlot   - final index
     */
    public void fillInventory(ItemStack stack, int startSlot, int endSlot) {
        // Both ends of the range are inclusive, and start is raised to 0 if negative.
        int start = Math.max(0, startSlot);
        int end = Math.min(endSlot, this.size - 1);
        for (int i = start; i <= end; i++) {
            this.inventory.setItem(i, stack);
        }
    }

    /**
     * Handling of clicking items in BackpackInventory.
     * Updates the backpack's use if the backpack is loaded.
     * If clicked item is a GUI or page button item then handle it as a button click.
     *
     * @param e                 InventoryClickEvent
     * @param bpInventoryHolder - InventoryHolder of BackpackInventory implementation
     */
    private void handleBackpackInventoryClick(InventoryClickEvent e, BackpackInventoryHolder bpInventoryHolder) {
        ItemStack currentItem = e.getCurrentItem();
        // Clicks on empty slots are ignored entirely.
        if (currentItem == null)
            return;

        Backpack backpack = BackpackManager.getInstance().getBackpackFromMap(bpInventoryHolder.backpackUniqueId());
        // Use is updated for any click on an item, before button handling and even when the item
        // is not a button.
        if (backpack != null)
            backpack.updateUse();

        if (Utils.isGuiOrPageButtonItem(currentItem))
            handleGuiButtonClick(e);
    }

    /**
     * Handle when user clicked on page button
     *
     * @param e InventoryClickEvent
     */
    public void handleGuiButtonClick(InventoryClickEvent e) {
        // The click is cancelled before the lookup, so slots without a matching button are still
        // blocked. The cast assumes the clicker is a Player.
        e.setCancelled(true);
        Button button = this.getButton(e.getSlot(), e.getClick());
        if (button == null) return;
        button.onButtonClick(this, (Player) e.getWhoClicked(), e);
    }

    /**
     * @return unique index of this page
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return inventory title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return inventory size
     */
    public int getSize() {
        return size;
    }

    /**
     * @return Inventory instance
     */
    public Inventory getInventory() {
        return inventory;
    }
}
