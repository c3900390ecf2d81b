/*
 * Backpack holds one backpack's identity, tier settings, serialized JSON content and its paged
 * BackpackGUI, and handles opening, closing, saving and reading the items it contains. It can be
 * built in three ways: as a brand-new backpack whose GUI reports back through a callback, as a
 * stored backpack loaded straight into a GUI for a player, or through fromDb with no GUI until
 * initializeGui is called. Saving serializes the GUI pages to JSON, writes them through
 * DatabaseManager, and then refreshes content, lastUpdated and locked, with FoliaLib's scheduler
 * moving work between async tasks and the player's entity thread. Every state change goes through
 * setBackpackState, which fires a cancellable BackpackStateChangeEvent.
 */
package pl.draderix.backpackplus.backpackcontent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;

import lombok.Getter;
import lombok.Setter;

import me.draderix.api.backpackplus.BackpackItem;
import me.draderix.api.gui.Page;
import me.draderix.api.gui.basic.BasicGuiItems;
import me.draderix.api.logger.BackpackLogger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.backpackcontent.json.BackpackJson;
import pl.draderix.backpackplus.database.BackpackDb;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.database.UpdateResult;
import pl.draderix.backpackplus.enums.BackpackState;
import pl.draderix.backpackplus.enums.BackpackType;
import pl.draderix.backpackplus.events.BackpackStateChangeEvent;
import pl.draderix.backpackplus.interfaces.Callback;
import pl.draderix.backpackplus.items.Item;
import pl.draderix.backpackplus.lib.folialib.impl.PlatformScheduler;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Timing;

/**
 * Lombok generates getters for every field, but getBackpackJson is written out below, so the
 * generated one is skipped and callers always get a fresh parse of content.
 */
@Getter
public class Backpack {
    private final UUID backpackUniqueId;
    private final UUID backpackOwnerUniqueId;
    private final String ownerName;
    /**
     * Only assigned by the GUI callbacks; getBackpackJson ignores this field and reparses content
     * instead.
     */
    private BackpackJson backpackJson;
    @Setter
    private String content = "{}";
    private BackpackGUI backpackGUI;
    /**
     * Moves to NORMAL once the GUI has loaded, to UPDATING while a save is in flight, and to ERROR
     * when GUI creation or a database update fails.
     */
    private BackpackState backpackState = BackpackState.LOADING;
    /**
     * A list, not a set, so adding the same player twice needs two removeInspector calls before
     * hasInspector turns false.
     */
    private final List<UUID> inspectors = new ArrayList<>();
    private final int tier;
    @Setter
    private Date lastUpdated;
    /**
     * Mirrors the database isOpen flag when built by fromDb, and is cleared after each successful
     * save.
     */
    @Setter
    private boolean locked = false;
    @Setter
    private UUID lastPlayerUniqueId;
    /**
     * Epoch milliseconds of the last open or save, refreshed by updateUse and the save paths.
     */
    private long lastUsed;
    private final BackpackType backpackType;
    private final BackpackSettings backpackSettings;
    private final BackpackLogger logger;
    /**
     * runAsync does work off the main thread; runAtEntity brings results back onto the thread that
     * owns the given player.
     */
    final PlatformScheduler scheduler = BackpackPlus.getInstance().getFoliaLib().getScheduler();

    /**
     * Builds a brand-new backpack; the caller's callback runs inside the GUI callback, before the
     * entity task sets NORMAL, so the caller first sees the backpack while it is still LOADING.
     */
    public Backpack(final Player player, final UUID backpackUniqueId, final UUID backpackOwnerUniqueId, final String ownerName, final int tier, final Callback callback) {
        final long start = Timing.now();
        this.logger = BackpackPlus.getInstance().getBackpackLogger();
        logger.debug("[Backpack] called to create new backpack by player: " + player.getName() + ": backpackUUID: " + backpackUniqueId + ", ownerUUID: " + backpackOwnerUniqueId + ", tier: " + tier);
        this.backpackUniqueId = backpackUniqueId;
        this.backpackOwnerUniqueId = backpackOwnerUniqueId;
        this.tier = tier;
        this.lastUpdated = new Date();
        // The owner counts as the last user until a save records someone else.
        this.lastPlayerUniqueId = backpackOwnerUniqueId;
        this.backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
        this.backpackType = backpackSettings.getData().getBackpackType();
        this.ownerName = ownerName;
        this.backpackGUI = new BackpackGUI(player, backpackSettings.getData().getSize(), backpackUniqueId, backpackSettings.getData().getGuiTitle(), this, guiCallback -> {
            if (guiCallback instanceof BackpackGUI gui) {
                this.content = gui.convertPagesToJson();
                // Uses Gson directly with no fallback, so malformed content throws inside the
                // callback rather than giving an empty layout.
                this.backpackJson = convertContent();
                callback.execute(this);
                this.scheduler.runAtEntity(player, task1 -> {
                    // The lore is refreshed on the stack the owner is using, which is not
                    // necessarily the creating player's.
                    final ItemStack backpackStack = BackpackManager.getInstance().getPlayerUsedBackpackStack(backpackOwnerUniqueId);
                    if (backpackStack != null) {
                        setLore(backpackStack);
                    }
                    this.setBackpackState(BackpackState.NORMAL);
                    final long took = Timing.elapsedMs(start);
                    logger.debug("[Backpack] new Backpack uuid: " + backpackUniqueId + ", took=" + took + " ms");
                });
            } else {
                // Any callback value other than a BackpackGUI marks the backpack as broken.
                this.scheduler.runAtEntity(player, task -> this.setBackpackState(BackpackState.ERROR));
            }
        });
        updateUse();
    }

    /**
     * Loads stored content for a player; the GUI is built here, and the state stays LOADING until
     * initializeGui's load callback sets NORMAL.
     */
    public Backpack(final Player player, final UUID backpackUniqueId, final UUID backpackOwnerUniqueId, final String ownerName, final int tier, final String content, final Date lastUpdated) {
        this.logger = BackpackPlus.getInstance().getBackpackLogger();
        logger.debug("[Backpack] called to load backpack from DB by player: " + player.getName() + ": backpackUUID: " + backpackUniqueId + ", ownerUUID: " + backpackOwnerUniqueId + ", tier: " + tier);
        this.backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
        this.backpackUniqueId = backpackUniqueId;
        this.backpackOwnerUniqueId = backpackOwnerUniqueId;
        this.content = content;
        this.tier = tier;
        this.lastUpdated = lastUpdated;
        this.lastPlayerUniqueId = backpackOwnerUniqueId;
        this.backpackType = backpackSettings.getData().getBackpackType();
        this.ownerName = ownerName;
        initializeGui(player);
        this.lastUsed = System.currentTimeMillis();
    }

    /**
     * Used only by fromDb; with no player no GUI is built, so backpackGUI stays null until
     * initializeGui is called, and lastPlayerUniqueId is left for fromDb to fill in.
     */
    private Backpack(final UUID backpackUniqueId, final UUID backpackOwnerUniqueId, final String ownerName, final int tier, final String content, final Date lastUpdated) {
        this.logger = BackpackPlus.getInstance().getBackpackLogger();
        this.backpackUniqueId = backpackUniqueId;
        this.backpackOwnerUniqueId = backpackOwnerUniqueId;
        this.ownerName = ownerName;
        this.tier = tier;
        this.content = content;
        this.lastUpdated = lastUpdated;
        this.backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
        this.backpackType = backpackSettings.getData().getBackpackType();
        this.backpackState = BackpackState.LOADING;
    }

    public static Backpack fromDb(final BackpackDb db) {
        final Backpack backpack = new Backpack(
                db.backpackUUID(),
                db.backpackOwnerUUID(),
                db.ownerName(),
                db.tier(),
                db.content(),
                db.lastUpdate()
        );
        // The stored open flag becomes the in-memory lock.
        backpack.locked = db.isOpen();
        backpack.lastPlayerUniqueId = db.lastPlayerUUID();
        backpack.lastUsed = System.currentTimeMillis();
        return backpack;
    }

    /**
     * Returns early when a GUI already exists, so a repeated call neither rebuilds nor reloads the
     * pages.
     */
    public void initializeGui(final Player player) {
        if (backpackGUI != null)
            return;

        backpackGUI = new BackpackGUI(
                player,
                backpackSettings.getData().getSize(),
                backpackUniqueId,
                backpackSettings.getData().getGuiTitle(),
                this
        );
        backpackGUI.loadFromJson(player, getBackpackJson(), updatedJson -> {
            // A null result from the loader keeps the current content; otherwise the GUI's
            // rewritten JSON replaces it before being parsed again.
            this.content = updatedJson != null ? (String) updatedJson : this.content;
            this.backpackJson = parseJson();
            setBackpackState(BackpackState.NORMAL);
        });
    }

    /**
     * Falls back to an empty layout sized for this tier whenever parsing yields nothing usable: a
     * null result, missing or empty pages, or text that is not valid JSON and makes Gson throw.
     */
    private BackpackJson parseJson() {
        try {
            BackpackJson parsed = new Gson().fromJson(content, BackpackJson.class);
            if (parsed == null || parsed.getPages() == null || parsed.getPages().isEmpty()) {
                return BackpackJson.empty(tier, backpackSettings.getData().getSize());
            }
            return parsed;
        } catch (Exception exception) {
            return BackpackJson.empty(tier, backpackSettings.getData().getSize());
        }
    }

    /**
     * Parses content on every call, so changes to content show up at once but each call costs a
     * full Gson parse.
     */
    public BackpackJson getBackpackJson() {
        return parseJson();
    }

    public void addInspector(final UUID playerUniqueId) {
        inspectors.add(playerUniqueId);
    }

    public void removeInspector(final UUID playerUniqueId) {
        inspectors.remove(playerUniqueId);
    }

    public boolean hasInspector(final UUID playerUniqueId) {
        return inspectors.contains(playerUniqueId);
    }

    public boolean hasInspectors() {
        return !inspectors.isEmpty();
    }

    /**
     * Called after every page open so idle tracking reflects real use.
     */
    public void updateUse() {
        this.lastUsed = System.currentTimeMillis();
    }

    /**
     * A GUI with no first page opens nothing and plays no sound.
     */
    public void openFirstPage(final Player player) {
        final Page page = getBackpackGUI().getFirstPage();
        if (page == null)
            return;

        playBackpackOpenSound(player);
        player.openInventory(page.getInventory());
        updateUse();
    }

    /**
     * An unknown page index falls back to the first page instead of failing.
     */
    public void openPage(final Player player, final int page) {
        final Page page1 = getBackpackGUI().getPage(page);
        if (page1 == null) {
            openFirstPage(player);
        } else {
            playBackpackOpenSound(player);
            player.openInventory(page1.getInventory());
            updateUse();
        }
    }

    /**
     * A coin flip from the plugin's shared Random picks between the leather and elytra equip
     * sounds.
     */
    private void playBackpackOpenSound(final Player player, final float volume, final float pitch) {
        final Random random = BackpackPlus.getInstance().getRandom();
        final Sound sound = random.nextBoolean() ? Sound.ITEM_ARMOR_EQUIP_LEATHER : Sound.ITEM_ARMOR_EQUIP_ELYTRA;
        player.playSound(player, sound, volume, pitch);
    }

    private void playBackpackOpenSound(final Player player) {
        final Random random = BackpackPlus.getInstance().getRandom();
        final Sound sound = random.nextBoolean() ? Sound.ITEM_ARMOR_EQUIP_LEATHER : Sound.ITEM_ARMOR_EQUIP_ELYTRA;
        // Fixed volume 1.0 and pitch 0.0, the lowest pitch value.
        player.playSound(player, sound, 1.0f, 0.0f);
    }

    private BackpackJson convertContent() {
        final Gson gson = new Gson();
        final Type type = new TypeToken<BackpackJson>() {}.getType();
        return gson.fromJson(content, type);
    }

    public void closeBackpackInventory(final boolean closeInspectors) {
        // Inspectors are skipped unless closeInspectors is true, so an owner-side close leaves
        // staff inspections open.
        for (final Page page : backpackGUI.getPages()) {
            if (page.getInventory() != null && !page.getInventory().getViewers().isEmpty()) {
                // Iterates over a copy because closing an inventory removes the viewer from the
                // live viewers list during the loop.
                for (final HumanEntity viewer : new ArrayList<>(page.getInventory().getViewers())) {
                    if (inspectors.contains(viewer.getUniqueId()) && !closeInspectors)
                        continue;

                    viewer.closeInventory();
                }
            }
        }
    }

    /**
     * The sync path writes at once on the calling thread and credits lastPlayerUniqueId; the async
     * path credits the given player.
     */
    public void closeAndSaveBackpack(final Player player, final boolean forceSync) {
        if (forceSync) {
            closeAndSaveBackpackSync();
        } else {
            closeAndSaveBackpackAsync(player);
        }
    }

    private void closeAndSaveBackpackAsync(final Player player) {
        // UPDATING is set before the async hop, so the state shows a save in progress until the
        // entity task finishes.
        setBackpackState(BackpackState.UPDATING);
        scheduler.runAsync(task -> {
            // Pages are serialized on the async task, then the database write and local refresh
            // run on the player's entity thread.
            final String json = backpackGUI.convertPagesToJson();
            scheduler.runAtEntity(player, task2 -> {
                saveBackpackSync(json, player.getUniqueId());
                setBackpackState(BackpackState.NORMAL);
            });
        });
    }

    /**
     * Errors are logged with the backpack id and swallowed; the state is left as it was and
     * content keeps its old value.
     */
    private void closeAndSaveBackpackSync() {
        try {
            final String json = backpackGUI.convertPagesToJson();
            saveBackpackSync(json, lastPlayerUniqueId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[Backpack] Failed to save backpack " + backpackUniqueId, e);
        }
    }

    /**
     * Closes every viewer of every page, inspectors included, whatever the flag says.
     */
    public void closeInventory(final boolean broadcast) {
        for (final Page page : backpackGUI.getPages()) {
            for (final HumanEntity viewer : new ArrayList<>(page.getInventory().getViewers())) {
                viewer.closeInventory();
            }
        }
    }

    private void saveBackpackSync(final String json, final UUID playerUUID) {
        // The trailing false is passed to the database update along with the JSON and player id.
        DatabaseManager.getInstance().getDatabase().updateBackpack(backpackUniqueId, json, playerUUID, false);
        this.content = json;
        // Uses the local clock, unlike closeAndSaveBackpack, which takes the time from the
        // database result.
        this.lastUpdated = new Date();
        this.locked = false;
        this.lastUsed = System.currentTimeMillis();
    }

    public void closeAndSaveBackpack(final Player player) {
        setBackpackState(BackpackState.UPDATING);
        // Serialized on the calling thread so the comparison with content sees the GUI as it is at
        // close time; for example, if nothing moved, newJson equals content and only the metadata
        // is written.
        final String newJson = backpackGUI.convertPagesToJson();
        boolean contentChanged = !newJson.equals(content);
        scheduler.runAsync(task -> {
            // Unchanged content only needs its metadata written
            final UpdateResult result = contentChanged
                    ? DatabaseManager.getInstance().getDatabase().updateBackpack(backpackUniqueId, newJson, player.getUniqueId())
                    : DatabaseManager.getInstance().getDatabase().updateBackpackMetadata(backpackUniqueId, player.getUniqueId(), false);
            scheduler.runAtEntity(player, task2 -> {
                // On failure content keeps its old value, so the next save still compares against
                // the last stored JSON.
                if (!result.updated()) {
                    setBackpackState(BackpackState.ERROR);
                    return;
                }
                this.content = newJson;
                this.lastUpdated = result.updatedAt();
                this.locked = false;
                setBackpackState(BackpackState.NORMAL);
            });
        });
    }

    /**
     * Listeners may cancel the change or swap in a different state, which is why event.getState is
     * stored rather than the argument.
     */
    public final void setBackpackState(final BackpackState state) {
        final BackpackStateChangeEvent event = new BackpackStateChangeEvent(this, state);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            backpackState = event.getState();
        }
    }

    public void setLore(final ItemStack backpackStack) {
        if (backpackStack == null)
            return;

        final ItemMeta meta = backpackStack.getItemMeta();
        if (meta == null)
            return;

        final boolean isOwnerTagOnly = BackpackManager.getInstance().backpackHasOwnerTransferKey(backpackStack);
        // The owner-transfer key flips the flag passed to the lore builder, so tagged stacks get a
        // different content lore.
        final List<Component> lore = getBackpackGUI().calculateContentLore(!isOwnerTagOnly);

        // A stack recognized as a backpack is changed only if it carries this backpack's id; a
        // stack not recognized as one skips the check and still gets tags and lore.
        if (BackpackManager.getInstance().isBackpackStack(backpackStack)) {
            final UUID inHandBackpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(backpackStack);
            if (inHandBackpackUniqueId == null) return;
            if (!inHandBackpackUniqueId.equals(backpackUniqueId)) return;
        }

        final PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // Owner tags are written only when absent, so tags already on the stack are never
        // overwritten.
        if (!pdc.has(BackpackManager.getBackpackOwnerUniqueIdKey(), PersistentDataType.STRING)) {
            pdc.set(BackpackManager.getBackpackOwnerUniqueIdKey(), PersistentDataType.STRING, backpackOwnerUniqueId.toString());
        }

        if (!pdc.has(BackpackManager.getBackpackOwnerNameKey(), PersistentDataType.STRING)) {
            pdc.set(BackpackManager.getBackpackOwnerNameKey(), PersistentDataType.STRING, ownerName);
        }

        meta.lore(lore);
        backpackStack.setItemMeta(meta);
    }

    /**
     * Each non-empty slot becomes its own entry without merging; a missing GUI or page list gives
     * an empty list, and null pages or inventories are skipped.
     */
    public List<BackpackItem> getItems() {
        final List<BackpackItem> items = new ArrayList<>();

        if (backpackGUI == null || backpackGUI.getPages() == null) {
            return items;
        }

        for (final Page page : backpackGUI.getPages()) {
            if (page == null || page.getInventory() == null) continue;

            for (final ItemStack itemStack : page.getInventory().getContents()) {
                if (!isValidItem(itemStack)) continue;

                items.add(new BackpackItem(itemStack));
            }
        }

        return items;
    }

    /**
     * Stacks with the same key are summed into the first one found; for example, two stacks of 32
     * stone share the key NORMAL_STONE and come back as one entry of 64. The result follows
     * HashMap order, not page order.
     */
    public List<BackpackItem> getItems(final boolean mergeSimilar) {
        if (!mergeSimilar) return getItems();

        final Map<String, BackpackItem> mergedItems = new HashMap<>();

        for (final BackpackItem backpackItem : getItems()) {
            final ItemStack itemStack = backpackItem.getItemStack();
            final String itemKey = generateItemKey(itemStack);

            final BackpackItem existing = mergedItems.get(itemKey);
            if (existing != null) {
                // Mutates the first BackpackItem seen for the key, which is the object returned in
                // the merged list.
                existing.increaseAmount(backpackItem.getAmount());
            } else {
                mergedItems.put(itemKey, backpackItem);
            }
        }

        return new ArrayList<>(mergedItems.values());
    }

    /**
     * Plain items are keyed by material only, so two stacks with different meta but the same
     * material merge; custom items also key on their plain display name.
     */
    private String generateItemKey(ItemStack itemStack) {
        if (Item.isCustomItem(itemStack)) {
            return "CUSTOM_" + itemStack.getType() + "_" + Text.toPlain(itemStack.getItemMeta().displayName());
        }
        return "NORMAL_" + itemStack.getType();
    }

    /**
     * Rejects null and air, plus the GUI's own filler and page-button items, so the navigation
     * controls never count as contents.
     */
    private boolean isValidItem(final ItemStack itemStack) {
        if (itemStack == null || itemStack.getType() == Material.AIR) {
            return false;
        }

        final BasicGuiItems guiItems = BasicGuiItems.getInstance();
        return !guiItems.isGuiItem(itemStack) && !guiItems.isPageButtonItem(itemStack);
    }
}
