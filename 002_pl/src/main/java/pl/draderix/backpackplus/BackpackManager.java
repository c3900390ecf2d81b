/*
 * Keeps the plugin's in-memory backpack state and the item-tag rules that link a backpack item to
 * its stored contents. Loaded backpacks, cooldown start times, tier settings, per-player
 * backpack-list GUIs and the stack each player opened sit in concurrent maps keyed by UUID or
 * tier, and a static instance set by the constructor lets other classes reach them. Item stacks
 * are tagged through persistent data keys for tier, unique id, used flag and database type.
 * Blocked materials and items are read from the config at construction, can be extended at runtime
 * and are written back by saveBlockedItems. Opening someone's backpack list either reuses a cached
 * GUI or creates one and polls each tick until loading ends. closeAllBackpacks and
 * saveAllBackpacksOnShutdown close and save every loaded backpack, and the latter also runs on a
 * repeating timer.
 */
package pl.draderix.backpackplus;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import me.draderix.api.ItemUtil;
import me.draderix.api.cache.Cache;
import me.draderix.api.cache.CacheKeyManager;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.enums.State;
import pl.draderix.backpackplus.gui.backpack.PlayerBackpacksGUI;
import pl.draderix.backpackplus.interfaces.Callback;
import pl.draderix.backpackplus.inventoryholders.BackpackInventoryHolder;
import pl.draderix.backpackplus.items.Item;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.OfflinePlayersData;
import pl.draderix.backpackplus.utils.Utils;

public class BackpackManager {

    /**
     * Set by the constructor, so getInstance returns the most recently constructed manager, or
     * null before any exists.
     */
    private static BackpackManager instance;

    private final Plugin plugin;
    private final FileConfiguration pluginConfig;
    /**
     * Loaded backpacks keyed by their own unique id; getBackpacks and both save methods iterate
     * over its values.
     */
    private final ConcurrentMap<UUID, Backpack> backpacksMap;
    /**
     * Maps a player id to the System.currentTimeMillis value at which their cooldown started;
     * playerHasCooldown drops entries once they expire.
     */
    private final ConcurrentMap<UUID, Long> playersCooldowns;
    private final ConcurrentMap<UUID, UUID> backpacksUsedByPlayers;
    private final ConcurrentMap<Integer, BackpackSettings> backpackSettingsMap;
    private final ConcurrentMap<UUID, PlayerBackpacksGUI> playersBackpacksGUI;
    private final ConcurrentMap<UUID, ItemStack> playersBackpackInHand;
    /**
     * blockedItemStacks and blockedEncodedItemStacks are kept in step, each decoded stack next to
     * the Base64 string it came from or was encoded to, so saveBlockedItems can write the strings
     * back without re-encoding; blockedMaterials and blockedMaterialsNames pair up the same way.
     */
    private final List<ItemStack> blockedItemStacks;
    private final List<String> blockedEncodedItemStacks;
    private final List<Material> blockedMaterials;
    private final List<String> blockedMaterialsNames;
    /**
     * Filled and cleared only through addBackpackItem and clearBackpacksItem; getBackpackList
     * hands out this live list, not a copy.
     */
    private final List<ItemStack> backpackList = new ArrayList<>();

    //<editor-fold defaultstate="collapsed" desc="KEYS">
    private static final NamespacedKey backpackUniqueIdKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackUUID");
    /**
     * These keys, like the unique-id key above, are built in static initializers from
     * BackpackPlus.getInstance(), so this class must not be initialised before the plugin's
     * onEnable has set that instance.
     */
    private static final NamespacedKey backpackUsed = new NamespacedKey(BackpackPlus.getInstance(), "backpackUsed");
    /**
     * Only the presence of this key marks a stack as a backpack (see isBackpackStack); its integer
     * value selects the BackpackSettings tier.
     */
    private static final NamespacedKey backpackTierKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackTier");
    /**
     * Holds the name of the database type in use when the backpack was bound; written by
     * setBackpackUsedKeys and removed by removeBackpackUsedKeys.
     */
    private static final NamespacedKey database = new NamespacedKey(BackpackPlus.getInstance(), "database");
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="CONSTRUCTORS">
    public BackpackManager(Plugin plugin) {
        instance = this;
        this.plugin = plugin;
        // The config is captured once here; loadBlocked and saveBlockedItems both work on this
        // same FileConfiguration object.
        pluginConfig = BackpackPlus.getInstance().getConfig();
        backpacksMap = new ConcurrentHashMap<>();
        playersCooldowns = new ConcurrentHashMap<>();
        backpacksUsedByPlayers = new ConcurrentHashMap<>();
        backpackSettingsMap = new ConcurrentHashMap<>();
        playersBackpacksGUI = new ConcurrentHashMap<>();
        playersBackpackInHand = new ConcurrentHashMap<>();
        blockedItemStacks = new ArrayList<>();
        blockedEncodedItemStacks = new ArrayList<>();
        blockedMaterials = new ArrayList<>();
        blockedMaterialsNames = new ArrayList<>();
        // Runs last because it fills the four blocked lists created just above.
        loadBlocked();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="MAP BACKPACKS">
    public Collection<Backpack> getBackpacks() {
        // Returns the map's live values view, so later additions and removals show through it.
        return backpacksMap.values();
    }

    public boolean backpackIsLoaded(UUID backpackUniqueId) {
        return backpacksMap.containsKey(backpackUniqueId);
    }

    public Backpack getBackpackFromMap(UUID backpackUniqueId) {
        return backpacksMap.get(backpackUniqueId);
    }

    public void addBackpackToMap(Backpack backpack) {
        backpacksMap.put(backpack.getBackpackUniqueId(), backpack);
    }

    public void removeBackpackFromMap(UUID backpackUUID) {
        backpacksMap.remove(backpackUUID);
    }

    /**
     * Scans every loaded backpack. Calling equals on playerUuid means backpacks with no recorded
     * last player simply don't match, but playerUuid itself must not be null.
     */
    public List<Backpack> findBackpacksByLastPlayer(UUID playerUuid) {
        return backpacksMap.values().stream()
                .filter(backpack -> playerUuid.equals(backpack.getLastPlayerUniqueId()))
                .collect(Collectors.toList());
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="PLAYER COOLDOWNS">
    public void addPlayerCooldown(UUID playerUniqueId) {
        playersCooldowns.put(playerUniqueId, System.currentTimeMillis());
    }

    /**
     * cooldown is in milliseconds. Example: started at 1000 with a cooldown of 3000; at 2500 the
     * elapsed time is 1500, so it returns true; at 4500 it is 3500, so the entry is removed and
     * false is returned.
     */
    public boolean playerHasCooldown(UUID playerUniqueId, long cooldown) {
        if (!playersCooldowns.containsKey(playerUniqueId)) {
            return false;
        }

        long timeElapsed = System.currentTimeMillis() - getPlayerCooldown(playerUniqueId);
        if (timeElapsed < cooldown) {
            return true;
        }

        // Dropping the expired entry lets the next call return false at the containsKey check
        // without any arithmetic.
        removePlayerCooldown(playerUniqueId);
        return false;
    }

    public long getPlayerCooldown(UUID playerUniqueId) {
        // Zero for a player with no entry; playerHasCooldown checks containsKey first, so it never
        // subtracts this default.
        return playersCooldowns.getOrDefault(playerUniqueId, 0L);
    }

    public void removePlayerCooldown(UUID playerUniqueId) {
        playersCooldowns.remove(playerUniqueId);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="PLAYERS BACKPACK USED">
    public boolean playerUsedBackpack(UUID playerUniqueId) {
        // A player counts as using a backpack only when a non-null backpack id is stored for them.
        return backpacksUsedByPlayers.get(playerUniqueId) != null;
    }

    public UUID getPlayerUsingBackpack(UUID playerUniqueId) {
        return backpacksUsedByPlayers.get(playerUniqueId);
    }

    public void removeBackpackUsedByPlayer(UUID playerUniqueId) {
        backpacksUsedByPlayers.remove(playerUniqueId);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="BACKPACKS SETTINGS">
    public Set<Integer> getBackpacksTiers() {
        // The live key set of the tier map, so clearBackpackSettings empties it too.
        return backpackSettingsMap.keySet();
    }

    public BackpackSettings getBackpackSettingsByTier(int backpackTier) {
        return backpackSettingsMap.get(backpackTier);
    }

    public List<BackpackSettings> getBackpackSettings() {
        // A fresh list, so callers can change it without touching the map.
        return new ArrayList<>(backpackSettingsMap.values());
    }

    public void addBackpackSettings(BackpackSettings backpackSettings) {
        // Keyed by the tier from the settings data; a second settings object with the same tier
        // replaces the first.
        backpackSettingsMap.put(backpackSettings.getData().getTier(), backpackSettings);
    }

    public void clearBackpackSettings() {
        backpackSettingsMap.clear();
    }

    public void addBackpackItem(ItemStack backpackStack) {
        backpackList.add(backpackStack);
    }

    public void clearBackpacksItem() {
        backpackList.clear();
    }

    /**
     * Binds a backpack item to stored contents: afterwards backpackIsUsed is true and
     * getBackpackUniqueId returns the id. The meta must be written back with setItemMeta because
     * getItemMeta returns a copy.
     */
    public void setBackpackUsedKeys(@NotNull ItemStack stack, UUID backpackUniqueId) {
        ItemMeta bMeta = stack.getItemMeta();
        Preconditions.checkArgument(bMeta != null, "ItemMeta cannot be null");

        PersistentDataContainer pdc = bMeta.getPersistentDataContainer();
        pdc.set(backpackUniqueIdKey, PersistentDataType.STRING, backpackUniqueId.toString());
        pdc.set(backpackUsed, PersistentDataType.INTEGER, 1);
        // Needs the DatabaseManager instance to exist, because it records the current database
        // type name on the item.
        pdc.set(database, PersistentDataType.STRING, DatabaseManager.getInstance().getType().name());
        stack.setItemMeta(bMeta);
    }

    /**
     * Undoes setBackpackUsedKeys but sets the used flag to 0 instead of removing it, so
     * backpackIsUsed reads false while the tier key, and therefore isBackpackStack, stays as it
     * was.
     */
    public void removeBackpackUsedKeys(ItemStack backpackStack) {
        ItemMeta bMeta = backpackStack.getItemMeta();
        Preconditions.checkArgument(bMeta != null, "ItemMeta cannot be null");

        PersistentDataContainer pdc = bMeta.getPersistentDataContainer();
        pdc.remove(backpackUniqueIdKey);
        pdc.set(backpackUsed, PersistentDataType.INTEGER, 0);
        pdc.remove(database);
        backpackStack.setItemMeta(bMeta);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="BACKPACKS KEYS">
    public boolean backpackIsUsed(@NotNull ItemStack backpackStack) {
        ItemMeta meta = backpackStack.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // A missing flag counts as 0, so only stacks explicitly flagged 1 count as used.
        return pdc.getOrDefault(backpackUsed, PersistentDataType.INTEGER, 0) == 1;
    }

    public int getBackpackTier(@NotNull ItemStack backpackStack) {
        ItemMeta meta = backpackStack.getItemMeta();
        if (meta == null) {
            return 0;
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Returns 0 when the stack has no meta or no tier key; getBackpackSpace then finds no
        // settings for it unless a tier 0 is registered.
        return pdc.getOrDefault(backpackTierKey, PersistentDataType.INTEGER, 0);
    }

    public UUID getBackpackUniqueId(@NotNull ItemStack backpackStack) {
        ItemMeta meta = backpackStack.getItemMeta();
        if (meta == null) {
            return null;
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String uniqueIdValue = pdc.get(backpackUniqueIdKey, PersistentDataType.STRING);
        // A missing key or meta yields null; UUID.fromString throws IllegalArgumentException if
        // the stored string is not a valid UUID.
        return uniqueIdValue != null ? UUID.fromString(uniqueIdValue) : null;
    }

    public boolean isBackpackStack(ItemStack stack) {
        // The cheap checks come first, so null, air and meta-less stacks never reach getItemMeta.
        if (stack == null || stack.getType() == Material.AIR || !stack.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = stack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(backpackTierKey, PersistentDataType.INTEGER);
    }

    public int getBackpackSpace(int tier) {
        BackpackSettings settings = getBackpackSettingsByTier(tier);
        // Gives 0 when no settings are registered for the tier.
        return settings != null ? settings.getData().getSize() : 0;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="BLOCKED MATERIALS/STACKS">
    public void loadBlocked() {
        blockedMaterials.clear();
        blockedItemStacks.clear();
        blockedEncodedItemStacks.clear();
        blockedMaterialsNames.clear();

        loadBlockedMaterials(pluginConfig);
        loadBlockedItems(pluginConfig);
    }

    private void loadBlockedMaterials(FileConfiguration config) {
        // Entries are upper-cased before lookup, so "stone" matches STONE; unknown names are
        // logged and skipped.
        if (config.isSet("blocked-materials")) {
            for (String matName : config.getStringList("blocked-materials")) {
                Material material = Material.getMaterial(matName.toUpperCase());

                if (material == null) {
                    plugin.getLogger().warning("Invalid material: " + matName + " Path: blocked-materials");
                    continue;
                }

                // The original spelling from the config is kept, so saving writes the list back
                // unchanged; duplicates in the config are not filtered here.
                blockedMaterialsNames.add(matName);
                blockedMaterials.add(material);
            }
        }
    }

    private void loadBlockedItems(FileConfiguration config) {
        if (config.isSet("blocked-items")) {
            for (String encodedStr : config.getStringList("blocked-items")) {
                try {
                    // Entries that decode to null are skipped silently; only IOException failures
                    // are logged.
                    ItemStack decodedStack = ItemUtil.itemFromBase64(encodedStr);
                    if (decodedStack == null) {
                        continue;
                    }
                    handleFireworks(decodedStack);
                    // The amount is forced to 1 because isBlocked compares against a clone whose
                    // amount is also 1; a stored stack of 16 would otherwise never equal a
                    // player's stack.
                    decodedStack.setAmount(1);

                    blockedItemStacks.add(decodedStack);
                    blockedEncodedItemStacks.add(encodedStr);
                } catch (IOException ex) {
                    plugin.getLogger().log(Level.WARNING, "Failed to decode blocked item: ", ex);
                }
            }
        }
    }

    /**
     * For a firework item with no effects, an effect is added and the one at index 0 removed,
     * leaving the list as it began. For every firework item the meta is then written back to the
     * stack before it is stored.
     */
    private void handleFireworks(ItemStack stack) {
        if (stack.hasItemMeta() && stack.getItemMeta() instanceof FireworkMeta fireworkMeta) {
            if (fireworkMeta.getEffects().isEmpty()) {
                fireworkMeta.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BALL).withColor(Color.AQUA).build());
                fireworkMeta.removeEffect(0);
            }

            stack.setItemMeta(fireworkMeta);
        }
    }

    /**
     * Deduplicated by material, unlike loading from config; the stored name is the enum name, e.g.
     * DIAMOND_SWORD.
     */
    public void addBlockedMaterial(Material type) {
        if (!blockedMaterials.contains(type)) {
            blockedMaterials.add(type);
            blockedMaterialsNames.add(type.name());
        }
    }

    public void addBlockedItem(ItemStack stack) {
        // Cloned so later changes to the caller's stack don't alter the blocked entry, and set to
        // amount 1 for the comparison isBlocked relies on.
        ItemStack clonedStack = stack.clone();
        clonedStack.setAmount(1);

        // ItemStack.equals compares the amount as well as the type and meta, which is why the
        // amount is set to 1 first.
        if (!blockedItemStacks.contains(clonedStack)) {
            blockedItemStacks.add(clonedStack);
            blockedEncodedItemStacks.add(ItemUtil.itemToBase64(clonedStack));
        }
    }

    public boolean isBlocked(ItemStack stack) {
        if (stack == null) {
            return false;
        }

        ItemStack clonedStack = stack.clone();
        clonedStack.setAmount(1);

        // Custom items are matched by the whole stack, meta included; every other item only by
        // material. So a plain diamond is blocked when DIAMOND is in the material list, while a
        // custom item of type DIAMOND is blocked only if an equal stack is in the item list.
        boolean customStack = Item.isCustomItem(stack);
        return (customStack && blockedItemStacks.contains(clonedStack)) ||
                !customStack && blockedMaterials.contains(stack.getType());
    }

    /**
     * Checks the material only and ignores blockedItemStacks.
     */
    public boolean isBlocked(Material type) {
        return blockedMaterials.contains(type);
    }

    /**
     * Writes both string lists into the config and saves the file; runtime additions are not
     * persisted until this is called.
     */
    public void saveBlockedItems() {
        pluginConfig.set("blocked-materials", blockedMaterialsNames);
        pluginConfig.set("blocked-items", blockedEncodedItemStacks);
        BackpackPlus.getInstance().saveConfig();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="PLAYERS BACKPACKS GUI">
    public Collection<PlayerBackpacksGUI> getPlayersBackpacksGUI() {
        return playersBackpacksGUI.values();
    }

    public void addPlayerBackpacksGUI(PlayerBackpacksGUI playerBackpacksGUI) {
        // Holds one GUI per owner whose backpacks it shows; adding another for the same owner
        // replaces it.
        this.playersBackpacksGUI.put(playerBackpacksGUI.getPlayerUniqueId(), playerBackpacksGUI);
    }

    public void removePlayerBackpackGUI(UUID playerUniqueId) {
        playersBackpacksGUI.remove(playerUniqueId);
    }

    public PlayerBackpacksGUI getPlayerBackpackGUIFromMap(UUID playerUniqueId) {
        return playersBackpacksGUI.get(playerUniqueId);
    }

    public boolean hasPlayerBackpacksGUI(UUID playerUniqueId) {
        return playersBackpacksGUI.containsKey(playerUniqueId);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="PLAYERS BACKPACK IN HAND">
    public void addPlayerBackpackUsedStack(UUID playerUniqueId, ItemStack backpackStack) {
        // ConcurrentHashMap rejects null values, so a null stack is ignored instead of stored.
        if (backpackStack != null) {
            this.playersBackpackInHand.put(playerUniqueId, backpackStack);
        }
    }

    public ItemStack getPlayerUsedBackpackStack(UUID playerUniqueId) {
        return playersBackpackInHand.get(playerUniqueId);
    }

    public void removePlayerUsedBackpackStack(UUID playerUniqueId) {
        playersBackpackInHand.remove(playerUniqueId);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="OPEN PLAYER BACKPACKS GUI">
    public void openPlayerBackpackByUniqueId(Player player, UUID playerUniqueId) {
        if (!hasPlayerBackpacksGUI(playerUniqueId)) {
            handleNewBackpackGUI(player, playerUniqueId);
            return;
        }

        PlayerBackpacksGUI gui = getPlayerBackpackGUIFromMap(playerUniqueId);
        addPlayerBackpacksGUI(gui);

        if (gui.hasBackpacks()) {
            if (gui.isLoaded() && gui.getFirstPage() != null) {
                player.openInventory(gui.getFirstPage().getInventory());
            } else {
                sendMessage(player, "players-backpack-not-loaded");
            }
        } else {
            sendMessage(player, "player-not-created-backpacks");
        }
    }

    /**
     * Resolves the name through the cache first, then the offline player data. Unlike the id
     * variant, it refreshes the GUI's last-use time, skips the isLoaded check and reports
     * "loading-in-progress" when the cached GUI shows no backpacks.
     */
    public void openPlayerBackpackByName(Player player, String playerName) {
        UUID playerUniqueId = Cache.get(CacheKeyManager.getPlayerUUIDKey(playerName));
        if (playerUniqueId == null) {
            playerUniqueId = OfflinePlayersData.getInstance().getPlayerUniqueId(playerName);
        }

        if (playerUniqueId == null) {
            sendMessage(player, "player-is-offline", "%player%", playerName);
            return;
        }

        if (!hasPlayerBackpacksGUI(playerUniqueId)) {
            handleNewBackpackGUI(player, playerUniqueId);
            return;
        }

        PlayerBackpacksGUI gui = getPlayerBackpackGUIFromMap(playerUniqueId);
        gui.updateLastUse();
        addPlayerBackpacksGUI(gui);

        if (gui.hasBackpacks()) {
            if (gui.getFirstPage() != null) {
                player.openInventory(gui.getFirstPage().getInventory());
            } else {
                sendMessage(player, "players-backpack-not-loaded");
            }
        } else {
            sendMessage(player, "loading-in-progress");
        }
    }

    /**
     * Builds a GUI for the owner; the loading message and the open attempt can both happen in one
     * call. The GUI is registered at the end in every case, so the next request takes the cached
     * branch.
     */
    private void handleNewBackpackGUI(Player player, UUID playerUniqueId) {
        PlayerBackpacksGUI gui = new PlayerBackpacksGUI(playerUniqueId);
        if (gui.getCreationState() == State.LOADING) {
            sendMessage(player, "loading-in-progress");
        }

        if (gui.hasBackpacks()) {
            openBackpackGUIIfLoaded(player, gui);
        } else {
            sendMessage(player, "player-not-created-backpacks");
        }

        addPlayerBackpacksGUI(gui);
    }
    //</editor-fold>

    public void openBackpackGUIIfLoaded(Player player, PlayerBackpacksGUI gui) {
        Bukkit.getScheduler().runTaskLater(BackpackPlus.getInstance(), task -> {
            if (gui.isLoaded() && gui.getCreationState() == State.LOADED) {
                player.openInventory(gui.getFirstPage().getInventory());
            } else if (gui.getCreationState() == State.LOADING) {
                openBackpackGUIIfLoaded(player, gui);
            } else {
                task.cancel();
            }
        }, 1L);
    }

    //<editor-fold defaultstate="collapsed" desc="OTHERS">
    public final void sendMessage(Player player, String messageKey) {
        // The text is looked up by key in LanguageManager before being sent.
        Utils.sendMessage(player, LanguageManager.getInstance().getString(messageKey));
    }

    public final void sendMessage(Player player, String messageKey, String placeholder, String value) {
        // String.replace substitutes every occurrence of the placeholder, e.g. each "%player%"
        // becomes the given name.
        Utils.sendMessage(player, LanguageManager.getInstance().getString(messageKey).replace(placeholder, value));
    }

    /**
     * Runs the check one tick later and reports through the callback: false when the player is
     * null or offline, otherwise whether the holder of the top inventory is a
     * BackpackInventoryHolder.
     */
    public void playerHasOpenBackpackInventory(Player player, Callback callback) {
        Bukkit.getScheduler().runTaskLater(BackpackPlus.getInstance(), () -> {
            if (player == null || !player.isOnline()) {
                callback.execute(false);
                return;
            }

            boolean hasOpen = player.getOpenInventory().getTopInventory().getHolder() instanceof BackpackInventoryHolder;
            callback.execute(hasOpen);
        }, 1L);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="BACKPACK CLOSE AND ASYNC SAVE">
    /**
     * Closes and saves all loaded backpacks.
     */
    public void closeAllBackpacks() {
        // Each loaded backpack is closed and saved through closeAndSaveBackpack(true); null values
        // are skipped.
        if (backpacksMap.isEmpty()) {
            return;
        }

        for (Backpack backpack : backpacksMap.values()) {
            if (backpack != null) {
                backpack.closeAndSaveBackpack(true);
            }
        }
    }

    /**
     * Closes the inventories of all loaded backpacks and saves them to the database asynchronously.
     */
    public void saveAllBackpacksOnShutdown() {
        // A snapshot copy, so backpacks added or removed while saving don't affect this loop.
        List<Backpack> backpacks = new ArrayList<>(backpacksMap.values());

        if (backpacks.isEmpty()) {
            Utils.debugLogToConsole(Level.INFO, "No backpacks to save on shutdown.");
            return;
        }

        Utils.debugLogToConsole(Level.INFO, "Saving " + backpacks.size() + " backpacks to the database...");
        for (Backpack backpack : backpacks) {
            // The inventory is closed before the save is started.
            backpack.closeBackpackInventory(true);

            try {
                // The save runs asynchronously and its callback logs the outcome for each backpack
                // later; the catch only covers exceptions thrown while starting it.
                DatabaseManager.getInstance().getDatabase().saveBackpackToDatabaseAsync(backpack, result -> {
                    if (result) {
                        Utils.debugLogToConsole(Level.INFO, "Backpack " + backpack.getBackpackUniqueId() + " saved successfully.");
                    } else {
                        Utils.debugLogToConsole(Level.WARNING, "Failed to save backpack " + backpack.getBackpackUniqueId() + ".");
                    }
                });
            } catch (Exception ex) {
                Utils.debugLogToConsole(Level.SEVERE, "Error saving backpack " + backpack.getBackpackUniqueId(), ex);
            }
        }
        // Logged once every save has been started; completions are reported by the callbacks.
        Utils.debugLogToConsole(Level.INFO, "All backpacks have been saved.");
    }

    public void startAutoSaveTask() {
        // Runs saveAllBackpacksOnShutdown on the main thread after 6000 ticks and then every 6000
        // ticks, which is five minutes at the nominal 20 ticks per second; each run also closes
        // the inventory of every loaded backpack.
        BackpackPlus.getInstance().getServer().getScheduler().runTaskTimer(BackpackPlus.getInstance(), this::saveAllBackpacksOnShutdown, 6000L, 6000L);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="GETTERS">
    public static BackpackManager getInstance() {
        return instance;
    }

    /**
     * These static accessors let other classes read and write the same item tags.
     */
    public static NamespacedKey getBackpackUniqueIdKey() {
        return backpackUniqueIdKey;
    }

    public static NamespacedKey getBackpackUsed() {
        return backpackUsed;
    }

    public static NamespacedKey getBackpackTierKey() {
        return backpackTierKey;
    }

    public static NamespacedKey getDatabase() {
        return database;
    }

    public List<ItemStack> getBackpackList() {
        return backpackList;
    }
    //</editor-fold>
}
