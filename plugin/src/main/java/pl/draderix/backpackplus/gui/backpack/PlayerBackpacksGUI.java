/*
 * Builds a paged inventory GUI that lists the backpacks stored in the database for one player
 * UUID, loading their contents lazily. The constructor counts the backpacks off the main thread,
 * then on the next tick sizes and creates the pages and starts loading page 0. Each page load
 * queries one slice of the database by offset and resolves owner and last-player names through the
 * player cache or the offline-player lookup. It caches the resulting render data by page index and
 * draws it on the tick thread only if that page is still the latest one requested. Page changes
 * load the target page and prefetch its neighbours into the same cache, and each drawn slot gets a
 * left-click view button and a shift-right-click give button.
 */
package pl.draderix.backpackplus.gui.backpack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import me.draderix.api.cache.Cache;
import me.draderix.api.cache.CacheKeyManager;
import me.draderix.api.cache.object.PlayerCache;
import me.draderix.api.gui.GUI;
import me.draderix.api.gui.Page;
import me.draderix.api.gui.button.Button;
import me.draderix.api.gui.button.ButtonActionKey;
import me.draderix.api.logger.BackpackLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.StringParser;
import pl.draderix.backpackplus.database.BackpackDb;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.enums.State;
import pl.draderix.backpackplus.events.PreBackpackOpenEvent;
import pl.draderix.backpackplus.inventoryholders.ViewPlayerBackpacksInventoryHolder;
import pl.draderix.backpackplus.items.CustomItems;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.lib.folialib.impl.PlatformScheduler;
import pl.draderix.backpackplus.records.BackpackRenderData;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Timing;
import pl.draderix.backpackplus.utils.offlineplayersapi.OfflinePlayersDataAPI;

public class PlayerBackpacksGUI extends GUI {

    /**
     * Backpack count from the constructor's database query; it stays 0 until that query's tick
     * task runs, so hasBackpacks reports false before then.
     */
    @Getter
    private int backpackAmount = 0;

    @Getter
    private final UUID playerUniqueId;

    /**
     * Stays LOADING until markLoaded runs after a page's data arrives or its load fails;
     * whenLoaded and isLoaded read it.
     */
    @Getter
    private State creationState = State.LOADING;

    /**
     * Epoch milliseconds of the last view or give click; it stays 0 until a button is clicked.
     */
    @Getter
    private long lastUse;

    @Getter
    private final List<Runnable> onLoaded = new ArrayList<>();

    /**
     * Immutable render lists keyed by page index, written by tick tasks and by preload callbacks
     * on other threads, hence the concurrent map; an entry is never evicted, so a cached page
     * never shows later database changes.
     */
    @Getter
    private final Map<Integer, List<BackpackRenderData>> pageCache = new ConcurrentHashMap<>();

    @Getter
    final PlatformScheduler scheduler = BackpackPlus.getInstance().getFoliaLib().getScheduler();

    @Getter
    final BackpackLogger logger = BackpackPlus.getInstance().getBackpackLogger();

    /**
     * Index of the page most recently passed to loadPageAsync, or -1 before any load; volatile
     * because async completions compare against it to drop stale renders.
     */
    @Getter
    private volatile int lastRequestedPage = -1;

    /**
     * Used both as the query limit and to compute the query offset, so every page slice depends on
     * it; the constructor replaces the default of 45 once the count is known.
     */
    @Getter
    int pageSize = 45;

    private static final ButtonActionKey CLICK_TO_VIEW = new ButtonActionKey("click_to_view");
    private static final ButtonActionKey CLICK_TO_GIVE = new ButtonActionKey("click_to_give");

    public PlayerBackpacksGUI(UUID playerUniqueId) {
        this.playerUniqueId = playerUniqueId;
        // The count runs on an async thread, and all GUI and inventory mutation is moved back with
        // runNextTick.
        scheduler.runAsync(t -> {
            int amount = DatabaseManager.getInstance().getDatabase().countPlayerBackpacks(playerUniqueId);
            scheduler.runNextTick(tt -> {
                setMaxCapacity(amount);
                this.backpackAmount = amount;
                // When the player has more than 54 backpacks, nine is taken off the size that
                // requirePageSize returns, so each page queries and fills nine fewer item slots
                // than its inventory size.
                this.pageSize = requirePageSize(amount) - (amount > 54 ? 9 : 0);
                // If the player's name is not cached, createPages only schedules page creation, so
                // the calls below may run before any page exists; createPages repeats them once
                // the name arrives.
                createPages();
                addButtonsIfNeed(
                        CustomItems.getFillingStack(),
                        CustomItems.getPagePreviousStack(),
                        CustomItems.getPageNextStack()
                );
                fillInTheExcess(CustomItems.getOverfillStack());
                loadPageAsync(0);
                // Callbacks queued through whenLoaded during the count run here and the list is
                // cleared, before page 0 has finished loading.
                for (Runnable r : onLoaded) r.run();
                onLoaded.clear();
            });
        });
    }

    private void loadPageAsync(int pageIndex) {
        // Set before the null check, so a request for a missing page still makes any older pending
        // load skip its render.
        lastRequestedPage = pageIndex;

        Page page = getPage(pageIndex);
        if (page == null) return;

        Inventory inv = page.getInventory();
        // Clearing first removes the previous render; cached data is drawn at once, otherwise the
        // first pageSize slots show the loading item until the query returns.
        inv.clear();
        long start = Timing.now();

        List<BackpackRenderData> cached = pageCache.get(pageIndex);
        if (cached != null) {
            renderPage(page, cached);
            logger.debug("[GUI] [PlayerBackpacksGUI] Page " + pageIndex + " loaded from CACHE in " + Timing.elapsedMs(start) + " ms");
            return;
        }

        ItemStack loading = CustomItems.getLoadingStack();
        for (int i = 0; i < pageSize; i++) inv.setItem(i, loading);

        // Offsets are page index times page size, e.g. page 2 with 45 slots queries 45 rows
        // starting at row 90.
        int offset = pageIndex * pageSize;

        scheduler.runAsync(task -> {
            long dbStart = Timing.now();
            List<BackpackDb> backpacks = DatabaseManager.getInstance().getDatabase()
                    .loadAllPlayerBackpackLazy(playerUniqueId, pageSize, offset);
            long dbTime = Timing.elapsedMs(dbStart);
            long prepareRender = Timing.now();

            prepareRenderDataAsync(backpacks).thenAccept(renderData -> {
                long prepareRenderEnd = Timing.elapsedMs(prepareRender);
                scheduler.runNextTick(t -> {

                    // The data is cached before the staleness check, so switching back to this
                    // page later renders it without another query.
                    pageCache.put(pageIndex, renderData);

                    // Another page was requested meanwhile; keep the data cached but don't render it
                    if (lastRequestedPage != pageIndex) return;

                    renderPage(page, renderData);

                    logger.debug("[GUI] [PlayerBackpacksGUI] Page " +
                            pageIndex + " total=" + Timing.elapsedMs(start) +
                            " ms (DB=" + dbTime + " ms), prepareRender=" + prepareRenderEnd + " ms");

                    markLoaded();
                });
            }).exceptionally(throwable -> {
                throwable.printStackTrace();
                scheduler.runNextTick(t -> {
                    if (lastRequestedPage != pageIndex) return;
                    renderPage(page, List.of());
                    markLoaded();
                });
                return null;
            });
        });
    }

    /**
     * Works on a copy that is cleared before running, so each queued callback runs once and a
     * callback that changes onLoaded does not disturb the loop.
     */
    private void markLoaded() {
        creationState = State.LOADED;
        List<Runnable> pending = new ArrayList<>(onLoaded);
        onLoaded.clear();
        for (Runnable r : pending) r.run();
    }

    private Map<String, Object> parseVariables(BackpackDb backpack, @Nullable String ownerName, String lastPlayerName) {
        Map<String, Object> variables = new HashMap<>();
        // Falls back to the owner's UUID string when no name is known, so the owner placeholder is
        // never empty.
        variables.put("owner", ownerName == null ? backpack.backpackOwnerUUID().toString() : ownerName);
        variables.put("backpackUUID", backpack.backpackUUID());
        variables.put("lastUpdate", BackpackPlus.DATE_FORMAT.format(backpack.lastUpdate()));
        variables.put("lastPlayer", lastPlayerName);

        return variables;
    }

    private List<Component> convertLore(List<String> oldLore, Map<String, Object> variables) {
        // Null or empty lore templates yield an empty list, which clears any lore on the target
        // item.
        if (oldLore == null || oldLore.isEmpty()) return List.of();

        List<Component> lore = new ArrayList<>(oldLore.size());

        for (String str : oldLore) {
            // Each template line has its placeholders replaced from the variable map before being
            // turned into a text component.
            lore.add(Text.toComponent(StringParser.parseString(str, variables)));
        }

        return lore;
    }

    private ItemStack previewBackpackStack(BackpackDb backpack, BackpackSettings settings, String ownerName, String lastPlayerName) {
        // Clones the tier's template stack so that setting lore does not change the shared stack
        // used by other slots.
        ItemStack backpackStack = settings.getBackpackStack().clone();
        ItemMeta meta = backpackStack.getItemMeta();

        if (meta == null) return backpackStack;

        Map<String, Object> variables = parseVariables(backpack, ownerName, lastPlayerName);
        List<Component> lore = convertLore(LanguageManager.getInstance().getStringList("items.database-backpack-info.lore"), variables);

        meta.lore(lore);
        backpackStack.setItemMeta(meta);

        return backpackStack;
    }

    private ItemStack previewBackpackWithNoSettingsStack(BackpackDb backpack, int tier, String ownerName, String lastPlayerName) {
        // Backpacks whose tier has no settings are shown as a structure void with their own lore,
        // which also receives the tier number.
        ItemStack stack = new ItemStack(Material.STRUCTURE_VOID);
        ItemMeta meta = stack.getItemMeta();

        if (meta == null) return stack;

        Map<String, Object> variables = parseVariables(backpack, ownerName, lastPlayerName);
        variables.put("tier", tier);

        List<Component> lore = convertLore(LanguageManager.getInstance().getStringList("items.database-backpack-no-settings.lore"), variables);

        meta.lore(lore);
        stack.setItemMeta(meta);

        return stack;
    }

    /**
     * Gathers each distinct owner and last-player UUID once, takes names from the player cache
     * where present and looks up only the rest through the offline-player API.
     */
    private CompletableFuture<Map<UUID, String>> resolveNamesAsync(Collection<BackpackDb> backpacks) {
        Set<UUID> uuids = new HashSet<>();

        for (BackpackDb b : backpacks) {
            uuids.add(b.backpackOwnerUUID());
            if (b.lastPlayerUUID() != null)
                uuids.add(b.lastPlayerUUID());
        }

        // A concurrent map because the lookup fills it in a completion callback, possibly on
        // another thread.
        Map<UUID, String> result = new ConcurrentHashMap<>();
        Set<UUID> missing = new HashSet<>();

        for (UUID uuid : uuids) {
            PlayerCache cache = (PlayerCache) Cache.get(CacheKeyManager.playerCache(uuid));
            if (cache != null && cache.getPlayerName() != null)
                result.put(uuid, cache.getPlayerName());
            else
                missing.add(uuid);
        }

        if (missing.isEmpty())
            return CompletableFuture.completedFuture(result);

        return OfflinePlayersDataAPI.getInstance().getPlayerNamesAsync(missing)
                .thenApply(resolved -> {
                    resolved.forEach((uuid, name) -> {
                        result.put(uuid, name);
                        // Names from the lookup are written back to the player cache, so later
                        // pages skip the lookup for these players.
                        Cache.put(CacheKeyManager.playerCache(uuid), new PlayerCache(uuid, name));
                    });

                    return result;
                });
    }

    private CompletableFuture<List<BackpackRenderData>> prepareRenderDataAsync(List<BackpackDb> backpacks) {
         return resolveNamesAsync(backpacks).thenApply(names -> {
             List<BackpackRenderData> result = new ArrayList<>(backpacks.size());
             for (BackpackDb backpack : backpacks) {

                 // Settings may be null for an unknown tier; renderPage then draws the placeholder
                 // item and the buttons do nothing.
                 BackpackSettings settings = BackpackManager.getInstance().getBackpackSettingsByTier(backpack.tier());
                 String ownerName = names.getOrDefault(backpack.backpackOwnerUUID(), backpack.backpackOwnerUUID().toString());
                 // UUIDs the lookup did not resolve fall back to their string form, and a backpack
                 // with no last player shows a dash.
                 String lastPlayerName = backpack.lastPlayerUUID() == null ? "—" : names.getOrDefault(backpack.lastPlayerUUID(), backpack.lastPlayerUUID().toString());

                 result.add(new BackpackRenderData(
                         backpack,
                         settings,
                         ownerName,
                         lastPlayerName
                 ));
             }

             // An immutable copy, since the list is stored in pageCache and read from other
             // threads.
             return List.copyOf(result);
         });
    }

    private void renderPage(Page page, List<BackpackRenderData> data) {
        page.getInventory().clear();
        // Items fill slots from 0 in query order, so the slot of a backpack matches its position
        // in the page's slice.
        int slot = 0;
        for (BackpackRenderData d : data) {
            ItemStack item;
            if (d.settings() == null) {
                item = previewBackpackWithNoSettingsStack(d.backpack(), d.backpack().tier(), d.ownerName(), d.lastPlayerName());
            } else {
                item = previewBackpackStack(d.backpack(), d.settings(), d.ownerName(), d.lastPlayerName());
            }
            // Buttons are registered with the same item and slot before the item is placed in the
            // inventory.
            makeButtons(page, slot, d, item, d.settings() != null);
            page.getInventory().setItem(slot++, item);
        }
        fillInTheExcess(CustomItems.getOverfillStack());
        addButtonsIfNeed();
    }

    private void makeButtons(Page page, int currentSlot, BackpackRenderData data, ItemStack stack, boolean hasSettings) {
        // Fires a cancellable pre-open event; listeners must attach a backpack to it, otherwise
        // nothing opens, and the clicking player is added as an inspector of that backpack.
        page.addButton(new Button(page, currentSlot, CLICK_TO_VIEW, stack, data, ClickType.LEFT) {
            @Override
            public void onButtonClick(Page page, Player player, Event event) {
                // Placeholder items for tiers without settings get no click behaviour, which also
                // keeps data.settings() from being used while null.
                if (!hasSettings) return;
                PlayerBackpacksGUI.this.updateLastUse();
                getOnClickSound().setPitch(1.f);
                getOnClickSound().playSound(player);

                PreBackpackOpenEvent preBackpackOpenEvent = new PreBackpackOpenEvent(
                        data.backpack().backpackUUID(),
                        data.settings(),
                        null,
                        player,
                        true
                );
                Bukkit.getPluginManager().callEvent(preBackpackOpenEvent);

                if (preBackpackOpenEvent.isCancelled() || preBackpackOpenEvent.getBackpack() == null) return;
                preBackpackOpenEvent.getBackpack().addInspector(player.getUniqueId());
            }
        });

        page.addButton(new Button(page, currentSlot, CLICK_TO_GIVE, stack, data, ClickType.SHIFT_RIGHT) {
            @Override
            public void onButtonClick(Page page, Player player, Event event) {
                if (!hasSettings) return;
                PlayerBackpacksGUI.this.updateLastUse();
                getOnClickSound().setPitch(1.f);
                getOnClickSound().playSound(player);

                // Gives a clone of the backpack stack built from the tier's template; a full
                // inventory gets nothing and no message.
                if (!player.getInventory().addItem(
                        data.backpack().createBackpackStack(data.settings().getBackpackStack()).clone()).isEmpty()) return;

                String message = LanguageManager.getInstance().getString("backpack-added-inventory");
                // The owner falls back to the UUID string here too, and it replaces the %player%
                // placeholder in the chat message.
                String owner = data.ownerName() == null ? data.backpack().backpackOwnerUUID().toString() : data.ownerName();
                message = message.replace("%player%", owner);
                List<String> langHoverList = LanguageManager.getInstance().getStringList("gui.player-backpacks-gui.hover-text");
                List<Component> hoverComponents = new ArrayList<>();

                Map<String, Object> variables = new HashMap<>();
                variables.put("owner", owner);
                // The hover templates use the key lastUpdated, while the item lore set in
                // parseVariables uses lastUpdate.
                variables.put("lastUpdated", BackpackPlus.DATE_FORMAT.format(data.backpack().lastUpdate()));
                variables.put("lastPlayer", data.lastPlayerName());
                variables.put("backpackUUID", data.backpack().backpackUUID().toString());

                for (String str : langHoverList) hoverComponents.add(Text.toComponent(StringParser.parseString(str, variables)));

                Component hoverText = Component.empty();

                // Joins the hover lines with a newline between each pair and none after the last,
                // e.g. three lines give line1, newline, line2, newline, line3.
                for (int i = 0; i < hoverComponents.size(); i++) {
                    hoverText = hoverText.append(hoverComponents.get(i));

                    if (i + 1 < hoverComponents.size()) hoverText = hoverText.append(Component.newline());
                }

                // The confirmation message shows the backpack details as hover text.
                Component messageComponent = Text.toComponent(message).hoverEvent(HoverEvent.showText(hoverText));
                player.sendMessage(messageComponent);
            }
        });
    }

    public void load() {
        // Only the page list is cleared; cached render data, the backpack count and the load state
        // are left as they are.
        pages.clear();
    }

    public void updateLastUse() {
        this.lastUse = System.currentTimeMillis();
    }

    public boolean hasBackpacks() {
        return this.backpackAmount > 0;
    }

    public boolean isLoaded() {
        return this.creationState == State.LOADED;
    }

    private void createPages() {
        // A cached name lets the pages be created in this same tick; otherwise creation waits for
        // the offline-player lookup.
        PlayerCache cached = (PlayerCache) Cache.get(CacheKeyManager.playerCache(playerUniqueId));
        if (cached != null && cached.getPlayerName() != null) {
            createPagesWithPlayerName(cached.getPlayerName());
            return;
        }

        // A failed lookup is logged and turned into null, so the page title falls back to the UUID
        // string instead of pages never being created.
        OfflinePlayersDataAPI.getInstance().getPlayerNameAsync(playerUniqueId).exceptionally(throwable -> {
            throwable.printStackTrace();
            return null;
        }).thenAccept(offlinePlayerName -> {
            String playerName = offlinePlayerName != null ? offlinePlayerName : playerUniqueId.toString();
            scheduler.runNextTick(t -> {
                createPagesWithPlayerName(playerName);
                // These steps repeat the constructor's, since on this path the pages only exist
                // from this point on.
                addButtonsIfNeed(
                        CustomItems.getFillingStack(),
                        CustomItems.getPagePreviousStack(),
                        CustomItems.getPageNextStack()
                );
                fillInTheExcess(CustomItems.getOverfillStack());
                loadPageAsync(0);
            });
        });
    }

    private void createPagesWithPlayerName(String playerName) {
        String title = LanguageManager.getInstance().getString("gui.player-backpacks-gui.title");
        Map<String, Object> variables = new HashMap<>();
        variables.put("playerName", playerName);

        // The factory callback builds each page with a holder that records the player, page index
        // and this GUI, so inventory events can be traced back to this GUI.
        createPages(getMaxCapacity(), title, variables, (pageIndex, requirePageSize, pageTitle, resolver) -> {
            Page page = new Page(new ViewPlayerBackpacksInventoryHolder(this.playerUniqueId, pageIndex, this),
                    pageIndex, requirePageSize, pageTitle);
            setPage(page);
        });
    }

    @Override
    public void onPageChange(Player player, int newPage) {
        loadPageAsync(newPage);

        // Both neighbours are prefetched; a negative index is ignored and already cached pages are
        // not queried again.
        preloadPage(newPage + 1);
        preloadPage(newPage - 1);
    }

    /**
     * Fills only pageCache and never renders or touches lastRequestedPage, so a prefetch cannot
     * overwrite the page currently on screen.
     */
    private void preloadPage(int pageIndex) {
        if (pageIndex < 0) return;
        if (pageCache.containsKey(pageIndex)) return;

        int offset = pageIndex * pageSize;

        scheduler.runAsync(t -> {
            List<BackpackDb> raw = DatabaseManager.getInstance().getDatabase()
                    .loadAllPlayerBackpackLazy(playerUniqueId, pageSize, offset);

            // Failures here are not handled, so a failed prefetch leaves no cache entry and the
            // page is loaded normally when it is opened.
            prepareRenderDataAsync(raw).thenAccept(renderData -> pageCache.put(pageIndex, renderData));
        });
    }

    /**
     * Runs the callback at once if the GUI is LOADED. Otherwise it is queued until the
     * constructor's tick task or the GUI becoming LOADED drains the queue.
     */
    public void whenLoaded(Runnable r) {
        // creationState becomes LOADED only in markLoaded, so callbacks added after the
        // constructor's tick but before a page load completes wait for that load.
        if (creationState == State.LOADED) {
            r.run();
        } else {
            onLoaded.add(r);
        }
    }
}
