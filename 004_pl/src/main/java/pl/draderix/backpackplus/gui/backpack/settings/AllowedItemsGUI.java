/*
 * Shows one backpack tier's allowed items in a paged inventory and writes the player's edits back
 * to the plugin config. The constructor runs initialize, which sizes the GUI, creates pages
 * through a factory, adds buttons and then fills the slots. Filling puts NBT entries first and
 * plain items after them, and two cursor fields let each page continue where the previous one
 * stopped. save reads every page back, drops duplicates, and only when the result differs updates
 * the settings object and the tier's allowed-items list in the config.
 */
package pl.draderix.backpackplus.gui.backpack.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.draderix.api.gui.GUI;
import me.draderix.api.gui.Page;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.inventoryholders.BackpackAllowedItemsInventoryHolder;
import pl.draderix.backpackplus.items.Item;
import pl.draderix.backpackplus.items.NBTItem;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;

public class AllowedItemsGUI extends GUI {

    /**
     * Holds the lists that fill the pages; save replaces these lists with what the player left in
     * the inventories.
     */
    private final BackpackSettings settings;

    /**
     * Position in the allowed NBT list reached so far; kept as a field so the next page's fill
     * call can resume from it.
     */
    private int nextNbtIndex;
    /**
     * Position in the allowed item list, kept between pages in the same way as the NBT cursor.
     */
    private int nextAllowedIndex;

    /**
     * Constructs a new AllowedItemsGUI with the given BackpackSettings.
     *
     * @param backpackSettings The backpack settings to use
     */
    public AllowedItemsGUI(BackpackSettings backpackSettings) {
        this.settings = backpackSettings;
        this.initialize();
    }

    /**
     * Initializes the GUI with buttons and content.
     */
    private void initialize() {
        // Counts plain allowed items and NBT entries plus one spare slot, matching the title.
        // Example: 10 items and 3 NBT entries give capacity 14 and a title showing 13.
        setMaxCapacity(settings.getData().getAllowedItems().size() + settings.getData().getAllowedNbt().size() + 1);
        createPages(getMaxCapacity(), Text.setColour("&cAllowed items&8: &f" +
                        (settings.getData().getAllowedItems().size() + settings.getData().getAllowedNbt().size()) +
                        " &cBackpack Tier&8: &f" +
                        settings.getData().getTier() +
                        (requiredPages(getMaxCapacity()) > 1 ? " &cPage&8: &6%page% &8/ &7%max_pages%" : "")),
                (pageIndex, requirePageSize, pageTitle) -> {
                    // The holder keeps this GUI, the page index and the settings, so code that
                    // receives the inventory can find its way back to them.
                    Page page = new Page(new BackpackAllowedItemsInventoryHolder(this, pageIndex, settings), pageIndex, requirePageSize, pageTitle);
                    setPage(page);
                });
        // Buttons go in before the content, because the fill methods skip a slot only when it
        // already holds a GUI or page button item.
        addButtonsIfNeed();
        setContent();
    }

    /**
     * Clearing the pages first lets initialize rebuild the capacity, the title and the page count
     * from the current list sizes.
     */
    public void update() {
        pages.clear();
        initialize();
        setContent();
    }

    /**
     * Sets the content of the GUI.
     */
    private void setContent() {
        // Each page starts at slot 0; the list indices carry over so each page continues where the
        // previous one stopped.
        nextNbtIndex = 0;
        nextAllowedIndex = 0;
        for (Page page : pages.values()) {
            int slot = 0;
            // Plain items start in the first slot after the last NBT entry. Example: with 9 free
            // slots per page and 13 NBT entries, page one holds 9 NBT entries, and page two holds
            // the other 4 and then plain items.
            slot = fillWithNbtItems(page, slot);
            slot = fillWithAllowedItems(page, slot);
        }
    }

    /**
     * Fills the page with allowed NBT items
     *
     * @param page      the page to fill
     * @param startSlot the slot to start filling from
     * @return the next slot to fill
     */
    private int fillWithNbtItems(Page page, int startSlot) {
        int slot = startSlot;
        int nbtIndex = nextNbtIndex;
        // Stops at the end of the list or at the end of the page, whichever comes first; the index
        // left over is stored for the next page.
        while (nbtIndex < settings.getData().getAllowedNbt().size() && slot < page.getInventory().getSize()) {
            ItemStack currentStack = page.getInventory().getItem(slot);
            if (Utils.isGuiOrPageButtonItem(currentStack)) {
                slot++;
                continue;
            }

            NBTItem nbtItem = settings.getData().getAllowedNbt().get(nbtIndex);
            // A null entry still uses up one index and one slot, so that slot stays as it was.
            if (nbtItem != null) {
                ItemStack itemStack = nbtItem.toItemStack();
                page.getInventory().setItem(slot, itemStack);
            }
            nbtIndex++;
            slot++;
        }
        nextNbtIndex = nbtIndex;
        return slot;
    }

    /**
     * Fills the page with allowed items
     *
     * @param page      the page to fill
     * @param startSlot the slot to start filling from
     * @return the next slot to fill
     */
    private int fillWithAllowedItems(Page page, int startSlot) {
        int slot = startSlot;
        int allowedIndex = nextAllowedIndex;
        while (allowedIndex < settings.getData().getAllowedItems().size() && slot < page.getInventory().getSize()) {
            ItemStack currentStack = page.getInventory().getItem(slot);
            if (Utils.isGuiOrPageButtonItem(currentStack)) {
                slot++;
                continue;
            }

            Item allowedItem = settings.getData().getAllowedItems().get(allowedIndex);
            if (allowedItem != null) {
                Object object = allowedItem.getObjectOfItem();
                ItemStack itemStack;
                // The stored object is either an ItemStack or a Material. Any other type makes the
                // cast throw ClassCastException, and a null makes requireNonNull throw.
                if (object instanceof ItemStack) {
                    itemStack = (ItemStack) object;
                } else {
                    itemStack = new ItemStack(Objects.requireNonNull(((Material) object)));
                }
                page.getInventory().setItem(slot, itemStack);
            }
            allowedIndex++;
            slot++;
        }
        nextAllowedIndex = allowedIndex;
        return slot;
    }

    /**
     * Collects the plain items across all pages, in page iteration order. Items are compared by
     * their toString value, so only the first copy of each is kept.
     */
    private List<Item> getItemsFromPages() {
        List<Item> items = new ArrayList<>();
        List<String> itemsNames = new ArrayList<>();
        for (Page page : this.pages.values()) {
            Inventory pageInventory = page.getInventory();
            if (pageInventory == null) {
                continue;
            }
            for (int slot = 0; slot < pageInventory.getSize(); slot++) {
                ItemStack slotStack = pageInventory.getItem(slot);
                if (slotStack == null || Utils.isGuiOrPageButtonItem(slotStack)) {
                    continue;
                }

                // The amount is forced to 1 before conversion, so the stack size does not become
                // part of the saved entry.
                slotStack.setAmount(1);
                if (!NBTItem.isNBTItem(slotStack)) {
                    Item item = new Item(slotStack);
                    if (!itemsNames.contains(item.toString())) {
                        itemsNames.add(item.toString());
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Collects the NBT entries by their raw NBT string, keeping only the first copy of each.
     * Stacks whose NBT string is null are skipped.
     */
    private List<NBTItem> getNBTItemsFromPages() {
        List<NBTItem> items = new ArrayList<>();
        List<String> itemsNames = new ArrayList<>();
        for (Page page : this.pages.values()) {
            Inventory pageInventory = page.getInventory();
            if (pageInventory == null) {
                continue;
            }
            for (int slot = 0; slot < pageInventory.getSize(); slot++) {
                ItemStack slotStack = pageInventory.getItem(slot);
                if (slotStack == null || Utils.isGuiOrPageButtonItem(slotStack)) {
                    continue;
                }

                slotStack.setAmount(1);
                if (NBTItem.isNBTItem(slotStack)) {
                    String nbtString = NBTItem.getNBTString(slotStack);
                    if (nbtString != null && !itemsNames.contains(nbtString)) {
                        itemsNames.add(nbtString);
                        items.add(NBTItem.parseNBTItem(nbtString));
                    }
                }
            }
        }
        return items;
    }

    /**
     * Save the allowed items to the config file.
     * If the allowed items are the same as before, nothing happens.
     */
    public void save() {
        List<Item> items = getItemsFromPages();
        List<NBTItem> nbtItems = getNBTItemsFromPages();
        List<String> newAllowedNBTItems = new ArrayList<>();
        nbtItems.forEach(item -> newAllowedNBTItems.add(item.toString()));
        List<String> newAllowedItems = new ArrayList<>();
        items.forEach(item -> newAllowedItems.add(item.toString()));

        // Skip saving if nothing changed
        if (items.equals(settings.getData().getAllowedItems()) &&
                nbtItems.equals(settings.getData().getAllowedNbt())) {
            return;
        }
        // Reaching this line means one of the lists changed in content or in order, because
        // List.equals compares the elements position by position.
        settings.getData().setAllowedItems(items);
        settings.getData().setAllowedNbt(nbtItems);

        // NBT strings come before plain items, the same order setContent shows them in, so
        // reopening the GUI gives the same layout.
        List<String> newContentList = new ArrayList<>();
        newContentList.addAll(newAllowedNBTItems);
        newContentList.addAll(newAllowedItems);

        // For tier 2 the key is "backpack-tiers.2.allowed-items". saveConfig then writes the
        // changed config to disk.
        BackpackPlus.getInstance().getConfig().set("backpack-tiers." + settings.getData().getTier() + ".allowed-items", newContentList);
        BackpackPlus.getInstance().saveConfig();
    }
}
