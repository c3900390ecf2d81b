/*
 * Manages a paged inventory menu whose pages sit in a map keyed by page index. createPages works
 * out how many pages are needed, their size and their titles, then hands each one to a callback; a
 * page enters the map only when setPage is called. Once pages exist, an addButtonsIfNeed overload
 * places previous and next buttons in slots 45 and 53 and fills the rest of that bottom row, and
 * fillInTheExcess covers the slots past maxCapacity. openGUI fires a cancellable GUIOpenEvent
 * before showing a page and records the player in viewers, a list that closeInventories later uses
 * and clears.
 */
package me.draderix.api.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lombok.Getter;
import lombok.Setter;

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

import pl.draderix.backpackplus.StringParser;
import pl.draderix.backpackplus.items.CustomItems;

public abstract class GUI {

    //store of pages
    public final HashMap<Integer, Page> pages;

    //HumanEntity/Player watching the GUI
    protected List<Player> viewers;

    //if true, openGUI does not open the GUI
    @Getter
    @Setter
    private boolean locked;

    /**
     * Number of free content slots, counted across all pages, that fillInTheExcess leaves alone;
     * every free slot after that many gets the fill stack. 54 is the slot count of one six-row
     * inventory.
     */
    @Getter
    @Setter
    private int maxCapacity = 54;

    @Setter
    private boolean logs = false;

    /**
     * Starts with no pages and no viewers; pages are added only through setPage.
     */
    public GUI() {
        this.pages = new HashMap<>();
        this.viewers = new ArrayList<>();
    }

    /**
     * Method returns first page in the gui
     */
    @Nullable
    public Page getFirstPage() {
        // Null until a page with index 0 has been stored through setPage.
        return this.pages.get(0);
    }

    /**
     * Method return page with specify page index (!starts at 0!)
     */
    @Nullable
    public Page getPage(int pageIndex) {
        // Looks up the stored index key, so a gap in the indices gives null even for an index
        // below pages.size().
        return this.pages.get(pageIndex);
    }

    /**
     * Method returns all pages in the gui
     */
    public List<Page> getPages() {
        // Returns a copy, so adding to or removing from the list leaves the GUI unchanged; the
        // order is the HashMap's iteration order, which the code does not sort.
        return new ArrayList<>(this.pages.values());
    }

    /**
     * Method returns true if there are more pages than the specified index + 1
     */
    public boolean hasPageNext(int index) {
        // True when a page follows index, for example with 3 pages for 0 and 1.
        return pages.size() > index + 1;
    }

    public boolean hasPagePrevious(int index) {
        // Only checks that the index is positive; it does not look up whether a page exists there.
        return index > 0;
    }

    /*
     * Method automatically prepare and create pages to gui
     * Requires lambda callback method (e.g. (index, size, title) -> { })
     */
    public void createPages(int capacity, String title, PageCreationCallback callback) {
        // Example: a capacity of 100 needs 54-slot pages with the bottom row held back for
        // buttons, so each page holds 45 items and ceil(100/45) = 3 pages are made.
        int requirePages = requiredPages(capacity);
        int requirePageSize = requirePageSize(capacity);
        
        // The callback does the creating; the GUI stores nothing here unless the callback calls
        // setPage.
        for (int pageIndex = 0; pageIndex < requirePages; pageIndex++) {
            String pageTitle = replacePageIndexOnTitle(title, pageIndex, requirePages);
            callback.execute(pageIndex, requirePageSize, pageTitle);
        }
    }

    /*
     * Method automatically prepare and create pages to gui using StringParser
     * Requires lambda callback method (e.g. (index, size, title) -> { })
     * See also Method 'prepareCreatePage'
     */
    public void createPages(int capacity, String title, Map<String, Object> variables, PageCreationCallback callback) {
        int requirePages = requiredPages(capacity);
        int requirePageSize = requirePageSize(capacity);

        // Writes into the caller's map, so the map must be mutable, and after the loop it still
        // holds max_pages and the last page number.
        variables.put("max_pages", requirePages);

        for (int pageIndex = 0; pageIndex < requirePages; pageIndex++) {
            // The page number is 1-based for the title, while the pageIndex passed to the callback
            // stays 0-based.
            variables.put("page", pageIndex + 1);
            String pageTitle = StringParser.parseString(title, variables);
            callback.execute(pageIndex, requirePageSize, pageTitle);
        }
    }

    /*
    * Prepare and create page to gui
    * Requires lambda callback method (e.g. (index, size, title) -> { })
     */
    public void prepareCreatePage(int pageIndex, int pageSize, int requirePages, String title, PageCreationCallback callback) {
        // requirePages only fills %max_pages%; nothing here checks that pageIndex is below it.
        String pageTitle = this.replacePageIndexOnTitle(title, pageIndex, requirePages);
        callback.execute(pageIndex, pageSize, pageTitle);
    }

    /*
     * Create Page object with provided parameters
     */
    public Page createPage(InventoryHolder inventoryHolder, int index, int size, String title) {
        // The new page is not registered; pass it to setPage so that lookups and the button
        // methods can find it.
        return new Page(inventoryHolder, index, size, title);
    }

    /**
     * Counts free content slots page by page, in map iteration order, and once maxCapacity of them
     * have been counted, covers every later slot that holds no page button or GUI item with
     * fillStack. Example: one 54-slot page with maxCapacity 50: slots 0 to 49 raise the count to
     * 50, then slots 50 to 53 get fillStack.
     */
    public void fillInTheExcess(ItemStack fillStack) {
        int totalSize = 0;
        if (pages.isEmpty()) return;

        boolean hasMultiplePages = pages.size() > 1;

        for (Page page : pages.values()) {
            Inventory currentInventory = page.getInventory();
            int inventorySize = currentInventory.getSize();

            // With several pages, the last 9 slots hold navigation, so they do not count toward
            // maxCapacity, though they can still be filled once the limit is reached.
            int fillLimit = hasMultiplePages ? inventorySize - 9 : inventorySize; // Reserve space for buttons

            for (int slot = 0; slot < inventorySize; slot++) {
                ItemStack slotItem = currentInventory.getItem(slot);

                // Slots that hold a page button or a GUI item are neither counted nor overwritten.
                if (!BasicGuiItems.getInstance().isPageButtonItem(slotItem) && !BasicGuiItems.getInstance().isGuiItem(slotItem)) {
                    if (totalSize >= maxCapacity) {
                        currentInventory.setItem(slot, fillStack);
                    }
                    if (slot < fillLimit) {
                        totalSize++;
                    }
                }
            }
        }
    }

    /**
     * Returns true if there is any page in the gui
     */
    public boolean hasPages() {
        return !this.pages.isEmpty();
    }

    /**
     * Setup specify page to gui
     */
    public void setPage(Page page) {
        // Keyed by the page's own index, so a second page with the same index replaces the first.
        pages.put(page.getIndex(), page);
    }

    //only replace %page% and %max_pages% but the title has to be placeholder entered
    public String replacePageIndexOnTitle(String title, int currentPage, int maxPages) {
        // Example: "Shop %page%/%max_pages%" with currentPage 0 and maxPages 3 gives "Shop 1/3".
        title = title.replace("%page%", String.valueOf(currentPage + 1));
        title = title.replace("%max_pages%", String.valueOf(maxPages));
        return title;
    }

    /**
     * Forces the HumanEntity/Player to open the page at index
     */
    public void openGUI(Player player, int pageIndex) {
        // Each early return is silent: the GUI is locked, there is no page at that index, or a
        // listener cancelled the open event.
        if (locked) return;

        Page page = getPage(pageIndex);
        if (page == null) return;

        GUIOpenEvent guiOpenEvent = new GUIOpenEvent(this, page, player);
        // The event goes out before the inventory opens, so a listener that cancels it stops the
        // player from seeing the page at all.
        Bukkit.getPluginManager().callEvent(guiOpenEvent);
        if (guiOpenEvent.isCancelled()) return;

        player.openInventory(page.getInventory());
        // Only this method adds to viewers; the page buttons open inventories directly and do not
        // fire the event, check locked or update this list.
        if (!viewers.contains(player)) viewers.add(player);
    }

    public void closeInventories() {
        if (viewers.isEmpty()) return;

        // Closes the inventory of each listed player who has one of this GUI's pages open.
        viewers.forEach(viewer -> {
            Inventory top = viewer.getOpenInventory().getTopInventory();
            if (pages.values().stream().anyMatch(page -> page.getInventory().equals(top))) {
                viewer.closeInventory();
            }
        });
        // The list is emptied even for players whose inventory was left open because they had
        // moved elsewhere.
        viewers.clear();
    }

    /*
     * Returns the required page size based on item count
     */
    public int requirePageSize(int size) {
        // Picks the smallest of 9, 27 or 54 slots that fits; any size above 27, including sizes
        // above 54, gets 54.
        return size <= 9 ? 9 : size <= 27 ? 27 : 54;
    }

    public int requiredPages(int size) {
        int requiredPageSize = requirePageSize(size);
        boolean isRequireButtons = size > 54;
        // Only above 54 items is the bottom row held back for buttons, which leaves 45 usable
        // slots per page. Examples: 54 gives ceil(54/54) = 1, 55 gives ceil(55/45) = 2, and 0
        // gives 0 pages.
        return (int) Math.ceil((double) size / (requiredPageSize - (isRequireButtons ? 9 : 0)));
    }

    /**
     * Add the button to next and previous page if there are more than one pages
     */
    public void addButtonsIfNeed() {
        // A single page needs no navigation, so nothing is added.
        if (pages.isEmpty() || pages.size() < 2) return;

        ItemStack previousPageIcon = CustomItems.getPagePreviousStack();
        ItemStack nextPageIcon = CustomItems.getPageNextStack();

        for (Page page : pages.values()) {
            // Page 0 gets no previous button; only pages from index 1 upward get one in slot 45.
            if (page.getIndex() >= 1) {
                Button pagePreviousButton = new Button(page, 45, ButtonActionKey.PAGE_PREVIOUS_KEY, previousPageIcon, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page previous = GUI.this.getPage(page.getIndex() - 1);
                        if (previous == null) return;

                        this.getOnClickSound().playSound(player);

                        player.openInventory(previous.getInventory());
                    }
                };

                // The callback passed to setItem registers the button with the page for that slot.
                page.setItem(45, pagePreviousButton.getButtonIcon(), (slot, itemStack) -> {
                    page.addButton(slot, pagePreviousButton);
                });
            }

            // Every page gets a next button, the last one included; on the last page the lookup
            // finds no next page and the click does nothing.
            Button pageNextButton = new Button(page, 53, ButtonActionKey.PAGE_NEXT_KEY, nextPageIcon, new ClickType[]{ClickType.LEFT}) {
                @Override
                public void onButtonClick(Page page, Player player, Event event) {
                    Page next = GUI.this.getPage(page.getIndex() + 1);
                    if (next == null) return;

                    this.getOnClickSound().playSound(player);

                    player.openInventory(next.getInventory());
                }
            };
            page.setItem(53, pageNextButton.getButtonIcon(), (slot, itemStack) -> {
                page.addButton(slot, pageNextButton);
            });

            // Fills the bottom row between the buttons up to slot 52, starting at 45 on page 0,
            // which has no previous button, and at 46 on the other pages.
            page.fillInventory(CustomItems.getOverfillStack(), page.getIndex() >= 1 ? 46 : 45, 52);
        }
    }

    /**
     * Add the button to next and previous page if there are more than one pages
     */
    public void addButtonsIfNeed(GlassColors buttonFillColour, boolean glow) {
        // Same layout as the overload above, but the row between the buttons is a stained glass
        // pane in the given colour, glowing when glow is set.
        if (pages.isEmpty() || pages.size() < 2) return;

        ItemStack previousPageIcon = CustomItems.getPagePreviousStack();
        ItemStack nextPageIcon = CustomItems.getPageNextStack();

        for (Page page : pages.values()) {
            if (page.getIndex() >= 1) {
                Button pagePreviousButton = new Button(page, 45, ButtonActionKey.PAGE_PREVIOUS_KEY, previousPageIcon, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page previous = GUI.this.getPage(page.getIndex() - 1);
                        if (previous == null) return;

                        this.getOnClickSound().playSound(player);

                        player.openInventory(previous.getInventory());
                    }
                };

                page.setItem(45, pagePreviousButton.getButtonIcon(), (slot, itemStack) -> {
                    page.addButton(slot, pagePreviousButton);
                });
            }

            Button pageNextButton = new Button(page, 53, ButtonActionKey.PAGE_NEXT_KEY, nextPageIcon, new ClickType[]{ClickType.LEFT}) {
                @Override
                public void onButtonClick(Page page, Player player, Event event) {
                    Page next = GUI.this.getPage(page.getIndex() + 1);
                    if (next == null) return;

                    this.getOnClickSound().playSound(player);

                    player.openInventory(next.getInventory());
                }
            };
            page.setItem(53, pageNextButton.getButtonIcon(), (slot, itemStack) -> {
                page.addButton(slot, pageNextButton);
            });

            page.fillInventory(BasicGuiItems.getInstance().createBlankStainedGlassPane(buttonFillColour, glow), page.getIndex() >= 1 ? 46 : 45, 52);
        }
    }


    public void addButtonsIfNeed(GlassColors buttonFillColour, boolean glow, Sound... sounds) {
        if (pages.isEmpty() || pages.size() < 2) return;

        // One Random is shared by every button made in this call.
        Random random = new Random();
        // The icons come from BasicGuiItems rather than from CustomItems.
        ItemStack previousPageIcon = BasicGuiItems.getInstance().basicPreviousPageButton();
        ItemStack nextPageIcon = BasicGuiItems.getInstance().basicNextPageButton();

        for (Page page : pages.values()) {
            if (page.getIndex() >= 1) {
                Button pagePreviousButton = new Button(page, 45, ButtonActionKey.PAGE_PREVIOUS_KEY, previousPageIcon, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page previous = GUI.this.getPage(page.getIndex() - 1);
                        if (previous == null) return;

                        // When sounds are given, each click first sets the button's click sound:
                        // the only sound when there is one, otherwise a random pick from index 0
                        // up to but not including sounds.length.
                        if (sounds.length != 0) this.getOnClickSound().setSound(sounds[sounds.length == 1 ? 0 : random.nextInt(0, sounds.length)]);
                        this.getOnClickSound().playSound(player);

                        player.openInventory(previous.getInventory());
                    }
                };

                page.setItem(45, pagePreviousButton.getButtonIcon(), (slot, itemStack) -> {
                    page.addButton(slot, pagePreviousButton);
                });
            }

            Button pageNextButton = new Button(page, 53, ButtonActionKey.PAGE_NEXT_KEY, nextPageIcon, new ClickType[]{ClickType.LEFT}) {
                @Override
                public void onButtonClick(Page page, Player player, Event event) {
                    Page next = GUI.this.getPage(page.getIndex() + 1);
                    if (next == null) return;

                    if (sounds.length != 0) this.getOnClickSound().setSound(sounds[sounds.length == 1 ? 0 : random.nextInt(0, sounds.length)]);
                    this.getOnClickSound().playSound(player);

                    player.openInventory(next.getInventory());
                }
            };
            page.setItem(53, pageNextButton.getButtonIcon(), (slot, itemStack) -> {
                page.addButton(slot, pageNextButton);
            });

            page.fillInventory(BasicGuiItems.getInstance().createBlankStainedGlassPane(buttonFillColour, glow), page.getIndex() >= 1 ? 46 : 45, 52);
        }
    }

    /*
     * Add the button with provided parameters
     */
    public void addButtonsIfNeed(ItemStack buttonFillStack, ItemStack previousPageStack, ItemStack nextPageStack, Sound... sounds) {
        // Unlike the other overloads, the caller supplies all three stacks, and the last page gets
        // no next button.
        if (pages.isEmpty() || pages.size() < 2) return;

        Random random = new Random();

        // Add button to next and previous page if there are more than one page
        for (Page page : pages.values()) {
            if (page.getIndex() >= 1) {
                Button pagePreviousButton = new Button(page, 45, ButtonActionKey.PAGE_PREVIOUS_KEY, previousPageStack, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page previous = GUI.this.getPage(page.getIndex() - 1);
                        if (previous == null) return;

                        if (sounds.length != 0) this.getOnClickSound().setSound(sounds[sounds.length == 1 ? 0 : random.nextInt(0, sounds.length)]);
                        this.getOnClickSound().playSound(player);

                        player.openInventory(previous.getInventory());
                    }
                };

                page.setItem(45, pagePreviousButton.getButtonIcon(), (slot, itemStack) -> {
                    page.addButton(slot, pagePreviousButton);
                });
            }

            // Example with 3 pages: page 0 gets only a next button, page 1 gets both, and page 2
            // gets only a previous button, so on page 2 the fill runs up to slot 53 instead of 52.
            if (page.getIndex() < pages.size()-1) {
                Button pageNextButton = new Button(page, 53, ButtonActionKey.PAGE_NEXT_KEY, nextPageStack, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page next = GUI.this.getPage(page.getIndex() + 1);
                        if (next == null) return;

                        if (sounds.length != 0) this.getOnClickSound().setSound(sounds[sounds.length == 1 ? 0 : random.nextInt(0, sounds.length)]);
                        this.getOnClickSound().playSound(player);

                        player.openInventory(next.getInventory());
                    }
                };
                page.setItem(53, pageNextButton.getButtonIcon(), (slot, itemStack) -> {
                    page.addButton(slot, pageNextButton);
                });
            }

            // Fill remaining slots with the provided stack
            page.fillInventory(buttonFillStack, page.getIndex() >= 1 ? 46 : 45, page.getIndex() < pages.size()-1 ? 52 : 53);
        }
    }

    /**
     * Asks each page's inventory for its live viewers, so unlike the viewers list it also sees
     * players who reached a page through the buttons.
     */
    public boolean hasViewers() {
        for (Page page : this.pages.values()) {
            Inventory inv = page.getInventory();
            if (!inv.getViewers().isEmpty()) return true;
        }
        return false;
    }

}
