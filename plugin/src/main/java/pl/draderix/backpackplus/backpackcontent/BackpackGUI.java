/*
 * Backs a multi-page backpack inventory. Pages are built on the player's entity scheduler, and
 * stored item JSON is decoded off-thread and then placed into those pages back on that scheduler.
 * The live pages can be re-serialized to JSON, turned into item lore that tallies the contents, or
 * checked for emptiness. The inherited pages map is shared by every method here. Stored entries
 * that fail to decode sit in undecodedContents until the next serialization writes them back, so
 * loading needs pages to exist first; loadFromJson builds them itself if none exist yet.
 */
package pl.draderix.backpackplus.backpackcontent;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import lombok.Getter;

import me.draderix.api.ItemUtil;
import me.draderix.api.cache.Cache;
import me.draderix.api.cache.CacheKeyManager;
import me.draderix.api.gui.GUI;
import me.draderix.api.gui.Page;
import me.draderix.api.gui.basic.BasicGuiItems;
import me.draderix.api.logger.BackpackLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.StringParser;
import pl.draderix.backpackplus.backpackcontent.json.BackpackJson;
import pl.draderix.backpackplus.backpackcontent.json.BackpackJsonContent;
import pl.draderix.backpackplus.backpackcontent.json.BackpackJsonPage;
import pl.draderix.backpackplus.events.BackpackLoadedEvent;
import pl.draderix.backpackplus.interfaces.Callback;
import pl.draderix.backpackplus.inventoryholders.BackpackInventoryHolder;
import pl.draderix.backpackplus.items.CustomItems;
import pl.draderix.backpackplus.lib.folialib.impl.PlatformScheduler;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Timing;
import pl.draderix.backpackplus.utils.Utils;

/**
 * Extends GUI, which owns the pages map and the page-building helpers called here; this class adds
 * backpack-specific layout, persistence and lore.
 */
public class BackpackGUI extends GUI {
    /**
     * Total item capacity, passed both to setMaxCapacity and to createPages to decide how many
     * pages and slots are made.
     */
    private final int capacity;
    private final String guiTitle;

    private final UUID backpackUniqueId;

    @Getter
    private final Backpack parent;
    final BackpackLogger logger;

    /**
     * Folia-aware scheduler; runAtEntity runs work on the thread that owns the given player, which
     * is where page inventories are built and filled.
     */
    final PlatformScheduler scheduler = BackpackPlus.getInstance().getFoliaLib().getScheduler();

    /**
     * One shared Gson instance is reused for every serialization instead of creating one per save.
     */
    private static final Gson GSON = new Gson();

    /** Stored entries that could not be decoded, by page index and slot, written back as stored on save. */
    private final Map<Integer, Map<Integer, BackpackJsonContent>> undecodedContents = new ConcurrentHashMap<>();

    /**
     * Returns before any page exists, because page creation is queued on the player's entity
     * scheduler; only the callback, which receives this GUI, signals that the pages are ready to
     * use.
     */
    public BackpackGUI(Player player,
                       int capacity,
                       UUID backpackUniqueId,
                       String guiTitle,
                       Backpack parent,
                       Callback callback
    ) {
        // Start timestamp for the load-time figure logged once the scheduled task finishes.
        long start = Timing.now();
        this.capacity = capacity;
        this.backpackUniqueId = backpackUniqueId;
        this.guiTitle = guiTitle;
        this.parent = parent;
        this.logger = parent.getLogger();

        logger.debug("[BackpackGUI] called: player: " + player.getName() + ", capacity: " + capacity + ", backpackUUID: " + backpackUniqueId);
        // Capacity is recorded immediately, so it is already set before the scheduled page build
        // runs.
        setMaxCapacity(capacity);

        // Order matters inside the task: pages must exist before overfill filler, filling stacks
        // and previous/next buttons can be placed into them.
        scheduler.runAtEntity(player, task -> {
            createEmptyPages();
            fillInTheExcess(CustomItems.getOverfillStack());
            addButtonsIfNeed(CustomItems.getFillingStack(),
                    CustomItems.getPagePreviousStack(),
                    CustomItems.getPageNextStack(),
                    Sound.ITEM_ARMOR_EQUIP_LEATHER,
                    Sound.ITEM_ARMOR_EQUIP_ELYTRA
            );

            long elapsedMs = Timing.elapsedMs(start);

            logger.debug("[BackpackGUI] Loaded for backpack: " + backpackUniqueId + ", took=" + elapsedMs + " ms");
            callback.execute(this);
        });
    }

    /**
     * Builds the same pages as the other constructor, but announces completion by firing
     * BackpackLoadedEvent rather than through a callback.
     */
    public BackpackGUI(Player player,
                       int capacity,
                       UUID backpackUniqueId,
                       String guiTitle,
                       Backpack parent
    ) {
        this.capacity = capacity;
        this.backpackUniqueId = backpackUniqueId;
        this.guiTitle = guiTitle;
        this.parent = parent;
        this.logger = parent.getLogger();
        logger.debug("[BackpackGUI] called: player: " + player.getName() + ", capacity: " + capacity + ", backpackUUID: " + backpackUniqueId);
        setMaxCapacity(capacity);

        BackpackPlus.getInstance().getFoliaLib().getScheduler().runAtEntity(player, task -> {
            createEmptyPages();
            fillInTheExcess(CustomItems.getOverfillStack());
            addButtonsIfNeed(CustomItems.getFillingStack(),
                    CustomItems.getPagePreviousStack(),
                    CustomItems.getPageNextStack(),
                    Sound.ITEM_ARMOR_EQUIP_LEATHER,
                    Sound.ITEM_ARMOR_EQUIP_ELYTRA
            );
            logger.debug("[BackpackGUI] (" + backpackUniqueId + ") Loaded");
            // The player may have logged out between scheduling and running the task, and in that
            // case no event is fired.
            if (player.isOnline()) {
                BackpackLoadedEvent loadedEvent = new BackpackLoadedEvent(player, parent);
                logger.debug("[BackpackGUI] called BackpackLoadedEvent for backpack: " + parent.getBackpackUniqueId() + " by player: " + player.getName());
                Bukkit.getPluginManager().callEvent(loadedEvent);
            }
        });
    }


    /**
     * Builds the inherited pages, each titled with a backpack_owner tag that falls back to the
     * configured default name when the owner name is empty.
     */
    private void createEmptyPages() {
        TagResolver resolver = TagResolver.resolver("backpack_owner",
                Tag.inserting(parent.getOwnerName().isEmpty()
                        ? Text.toComponent(Settings.BACKPACK_PLACEHOLDER_OWNER_NAME_DEFAULT)
                        : Text.toComponent(parent.getOwnerName())));
        Map<String, Object> variables = new HashMap<>();
        // has_owner uses isBlank while the resolver tests isEmpty, so an owner name of "  " gives
        // has_owner false yet inserts the spaces as the name.
        variables.put("has_owner", !parent.getOwnerName().isBlank());

        createPages(capacity, guiTitle, resolver, variables, (pageIndex, requirePageSize, title, tag) -> {
            // The holder carries page index, backpack id, this GUI and the parent, so an inventory
            // event on a page can be traced back to its backpack.
            Page page = new Page(new BackpackInventoryHolder(pageIndex, backpackUniqueId, this, parent), pageIndex, requirePageSize, title, resolver);
            setPage(page);
        });
    }

    /**
     * Load backpack content from BackpackJson
     *
     * @param player       player
     * @param backpackJson BackpackJson
     * @param callback     Callback that will be executed after loading the backpack
     */
    public void loadFromJson(Player player, BackpackJson backpackJson, Callback callback) {
        // A null backpack reports null to the callback and touches no page.
        if (backpackJson == null) {
            callback.execute(null);
            return;
        }

        // Unlike the constructors, this builds missing pages directly on the calling thread, so
        // decoded items always have pages to land in.
        if (pages.isEmpty()) {
            createEmptyPages();
            fillInTheExcess(CustomItems.getOverfillStack());
            addButtonsIfNeed(CustomItems.getFillingStack(),
                    CustomItems.getPagePreviousStack(),
                    CustomItems.getPageNextStack(),
                    Sound.ITEM_ARMOR_EQUIP_LEATHER,
                    Sound.ITEM_ARMOR_EQUIP_ELYTRA
            );
        }

        // Base64 decoding runs on the common fork-join pool; only the resulting map is carried to
        // the entity thread, where the inventories are written.
        CompletableFuture.supplyAsync(() -> {
            Map<Integer, Map<Integer, ItemStack>> pageData = new HashMap<>();
            for (BackpackJsonPage jPage : backpackJson.getPages()) {
                Map<Integer, ItemStack> slotData = new HashMap<>();
                for (BackpackJsonContent jContent : jPage.getContents()) {
                    // Entries that fail to decode or decode to null are kept aside without logging,
                    // so one bad slot never aborts the whole load and a save does not lose it.
                    try {
                        final ItemStack decoded = ItemUtil.itemFromBase64(jContent.getContent());
                        if (decoded != null) {
                            slotData.put(jContent.getSlot(), decoded);
                            continue;
                        }
                    } catch (Exception ignored) {}
                    // Example: page 0 slot 5 fails to decode, giving undecodedContents {0: {5:
                    // entry}}, which convertPagesToJson writes back while that slot stays empty.
                    undecodedContents.computeIfAbsent(jPage.getIndex(), index -> new ConcurrentHashMap<>()).put(jContent.getSlot(), jContent);
                }
                // Pages with nothing decodable are left out, so their inventories are not touched.
                if (!slotData.isEmpty()) {
                    pageData.put(jPage.getIndex(), slotData);
                }
            }
            return pageData;
        }).thenAccept(pageData -> {
            scheduler.runAtEntity(player, t -> {
                for (Map.Entry<Integer, Map<Integer, ItemStack>> pageEntry : pageData.entrySet()) {
                    // A stored page index with no live page (for instance fewer pages after a
                    // capacity change) is skipped, and its items do not reach the callback's JSON.
                    final Page page = getPage(pageEntry.getKey());
                    if (page == null) continue;
                    for (Map.Entry<Integer, ItemStack> slotEntry : pageEntry.getValue().entrySet()) {
                        // Stored slots past this page's size (after the size shrank) are skipped
                        // too.
                        if (slotEntry.getKey() >= page.getInventory().getSize()) continue;
                        // The warning only reports the clash; the stored item is still placed and
                        // replaces the GUI item in that slot.
                        if (BasicGuiItems.getInstance().isPageButtonItem(slotEntry.getValue()) || BasicGuiItems.getInstance().isGuiItem(slotEntry.getValue())) {
                            logger.warning("[BackpackGUI] Backpack: " + backpackUniqueId + " has items in the GUI slot: " + slotEntry.getKey() + ", Page: " + page.getIndex());
                        }
                        page.getInventory().setItem(slotEntry.getKey(), slotEntry.getValue());
                    }
                }
                // The callback receives the backpack re-serialized from the live inventories, not
                // the JSON that was passed in, so skipped entries are already gone; undecoded ones
                // are kept.
                callback.execute(convertPagesToJson());
            });
        });
    }

    /**
     * Saving the current content of the backpack to json
     *
     * @return String of json
     */
    public String convertPagesToJson() {
        // Serializes every live page in the map's iteration order, scanning each slot from 0 up to
        // the page size.
        List<BackpackJsonPage> jPages = new ArrayList<>();

        for (Page page : pages.values()) {
            List<BackpackJsonContent> slotsContents = new ArrayList<>();
            for (int slot = 0; slot < page.getSize(); slot++) {
                ItemStack slotStack = page.getItem(slot);
                // Empty slots, GUI items and page buttons are never saved, so only real contents
                // round-trip. An empty slot whose stored entry could not be decoded keeps that entry.
                if (slotStack == null || slotStack.getType().isAir()) {
                    // If the player later puts an item into such a slot, that item is saved
                    // instead and the undecoded entry is left out of this save.
                    BackpackJsonContent undecoded = undecodedContents.getOrDefault(page.getIndex(), Map.of()).get(slot);
                    if (undecoded != null) slotsContents.add(undecoded);
                    continue;
                }
                if (BasicGuiItems.getInstance().isPageButtonItem(slotStack) || BasicGuiItems.getInstance().isGuiItem(slotStack)) continue;

                try {
                    String encodedStackData = ItemUtil.itemToBase64(slotStack);
                    slotsContents.add(new BackpackJsonContent(slot, encodedStackData));
                } catch (IllegalStateException ex) {
                    BackpackPlus.getInstance().getLogger().log(Level.WARNING, String.format("[BackpackGUI] (convertPagesToJson) Failed to convert item to base64: Item: %s", slotStack));
                }
            }

            // The page size is stored with its contents, so the layout is recorded alongside the
            // items.
            jPages.add(new BackpackJsonPage(page.getIndex(), page.getSize(), slotsContents));
        }
        final BackpackJson bJson = new BackpackJson(jPages);
        return GSON.toJson(bJson);
    }

    /**
     * Generates lore to an item, includes default description of the backpack and content if enabled
     *
     * @return list of Component
     */
    public List<Component> calculateContentLore() {
        // A null or empty owner name means the default owner placeholder is used.
        final String ownerName = parent.getOwnerName();
        return calculateContentLore(ownerName != null && !ownerName.isEmpty());
    }

    /**
     * Generates lore to an item, includes default description of the backpack and content if enabled
     *
     * @param addOwnerName check if to add player owner name
     * @return list of Component
     */
    public List<Component> calculateContentLore(boolean addOwnerName) {

        // Copies the configured description so the lines added below never change the settings
        // list; a missing description starts from an empty list.
        final List<String> rawLore =
                Optional.ofNullable(parent.getBackpackSettings().getData().getRawDescription())
                .map(ArrayList::new)
                .orElseGet(ArrayList::new);

        final String ownerName = parent.getOwnerName();

        final Map<String, Object> variables = new HashMap<>();
        variables.put("has_owner", !parent.getOwnerName().isBlank()); // variable for parser

        final List<Component> lore = new ArrayList<>(Math.min(256, rawLore.size()));

        for (String line : rawLore) {
            // Lore is capped at 256 lines; every later add below also checks this cap.
            if (lore.size() >= 256) break;

            final String parsed = StringParser.parseString(line, variables);

            // A real owner name is inserted as plain text, while the fallback goes through
            // Text.toComponent like the rest of the line.
            final Component processed = Text.toComponent(parsed, TagResolver.resolver("backpack_owner",
                    Tag.inserting(addOwnerName ? Component.text(ownerName) : Text.toComponent(Settings.BACKPACK_PLACEHOLDER_OWNER_NAME_DEFAULT))));

            lore.add(processed);
        }

        // With content display disabled, only the parsed description is returned.
        if (!parent.getBackpackSettings().getData().isShowContent()) {
            return lore.size() > 256
                    ? lore.subList(0, 256)
                    : lore;
        }

        // Named items are tallied by display name and all others by material; for example stacks
        // of 64, 64 and 10 dirt give dirt = 138.
        final Map<Material, Integer> defaultItems = new HashMap<>();
        final Map<Component, Integer> customItems = new HashMap<>();

        for (Page page : pages.values()) {
            for (final ItemStack stack : page.getInventory().getContents()) {
                if (stack == null) continue;

                BasicGuiItems guiItems = BasicGuiItems.getInstance();
                if (guiItems.isGuiItem(stack) || guiItems.isPageButtonItem(stack)) {
                    continue;
                }

                final ItemMeta meta = stack.getItemMeta();

                if (meta != null && meta.hasDisplayName()) {
                    final Component dn = meta.displayName();
                    customItems.merge(dn, stack.getAmount(), Integer::sum);

                } else {
                    defaultItems.merge(stack.getType(), stack.getAmount(), Integer::sum);
                }
            }
        }

        // Only the material tallies are passed through Utils.sortByDescending; named items keep
        // HashMap iteration order.
        final Map<Material, Integer> defaultItemsAmountSorted = Utils.sortByDescending(defaultItems);

        // Named items are listed before plain materials, each as one template line until the
        // 256-line cap is reached.
        customItems.forEach((displayName, amount) -> {
            if (lore.size() < 256) lore.add(Text.toComponent(
                    Settings.BACKPACK_CONTENT_LORE_TEMPLATE,
                    itemResolver(amount, displayName)
            ));
        });

        defaultItemsAmountSorted.forEach((material, amount) -> {
            if (lore.size() < 256) lore.add(Text.toComponent(
                    Settings.BACKPACK_CONTENT_LORE_TEMPLATE,
                    itemResolver(amount, Component.translatable(material.translationKey()))
            ));
        });

        return lore.size() > 256
                ? lore.subList(0, 256)
                : lore;
    }

    /**
     * Supplies the amount and name tags that BACKPACK_CONTENT_LORE_TEMPLATE is rendered with.
     */
    private static TagResolver itemResolver(int amount, Component name) {
        return TagResolver.resolver(
                TagResolver.resolver("amount", Tag.inserting(Component.text(amount))),
                TagResolver.resolver("name", Tag.inserting(name))
        );
    }

    /**
     * Check if all pages of backpack are empty
     *
     * @return true if empty else false
     */
    public boolean isPagesEmpty() {
        // Null pages or inventories are skipped, and the first slot holding a real item ends the
        // scan with false.
        for (Page page : pages.values()) {
            if (page == null || page.getInventory() == null) continue;
            for (ItemStack stack : page.getInventory().getContents()) {
                if (stack == null || stack.getType().isAir()) continue;
                if (BasicGuiItems.getInstance().isPageButtonItem(stack) || BasicGuiItems.getInstance().isGuiItem(stack)) continue;
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPageChange(Player player, int newPage) {
        // The page is remembered under a key made of both the player and the backpack id, and only
        // when the setting is enabled.
        if (Settings.KEEP_PLAYER_LAST_BACKPACK_PAGE) {
            Cache.put(CacheKeyManager.getPlayerLastBPPage(player.getUniqueId(), parent.getBackpackUniqueId()), newPage);
        }
    }

}
