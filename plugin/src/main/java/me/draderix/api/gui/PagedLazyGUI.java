package me.draderix.api.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntFunction;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.StringParser;
import pl.draderix.backpackplus.lib.folialib.impl.PlatformScheduler;

/**
 * Inventory holder whose pages are built on demand by pageFactory and kept in a cache holding at
 * most maxCachedPages pages. Pages have no upper bound; any index of zero or more can be
 * requested.
 */
public class PagedLazyGUI implements InventoryHolder {
    /**
     * The player viewing the GUI.
     */
    @Getter
    private final Player viewer;
    /**
     * The number of slots per page.
     */
    @Getter
    private final int pageSize;

    private final String titlePattern;
    private final PlatformScheduler scheduler;
    private final int maxCachedPages;
    private final Map<Integer, Page> pageCache;

    /**
     * A function that creates a page on demand.
     */
    @Setter
    private IntFunction<Page> pageFactory;

    /**
     * Index of the currently opened page.
     */
    @Getter
    private int currentPageIndex = 0;

    /**
     * This constructor leaves pageFactory null. Set it before open, openPage or getInventory, or
     * the first uncached page throws a NullPointerException.
     */
    public PagedLazyGUI(Player viewer,
                        int pageSize,
                        String titlePattern,
                        int maxCachedPages) {
        this.viewer = viewer;
        this.pageSize = pageSize;
        this.titlePattern = titlePattern;
        this.maxCachedPages = maxCachedPages;
        // Access-ordered map (third argument true), so the eldest entry is the least recently read
        // or written page. Example with maxCachedPages 3: opening page 5 caches 5, 6, 4. Opening 6
        // then adds 7 and evicts 5. A limit of 0 or less keeps nothing, because each put evicts at
        // once.
        this.pageCache = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Page> eldest) {
                return size() > PagedLazyGUI.this.maxCachedPages;
            }
        };
        this.scheduler = BackpackPlus.getInstance().getFoliaLib().getScheduler();
    }

    public PagedLazyGUI(Player viewer,
                        int pageSize,
                        String titlePattern,
                        int maxCachedPages,
                        IntFunction<Page> pageFactory) {
        this.viewer = viewer;
        this.pageSize = pageSize;
        this.titlePattern = titlePattern;
        this.maxCachedPages = maxCachedPages;
        this.pageFactory = pageFactory;
        this.pageCache = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Page> eldest) {
                return size() > PagedLazyGUI.this.maxCachedPages;
            }
        };
        this.scheduler = BackpackPlus.getInstance().getFoliaLib().getScheduler();
    }

    /**
     * Opens the first page.
     */
    public void open() {
        openPage(0);
    }

    /**
     * Opens the next page.
     */
    public void nextPage() {
        openPage(currentPageIndex + 1);
    }

    /**
     * Opens the previous page.
     */
    public void previousPage() {
        if (currentPageIndex > 0) {
            openPage(currentPageIndex - 1);
        }
    }

    /**
     * Opens a specific page.
     * Creates the page on demand if it doesn't exist in the cache.
     */
    public void openPage(int pageIndex) {
        // The index changes before the page is built, so a throwing factory still leaves the new
        // index set.
        this.currentPageIndex = pageIndex;
        Page page = getOrCreatePage(pageIndex);

        // Opening is deferred to the next tick. The lambda holds the page itself, so it still
        // opens if preloading evicts it from the cache first.
        scheduler.runNextTick(t -> viewer.openInventory(page.getInventory()));

        // Neighbours are built now so moving one page does not wait on the factory. An index of -1
        // is ignored by preload.
        preload(pageIndex + 1);
        preload(pageIndex - 1);
    }

    /**
     * Retrieves or creates a page.
     */
    private Page getOrCreatePage(int index) {
        Page page = pageCache.get(index);
        if (page != null) {
            return page;
        }

        page = pageFactory.apply(index);
        pageCache.put(index, page);
        return page;
    }

    /**
     * Creates the next/previous page if it doesn't exist in the cache.
     */
    private void preload(int index) {
        if (index < 0) {
            return;
        }
        // containsKey does not refresh access order, so a cached neighbour keeps its age and can
        // still be evicted first.
        if (pageCache.containsKey(index)) {
            return;
        }

        Page page = pageFactory.apply(index);
        pageCache.put(index, page);
    }

    /**
     * Formats the title of a specific page.
     */
    public String formatTitle(int pageIndex) {
        // Page numbers are shown 1-based: index 0 becomes "1".
        return titlePattern.replace("%page%", String.valueOf(pageIndex + 1));
    }

    /**
     * Formats the title of a specific page.
     */
    public String formatTitle(int pageIndex, Map<String, Object> variables) {
        // This writes into the caller's map, replacing any existing "page" entry. An unmodifiable
        // map will throw here.
        variables.put("page", pageIndex + 1);
        return StringParser.parseString(titlePattern, variables);
    }

    /**
     * Returns the inventory of the first page, creating it if needed.
     */
    @NotNull
    @Override
    public Inventory getInventory() {
        // Always page 0, whatever page is currently open.
        return getOrCreatePage(0).getInventory();
    }

    public Page getPage(int index) {
        // Lookup only; returns null for pages not in the cache and never calls the factory.
        return pageCache.getOrDefault(index, null);
    }
}
