/*
 * Builds a paged, lazily filled inventory that lists players who own backpacks as heads, 45 per
 * page, where clicking a head opens that player's backpack for the viewer. The constructor reads
 * the title template off the main thread, then builds and opens a PagedLazyGUI on the viewer's
 * entity thread with a page factory. Each page the factory makes takes its owner data from
 * pageDataCache, or else from an async database query that resolves names and counts, caches the
 * result and renders it on the next tick. Rendering puts heads in slots 0–44 and puts navigation
 * and filler in the bottom row, slots 45–53.
 */
package pl.draderix.backpackplus.gui.backpack.backpacksgui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

import me.draderix.api.gui.Page;
import me.draderix.api.gui.PagedLazyGUI;
import me.draderix.api.gui.button.Button;
import me.draderix.api.gui.button.ButtonActionKey;
import me.draderix.api.logger.BackpackLogger;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.StringParser;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.inventoryholders.ViewPlayersBackpacksInventoryHolder;
import pl.draderix.backpackplus.items.CustomItems;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.lib.folialib.impl.PlatformScheduler;
import pl.draderix.backpackplus.utils.Timing;
import pl.draderix.backpackplus.utils.offlineplayersapi.OfflinePlayersDataAPI;

public final class AllBackpacksGUI {

  private static final ButtonActionKey CLICK_TO_OPEN = new ButtonActionKey("click_to_open");
  /**
   * Slots 0 to 44 are 45 content slots, so one page of query results (PAGE_SIZE) always fits the
   * content area.
   */
  private static final int CONTENT_START = 0;
  private static final int CONTENT_END = 44;
  private static final int PAGE_SIZE = 45;
  /**
   * Passed to PagedLazyGUI and also used by trimCache as the greatest page distance from the
   * current page whose data is kept.
   */
  private static final int MAX_CACHED_PAGES = 20;

  private final PlatformScheduler scheduler = BackpackPlus.getInstance().getFoliaLib().getScheduler();
  private final BackpackLogger logger = BackpackPlus.getInstance().getBackpackLogger();
  /**
   * Keyed by page index; concurrent because async completions write it while the page factory
   * reads it.
   */
  private final Map<Integer, PageCache> pageDataCache = new ConcurrentHashMap<>();

  private String titlePattern;
  private PagedLazyGUI lazyGUI;

  public AllBackpacksGUI(final Player viewer) {

    // The language lookup runs async; the GUI is built and opened through the entity scheduler for
    // the viewer.
    scheduler.runAsync(async -> {

      final String langTitle = LanguageManager.getInstance().getString("gui.all-backpack-gui.title");

      scheduler.runAtEntity(viewer, main -> {
        this.titlePattern = langTitle;
        this.lazyGUI = new PagedLazyGUI(viewer, PAGE_SIZE, titlePattern, MAX_CACHED_PAGES);
        // The factory must be set before open(), because opening needs the first page built.
        this.lazyGUI.setPageFactory(createPageFactory(lazyGUI));
        this.lazyGUI.open();
      });
    });
  }

  private IntFunction<Page> createPageFactory(final PagedLazyGUI pagedLazyGUI) {

    // Returns the Page at once with an empty inventory; loadPageData fills it now on a cache hit,
    // or later when the async query finishes.
    return pageIndex -> {

      // 54 slots give six rows: five rows of content plus a bottom row for navigation.
      final Page page = new Page(
          new ViewPlayersBackpacksInventoryHolder(pageIndex, pagedLazyGUI),
          pageIndex,
          54,
          formatTitle(pageIndex)
      );

      loadPageData(page, pageIndex);
      return page;
    };
  }

  private String formatTitle(final int pageIndex) {

    final Map<String, Object> vars = new HashMap<>();
    // Page numbers shown to the player start at 1, so index 0 is titled with page 1.
    vars.put("page", pageIndex + 1);
    return StringParser.parseString(titlePattern, vars);
  }

  private void loadPageData(final Page page, final int pageIndex) {

    final long start = Timing.now();

    final PageCache cached = pageDataCache.get(pageIndex);
    // A cached page renders synchronously without touching the database and logs no timing.
    if (cached != null) {
      renderPage(page, cached.data(), cached.lastPage());
      return;
    }

    // Page index 2 reads rows starting at offset 90.
    final int offset = pageIndex * PAGE_SIZE;

    scheduler.runAsync(task -> {
      final List<String> owners = DatabaseManager.getInstance()
          .getDatabase()
          .getAllPlayersUUIDsWithBackpacks(PAGE_SIZE, offset);

      // A short result marks the last page; a page with exactly 45 owners is not marked, so its
      // next page is queried, comes back empty and is marked last.
      final boolean lastPage = owners.size() < PAGE_SIZE;

      // factorAsync runs on this async thread: its count query blocks here, and only the name
      // lookup is chained as a future.
      CompletableFuture.completedFuture(owners)
          .thenCompose(this::factorAsync)
          .thenAccept(data -> {
            final PageCache cache = new PageCache(data, lastPage);
            pageDataCache.put(pageIndex, cache);

            // The render runs on the next scheduler tick instead of on the async thread that
            // finished the query.
            scheduler.runNextTick(nextTick -> {
              renderPage(page, data, lastPage);
              trimCache(pageIndex);
              logger.debug("[AllBackpacksGUI] Page " + pageIndex + " loaded in "
                  + Timing.elapsedMs(start) + " ms");
            });
          })
          .exceptionally(ex -> {
            logger.debug("[AllBackpacksGUI] Page " + pageIndex + " failed to load: " + ex);
            // On failure the page renders empty and nothing is cached, so building this page again
            // retries the query.
            scheduler.runNextTick(nextTick -> renderPage(page, new LinkedHashMap<>(), lastPage));
            return null;
          });
    });
  }

  private void renderPage(final Page page, final Map<UUID, PlayerBackpackGuiInfo> data,
                          final boolean lastPage) {

    final Inventory inv = page.getInventory();
    inv.clear();

    int slot = CONTENT_START;

    // Entries come in query order, because factorAsync returns a LinkedHashMap; any beyond slot 44
    // are dropped.
    for (final PlayerBackpackGuiInfo info : data.values()) {
      if (slot > CONTENT_END) break;

      final Button button = new Button(
          page,
          slot,
          CLICK_TO_OPEN,
          info.getPlayerSkull().clone(),
          new ClickType[]{ClickType.LEFT}
      ) {
        @Override
        public void onButtonClick(final Page page, final Player player, final Event event) {
          getOnClickSound().playSound(player);
          BackpackManager.getInstance().openPlayerBackpackByUniqueId(player, info.getPlayerUniqueId());
        }
      };
      page.addButton(button);
      slot++;
    }

    // Navigation goes in first; fillEmpty then covers only the unused content slots.
    setButtons(page, lazyGUI, lastPage);
    fillEmpty(inv);
  }

  private void fillEmpty(final Inventory inv) {

    for (int i = CONTENT_START; i <= CONTENT_END; i++) {
      if (inv.getItem(i) == null) {
        inv.setItem(i, CustomItems.getOverfillStack());
      }
    }
  }

  private void trimCache(final int currentPage) {

    // With current page 30, page 9 (distance 21) is removed, page 10 (distance 20) stays, and
    // pages above 50 are removed.
    pageDataCache.keySet()
        .removeIf(page -> Math.abs(page - currentPage) > MAX_CACHED_PAGES);
  }

  /**
   * Turns owner id strings into an ordered map of GUI entries, skipping any string that fails UUID
   * parsing; a UUID listed twice ends up as one entry. An owner with no resolved name gets
   * "<gold>Unknown", and one with no count gets 0.
   */
  private CompletableFuture<Map<UUID, PlayerBackpackGuiInfo>> factorAsync(final List<String> owners) {

    final List<UUID> uuids = new ArrayList<>(owners.size());

    for (final String uuid : owners) {
      try {
        uuids.add(UUID.fromString(uuid));
      } catch (final IllegalArgumentException ignored) {
        // malformed owner ids are skipped
      }
    }

    final Map<UUID, Integer> backpackCounts =
        DatabaseManager.getInstance()
            .getDatabase()
            .countBackpacksForOwners(uuids);

    return OfflinePlayersDataAPI.getInstance()
        .getPlayerNamesAsync(new HashSet<>(uuids))
        .thenApply(names -> {
          final Map<UUID, PlayerBackpackGuiInfo> result = new LinkedHashMap<>();
          for (final UUID ownerUuid : uuids) {
            result.put(ownerUuid, new PlayerBackpackGuiInfo(
                    ownerUuid,
                    names.getOrDefault(ownerUuid, "<gold>Unknown"),
                    backpackCounts.getOrDefault(ownerUuid, 0)
                )
            );
          }
          return result;
        });
  }

  /**
   * Holds one page's rendered data together with its last-page flag, so a cache hit keeps the
   * navigation the same.
   */
  record PageCache(Map<UUID, PlayerBackpackGuiInfo> data, boolean lastPage) {
  }

  /**
   * Lays out the bottom row: previous at 45 from page index 1 onward, next at 53 unless lastPage,
   * and filler over the rest of that row. Page 0 that is not last fills 45–52; page 1 that is last
   * fills 46–53.
   */
  private void setButtons(final Page page, final PagedLazyGUI pagedLazyGUI,
                          final boolean lastPage) {

    int previousButtonSlot = 45;
    int nextButtonSlot = 53;
    boolean hasPreviousPage = false;
  
    if(page.getIndex() >= 1) {

      Button previousButton = new Button(
          page,
          previousButtonSlot,
          ButtonActionKey.PAGE_PREVIOUS_KEY,
          CustomItems.getPagePreviousStack(),
          new ClickType[]{ClickType.LEFT}
      ) {
        @Override
        public void onButtonClick(final Page page, final Player player, final Event event) {
          pagedLazyGUI.previousPage();
          getOnClickSound().playSound(player);
        }
      };
      page.setButton(previousButtonSlot, true, previousButton);
      hasPreviousPage = true;
    }

    if(!lastPage) {

      Button nextButton = new Button(
          page,
          nextButtonSlot,
          ButtonActionKey.PAGE_NEXT_KEY,
          CustomItems.getPageNextStack(),
          new ClickType[]{ClickType.LEFT}
      ) {
        @Override
        public void onButtonClick(final Page page, final Player player, final Event event) {
          pagedLazyGUI.nextPage();
          getOnClickSound().playSound(player);
        }
      };
      page.setButton(nextButtonSlot, true, nextButton);
    }

    page.fillInventory(CustomItems.getOverfillStack(),
        hasPreviousPage ? 46 : 45,
        lastPage ? 53 : 52
    );
  }
}
