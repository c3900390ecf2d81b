/*
 * Holds one backpack's stored JSON content, its parsed form, its paged inventory and its state,
 * and keeps them in step. Either constructor builds a BackpackGUI whose pages are made off the
 * server thread. The GUI's callback then fills or serializes the content and moves the state away
 * from LOADING through tasks posted to the server thread. Saving re-serializes the pages and
 * writes only when the result differs from the stored content, marking the state UPDATING until
 * the database callback reports back. Every state change goes through a cancellable event, and the
 * inspector list decides which viewers stay open when inventories are closed.
 */
package pl.draderix.backpackplus.backpackcontent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import me.draderix.api.gui.Page;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.backpackcontent.json.BackpackJson;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.enums.BackpackState;
import pl.draderix.backpackplus.enums.BackpackType;
import pl.draderix.backpackplus.events.BackpackStateChangeEvent;
import pl.draderix.backpackplus.interfaces.Callback;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.Utils;

public class Backpack {
    private final UUID backpackUniqueId;
    private final UUID backpackOwnerUniqueId;
    private BackpackJson backpackJson;
    /**
     * Starts as an empty JSON object until a GUI callback or the database text replaces it;
     * closeAndSaveBackpack compares fresh serializations against this string to decide whether to
     * write.
     */
    private String content = "{}";
    private BackpackGUI backpackGUI;
    /**
     * Stays LOADING until a GUI callback sets NORMAL or ERROR.
     */
    private BackpackState backpackState = BackpackState.LOADING;
    /**
     * Players whose views are left open by closeAndSaveBackpack and by
     * closeBackpackInventory(false). As a list it keeps duplicates, and removeInspector drops only
     * the first match.
     */
    private final List<UUID> inspectors = new ArrayList<>();
    private final int tier;
    private Date lastUpdated;
    private boolean locked = false;
    private UUID lastPlayerUniqueId;
    /**
     * Millisecond timestamp set by updateUse; the database constructor never calls updateUse, so
     * it stays 0 there until the backpack is first opened.
     */
    private long lastUsed;
    private final BackpackType backpackType;
    private final BackpackSettings backpackSettings;


    /**
     * Builds a backpack with no stored content. Once the GUI pages exist, the empty pages are
     * serialized into content and parsed, and the callback receives this backpack. All of this
     * runs in the GUI's async completion, not on the server thread.
     */
    public Backpack(UUID backpackUniqueId, UUID backpackOwnerUniqueId, int tier, Callback callback) {
        this.backpackUniqueId = backpackUniqueId;
        this.backpackOwnerUniqueId = backpackOwnerUniqueId;
        this.tier = tier;
        this.lastUpdated = new Date();
        this.lastPlayerUniqueId = backpackOwnerUniqueId;
        // The tier settings supply the type, the page size and the title used below.
        this.backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
        this.backpackType = backpackSettings.getData().getBackpackType();
        this.backpackGUI = new BackpackGUI(backpackSettings.getData().getSize(), backpackUniqueId, backpackSettings.getData().getGuiTitle(), this, (backpackGui) -> {
            if (backpackGui instanceof BackpackGUI gui) {
                this.content = gui.convertPagesToJson(tier, backpackSettings.getData().getSize());
                this.backpackJson = convertContent();
                callback.execute(this);

                // Item and event work is posted to the server thread, because this lambda runs on
                // an async thread; the owner's used backpack stack gets its lore refreshed before
                // the state turns NORMAL.
                Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> {
                    ItemStack backpackStack = BackpackManager.getInstance().getPlayerUsedBackpackStack(backpackOwnerUniqueId);
                    if (backpackStack != null) {
                        setLore(backpackStack, this);
                    }
                    setBackpackState(BackpackState.NORMAL);
                });
            } else {
                // If the callback value is not a BackpackGUI, the backpack is marked ERROR and no
                // content is built.
                Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> setBackpackState(BackpackState.ERROR));
            }

            Utils.debugLogToConsole("[Backpack] created new backpack with UUID: " + backpackUniqueId + " Tier: " + tier);
        });
        this.updateUse();
    }

    /**
     * Builds a backpack from stored content and its last update time; initializeGui then loads
     * that content into fresh pages.
     */
    public Backpack(UUID backpackUniqueId, UUID backpackOwnerUniqueId, int tier, String content, Date lastUpdated) {
        this.backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
        this.backpackUniqueId = backpackUniqueId;
        this.backpackOwnerUniqueId = backpackOwnerUniqueId;
        this.content = content;
        this.tier = tier;
        this.lastUpdated = lastUpdated;
        this.lastPlayerUniqueId = backpackOwnerUniqueId;
        this.backpackType = backpackSettings.getData().getBackpackType();
        initializeGui();
    }

    private void initializeGui() {
        // Missing settings for the tier set the state to ERROR without building a GUI.
        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(this.tier);
        if (backpackSettings == null) {
            setBackpackState(BackpackState.ERROR);
            return;
        }
        this.backpackGUI = new BackpackGUI(backpackSettings.getData().getSize(), backpackUniqueId, backpackSettings.getData().getGuiTitle(), this, (guiCallback) -> {
            if (guiCallback instanceof BackpackGUI gui) {
                // The stored content is parsed again and handed to loadFromJson, and its result is
                // handled on the server thread.
                gui.loadFromJson(convertContent(), jsonCallback -> Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> {
                    // A String result is the re-serialized page content, so it replaces the stored
                    // text. A null result, from a null parse or a GUI without pages, falls back to
                    // serializing the current pages.
                    if (jsonCallback instanceof String) {
                        this.content = (String) jsonCallback;
                        this.backpackJson = convertContent();
                    } else {
                        this.content = gui.convertPagesToJson(tier, backpackSettings.getData().getSize());
                        this.backpackJson = convertContent();
                    }
                    // The state becomes NORMAL on the server thread once loading has finished.
                    setBackpackState(BackpackState.NORMAL);
                }));

                Utils.debugLogToConsole("[Backpack] created new backpack from database content UUID: " + backpackUniqueId + " Tier: " + tier);
            }
        });
    }

    public void addInspector(UUID playerUniqueId) {
        inspectors.add(playerUniqueId);
    }

    public void removeInspector(UUID playerUniqueId) {
        inspectors.remove(playerUniqueId);
    }

    public boolean hasInspector(UUID playerUniqueId) {
        return inspectors.contains(playerUniqueId);
    }

    public boolean hasInspectors() {
        return !inspectors.isEmpty();
    }

    public void updateUse() {
        this.lastUsed = System.currentTimeMillis();
    }

    /**
     * Does nothing, and plays no sound, when the GUI has no first page; otherwise it plays the
     * sound, opens the inventory and refreshes lastUsed.
     */
    public void openFirstPage(Player player) {
        Page page = this.getBackpackGUI().getFirstPage();
        if (page == null) return;

        playBackpackOpenSound(player);
        player.openInventory(page.getInventory());
        updateUse();
    }

    /**
     * Picks one of two armour-equip sounds with equal chance from the plugin's shared Random,
     * played at the player's position.
     */
    private void playBackpackOpenSound(Player player, float volume, float pitch) {
        Random random = BackpackPlus.getInstance().getRandom();
        Sound sound = random.nextBoolean() ? Sound.ITEM_ARMOR_EQUIP_LEATHER : Sound.ITEM_ARMOR_EQUIP_ELYTRA;
        player.playSound(player, sound, volume, pitch);
    }

    private void playBackpackOpenSound(Player player) {
        Random random = BackpackPlus.getInstance().getRandom();
        Sound sound = random.nextBoolean() ? Sound.ITEM_ARMOR_EQUIP_LEATHER : Sound.ITEM_ARMOR_EQUIP_ELYTRA;
        // Fixed volume 1 and pitch 0.
        player.playSound(player, sound, 1f, 0.f);
    }

    /**
     * Parses the current content string with a new Gson instance; text that is not valid JSON
     * makes Gson throw.
     */
    private BackpackJson convertContent() {
        Gson gson = new Gson();
        Type type = new TypeToken<BackpackJson>() {
        }.getType();
        return gson.fromJson(content, type);
    }

    /**
     * Closes every viewer of every page; when closeAll is false, inspectors keep their views.
     */
    public void closeBackpackInventory(boolean closeAll) {
        for (Page page : backpackGUI.getPages()) {
            if (page.getInventory() == null) continue;
            if (page.getInventory().getViewers().isEmpty()) continue;

            // The viewer list is copied because closing an inventory removes the viewer from the
            // live list, which would break the loop over it.
            for (HumanEntity viewer : new ArrayList<>(page.getInventory().getViewers())) {
                if (inspectors.contains(viewer.getUniqueId()) && !closeAll) continue;

                viewer.closeInventory();
            }
        }
    }

    /**
     * Serializes the pages with the tier's backpack space as the size and writes them only when
     * they differ from content. Viewers are closed straight away without waiting for the write,
     * and inspectors always stay. Any exception is logged and ends the method.
     */
    public void closeAndSaveBackpack(boolean closeViewers) {
        try {
            String json = backpackGUI.convertPagesToJson(this.tier, BackpackManager.getInstance().getBackpackSpace(tier));

            if (!this.content.equals(json)) {
                setBackpackState(BackpackState.UPDATING);
                DatabaseManager.getInstance().getDatabase().updateBackpackContentAsync(this, json, (obj) -> {
                    if (obj) {
                        // content is updated in the database callback, so a later save compares
                        // against the written JSON; the state itself changes on the server thread.
                        setContent(json);
                        Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> setBackpackState(BackpackState.NORMAL));

                    } else {
                        Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> setBackpackState(BackpackState.ERROR));
                    }
                });
            }

            // With closeViewers false, only the save runs.
            if (!closeViewers) return;
            for (Page page : backpackGUI.getPages()) {
                if (page.getInventory() == null) continue;
                if (page.getInventory().getViewers().isEmpty()) continue;

                for (HumanEntity viewer : new ArrayList<>(page.getInventory().getViewers())) {
                    if (inspectors.contains(viewer.getUniqueId())) continue;

                    viewer.closeInventory();
                }
            }

        } catch (Exception e) {
            BackpackPlus.getInstance().getLogger().severe("Error when closing and saving the backpack [UUID: " + backpackUniqueId + "]: " + e.getMessage());
        }

    }

    /**
     * Listeners can cancel the change, which leaves the state as it was, or alter it, since the
     * event's state is stored rather than the argument. Callers that run off the server thread
     * post this method through runTask.
     */
    public final void setBackpackState(BackpackState state) {
        BackpackStateChangeEvent event = new BackpackStateChangeEvent(this, state);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            this.backpackState = event.getState();
        }
    }

    /**
     * Uses this instance's settings but the GUI of the passed backpack. A non-backpack stack gets
     * the content lore as well; a backpack stack with a different UUID is left unchanged.
     */
    public void setLore(ItemStack backpackStack, Backpack backpack) {
        if (backpack == null) return;
        if (backpackStack == null) return;

        ItemMeta meta = backpackStack.getItemMeta();
        if (meta == null) return;

        // The configured description is used only when showContent is off and the description has
        // entries; if showContent is off but the description is empty, the method still writes the
        // content lore.
        if (!backpackSettings.getData().isShowContent() && !backpackSettings.getData().getDescription().isEmpty()) {
            meta.setLore(backpackSettings.getData().getDescription());
            backpackStack.setItemMeta(meta);
            return;
        }

        List<String> lore = backpack.getBackpackGUI().calculateContentLore();

        if (BackpackManager.getInstance().isBackpackStack(backpackStack)) {
            UUID inHandBackpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(backpackStack);
            if (!inHandBackpackUniqueId.equals(backpack.getBackpackUniqueId())) return;
        }

        meta.setLore(lore);
        backpackStack.setItemMeta(meta);
    }

    public UUID getBackpackUniqueId() {
        return backpackUniqueId;
    }

    public UUID getBackpackOwnerUniqueId() {
        return backpackOwnerUniqueId;
    }

    public BackpackJson getBackpackJson() {
        return backpackJson;
    }

    public String getContent() {
        return content;
    }

    public BackpackGUI getBackpackGUI() {
        return backpackGUI;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public BackpackState getBackpackState() {
        return backpackState;
    }

    /**
     * Returns the live list, so changes made by callers affect which viewers stay open.
     */
    public List<UUID> getInspectors() {
        return inspectors;
    }

    public int getTier() {
        return tier;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLastPlayerUniqueId(UUID lastPlayerUniqueId) {
        this.lastPlayerUniqueId = lastPlayerUniqueId;
    }

    public UUID getLastPlayerUniqueId() {
        return lastPlayerUniqueId;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public BackpackType getBackpackType() {
        return backpackType;
    }

    public BackpackSettings getBackpackSettings() {
        return backpackSettings;
    }
}
