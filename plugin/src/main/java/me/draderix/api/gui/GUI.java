/*
 * Builds and manages a multi-page chest GUI whose pages are kept in a map keyed by page index. The
 * createPages overloads work out how many pages a given item count needs and what size each page
 * is, then hand each page's index, size and title to a callback. The addButtonsIfNeed overloads
 * then give the pages previous and next buttons that open the neighbouring page's inventory.
 * openGUI raises a GUIOpenEvent before showing a page and records the player in viewers, which
 * closeInventories later reads and clears.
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

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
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
    /**
     * Keyed by each Page's own index. Lookups, navigation buttons and page counts all assume the
     * indexes run 0..size-1 without gaps.
     */
    public final HashMap<Integer, Page> pages;
    /**
     * Players opened through openGUI; closeInventories closes those still on a page and clears the
     * list.
     */
    protected List<Player> viewers;
    @Getter @Setter private boolean locked;
    /**
     * Number of countable slots fillInTheExcess leaves untouched before it starts writing the fill
     * item. The default of 54 equals one full double-chest page.
     */
    @Getter @Setter private int maxCapacity = 54;
    @Setter private boolean logs = false;

    public GUI() {
        pages = new HashMap<>();
        viewers = new ArrayList<>();
    }

    @Nullable
    public Page getFirstPage() {
        return this.pages.get(0);
    }

    @Nullable
    public Page getPage(int pageIndex) {
        return this.pages.get(pageIndex);
    }

    /**
     * Returns a new list, so changing it does not change the map. The order follows the HashMap's
     * iteration order.
     */
    public List<Page> getPages() {
       return new ArrayList<>(pages.values());
    }

    /**
     * This compares against the page count. With 3 pages it returns true for 0 and 1.
     */
    public boolean hasPageNext(int index) {
        return pages.size() > index + 1;
    }

    /**
     * Only checks the number against zero, not whether a page with the lower index actually
     * exists.
     */
    public boolean hasPagePrevious(int index) {
        return index > 0;
    }

    /**
     * Every page gets the same size, taken from the total capacity. For example, 100 items give
     * three 54-slot pages, and the title has %page% and %max_pages% replaced per page.
     */
    public void createPages(int capacity, String title, TagResolver resolver, PageCreationCallback callback) {
        int requirePages = requiredPages(capacity);
        int requirePageSize = requirePageSize(capacity);

        for (int pageIndex = 0; pageIndex < requirePages; pageIndex++) {
            String pageTitle = replacePageIndexOnTitle(title, pageIndex, requirePages);
            callback.execute(pageIndex, requirePageSize, pageTitle, resolver);
        }
    }

    public void createPages(int capacity, String title, PageCreationCallback callback) {
        int requirePages = requiredPages(capacity);
        int requirePageSize = requirePageSize(capacity);

        for (int pageIndex = 0; pageIndex < requirePages; pageIndex++) {
            String pageTitle = replacePageIndexOnTitle(title, pageIndex, requirePages);
            callback.execute(pageIndex, requirePageSize, pageTitle);
        }
    }

    /**
     * Writes max_pages and a 1-based page number into the caller's map, so the map is changed and
     * keeps the last page number afterwards. With 3 pages it ends holding max_pages=3 and page=3.
     */
    public void createPages(int capacity, String title, Map<String, Object> variables, PageCreationCallback callback) {
        int requirePages = requiredPages(capacity);
        int requirePageSize = requirePageSize(capacity);

        variables.put("max_pages", requirePages);

        for (int pageIndex = 0; pageIndex < requirePages; pageIndex++) {
            variables.put("page", pageIndex + 1);

            String pageTitle = StringParser.parseString(title, variables);
            callback.execute(pageIndex, requirePageSize, pageTitle);
        }
    }

    public void createPages(int capacity, String title, TagResolver resolver, Map<String, Object> variables, PageCreationCallback callback) {
        int requirePages = requiredPages(capacity);
        int requirePageSize = requirePageSize(capacity);

        variables.put("max_pages", requirePages);

        for (int pageIndex = 0; pageIndex < requirePages; pageIndex++) {
            variables.put("page", pageIndex + 1);

            String pageTitle = StringParser.parseString(title, variables);
            callback.execute(pageIndex, requirePageSize, pageTitle, resolver);
        }
    }

    /**
     * Builds the title for a single page when the caller has already worked out the page count and
     * size itself.
     */
    public void prepareCreatePage(int pageIndex, int pageSize, int requirePages, String title, PageCreationCallback callback) {
        String pageTitle = replacePageIndexOnTitle(title, pageIndex, requirePages);

        callback.execute(pageIndex, pageSize, pageTitle);
    }

    /**
     * Only constructs the Page; it does not go into the map until setPage is called with it.
     */
    public Page createPage(InventoryHolder inventoryHolder, int index, int size, String title) {
        return new Page(inventoryHolder, index, size, title);
    }

    /**
     * Walks the pages in the map's iteration order, counting the slots that hold no page-button or
     * GUI item. Once that count reaches maxCapacity, each further such slot gets fillStack. For
     * example, one 27-slot page with maxCapacity 10 keeps slots 0 to 9 and fills slots 10 to 26.
     */
    public void fillInTheExcess(ItemStack fillStack) {
        int totalSize = 0;

        if (this.pages.isEmpty()) return;

        boolean hasMultiplePages = this.pages.size() > 1;

        for (Page page : pages.values()) {
            Inventory currentInventory = page.getInventory();
            int currentInventorySize = currentInventory.getSize();
            // With more than one page, the bottom row of 9 slots is kept for navigation. Those
            // slots add nothing to the count, but they can still be filled once the count has
            // passed the capacity.
            int fillLimit = hasMultiplePages ? currentInventorySize - 9 : currentInventorySize;

            for (int slot = 0; slot < currentInventorySize; slot++) {
                ItemStack slotItem = currentInventory.getItem(slot);

                if (BasicGuiItems.getInstance().isPageButtonItem(slotItem) || BasicGuiItems.getInstance().isGuiItem(slotItem)) continue;

                // The check comes before the increment, so exactly maxCapacity counted slots stay
                // open. With maxCapacity 54 and a single 54-slot page, nothing is filled.
                if (totalSize >= this.maxCapacity) {
                    currentInventory.setItem(slot, fillStack);
                }

                if (slot < fillLimit) {
                    totalSize++;
                }
            }
        }
    }

    public boolean hasPages() {
        return !this.pages.isEmpty();
    }

    /**
     * Replaces any page already stored under the same index.
     */
    public void setPage(Page page) {
        pages.put(page.getIndex(), page);
    }

    /**
     * %page% is shown 1-based, so index 0 appears as "1".
     */
    public String replacePageIndexOnTitle(String title, int currentPage, int maxPages) {
        title = title.replace("%page%", String.valueOf(currentPage + 1));
        title = title.replace("%max_pages%", String.valueOf(maxPages));

        return title;
    }

    /**
     * Does nothing if the GUI is locked, if no page has the given index, or if a listener cancels
     * the event.
     */
    public void openGUI(Player player, int pageIndex) {
        if (this.locked) {
            return;
        }

        final Page page = getPage(pageIndex);

        if(page == null) {
            return;
        }

        // The event is raised before the inventory opens, and a cancelled event keeps it closed.
        GUIOpenEvent guiOpenEvent = new GUIOpenEvent(this, page, player);
        Bukkit.getPluginManager().callEvent(guiOpenEvent);
        if (guiOpenEvent.isCancelled()) {
            return;
        }

        player.openInventory(page.getInventory());

        // Keeps the list free of duplicates, so a player who reopens the GUI is listed once.
        if(!viewers.contains(player)) {
            viewers.add(player);
        }
    }

    public void closeInventories() {
        if(viewers.isEmpty()) {
            return;
        }

        // Only a viewer who still has one of this GUI's pages open is closed; the list then starts
        // anew.
        viewers.forEach(viewer -> {
            Inventory top = viewer.getOpenInventory().getTopInventory();
            if (pages.values().stream().anyMatch(page -> page.getInventory().equals(top))) {
                viewer.closeInventory();
            }
        });
        viewers.clear();
    }

    /**
     * Rounds up to one of three chest sizes. For example, 5 becomes 9, 10 becomes 27, and 28 or
     * more becomes 54.
     */
    public int requirePageSize(int size) {
        return (size <= 9) ? 9 : (size <= 27) ? 27 : 54;
    }

    /**
     * Above 54 items each page loses its bottom row to buttons, leaving 45 usable slots. So 55
     * items need ceil(55/45) = 2 pages, 100 items need 3, and exactly 54 need 1. A size of 0 gives
     * 0 pages.
     */
    public int requiredPages(int size) {
        int requiredPageSize = requirePageSize(size);
        boolean isRequireButtons = size > 54;

        return (int) Math.ceil((double) (size) / (requiredPageSize - (isRequireButtons ? 9 : 0)));
    }

    /**
     * Automatically adds navigation buttons (previous, next) to appropriate slots
     * on each page of the GUI if there are two or more pages.
     * <p>
     * Navigation buttons are placed in predefined slots:
     * <ul>
     *     <li>Previous page button: slot 45 (bottom-left)</li>
     *     <li>Next page button: slot 53 (bottom-right)</li>
     * </ul>
     * The remaining empty slots in the bottom row (45-52) are filled with the overfill item.
     * </p>
     *
     * <p>
     * This method should be called after all GUI pages have been added to the {@code pages} map.
     * </p>
     *
     * <p>
     * <b>Warning:</b> This method may overwrite existing content in the bottom row.
     * Ensure that no custom buttons are intended to be placed there before using this method.
     * </p>
     */
    public void addButtonsIfNeed() {
        if (pages.isEmpty() || pages.size() < 2) return;

        ItemStack previousPageIcon = CustomItems.getPagePreviousStack();
        ItemStack nextPageIcon = CustomItems.getPageNextStack();

        for (Page page : pages.values()) {
            // Page 0 gets no previous button, so its slot 45 is included in the filler range
            // below.
            if (page.getIndex() >= 1) {
                final int PAGE_PREVIOUS_SLOT = 45;
                Button pagePreviousButton = new Button(page, PAGE_PREVIOUS_SLOT, ButtonActionKey.PAGE_PREVIOUS_KEY, previousPageIcon, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        // Uses the page passed in at click time, which shadows the loop variable.
                        // The page is looked up again when clicked, so it reflects the map as it
                        // is then.
                        Page previous = GUI.this.getPage(page.getIndex() - 1);

                        if(previous == null) {
                            return;
                        }

                        this.getOnClickSound().playSound(player);
                        player.openInventory(previous.getInventory());
                    }
                };

                page.setItem(PAGE_PREVIOUS_SLOT, pagePreviousButton.getButtonIcon(), (slot, itemStack) -> {
                   page.addButton(slot, pagePreviousButton);
                });
            }

            // This overload puts a next button on every page, including the last. On the last page
            // a click finds no next page and returns without sound.
            final int PAGE_NEXT_SLOT = 53;
            Button pageNextButton = new Button(page, PAGE_NEXT_SLOT, ButtonActionKey.PAGE_NEXT_KEY, nextPageIcon, new ClickType[]{ClickType.LEFT}) {
                @Override
                public void onButtonClick(Page page, Player player, Event event) {
                    Page next = GUI.this.getPage(page.getIndex() + 1);

                    if(next == null) {
                        return;
                    }

                    this.getOnClickSound().playSound(player);
                    player.openInventory(next.getInventory());
                }
            };

            page.setItem(PAGE_NEXT_SLOT, pageNextButton.getButtonIcon(), (slot, itemStack) -> {
               page.addButton(slot, pageNextButton);
            });

            // Filler starts after the previous button when there is one. It stops at 52 so it does
            // not cover the next button at 53.
            int startSlot = page.getIndex() >= 1 ? 46 : 45;
            final int END_SLOT = 52;

            page.fillInventory(CustomItems.getOverfillStack(), startSlot, END_SLOT);
        }
    }

    /**
     * Works like the overload above, but fills the bottom row with a stained glass pane built from
     * the given colour and glow flag instead of the overfill stack.
     */
    public void addButtonsIfNeed(GlassColors buttonFillColour, boolean glow) {
        if (pages.isEmpty() || pages.size() < 2) return;

        ItemStack previousPageIcon = CustomItems.getPagePreviousStack();
        ItemStack nextPageIcon = CustomItems.getPageNextStack();

        for (Page page : pages.values()) {
            if (page.getIndex() >= 1) {
                final int PAGE_PREVIOUS_SLOT = 45;
                Button pagePreviousButton = new Button(page, PAGE_PREVIOUS_SLOT, ButtonActionKey.PAGE_PREVIOUS_KEY, previousPageIcon, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page previous = GUI.this.getPage(page.getIndex() - 1);

                        if(previous == null) {
                            return;
                        }

                        this.getOnClickSound().playSound(player);
                        player.openInventory(previous.getInventory());
                    }
                };

                page.setItem(PAGE_PREVIOUS_SLOT, pagePreviousButton.getButtonIcon(), (slot, itemStack) -> {
                    page.addButton(slot, pagePreviousButton);
                });
            }

            final int PAGE_NEXT_SLOT = 53;
            Button pageNextButton = new Button(page, PAGE_NEXT_SLOT, ButtonActionKey.PAGE_NEXT_KEY, nextPageIcon, new ClickType[]{ClickType.LEFT}) {
                @Override
                public void onButtonClick(Page page, Player player, Event event) {
                    Page next = GUI.this.getPage(page.getIndex() + 1);

                    if(next == null) {
                        return;
                    }

                    this.getOnClickSound().playSound(player);
                    player.openInventory(next.getInventory());
                }
            };

            page.setItem(PAGE_NEXT_SLOT, pageNextButton.getButtonIcon(), (slot, itemStack) -> {
                page.addButton(slot, pageNextButton);
            });

            int startSlot = page.getIndex() >= 1 ? 46 : 45;
            final int END_SLOT = 52;

            page.fillInventory(BasicGuiItems.getInstance().createBlankStainedGlassPane(buttonFillColour, glow), startSlot, END_SLOT);
        }
    }

    /**
     * Uses the basic arrow icons from BasicGuiItems and can set a different click sound before
     * each page turn.
     */
    public void addButtonsIfNeed(GlassColors buttonFillColour, boolean glow, Sound... sounds) {
        if (pages.isEmpty() || pages.size() < 2) return;

        Random random = new Random();
        ItemStack previousPageIcon = BasicGuiItems.getInstance().basicPreviousPageButton();
        ItemStack nextPageIcon = BasicGuiItems.getInstance().basicNextPageButton();

        for (Page page : pages.values()) {
            if (page.getIndex() >= 1) {
                final int PAGE_PREVIOUS_SLOT = 45;
                Button pagePreviousButton = new Button(page, PAGE_PREVIOUS_SLOT, ButtonActionKey.PAGE_PREVIOUS_KEY, previousPageIcon, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page previous = GUI.this.getPage(page.getIndex() - 1);

                        if(previous == null) {
                            return;
                        }

                        // One sound is used as given. With several, one is picked at random on
                        // each click and set on the button's click sound, where it stays until the
                        // next click changes it.
                        if(sounds.length != 0) {
                            this.getOnClickSound().setSound(sounds[sounds.length == 1 ? 0 : random.nextInt(0, sounds.length)]);
                        }

                        this.getOnClickSound().playSound(player);
                        player.openInventory(previous.getInventory());
                    }
                };

                page.setItem(PAGE_PREVIOUS_SLOT, pagePreviousButton.getButtonIcon(), (slot, itemStack) -> {
                    page.addButton(slot, pagePreviousButton);
                });
            }

            final int PAGE_NEXT_SLOT = 53;
            Button pageNextButton = new Button(page, PAGE_NEXT_SLOT, ButtonActionKey.PAGE_NEXT_KEY, nextPageIcon, new ClickType[]{ClickType.LEFT}) {
                @Override
                public void onButtonClick(Page page, Player player, Event event) {
                    Page next = GUI.this.getPage(page.getIndex() + 1);

                    if(next == null) {
                        return;
                    }

                    if(sounds.length != 0) {
                        this.getOnClickSound().setSound(sounds[sounds.length == 1 ? 0 : random.nextInt(0, sounds.length)]);
                    }

                    this.getOnClickSound().playSound(player);
                    player.openInventory(next.getInventory());
                }
            };

            page.setItem(PAGE_NEXT_SLOT, pageNextButton.getButtonIcon(), (slot, itemStack) -> {
                page.addButton(slot, pageNextButton);
            });

            int startSlot = page.getIndex() >= 1 ? 46 : 45;
            final int END_SLOT = 52;

            page.fillInventory(BasicGuiItems.getInstance().createBlankStainedGlassPane(buttonFillColour, glow), startSlot, END_SLOT);
        }
    }

    /**
     * The caller supplies the filler, previous and next stacks. Unlike the other overloads, this
     * one leaves out the next button on the last page and reports each page turn through
     * onPageChange.
     */
    public void addButtonsIfNeed(ItemStack buttonFillStack, ItemStack previousPageStack, ItemStack nextPageStack, Sound... sounds) {
        if (pages.isEmpty() || pages.size() < 2) return;

        Random random = new Random();

        for (Page page : pages.values()) {
            if (page.getIndex() >= 1) {
                final int PAGE_PREVIOUS_SLOT = 45;
                Button pagePreviousButton = new Button(page, PAGE_PREVIOUS_SLOT, ButtonActionKey.PAGE_PREVIOUS_KEY, previousPageStack, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page previous = GUI.this.getPage(page.getIndex() - 1);

                        if(previous == null) {
                            return;
                        }

                        if(sounds.length != 0) {
                            this.getOnClickSound().setSound(sounds[sounds.length == 1 ? 0 : random.nextInt(0, sounds.length)]);
                        }

                        this.getOnClickSound().playSound(player);
                        player.openInventory(previous.getInventory());
                        // Called after the inventory is opened, with the index of the page now
                        // shown.
                        GUI.this.onPageChange(player, previous.getIndex());
                    }
                };

                page.setItem(PAGE_PREVIOUS_SLOT, pagePreviousButton.getButtonIcon(), (slot, itemStack) -> {
                    page.addButton(slot, pagePreviousButton);
                });
            }

            // With 3 pages, only pages 0 and 1 get a next button.
            if (page.getIndex() < pages.size() - 1) {
                final int PAGE_NEXT_SLOT = 53;
                Button pageNextButton = new Button(page, PAGE_NEXT_SLOT, ButtonActionKey.PAGE_NEXT_KEY, nextPageStack, new ClickType[]{ClickType.LEFT}) {
                    @Override
                    public void onButtonClick(Page page, Player player, Event event) {
                        Page next = GUI.this.getPage(page.getIndex() + 1);

                        if(next == null) {
                            return;
                        }

                        if(sounds.length != 0) {
                            this.getOnClickSound().setSound(sounds[sounds.length == 1 ? 0 : random.nextInt(0, sounds.length)]);
                        }

                        this.getOnClickSound().playSound(player);
                        player.openInventory(next.getInventory());
                        GUI.this.onPageChange(player, next.getIndex());
                    }
                };

                page.setItem(PAGE_NEXT_SLOT, pageNextButton.getButtonIcon(), (slot, itemStack) -> {
                    page.addButton(slot, pageNextButton);
                });
            }

            int startSlot = page.getIndex() >= 1 ? 46 : 45;
            // On the last page the filler goes through slot 53, because no next button sits there.
            // For example, page 2 of 3 is filled from 46 to 53.
            int endSlot = page.getIndex() < pages.size() - 1 ? 52 : 53;

            page.fillInventory(buttonFillStack, startSlot, endSlot);
        }
    }

    /**
     * Asks each page's Bukkit inventory for its current viewers, independent of the viewers list
     * kept by openGUI.
     */
    public boolean hasViewers() {
        for (Page page : this.pages.values()) {
            Inventory inv = page.getInventory();

            if (!inv.getViewers().isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Within this class it is called only by the buttons made in the overload that takes
     * ItemStacks, after the new page is opened.
     */
    public abstract void onPageChange(Player player, int index);
}
