/*
 * Keeps one backpack's identity, tier, stored JSON content and the paged GUI that shows its items.
 * One constructor builds an empty GUI for a new backpack and turns its pages into the first
 * content. The other rebuilds the GUI from content loaded from the database. Database writes and
 * GUI setup finish on other threads. Their results return to the server thread through the Bukkit
 * scheduler as state changes. Each state change passes through setBackpackState, which fires a
 * cancellable event. Players listed as inspectors can be left viewing a page when the other
 * viewers are closed.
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

import lombok.Getter;
import lombok.Setter;

import me.draderix.api.backpackplus.BackpackItem;
import me.draderix.api.gui.Page;
import me.draderix.api.gui.basic.BasicGuiItems;

import org.bukkit.Bukkit;
import org.bukkit.Material;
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
import pl.draderix.backpackplus.items.Item;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.Utils;

@Getter
public class Backpack {
    private final UUID backpackUniqueId, backpackOwnerUniqueId;
    private BackpackJson backpackJson;
    /**
     * Pages serialized as JSON. It holds "{}" until the GUI callback replaces it.
     * closeAndSaveBackpack compares fresh JSON against it, so an unchanged backpack is not written
     * again.
     */
    @Setter private String content = "{}";
    private BackpackGUI backpackGUI;
    /**
     * Starts as LOADING. It becomes NORMAL once the GUI is ready, UPDATING while a database write
     * runs, and ERROR when setup or a write fails.
     */
    private BackpackState backpackState = BackpackState.LOADING;
    /**
     * Viewers whose UUIDs are listed here stay open in closeAndSaveBackpack, and in
     * closeBackpackInventory unless closeAll is set. Because it is a list, adding the same player
     * twice needs two removes.
     */
    private final List<UUID> inspectors = new ArrayList<>();
    @Getter private final int tier;
    @Getter @Setter private Date lastUpdated;
    @Setter @Getter private boolean locked = false;
    @Getter private UUID lastPlayerUniqueId;
    /**
     * Epoch milliseconds of the last open or construction, set by updateUse.
     */
    @Getter private long lastUsed;
    @Getter private final BackpackType backpackType;
    @Getter private final BackpackSettings backpackSettings;
    /**
     * Builds a brand-new backpack. Settings for the tier must exist here, because they are
     * dereferenced without a check. The GUI builds its pages asynchronously, and this callback
     * runs off the server thread. Content and backpackJson are set there, then the caller's
     * callback runs. The lore update and the state change are scheduled back onto the server
     * thread.
     */
    public Backpack(UUID backpackUniqueId, UUID backpackOwnerUniqueId, int tier, Callback callback) {
        this.backpackUniqueId = backpackUniqueId;
        this.backpackOwnerUniqueId = backpackOwnerUniqueId;
        this.tier = tier;
        lastUpdated = new Date();
        lastPlayerUniqueId = backpackOwnerUniqueId;
        backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
        backpackType = backpackSettings.getData().getBackpackType();
        backpackGUI = new BackpackGUI(backpackSettings.getData().getSize(), backpackUniqueId,
                backpackSettings.getData().getGuiTitle(), this, backpackGuiCallback -> {
            if(backpackGuiCallback instanceof BackpackGUI gui) {
                // The initial content is the new GUI's pages, including filler and buttons, at the
                // tier's configured size.
                content = gui.convertPagesToJson(tier, backpackSettings.getData().getSize());
                backpackJson = convertContent();
                callback.execute(this);
                Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> {
                    ItemStack backpackStack = BackpackManager.getInstance().getPlayerUsedBackpackStack(backpackOwnerUniqueId);
                    if(backpackStack != null) {
                        setLore(backpackStack, this);
                    }
                    setBackpackState(BackpackState.NORMAL);
                });
            } else {
                // A callback value that is not a BackpackGUI marks the backpack ERROR.
                Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> setBackpackState(BackpackState.ERROR));
            }
            Utils.debugLogToConsole("[Backpack] created new backpack with UUID: " + backpackUniqueId + " Tier: "+tier);
        });
        // Runs at once, before the asynchronous GUI setup finishes.
        updateUse();
    }

    /**
     * Builds a backpack from stored content. Missing settings are tolerated here: backpackType
     * becomes null, and initializeGui sets ERROR.
     */
    public Backpack(UUID backpackUniqueId, UUID backpackOwnerUniqueId, int tier, String content, Date lastUpdated) {
        backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
        this.backpackUniqueId = backpackUniqueId;
        this.backpackOwnerUniqueId = backpackOwnerUniqueId;
        this.content = content;
        this.tier = tier;
        this.lastUpdated = lastUpdated;
        lastPlayerUniqueId = backpackOwnerUniqueId;
        backpackType = backpackSettings != null ? backpackSettings.getData().getBackpackType() : null;
        initializeGui();
    }

    /**
     * Once the pages exist, it decodes the stored content into them. loadFromJson hands back the
     * re-serialized JSON. It hands back null when content parses to null or there are no pages,
     * and then the current pages are serialized instead.
     */
    private void initializeGui() {
        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
        if(backpackSettings == null) {
            setBackpackState(BackpackState.ERROR);
            return;
        }
        backpackGUI = new BackpackGUI(backpackSettings.getData().getSize(), backpackUniqueId,
                backpackSettings.getData().getGuiTitle(), this, guiCallback -> {
            if(guiCallback instanceof BackpackGUI gui) {
                gui.loadFromJson(convertContent(), jsonCallback -> {
                    if(jsonCallback instanceof String json) {
                        content = json;
                        backpackJson = convertContent();
                    } else {
                        content = gui.convertPagesToJson(tier, backpackSettings.getData().getSize());
                        backpackJson = convertContent();
                    }
                });
                Utils.debugLogToConsole("[Backpack] created new backpack from database content UUID: " + backpackUniqueId + " Tier: "+tier);
                Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> setBackpackState(BackpackState.NORMAL));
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
        lastUsed = System.currentTimeMillis();
    }

    /**
     * When there is no first page, it plays no sound, opens nothing and leaves lastUsed unchanged.
     */
    public void openFirstPage(Player player) {
        Page page = getBackpackGUI().getFirstPage();
        if(page == null) return;
        playBackpackOpenSound(player);
        player.openInventory(page.getInventory());
        updateUse();
    }

    private void playBackpackOpenSound(Player player, float volume, float pitch) {
        Random random = BackpackPlus.getInstance().getRandom();
        Sound sound = random.nextBoolean() ? Sound.ITEM_ARMOR_EQUIP_LEATHER : Sound.ITEM_ARMOR_EQUIP_ELYTRA;
        player.playSound(player, sound, volume, pitch);
    }
    /**
     * Picks one of two equip sounds with even odds from the plugin's shared Random.
     */
    private void playBackpackOpenSound(Player player) {
        Random random = BackpackPlus.getInstance().getRandom();
        Sound sound = random.nextBoolean() ? Sound.ITEM_ARMOR_EQUIP_LEATHER : Sound.ITEM_ARMOR_EQUIP_ELYTRA;
        player.playSound(player, sound, 1.0f, 0);
    }

    /**
     * Gson builds the object from the current content. "{}" yields a BackpackJson whose fields
     * keep their defaults, and malformed text throws.
     */
    private BackpackJson convertContent() {
        Gson gson = new Gson();
        Type gsonTypeToken = new TypeToken<BackpackJson>(){}.getType();
        return gson.fromJson(content, gsonTypeToken);
    }

    /**
     * Copies each page's viewer list before closing, because closing an inventory removes the
     * viewer from the list being iterated.
     */
    public void closeBackpackInventory(boolean closeAll) {
        for(Page page : backpackGUI.getPages()) {
            if((page.getInventory() != null) && (!page.getInventory().getViewers().isEmpty())) {
                for(HumanEntity viewer : new ArrayList<>(page.getInventory().getViewers())) {
                    if(inspectors.contains(viewer.getUniqueId()) && !closeAll) continue;
                    viewer.closeInventory();
                }
            }
        }
    }


    /**
     * The JSON is built with getBackpackSpace(tier) as its size. It is written only when it
     * differs from content. content changes only after the database reports success, so a failed
     * write leaves the old value and the next call tries again. Any exception is logged with its
     * message only.
     */
    public void closeAndSaveBackpack(boolean closeViewers) {
        try {
            String json = backpackGUI.convertPagesToJson(tier, BackpackManager.getInstance().getBackpackSpace(tier));
            if(!content.equals(json)) {
                setBackpackState(BackpackState.UPDATING);
                // The callback may arrive off the server thread, so the state change is scheduled
                // back.
                DatabaseManager.getInstance().getDatabase().updateBackpackContentAsync(this, json, status -> {
                    if(status) {
                        setContent(json);
                        Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> setBackpackState(BackpackState.NORMAL));
                    } else {
                        Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> setBackpackState(BackpackState.ERROR));
                    }
                });

            }
            if(!closeViewers) return;

            for(Page page : backpackGUI.getPages()) {
                if((page.getInventory() != null) && (!page.getInventory().getViewers().isEmpty())) {
                    for(HumanEntity viewer : new ArrayList<>(page.getInventory().getViewers())) {
                        if(inspectors.contains(viewer.getUniqueId())) continue;
                        viewer.closeInventory();
                    }
                }
            }

        } catch(Exception e) {
            BackpackPlus.getInstance().getLogger().severe("Error when closing and saving the backpack [UUID: " + backpackUniqueId + "]: " + e.getMessage());
        }
    }

    /**
     * The event may cancel the change or replace the state. On cancel the old state stays.
     */
    public final void setBackpackState(BackpackState state) {
        BackpackStateChangeEvent event = new BackpackStateChangeEvent(this, state);
        Bukkit.getPluginManager().callEvent(event);
        if(!event.isCancelled()) {
            this.backpackState = event.getState();
        }
    }

    /**
     * Replaces the stack's lore with the content summary. A stack recognised as a backpack keeps
     * its lore when it carries a different backpack id. A stack not recognised as a backpack gets
     * the lore anyway.
     */
    public void setLore(ItemStack backpackStack, Backpack backpack) {
        if(backpack == null) return;
        if(backpackStack == null) return;
        ItemMeta meta = backpackStack.getItemMeta();
        if(meta == null) return;
        List<String> lore = backpack.getBackpackGUI().calculateContentLore();
        //If the player has more than one backpack and wants to set lore on one of them while the other is used, UUIDs will not match and lore will not be set.
        if(BackpackManager.getInstance().isBackpackStack(backpackStack)) {
            UUID inHandBackpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(backpackStack);
            if(!inHandBackpackUniqueId.equals(backpack.getBackpackUniqueId())) return;
        }
        meta.setLore(lore);
        backpackStack.setItemMeta(meta);
    }

    /**
     * Gathers every non-air stack from all pages, skipping filler and page buttons. It returns an
     * empty list when the GUI or its pages are missing.
     */
    public List<BackpackItem> getItems() {
        List<BackpackItem> items = new ArrayList<>();
        if(backpackGUI == null || backpackGUI.getPages() == null) return items;

        for(Page page : backpackGUI.getPages()) {
            if(page == null || page.getInventory() == null) continue;
            for(ItemStack itemStack : page.getInventory().getContents()) {
                if(isValidItem(itemStack)) {
                    items.add(new BackpackItem(itemStack));
                }
            }
        }
        return items;
    }

    /**
     * The first item for each key is kept, and the amount of every later match goes to it through
     * increaseAmount. For example, stacks of 64, 64 and 10 STONE give one entry that received 64
     * and 10. The result order follows HashMap iteration.
     */
    public List<BackpackItem> getItems(boolean mergeSimilar) {
        if(!mergeSimilar) return getItems();

        Map<String, BackpackItem> mergedItems = new HashMap<>();
        for(BackpackItem backpackItem : getItems()) {
            ItemStack itemStack = backpackItem.getItemStack();
            String itemKey = generateItemKey(itemStack);
            BackpackItem existing = mergedItems.get(itemKey);
            if(existing != null) {
                existing.increaseAmount(backpackItem.getAmount());
            } else {
                mergedItems.put(itemKey, backpackItem);
            }
        }
        return new ArrayList<>(mergedItems.values());
    }

    /**
     * Custom items are told apart by type and display name; all other items by type alone. So two
     * ordinary DIAMOND_SWORDs with different enchantments both give "NORMAL_DIAMOND_SWORD".
     */
    private String generateItemKey(ItemStack itemStack) {
        if(Item.isCustomItem(itemStack)) {
            return "CUSTOM_" + itemStack.getType() + "_" + itemStack.getItemMeta().getDisplayName();
        }
        return "NORMAL_" + itemStack.getType();
    }

    /**
     * Also saves the id. The state stays UPDATING until the database callback sets NORMAL or
     * ERROR.
     */
    public void setLastPlayerUniqueId(UUID lastPlayerUniqueId) {
        this.lastPlayerUniqueId = lastPlayerUniqueId;
        setBackpackState(BackpackState.UPDATING);
        DatabaseManager.getInstance().getDatabase().updateBackpackLastPlayerUsedAsync(backpackUniqueId, this.lastPlayerUniqueId, (status) -> {
            if(status) {
                Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> setBackpackState(BackpackState.NORMAL));
            } else {
                Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> setBackpackState(BackpackState.ERROR));
            }
        });
    }

    private boolean isValidItem(ItemStack itemStack) {
        if(itemStack == null || itemStack.getType() == Material.AIR) return false;
        BasicGuiItems guiItems = BasicGuiItems.getInstance();
        return !guiItems.isGuiItem(itemStack) && !guiItems.isPageButtonItem(itemStack);
    }
}
