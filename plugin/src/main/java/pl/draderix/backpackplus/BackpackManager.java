/*
 * Tracks the plugin's backpack state and reads or writes the data stored on backpack items. It
 * keeps concurrent maps of loaded backpacks, per-player cooldowns, tier settings, per-player
 * backpack-list GUIs and the backpack stack each player is using. It also loads, edits and saves
 * the blocked materials and items. Its item methods read and write persistent-data keys on the
 * ItemMeta, and every write ends with setItemMeta, because the meta is changed on its own and must
 * be written back to the stack. The open methods create or reuse a PlayerBackpacksGUI and open its
 * first page once loading finishes.
 */
package pl.draderix.backpackplus;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import lombok.Getter;

import me.draderix.api.ItemUtil;
import me.draderix.api.cache.Cache;
import me.draderix.api.cache.CacheKeyManager;
import me.draderix.api.gui.Page;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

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
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;
import pl.draderix.backpackplus.utils.offlineplayersapi.OfflinePlayersDataAPI;

/**
 * Process-wide manager. The constructor stores itself in the static instance, so the getter
 * returns the most recently built manager.
 */
public final class BackpackManager {

    @Getter
    private static BackpackManager instance;

    /**
     * These keys are built when the class is initialised, so BackpackPlus.getInstance() must
     * already return the plugin before this class is first touched. The UUID keys are stored as
     * strings.
     */
    @Getter
    private static final NamespacedKey backpackUniqueIdKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackuuid");
    @Getter
    private static final NamespacedKey backpackOwnerUniqueIdKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackowneruuid");
    @Getter
    private static final NamespacedKey backpackOwnerNameKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackownername");
    /**
     * Integer flag: 1 after setBackpackUsedKeys and 0 after removeBackpackUsedKeys. A missing
     * value is read as 0.
     */
    @Getter
    private static final NamespacedKey backpackUsed = new NamespacedKey(BackpackPlus.getInstance(), "backpackused");
    @Getter
    private static final NamespacedKey backpackTierKey = new NamespacedKey(BackpackPlus.getInstance(), "backpacktier");
    @Getter
    private static final NamespacedKey backpackOwnerTransferKey = new NamespacedKey(BackpackPlus.getInstance(), "backpack-owner-transfer");
    /**
     * Holds the name of the DatabaseManager type that was active when the backpack was bound to an
     * id.
     */
    @Getter
    private static final NamespacedKey database = new NamespacedKey(BackpackPlus.getInstance(), "database");

    private final Plugin plugin;
    private final FileConfiguration pluginConfig;

    /**
     * A thread-safe set backed by a ConcurrentHashMap. It is public, so any holder of the manager
     * changes it directly rather than through methods.
     */
    public final Set<UUID> currentlyLoadingBackpacks = ConcurrentHashMap.newKeySet();

    /**
     * All per-UUID maps are concurrent, so they can be read and written from scheduler tasks as
     * well as the calling thread. The blocked lists below are plain ArrayLists.
     */
    private final ConcurrentMap<UUID, Backpack> backpacksMap;
    private final ConcurrentMap<UUID, Long> playersCooldowns;
    private final ConcurrentMap<Integer, BackpackSettings> backpackSettingsMap;
    private final ConcurrentMap<UUID, PlayerBackpacksGUI> playersBackpacksGUI;
    private final ConcurrentMap<UUID, ItemStack> playersBackpackInHand;

    /**
     * Two pairs of parallel lists: the live objects used by isBlocked, and the string forms
     * written back to config by saveBlockedItems. Each add touches both lists of a pair.
     */
    private final List<ItemStack> blockedItemStacks;
    private final List<String> blockedEncodedItemStacks;
    private final List<Material> blockedMaterials;
    private final List<String> blockedMaterialsNames;


    @Getter
    private final List<ItemStack> backpackList = new ArrayList<>();

    /**
     * Instance is published before the fields are filled. loadBlocked runs last because it needs
     * the lists and the captured config.
     */
    public BackpackManager(Plugin plugin) {
        instance = this;
        this.plugin = plugin;
        this.pluginConfig = BackpackPlus.getInstance().getConfig();

        this.backpacksMap = new ConcurrentHashMap<>();
        this.playersCooldowns = new ConcurrentHashMap<>();
        this.backpackSettingsMap = new ConcurrentHashMap<>();
        this.playersBackpacksGUI = new ConcurrentHashMap<>();
        this.playersBackpackInHand = new ConcurrentHashMap<>();


        this.blockedItemStacks = new ArrayList<>();
        this.blockedEncodedItemStacks = new ArrayList<>();
        this.blockedMaterials = new ArrayList<>();
        this.blockedMaterialsNames = new ArrayList<>();

        this.loadBlocked();
    }

    /**
     * Returns a live view of the map values, so later loads and removals show through it.
     */
    public Collection<Backpack> getBackpacks() {
        return this.backpacksMap.values();
    }

    public boolean backpackIsLoaded(UUID backpackUniqueId) {
        return this.backpacksMap.containsKey(backpackUniqueId);
    }

    public Backpack getBackpackFromMap(UUID backpackUniqueId) {
        return this.backpacksMap.getOrDefault(backpackUniqueId, null);
    }

    public void addBackpackToMap(Backpack backpack) {
        this.backpacksMap.put(backpack.getBackpackUniqueId(), backpack);
    }

    public void removeBackpackFromMap(UUID backpackUUID) {
        this.backpacksMap.remove(backpackUUID);
    }

    /**
     * Scans every loaded backpack. The call is made on playerUuid, so backpacks with a null last
     * player are skipped without error.
     */
    public List<Backpack> findBackpacksByLastPlayer(UUID playerUuid) {
        return backpacksMap.values().stream()
                .filter(backpack -> playerUuid.equals(backpack.getLastPlayerUniqueId()))
                .collect(Collectors.toList());
    }

    public void addPlayerCooldown(UUID playerUniqueId) {
        playersCooldowns.put(playerUniqueId, System.currentTimeMillis());
    }

    /**
     * Expired entries are removed on read. Example: a cooldown of 3000 ms added at 10000 and
     * checked at 12000 gives 2000 elapsed, so true; checked at 14000 it gives 4000, so the entry
     * is dropped and the result is false.
     */
    public boolean playerHasCooldown(UUID playerUniqueId, long cooldown) {
        if (!playersCooldowns.containsKey(playerUniqueId)) {
            return false;
        }

        long timeElapsed = System.currentTimeMillis() - getPlayerCooldown(playerUniqueId);
        if (timeElapsed < cooldown) {
            return true;
        }

        removePlayerCooldown(playerUniqueId);
        return false;
    }

    public long getPlayerCooldown(UUID playerUniqueId) {
        return playersCooldowns.getOrDefault(playerUniqueId, 0L);
    }

    public void removePlayerCooldown(UUID playerUniqueId) {
        this.playersCooldowns.remove(playerUniqueId);
    }

    /**
     * Live key set of the settings map, unlike getBackpackSettings below, which returns a copy.
     */
    public Set<Integer> getBackpacksTiers() {
        return this.backpackSettingsMap.keySet();
    }

    public BackpackSettings getBackpackSettingsByTier(int backpackTier) {
        return this.backpackSettingsMap.getOrDefault(backpackTier, null);
    }

    public List<BackpackSettings> getBackpackSettings() {
        return new ArrayList<>(this.backpackSettingsMap.values());
    }

    /**
     * Keyed by tier, so a second settings object with the same tier replaces the first.
     */
    public void addBackpackSettings(BackpackSettings backpackSettings) {
        this.backpackSettingsMap.put(backpackSettings.getData().getTier(), backpackSettings);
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
     * Binds a stack to a backpack id and owner. The display name template gets a has_owner
     * variable, which is true when playerName is not blank. The backpack_owner tag then inserts
     * the name, or the configured default owner text when the name is blank.
     */
    public void setBackpackUsedKeys(@NotNull ItemStack stack, UUID backpackUniqueId, UUID backpackOwnerUniqueId,
            String playerName, BackpackSettings backpackSettings) {

        ItemMeta bMeta = stack.getItemMeta();
        Preconditions.checkArgument(bMeta != null, "ItemMeta cannot be null");
        Preconditions.checkArgument(playerName != null, "PlayerName cannot be null");

        String backpackDisplayName = backpackSettings.getData().getDisplayName();

        Map<String, Object> variables = new HashMap<>();
        variables.put("has_owner", !playerName.isBlank());
        String parsed = StringParser.parseString(backpackDisplayName, variables);

        Component displayName = Text.toComponent(parsed, TagResolver.resolver(
                "backpack_owner", Tag.inserting(!playerName.isBlank() ? Component.text(playerName) : Text.toComponent(
                        Settings.BACKPACK_PLACEHOLDER_OWNER_NAME_DEFAULT))));

        bMeta.displayName(displayName);

        PersistentDataContainer pdc = bMeta.getPersistentDataContainer();
        pdc.set(backpackUniqueIdKey, PersistentDataType.STRING, backpackUniqueId.toString());
        pdc.set(backpackOwnerUniqueIdKey, PersistentDataType.STRING, backpackOwnerUniqueId.toString());
        pdc.set(backpackOwnerNameKey, PersistentDataType.STRING, playerName);
        pdc.set(backpackUsed, PersistentDataType.INTEGER, 1);
        // Only the enum constant name of the current database type is stored.
        pdc.set(database, PersistentDataType.STRING, DatabaseManager.getInstance().getType().name());

        // setMaxStackSize is missing from older server APIs. The NoSuchMethodError is swallowed
        // there and the stack size is left as it is.
        try {
            bMeta.setMaxStackSize(1);
        } catch (NoSuchMethodError ignored) {
        }

        stack.setItemMeta(bMeta);
    }


    /**
     * Unbinds the id and database marks but leaves the owner keys and the tier in place. The stack
     * still passes isBackpackStack, and backpackIsUsed reports false because the flag is 0.
     */
    public void removeBackpackUsedKeys(ItemStack backpackStack) {
        ItemMeta bMeta = backpackStack.getItemMeta();
        Preconditions.checkArgument(bMeta != null, "ItemMeta cannot be null");

        PersistentDataContainer pdc = bMeta.getPersistentDataContainer();
        pdc.remove(backpackUniqueIdKey);
        pdc.set(backpackUsed, PersistentDataType.INTEGER, 0);
        pdc.remove(database);

        // Restores normal stacking so unbound backpacks can stack again. It is skipped the same
        // way on APIs without the method.
        try {
            bMeta.setMaxStackSize(64);
        } catch (NoSuchMethodError ignored) {
        }

        backpackStack.setItemMeta(bMeta);
    }

    public boolean backpackIsUsed(@NotNull ItemStack backpackStack) {
        ItemMeta meta = backpackStack.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        return pdc.getOrDefault(backpackUsed, PersistentDataType.INTEGER, 0) == 1;
    }

    /**
     * 0 means there is no meta or no tier key. The same 0 is returned by getBackpackSpace for
     * unknown tiers.
     */
    public int getBackpackTier(@NotNull ItemStack backpackStack) {
        ItemMeta meta = backpackStack.getItemMeta();
        if (meta == null) {
            return 0;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        return pdc.getOrDefault(backpackTierKey, PersistentDataType.INTEGER, 0);
    }

    public String getBackpackOwnerName(@NotNull ItemStack backpackStack) {
        ItemMeta meta = backpackStack.getItemMeta();
        if (meta == null) {
            return "";
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        return pdc.getOrDefault(backpackOwnerNameKey, PersistentDataType.STRING, "");
    }

    /**
     * Returns null when the stack has no meta or no id key. UUID.fromString throws on a stored
     * value that is not a UUID.
     */
    public UUID getBackpackUniqueId(@NotNull ItemStack backpackStack) {
        ItemMeta meta = backpackStack.getItemMeta();
        if (meta == null) {
            return null;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String uniqueIdValue = pdc.get(backpackUniqueIdKey, PersistentDataType.STRING);

        return uniqueIdValue != null ? UUID.fromString(uniqueIdValue) : null;
    }

    /**
     * A stack counts as a backpack when its meta carries an integer tier key, whether or not it is
     * bound to an id.
     */
    public boolean isBackpackStack(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR || !stack.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = stack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(backpackTierKey, PersistentDataType.INTEGER);
    }

    /**
     * False for empty stacks, a missing owner key or a null playerUniqueId, because equals on a
     * UUID is false for null.
     */
    public boolean isBackpackOwner(ItemStack backpackStack, UUID playerUniqueId) {
        if (backpackStack == null || backpackStack.getType() == Material.AIR || !backpackStack.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = backpackStack.getItemMeta();
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();

        if (!dataContainer.has(backpackOwnerUniqueIdKey, PersistentDataType.STRING)) {
            return false;
        }

        String backpackOwnerRawUUID = dataContainer.get(backpackOwnerUniqueIdKey, PersistentDataType.STRING);

        if (backpackOwnerRawUUID == null) {
            return false;
        }

        UUID backpackOwnerUUID = UUID.fromString(backpackOwnerRawUUID);

        return backpackOwnerUUID.equals(playerUniqueId);
    }

    /**
     * Unlike updateBackpackOwnerKeys, this method does not require the tier key. Any item with
     * meta gets the owner keys.
     */
    public void updateBackpackOwnerInfo(ItemStack backpackStack, UUID playerUniqueId, String playerName) {
        if (backpackStack == null || backpackStack.getType() == Material.AIR || !backpackStack.hasItemMeta()) {
            return;
        }

        ItemMeta meta = backpackStack.getItemMeta();
        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();

        dataContainer.set(backpackOwnerUniqueIdKey, PersistentDataType.STRING, playerUniqueId.toString());
        dataContainer.set(backpackOwnerNameKey, PersistentDataType.STRING, playerName);

        backpackStack.setItemMeta(meta);
    }

    public int getBackpackSpace(int tier) {
        BackpackSettings settings = getBackpackSettingsByTier(tier);
        return settings != null ? settings.getData().getSize() : 0;
    }

    /**
     * Clears all four lists first, so reloading does not double the entries. It reads the
     * FileConfiguration captured in the constructor.
     */
    public void loadBlocked() {
        this.blockedMaterials.clear();
        this.blockedItemStacks.clear();
        this.blockedEncodedItemStacks.clear();
        this.blockedMaterialsNames.clear();

        loadBlockedMaterials(pluginConfig);
        loadBlockedItems(pluginConfig);
    }

    private void loadBlockedMaterials(FileConfiguration config) {
        if (!config.isSet("blocked-materials")) {
            return;
        }

        // Names are upper-cased only for the lookup. The name is kept in the list as written in
        // config, and duplicates in config are added twice.
        for (String matName : config.getStringList("blocked-materials")) {
            Material material = Material.getMaterial(matName.toUpperCase());
            if (material == null) {
                plugin.getLogger().warning("Invalid material: " + matName + " Path: blocked-materials");
                continue;
            }
            blockedMaterialsNames.add(matName);
            blockedMaterials.add(material);
        }
    }

    private void loadBlockedItems(FileConfiguration config) {
        if (!config.isSet("blocked-items")) {
            return;
        }

        // Entries that decode to null are skipped without a log line, while IO failures are logged
        // and the loop continues with the next entry.
        for (String encodedStr : config.getStringList("blocked-items")) {
            try {
                ItemStack decodedStack = ItemUtil.itemFromBase64(encodedStr);
                if(decodedStack == null) {
                    continue;
                }

                // Fireworks are rewritten before storage, and the amount is forced to 1, because
                // isBlocked compares whole stacks with their amount also set to 1.
                handleFireworks(decodedStack);

                decodedStack.setAmount(1);
                blockedItemStacks.add(decodedStack);
                blockedEncodedItemStacks.add(encodedStr);
            } catch (IOException ex) {
                plugin.getLogger().log(Level.WARNING, "Failed to decode blocked item: ", ex);
            }
        }
    }

    /**
     * Only items whose meta is a FireworkMeta are changed. For one with no effects, a ball effect
     * is added and then index 0 is removed, so the effect list ends empty again before the meta is
     * written back.
     */
    private void handleFireworks(ItemStack stack) {
        if (!stack.hasItemMeta()) {
            return;
        }

        if (!(stack.getItemMeta() instanceof FireworkMeta fireworkMeta)) {
            return;
        }

        if (fireworkMeta.getEffects().isEmpty()) {
            fireworkMeta.addEffect(FireworkEffect.builder()
                    .with(FireworkEffect.Type.BALL)
                    .withColor(Color.AQUA)
                    .build());
            fireworkMeta.removeEffect(0);
        }

        stack.setItemMeta(fireworkMeta);
    }


    /**
     * Materials added here store type.name(), the upper-case constant name, in the names list.
     */
    public void addBlockedMaterial(Material type) {
        if (!blockedMaterials.contains(type)) {
            blockedMaterials.add(type);
            blockedMaterialsNames.add(type.name());
        }
    }

    /**
     * Custom items are blocked as exact stacks with amount 1. Any other item blocks its whole
     * material. Example: adding a plain stack of 32 dirt blocks all dirt.
     */
    public void addBlockedItem(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) {
            return;
        }

        ItemStack clonedStack = stack.clone();
        clonedStack.setAmount(1);

        if (Item.isCustomItem(clonedStack)) {
            if (!blockedItemStacks.contains(clonedStack)) {
                blockedItemStacks.add(clonedStack);

                // The Base64 form is stored next to the stack so saveBlockedItems can write it
                // back. The contains check keeps duplicates out of the saved list.
                String encoded = ItemUtil.itemToBase64(clonedStack);
                if (!blockedEncodedItemStacks.contains(encoded)) {
                    blockedEncodedItemStacks.add(encoded);
                }
            }
        } else {
            addBlockedMaterial(clonedStack.getType());
        }
    }


    /**
     * Mirrors addBlockedItem. The clone with amount 1 lets a custom stack of any size match a
     * stored single item. Plain items are matched by material only.
     */
    public boolean isBlocked(ItemStack stack) {

        if (stack == null || stack.getType() == Material.AIR) {
            return false;
        }

        ItemStack clonedStack = stack.clone();
        clonedStack.setAmount(1);

        boolean isCustom = Item.isCustomItem(clonedStack);
        if (isCustom) {
            return blockedItemStacks.contains(clonedStack);
        }

        return blockedMaterials.contains(clonedStack.getType());
    }

    public boolean isBlocked(Material type) {
        return blockedMaterials.contains(type);
    }

    /**
     * Writes both string lists to the plugin config and saves the file. Changes made by the add
     * methods are lost on restart unless this is called.
     */
    public void saveBlockedItems() {
        plugin.getConfig().set("blocked-materials", blockedMaterialsNames);
        plugin.getConfig().set("blocked-items", blockedEncodedItemStacks);
        BackpackPlus.getInstance().saveConfig();
    }

    public Collection<PlayerBackpacksGUI> getPlayersBackpacksGUI() {
        return playersBackpacksGUI.values();
    }

    public void addPlayerBackpacksGUI(PlayerBackpacksGUI playerBackpacksGUI) {
        this.playersBackpacksGUI.put(playerBackpacksGUI.getPlayerUniqueId(), playerBackpacksGUI);
    }

    public void removePlayerBackpackGUI(UUID playerUniqueId) {
        this.playersBackpacksGUI.remove(playerUniqueId);
    }

    public PlayerBackpacksGUI getPlayerBackpackGUIFromMap(UUID playerUniqueId) {
        return this.playersBackpacksGUI.get(playerUniqueId);
    }

    public boolean hasPlayerBackpacksGUI(UUID playerUniqueId) {
        return this.playersBackpacksGUI.containsKey(playerUniqueId);
    }

    /**
     * Null stacks are ignored, so the previous entry for the player, if any, stays in place.
     */
    public void addPlayerBackpackUsedStack(UUID playerUniqueId, ItemStack backpackStack) {
        if (backpackStack != null) {
            this.playersBackpackInHand.put(playerUniqueId, backpackStack);
        }
    }

    public ItemStack getPlayerUsedBackpackStack(UUID playerUniqueId) {
        return this.playersBackpackInHand.get(playerUniqueId);
    }

    public void removePlayerUsedBackpackStack(UUID playerUniqueId) {
        this.playersBackpackInHand.remove(playerUniqueId);
    }

    /**
     * With no cached GUI, a new one is built and opened asynchronously. With a cached GUI, it
     * opens at once only when it is already loaded, and otherwise only sends a message.
     */
    public void openPlayerBackpackByUniqueId(Player player, UUID playerUniqueId) {
        if (!hasPlayerBackpacksGUI(playerUniqueId)) {
            handleNewBackpackGUI(player, playerUniqueId);
            return;
        }

        PlayerBackpacksGUI gui = getPlayerBackpackGUIFromMap(playerUniqueId);
        addPlayerBackpacksGUI(gui);

        if (!gui.hasBackpacks()) {
            sendMessage(player, "player-not-created-backpacks");
            return;
        }

        if (!gui.isLoaded() || gui.getFirstPage() == null) {
            sendMessage(player, "players-backpack-not-loaded");
            return;
        }

        player.openInventory(gui.getFirstPage().getInventory());
    }

    /**
     * The UUID is looked up in the shared cache first and then in the offline players data. The
     * offline message fires only when both return null, with %player% replaced by the name.
     */
    public void openPlayerBackpackByName(Player player, String playerName) {

        UUID playerUniqueId = (UUID) Cache.get(CacheKeyManager.playerUUID(playerName));

        if (playerUniqueId == null) {
            playerUniqueId = OfflinePlayersDataAPI.getInstance().getPlayerUniqueId(playerName);
        }

        if (playerUniqueId == null) {
            sendMessage(player, "player-is-offline", "%player%", playerName);
            return;
        }

        openPlayerBackpack(player, playerUniqueId);
    }

    /**
     * Reuses or creates the GUI and marks its last use. The page opens in the whenLoaded callback,
     * so the caller does not wait for loading.
     */
    private void openPlayerBackpack(Player player, UUID playerUniqueId) {
        PlayerBackpacksGUI gui;
        if (!hasPlayerBackpacksGUI(playerUniqueId)) {
            gui = new PlayerBackpacksGUI(playerUniqueId);
            addPlayerBackpacksGUI(gui);
        } else {
            gui = getPlayerBackpackGUIFromMap(playerUniqueId);
        }
        gui.updateLastUse();
        gui.whenLoaded(() -> {
            if (!gui.hasBackpacks()) {
                sendMessage(player, "player-not-created-backpacks");
                return;
            }

            Page first = gui.getFirstPage();
            if (first != null) {
                player.openInventory(first.getInventory());
            } else {
                sendMessage(player, "players-backpack-not-loaded");
            }
        });
    }

    /**
     * Sends the loading message before registering the callback. If the first page is null after
     * loading, nothing is sent.
     */
    private void handleNewBackpackGUI(Player player, UUID playerUniqueId) {
        PlayerBackpacksGUI gui = new PlayerBackpacksGUI(playerUniqueId);
        addPlayerBackpacksGUI(gui);

        sendMessage(player, "loading-in-progress");

        gui.whenLoaded(() -> {
            if (!gui.hasBackpacks()) {
                sendMessage(player, "player-not-created-backpacks");
                return;
            }

            Page first = gui.getFirstPage();
            if (first != null) {
                player.openInventory(first.getInventory());
            }
        });
    }

    public void openBackpackGUIIfLoaded(Player player, PlayerBackpacksGUI gui) {
        // Re-checks every tick while the GUI is still loading
        BackpackPlus.getInstance().getFoliaLib().getScheduler().runAtEntityLater(player, (t) -> {
            // Opens only when the GUI is loaded and its creation state is LOADED. A LOADING state
            // schedules another check one tick later. Any other state cancels the task.
            if (gui.isLoaded() && gui.getCreationState() == State.LOADED) {
                if (!gui.hasBackpacks()) {
                    sendMessage(player, "player-not-created-backpacks");
                    return;
                }
                Page first = gui.getFirstPage();
                if (first != null) {
                    player.openInventory(first.getInventory());
                } else {
                    sendMessage(player, "players-backpack-not-loaded");
                }
            } else if (gui.getCreationState() == State.LOADING) {
                openBackpackGUIIfLoaded(player, gui);
            } else {
                t.cancel();
            }
        }, 1L);
    }

    /**
     * Both overloads send the language string for the key. The second replaces every literal
     * occurrence of the placeholder text.
     */
    public final void sendMessage(Player player, String messageKey) {
        Utils.sendMessage(player, LanguageManager.getInstance().getString(messageKey));
    }

    public final void sendMessage(Player player, String messageKey, String placeholder, String value) {
        Utils.sendMessage(player, LanguageManager.getInstance().getString(messageKey).replace(placeholder, value));
    }

    /**
     * Checks one tick later on the player's scheduler, so an inventory opened in the same tick is
     * seen. The callback gets false when the player is null or offline.
     */
    public void playerHasOpenBackpackInventory(Player player, Callback callback) {
        BackpackPlus.getInstance().getFoliaLib().getScheduler().runAtEntityLater(player, (task) -> {
            if (player == null || !player.isOnline()) {
                callback.execute(false);
                return;
            }
            boolean hasOpen = player.getOpenInventory().getTopInventory().getHolder() instanceof BackpackInventoryHolder;
            callback.execute(hasOpen);
        }, 1L);
    }

    /**
     * Each inventory is closed before the save, so the save works on the closed state. The values
     * are copied into a list before being passed to saveAllBackpacks.
     */
    public void closeAllBackpacksSync() {
        this.backpacksMap.values().forEach(b -> b.closeInventory(true));
        DatabaseManager.getInstance().getDatabase().saveAllBackpacks(backpacksMap.values().stream().toList());
    }

    /**
     * has without a data type matches the key whatever type it holds. The add method stores it as
     * a BOOLEAN.
     */
    public boolean backpackHasOwnerTransferKey(ItemStack backpackStack) {
        if (!isBackpackStack(backpackStack)) {
            return false;
        }

        ItemMeta meta = backpackStack.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        return container.has(backpackOwnerTransferKey);
    }

    public void addBackpackOwnerTransferKey(ItemStack backpackStack) {
        if (!isBackpackStack(backpackStack)) {
            return;
        }

        ItemMeta meta = backpackStack.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        container.set(backpackOwnerTransferKey, PersistentDataType.BOOLEAN, true);

        backpackStack.setItemMeta(meta);
    }

    public void removeBackpackOwnerTransferKey(ItemStack backpackStack) {
        if (!isBackpackStack(backpackStack)) {
            return;
        }

        ItemMeta meta = backpackStack.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        container.remove(backpackOwnerTransferKey);
        backpackStack.setItemMeta(meta);
    }

    /**
     * Only stacks that carry the tier key are changed. The owner id and name come from the live
     * player.
     */
    public void updateBackpackOwnerKeys(ItemStack backpackStack, Player player) {
        if (!isBackpackStack(backpackStack)) {
            return;
        }

        ItemMeta meta = backpackStack.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        container.set(backpackOwnerUniqueIdKey, PersistentDataType.STRING, player.getUniqueId().toString());
        container.set(backpackOwnerNameKey, PersistentDataType.STRING, player.getName());

        backpackStack.setItemMeta(meta);
    }

}
