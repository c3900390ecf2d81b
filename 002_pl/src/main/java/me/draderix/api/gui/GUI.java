package me.draderix.api.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import me.draderix.api.gui.basic.BasicGuiItems;
import me.draderix.api.gui.basic.GlassColors;
import me.draderix.api.gui.button.Button;
import me.draderix.api.gui.button.ButtonActionKey;
import me.draderix.api.gui.events.GUIOpenEvent;
import me.draderix.api.gui.interfaces.PageCreationCallback;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.items.CustomItems;

/**
 * Holds pages keyed by index, starting at 0. When there is more than one page, it adds paging
 * buttons to the bottom row, slots 45 to 53, of 54-slot pages.
 */
public abstract class GUI {

    /**
     * HashMap of <code>Page</code>s
     */
    public final HashMap<Integer, Page> pages;

    /**
     * List opened Inventory's by this GUI
     */
    protected List<Player> viewers;

    /**
     * Whether players are blocked from opening the created gui.
     */
    private boolean locked;

    /**
     * 54 is the slot count of a double chest.
     */
    private int maxCapacity = 54;

    private boolean logs = false;

    public GUI() {
        this.pages = new HashMap<>();
        this.viewers = new ArrayList<>();
    }

    /**
     * Get page by index (0)
     *
     * @return the first created page
     */
    @Nullable
    public Page getFirstPage() {
        return pages.get(0);
    }

    /**
     * Return page of index
     *
     * @param pageIndex - index of created page
     * @return a Page instance
     */
    @Nullable
    public Page getPage(int pageIndex) {
        return pages.get(pageIndex);
    }

    /**
     * Return all created pages
     *
     * @return list of created pages
     */
    public List<Page> getPages() {
        // Returns a copy in HashMap iteration order, which is not guaranteed to be index order.
        return new ArrayList<>(pages.values());
    }

    /**
     * Check does has next page
     *
     * @param index - current page index
     * @return true if the amount of pages is greater than index + 1 else false
     */
    public boolean hasPageNext(int index) {
        return pages.size() > index + 1;
    }

    /**
     * Check does has previous page
     *
     * @param index - current page index
     * @return true if index is greater than 0 else false
     */
    public boolean hasPagePrevious(int index) {
        return index > 0;
    }

    /**
     * Create pages based on required capacity
     *
     * @param capacity - maximum amount for contents
     * @param title    - title with %page% and %max_pages% placeholders
     * @param callback - create slots based on new page
     */
    public void createPages(int capacity, String title, PageCreationCallback callback) {
        int requirePages = requiredPages(capacity);
        int requirePageSize = requirePageSize(capacity);
        // Nothing is stored here. The callback must create each page and register it, for example
        // with createPage and setPage.
        for (int pageIndex = 0; pageIndex < requirePages; pageIndex++) {
            // %page% is one-based, so pageIndex 0 is shown as 1.
            String pageTitle = replacePageIndexOnTitle(title, pageIndex, requirePages);
            callback.execute(pageIndex, requirePageSize, pageTitle);
        }
    }

    /**
     * Create blank page with title and required size
     *
     * @param pageIndex    - index of create page
     * @param pageSize     - Required size, depends on capacity
     * @param requirePages - Required pages, depends on capacity
     * @param title        - title with %page% and %max_pages% placeholders
     * @param callback     - create slots based on new page
     */
    public void prepareCreatePage(int pageIndex, int pageSize, int requirePages, String title, PageCreationCallback callback) {
        String pageTitle = replacePageIndexOnTitle(title, pageIndex, requirePages);
        callback.execute(pageIndex, pageSize, pageTitle);
    }

    /**
     * Create new page for gui
     *
     * @param inventoryHolder - an inventory holder
     * @param index           - the page index
     * @param size            - the slots size of inventory
     * @param title           - title with %page% and %max_pages% placeholders
     * @return a new page instance
     */
    public Page createPage(InventoryHolder inventoryHolder, int index, int size, String title) {
        return new Page(inventoryHolder, index, size, title);
    }

    /**
     * Fill in empty spaces with custom ItemStack.
     * @param fillStack - ItemStack with which to fill empty spaces
     */
    public void fillInTheExcess(ItemStack fillStack) {
        // totalSize counts content slots across all pages in the order pages.values() yields them.
        // Once it reaches maxCapacity, every later slot that is not a GUI item gets fillStack.
        // Example: two 54-slot pages with maxCapacity 60, page 0 visited first. Page 0 counts 45
        // slots, and page 1 fills from slot 15 on.
        int totalSize = 0;

        if (this.pages.isEmpty()) {
            return;
        }

        boolean hasMultiplePages = this.pages.size() > 1;

        for (Page page : this.pages.values()) {
            Inventory currentInventory = page.getInventory();
            int inventorySize = currentInventory.getSize();
            // With several pages, the bottom row is left for buttons. It can still be filled but
            // does not add to the count.
            int fillLimit = hasMultiplePages ? inventorySize - 9 : inventorySize;

            for (int slot = 0; slot < inventorySize; slot++) {
                ItemStack slotItem = currentInventory.getItem(slot);

                // Button and GUI items are neither counted nor overwritten.
                if (BasicGuiItems.getInstance().isPageButtonItem(slotItem) || BasicGuiItems.getInstance().isGuiItem(slotItem)) {
                    continue;
                }

                if (totalSize >= this.maxCapacity) {
                    currentInventory.setItem(slot, fillStack);
                }

                if (slot >= fillLimit) {
                    continue;
                }
                totalSize++;
            }
        }
    }

    /**
     * @return true if pages exists.
     */
    public boolean hasPages() {
        return !pages.isEmpty();
    }

    /**
     * Add new page to list of created pages
     *
     * @param page - a new created page
     */
    public void setPage(Page page) {
        // A page with an index already present replaces the earlier one.
        pages.put(page.getIndex(), page);
    }

    /**
     * Replace %page% and %max_pages% placeholders in title
     *
     * @param title       - title to replace placeholders
     * @param currentPage - current page index
     * @param maxPages    - maximum pages amount
     * @return duplicated title with replaced placeholders
     */
    public String replacePageIndexOnTitle(String title, int currentPage, int maxPages) {
        title = title.replace("%page%", String.valueOf(currentPage + 1));
        title = title.replace("%max_pages%", String.valueOf(maxPages));
        return title;
    }

    /**
     * Open gui with page of index for player
     *
     * @param player    - the who see gui
     * @param pageIndex - the page index
     */
    public void openGUI(Player player, int pageIndex) {
        // A locked GUI ignores the open: no inventory, no viewer entry and no event.
        if (locked) {
            return;
        }
        Page page = getPage(pageIndex);
        if (page == null) {
            return;
        }
        // The event is fired before the inventory is opened, so a listener can cancel it.
        GUIOpenEvent guiOpenEvent = new GUIOpenEvent(this, page, player);
        Bukkit.getPluginManager().callEvent(guiOpenEvent);
        if (guiOpenEvent.isCancelled()) {
            return;
        }
        player.openInventory(page.getInventory());
        if (!viewers.contains(player)) {
            viewers.add(player);
        }
    }

    /**
     * Close gui for all viewers
     */
    public void closeInventories() {
        if (viewers.isEmpty()) {
            return;
        }
        for (Player viewer : viewers) {
            Inventory top = viewer.getOpenInventory().getTopInventory();
            if (pages.values().stream().anyMatch(page -> page.getInventory() == top)) {
                viewer.closeInventory();
            }
        }
        viewers.clear();
    }

    /**
     * Return the inventory size required for the elements
     *
     * @param size - amount contents
     * @return inventory size
     */
    public int requirePageSize(int size) {
        // 1 to 9 gives 9, 10 to 27 gives 27, and anything larger gives 54. Zero or negative sizes
        // give 9.
        return size <= 9 ? 9 : (size <= 27 ? 27 : 54);
    }

    /**
     * Return amount required pages
     *
     * @param size - amount contents
     * @return amount pages
     */
    public int requiredPages(int size) {
        int requiredPageSize = requirePageSize(size);
        boolean isRequireButtons = size > 54;
        // Up to 54 items, a page uses its full size. Above that, each page loses its bottom row to
        // buttons. 100 gives 54-slot pages holding 45 each, so ceil(100 / 45) = 3 pages. 54 gives
        // 1 page and 0 gives 0 pages.
        return (int) Math.ceil((double) size / (requiredPageSize - (isRequireButtons ? 9 : 0)));
    }

    /**
     * Add page buttons to all pages that exceed one and fill in empty spaces.
     */
    public void addButtonsIfNeed() {
        // A single page gets no buttons and no filler.
        if (pages.isEmpty() || pages.size() < 2) {
            return;
        }

        ItemStack previousPageIcon = CustomItems.getPagePreviousStack();
        ItemStack nextPageIcon = CustomItems.getPageNextStack();

        for (Page page : pages.values()) {
            // Slots 45 and 53 are fixed, so these buttons assume 54-slot pages. Only pages after
            // the first get a previous button.
            if (page.getIndex() >= 1) {

                Button pagePreviousButton = new Button(page, 45, ButtonActionKey.PAGE_PREVIOUS_KEY, previousPageIcon, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page previous = GUI.this.getPage(page.getIndex() - 1);
                        if (previous == null) {
                            return;
                        }
                        getOnClickSound().playSound(player);
                        player.openInventory(previous.getInventory());
                    }
                };

                // setItem places the icon, then the callback registers the button so clicks on
                // slot 45 reach it.
                page.setItem(45, pagePreviousButton.getButtonIcon(), (slot, itemStack) -> page.addButton(slot, pagePreviousButton));
            }

            // Every page gets a next button. On the last page, getPage returns null and the click
            // does nothing.
            Button pageNextButton = new Button(page, 53, ButtonActionKey.PAGE_NEXT_KEY, nextPageIcon, new ClickType[]{ClickType.LEFT}) {
                @Override
                public void onButtonClick(Page page, Player player, Event event) {
                    Page next = GUI.this.getPage(page.getIndex() + 1);
                    if (next == null) {
                        return;
                    }
                    getOnClickSound().playSound(player);
                    player.openInventory(next.getInventory());
                }
            };
            page.setItem(53, pageNextButton.getButtonIcon(), (slot, itemStack) -> page.addButton(slot, pageNextButton));

            // fillInventory is inclusive. It fills 46 to 52 when slot 45 holds a previous button,
            // otherwise 45 to 52, leaving 53 for the next button.
            page.fillInventory(CustomItems.getOverfillStack(), page.getIndex() >= 1 ? 46 : 45, 52);
        }
    }

    /**
     * Add page buttons to all pages that exceed one and fill the rest with stained glass pane except button slots.
     *
     * @param buttonFillColour - colour of glass
     * @param glow             - whether glass should have glow effect
     */
    public void addButtonsIfNeed(GlassColors buttonFillColour, boolean glow) {
        if (pages.isEmpty() || pages.size() < 2) {
            return;
        }

        ItemStack previousPageIcon = CustomItems.getPagePreviousStack();
        ItemStack nextPageIcon = CustomItems.getPageNextStack();

        for (Page page : pages.values()) {
            if (page.getIndex() >= 1) {

                Button pagePreviousButton = new Button(page, 45, ButtonActionKey.PAGE_PREVIOUS_KEY, previousPageIcon, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page previous = GUI.this.getPage(page.getIndex() - 1);
                        if (previous == null) {
                            return;
                        }
                        getOnClickSound().playSound(player);
                        player.openInventory(previous.getInventory());
                    }
                };

                page.setItem(45, pagePreviousButton.getButtonIcon(), (slot, itemStack) -> page.addButton(slot, pagePreviousButton));
            }

            Button pageNextButton = new Button(page, 53, ButtonActionKey.PAGE_NEXT_KEY, nextPageIcon, new ClickType[]{ClickType.LEFT}) {
                @Override
                public void onButtonClick(Page page, Player player, Event event) {
                    Page next = GUI.this.getPage(page.getIndex() + 1);
                    if (next == null) {
                        return;
                    }
                    getOnClickSound().playSound(player);
                    player.openInventory(next.getInventory());
                }
            };
            page.setItem(53, pageNextButton.getButtonIcon(), (slot, itemStack) -> page.addButton(slot, pageNextButton));

            // Same layout as above, with a fresh glass pane for the filler.
            page.fillInventory(BasicGuiItems.getInstance().createBlankStainedGlassPane(buttonFillColour, glow), page.getIndex() >= 1 ? 46 : 45, 52);
        }
    }

    /**
     * Add page buttons to all pages that exceed one and fill the rest with stained glass pane except button slots.
     *
     * @param buttonFillColour - colour of glass
     * @param glow             - whether glass should have glow effect
     * @param sounds           - custom on click sounds
     */
    public void addButtonsIfNeed(GlassColors buttonFillColour, boolean glow, Sound... sounds) {
        if (pages.isEmpty() || pages.size() < 2) {
            return;
        }
        // One Random is shared by every button created in this call.
        Random random = new Random();
        // This overload takes its icons from BasicGuiItems instead of CustomItems.
        ItemStack previousPageIcon = BasicGuiItems.getInstance().basicPreviousPageButton();
        ItemStack nextPageIcon = BasicGuiItems.getInstance().basicNextPageButton();

        for (Page page : pages.values()) {
            if (page.getIndex() >= 1) {

                Button pagePreviousButton = new Button(page, 45, ButtonActionKey.PAGE_PREVIOUS_KEY, previousPageIcon, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page previous = GUI.this.getPage(page.getIndex() - 1);
                        if (previous == null) {
                            return;
                        }
                        if (sounds.length != 0) {
                            // With several sounds, one is picked uniformly on each click. A single
                            // sound skips the random draw, and no sounds keeps the button's
                            // current sound.
                            getOnClickSound().setSound(sounds[(sounds.length == 1 ? 0 : random.nextInt(0, sounds.length))]);
                        }
                        getOnClickSound().playSound(player);
                        player.openInventory(previous.getInventory());
                    }
                };

                page.setItem(45, pagePreviousButton.getButtonIcon(), (slot, itemStack) -> page.addButton(slot, pagePreviousButton));
            }

            Button pageNextButton = new Button(page, 53, ButtonActionKey.PAGE_NEXT_KEY, nextPageIcon, new ClickType[]{ClickType.LEFT}) {
                @Override
                public void onButtonClick(Page page, Player player, Event event) {
                    Page next = GUI.this.getPage(page.getIndex() + 1);
                    if (next == null) {
                        return;
                    }
                    if (sounds.length != 0) {
                        getOnClickSound().setSound(sounds[(sounds.length == 1 ? 0 : random.nextInt(0, sounds.length))]);
                    }
                    getOnClickSound().playSound(player);
                    player.openInventory(next.getInventory());
                }
            };
            page.setItem(53, pageNextButton.getButtonIcon(), (slot, itemStack) -> page.addButton(slot, pageNextButton));

            page.fillInventory(BasicGuiItems.getInstance().createBlankStainedGlassPane(buttonFillColour, glow), page.getIndex() >= 1 ? 46 : 45, 52);
        }
    }

    /**
     * Add page buttons to all pages that exceed one and fill the rest with stained glass pane except button slots.
     *
     * @param buttonFillStack   ItemStack to fill up empty space
     * @param previousPageStack previous page ItemStack
     * @param nextPageStack     next page ItemStack
     * @param sounds            custom on click sounds
     */
    public void addButtonsIfNeed(ItemStack buttonFillStack, ItemStack previousPageStack, ItemStack nextPageStack, Sound... sounds) {
        if (pages.isEmpty() || pages.size() < 2) {
            return;
        }
        Random random = new Random();

        for (Page page : pages.values()) {
            if (page.getIndex() >= 1) {

                Button pagePreviousButton = new Button(page, 45, ButtonActionKey.PAGE_PREVIOUS_KEY, previousPageStack, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page previous = GUI.this.getPage(page.getIndex() - 1);
                        if (previous == null) {
                            return;
                        }
                        if (sounds.length != 0) {
                            getOnClickSound().setSound(sounds[(sounds.length == 1 ? 0 : random.nextInt(0, sounds.length))]);
                        }
                        getOnClickSound().playSound(player);
                        player.openInventory(previous.getInventory());
                    }
                };

                page.setItem(45, pagePreviousButton.getButtonIcon(), (slot, itemStack) -> page.addButton(slot, pagePreviousButton));
            }

            // The last page gets no next button, so its filler extends to slot 53.
            if (page.getIndex() < pages.size() - 1) {
                Button pageNextButton = new Button(page, 53, ButtonActionKey.PAGE_NEXT_KEY, nextPageStack, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page next = GUI.this.getPage(page.getIndex() + 1);
                        if (next == null) {
                            return;
                        }
                        if (sounds.length != 0) {
                            getOnClickSound().setSound(sounds[(sounds.length == 1 ? 0 : random.nextInt(0, sounds.length))]);
                        }
                        getOnClickSound().playSound(player);
                        player.openInventory(next.getInventory());
                    }
                };
                page.setItem(53, pageNextButton.getButtonIcon(), (slot, itemStack) -> page.addButton(slot, pageNextButton));
            }

            // Example with three pages: page 0 fills 45 to 52, page 1 fills 46 to 52, and page 2
            // fills 46 to 53.
            page.fillInventory(buttonFillStack, page.getIndex() >= 1 ? 46 : 45, page.getIndex() < pages.size() - 1 ? 52 : 53);
        }
    }

    /**
     * @return whether any page of the gui has viewers.
     */
    public boolean hasViewers() {
        // Reads each inventory's current viewers, not the viewers list, so players who closed a
        // page are not counted.
        for (Page page : this.pages.values()) {
            Inventory inv = page.getInventory();
            if (!inv.getViewers().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether gui is locked or not
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Disable accessibility to gui
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * @return maximum capacity for gui contents
     */
    public int getMaxCapacity() {
        return maxCapacity;
    }

    /**
     * Set maximum capacity for gui contents
     *
     * @param maxCapacity - maximum capacity for gui contents
     */
    public void setMaxCapacity(int maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    public void setLogs(boolean logs) {
        this.logs = logs;
    }
}
