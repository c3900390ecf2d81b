/*
 * Tracks backpack items, loaded backpack records and per-player session state, and connects them
 * to a SQL table named backpacks. A backpack item is recognised by its persistent-data keys: tier,
 * unique id, used flag and database type. setBackpackUsed stamps a new id onto an item and inserts
 * a row. openPlayerBackpack later loads that row into the in-memory map, using a loading list as a
 * guard, and opens it. HashMaps keyed by player UUID hold the open backpack, the stack it was
 * opened from, cooldown timestamps and cached overview GUIs. The constructor must run before
 * getInstance is used, because it sets the static instance and builds the keys.
 */
package pl.draderix.backpackplus;

import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import me.draderix.api.database.DatabaseManager;
import me.draderix.api.database.enums.Type;
import me.draderix.utils.DecodingResult;
import me.draderix.utils.EncodingResult;
import me.draderix.utils.ItemUtils;
import me.draderix.utils.text.Text;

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
import pl.draderix.backpackplus.enums.BackpackState;
import pl.draderix.backpackplus.enums.State;
import pl.draderix.backpackplus.gui.PlayerBackpacksGUI;
import pl.draderix.backpackplus.interfaces.Callback;
import pl.draderix.backpackplus.inventoryholders.BackpackInventoryHolder;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.BackpackSettings;

/**
 * A single instance is published through the static field in the constructor, and every
 * construction replaces it; all other classes reach the state through getInstance.
 */
public class BackpacksManager {

    /**
     * Decoded blocked items, each reduced to amount 1 by loadBlocked before it is stored here.
     */
    private List<ItemStack> blockedItemStacks;
    /**
     * Encoded strings as read from or written to blocked-items; addBlockedItem checks this list to
     * skip a duplicate encoding and writes it back whole.
     */
    private List<String> blockedEncodedItemStacks;
    /**
     * Materials resolved from blocked-materials; names that do not resolve are left out of this
     * list.
     */
    private List<Material> blockedMaterials;
    /**
     * Raw names from the config, including unresolved ones, so that addBlockedMaterial writes back
     * the full original list plus the new name.
     */
    private List<String> blockedMaterialsNames;

    private static BackpacksManager instance;
    /**
     * Overview GUIs of target players, kept so openPlayerBackpackByUniqueId and
     * openPlayerBackpackByName reuse them instead of rebuilding.
     */
    private final HashMap<UUID, PlayerBackpacksGUI> playersBackpacksGUI; //PlayerUUID, GUI
    /**
     * Filled by openPlayerBackpack; because put replaces, a player maps to at most one backpack at
     * a time.
     */
    private final HashMap<UUID, UUID> backpacksUsedByPlayers; //PlayerUUID, BackpackUUID

    public void addPlayerBackpacksGUI(PlayerBackpacksGUI playerBackpacksGUI){
        playersBackpacksGUI.put(playerBackpacksGUI.getPlayerUniqueId(), playerBackpacksGUI);
    }

    public void removePlayerBackpackGUI(UUID playerUniqueId){
        playersBackpacksGUI.remove(playerUniqueId);
    }

    public PlayerBackpacksGUI getPlayerBackpackGUIFromMap(UUID playerUniqueId){
        return playersBackpacksGUI.get(playerUniqueId);
    }

    public boolean hasPlayerBackpacksGUI(UUID playerUniqueId){
        return playersBackpacksGUI.containsKey(playerUniqueId);
    }

    public UUID getBackpackUsedUniqueId(UUID playerUniqueId){
        // Returns null when the player has no recorded open backpack, the same result a plain get
        // would give.
        return backpacksUsedByPlayers.getOrDefault(playerUniqueId, null);
    }

    public void addBackpackUsedByPlayer(UUID playerUniqueId, UUID backpackUniqueId){
        backpacksUsedByPlayers.put(playerUniqueId, backpackUniqueId);
    }

    public void removeBackpackUsedByPlayer(UUID playerUniqueId){
        backpacksUsedByPlayers.remove(playerUniqueId);
    }

    public boolean hasBackpackUsedByPlayer(UUID playerUniqueId){
        return backpacksUsedByPlayers.containsKey(playerUniqueId);
    }

    private final HashMap<Integer, BackpackSettings> backpackSettings; //Tier, Settings
    /**
     * Millisecond timestamp of a player's last non-forced backpack opening, written by
     * addPlayerCooldown and cleared lazily by playerHasCooldown once expired.
     */
    private final HashMap<UUID, Long> playersCooldowns;
    private final List<ItemStack> backpackList;
    /**
     * Backpacks loaded from the database, keyed by backpack UUID; openPlayerBackpack only opens
     * entries found here.
     */
    private final HashMap<UUID, Backpack> backpacks;
    /**
     * The item stack a player opened their current backpack from, recorded by openPlayerBackpack.
     */
    private final HashMap<UUID, ItemStack> playersBackpackInHand;
    /**
     * Ids whose database load has started but not succeeded; as a List, contains is a linear scan
     * and remove drops only the first matching entry.
     */
    private final List<UUID> backpacksLoading;
    /**
     * Shared formatter used to write last_updated in seconds precision.
     */
    public final static SimpleDateFormat backpackDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Persistent-data keys in the BackpackPlus namespace: the tier key marks a stack as a
     * backpack, backpackUsed holds 1 once bound to a row, and database holds the database type
     * name.
     */
    NamespacedKey backpackUniqueIdKey;
    NamespacedKey backpackUsed;
    NamespacedKey backpackTierKey;
    NamespacedKey database;
    private final Plugin plugin;

    /**
     * Sets the static instance first, creates every collection empty, builds the keys from
     * BackpackPlus.getInstance() rather than the plugin argument, and finally fills the blocked
     * lists from the plugin config.
     */
    public BackpacksManager(Plugin plugin){
        instance = this;
        this.plugin = plugin;
        this.backpackSettings = new HashMap<>();
        this.playersCooldowns = new HashMap<>();
        this.playersBackpackInHand = new HashMap<>();
        this.backpacks = new HashMap<>();
        this.playersBackpacksGUI = new HashMap<>();
        this.backpacksUsedByPlayers = new HashMap<>();
        this.backpackList = new ArrayList<>();
        this.backpacksLoading = new ArrayList<>();
        this.blockedItemStacks = new ArrayList<>();
        this.blockedEncodedItemStacks = new ArrayList<>();
        this.blockedMaterials = new ArrayList<>();
        this.blockedMaterialsNames = new ArrayList<>();
        backpackUniqueIdKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackUUID");
        backpackUsed = new NamespacedKey(BackpackPlus.getInstance(), "backpackUsed");
        backpackTierKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackTier");
        database = new NamespacedKey(BackpackPlus.getInstance(), "database");
        loadBlocked();
    }

    public final boolean isBlocked(Material material){
        return blockedMaterials.contains(material);
    }

    /**
     * Uses List.contains, which compares with ItemStack.equals including amount. Stored entries
     * have amount 1, so a larger stack matches only if the caller reduces it to one first.
     */
    public final boolean isBlocked(ItemStack stack){
        return blockedItemStacks.contains(stack);
    }

    /**
     * Clears all four lists before reading, so calling this again for a reload replaces the
     * entries instead of appending to them.
     */
    public void loadBlocked(){
        if(!blockedMaterials.isEmpty())
            blockedMaterials.clear();
        if(!blockedItemStacks.isEmpty())
            blockedItemStacks.clear();
        if(!blockedEncodedItemStacks.isEmpty())
            blockedEncodedItemStacks.clear();
        if(!blockedMaterialsNames.isEmpty())
            blockedMaterialsNames.clear();

        FileConfiguration config = plugin.getConfig();

        if(config.isSet("blocked-materials")){
            List<String> materialsStrList = config.getStringList("blocked-materials");
            for(String matName : materialsStrList){
                blockedMaterialsNames.add(matName);
                // Upper-casing lets the config list names in any case; for example "diamond"
                // resolves to DIAMOND. An unknown name is logged and skipped but stays in
                // blockedMaterialsNames.
                Material material = Material.getMaterial(matName.toUpperCase());
                if(material == null){
                    plugin.getLogger().warning("Invalid material: " + matName + " " + "Path: blocked-materials");
                    continue;
                }
                blockedMaterials.add(material);
            }
        }

        if(config.isSet("blocked-items")){
            List<String> encodedItemsString = config.getStringList("blocked-items");
            // An empty blocked-items list ends the method here; because this is the last section,
            // nothing else is skipped.
            if(encodedItemsString.isEmpty())
                return;
            for(String encodedStr : encodedItemsString){
                // The string is kept even when decoding fails, so a later save still writes it
                // back unchanged.
                blockedEncodedItemStacks.add(encodedStr);
                DecodingResult result = ItemUtils.decodeItemStack(encodedStr);
                if(result.getItemStack() != null){
                    ItemStack stack = result.getItemStack();
                    // A firework with no effects gets one effect added and then removed at index
                    // 0, so its meta holds zero effects when it is set back on the stack.
                    if(stack.hasItemMeta() && stack.getItemMeta() instanceof FireworkMeta fireworkMeta){
                        if(fireworkMeta.getEffects().isEmpty()){
                            fireworkMeta.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BALL).withColor(Color.AQUA).build());
                            fireworkMeta.removeEffect(0);
                        }
                        stack.setItemMeta(fireworkMeta);
                    }
                    // Reducing the stack to a single item is what lets isBlocked(ItemStack) match
                    // a one-item stack by equals.
                    stack.setAmount(1);
                    blockedItemStacks.add(stack);
                }
            }
        }

    }

    /**
     * The stack always enters the in-memory list. It is persisted only when encoding yields a
     * string that is not already in blockedEncodedItemStacks; otherwise it lasts until the next
     * loadBlocked.
     */
    public void addBlockedItem(ItemStack stack){
        FileConfiguration config = plugin.getConfig();
        blockedItemStacks.add(stack);
        EncodingResult result = ItemUtils.encodeItemStack(stack);
        if(result.getEncodedString() == null)
            return;
        if(blockedEncodedItemStacks.contains(result.getEncodedString()))
            return;
        blockedItemStacks.add(stack);
        blockedEncodedItemStacks.add(result.getEncodedString());
        config.set("blocked-items", blockedEncodedItemStacks);
        plugin.saveConfig();
    }

    /**
     * Adds the material to both lists, then writes the whole names list, invalid config names
     * included, under blocked-materials and saves the config file.
     */
    public void addBlockedMaterial(Material material){
        FileConfiguration config = plugin.getConfig();
        blockedMaterials.add(material);
        blockedMaterialsNames.add(material.name());
        config.set("blocked-materials", blockedMaterialsNames);
        plugin.saveConfig();
    }


    public void addBackpackSettings(int backpackTier, BackpackSettings backpackSetting){
        backpackSettings.put(backpackTier, backpackSetting);
    }

    /**
     * Returns null for a tier with no registered settings; getBackpackSpace calls getSize on this
     * result directly.
     */
    public BackpackSettings getBackpackSettings(int backpackTier){
        return backpackSettings.getOrDefault(backpackTier, null);
    }


    /**
     * cooldown is in milliseconds. Example: last opening at 10000 and now 10800 with cooldown 1000
     * gives 800 elapsed, so true; at 11200 it gives 1200, the entry is removed and the result is
     * false.
     */
    public boolean playerHasCooldown(UUID playerUniqueId, long cooldown){
        if(!playersCooldowns.containsKey(playerUniqueId))
            return false;
        long timeElapsed = System.currentTimeMillis() - playersCooldowns.get(playerUniqueId);
        if(timeElapsed < cooldown)
            return true;
        else playersCooldowns.remove(playerUniqueId);
        return false;
    }

    public void addPlayerBackpackUsedStack(UUID playerUniqueId, ItemStack backpackStack){
        playersBackpackInHand.put(playerUniqueId, backpackStack);
    }

    public ItemStack getPlayerUsedBackpackStack(UUID playerUniqueId){
        return playersBackpackInHand.get(playerUniqueId);
    }

    public void removePlayerUsedBackpackStack(UUID playerUniqueId){
        playersBackpackInHand.remove(playerUniqueId);
    }

    public void addPlayerCooldown(UUID playerUniqueId){
        // Overwrites any earlier timestamp, so the cooldown always counts from the latest opening.
        playersCooldowns.put(playerUniqueId, System.currentTimeMillis());
    }

    public void addBackpackItem(ItemStack backpackStack){
        backpackList.add(backpackStack);
    }

    /**
     * Inserts the id, owner and content of a new backpack. The callback receives true when at
     * least one row was written, and false after logging an SQLException; it runs before this
     * method returns.
     */
    private void saveNewBackpack(@NotNull Backpack backpack, Callback callback){
        try{
            int updatedRows = DatabaseManager.getInstance().getCurrentConnection().executeUpdate("INSERT INTO backpacks(backpackUUID,backpackOwnerUUID,content) VALUES(?,?,?)",
                    backpack.getBackpackUniqueId().toString(),
                    backpack.getBackpackOwnerUniqueId().toString(),
                    backpack.getContent());
            callback.execute((updatedRows > 0));
        } catch (SQLException ex){
            plugin.getLogger().warning(ex.getLocalizedMessage());
            callback.execute(false);
        }
    }

    /**
     * The same Date is written to last_updated (formatted to seconds) and to the loaded Backpack,
     * if any. The callback gets true whenever no SQLException occurs, even if no row matched the
     * id.
     */
    public void updateBackpackContent(@NotNull UUID backpackUniqueId, String jsonContent, Callback callback){
        try{
            Date current = new Date();
            DatabaseManager.getInstance().getCurrentConnection().executeUpdate("UPDATE backpacks SET content=?, last_updated=? WHERE backpackUUID=?",
                    jsonContent, backpackDateFormat.format(current), backpackUniqueId.toString());
            if(backpackIsLoaded(backpackUniqueId))
                getBackpackFromMap(backpackUniqueId).setLastUpdated(current);
            callback.execute(true);
        } catch (SQLException ex){
            plugin.getLogger().warning(ex.getLocalizedMessage());
            callback.execute(false);
        }
    }

    /**
     * Needs the last_player_uuid column that addLastPlayerUUIDColumnIfNotExists creates; without
     * it the update fails and the callback gets false.
     */
    public final void updateBackpackLastPlayerUsed(@NotNull UUID backpackUniqueId, @NotNull UUID lastPlayerUsedUniqueId, Callback callback){
        try{
            DatabaseManager.getInstance().getCurrentConnection().executeUpdate("UPDATE backpacks SET last_player_uuid=? WHERE backpackUUID=?",
                    lastPlayerUsedUniqueId.toString(), backpackUniqueId.toString());
            callback.execute(true);
        } catch (SQLException ex){
            plugin.getLogger().warning(ex.getLocalizedMessage());
            callback.execute(false);
        }
    }

    /**
     * Binds an item to a new row with a random UUID and the player as owner. For a stack above
     * one, a clone is stamped, and only after a successful insert does the original shrink by one
     * while the one-item clone is given or dropped; for example, 3 becomes 2 plus one bound
     * backpack. A single item is stamped in place.
     */
    public void setBackpackUsed(@NotNull ItemStack backpackStack, Player player){
        UUID backpackUniqueId = UUID.randomUUID();
        if(backpackStack.getAmount() > 1){
            ItemStack newBackpackStack = backpackStack.clone();
            setBackpackUsedKeys(newBackpackStack, backpackUniqueId, callback -> {
                // setBackpackUsedKeys passes null when the stack has no meta, so this check throws
                // IllegalArgumentException in that case.
                Preconditions.checkArgument(callback instanceof PersistentDataContainer, "PersistentDataContainer cannot be null");
                PersistentDataContainer persistentDataContainer = (PersistentDataContainer)callback;
                // A stack without the tier key is created as tier 1.
                int backpackTier = persistentDataContainer.getOrDefault(backpackTierKey, PersistentDataType.INTEGER, 1);
                new Backpack(backpackUniqueId, player.getUniqueId(), backpackTier, backpackCallback -> {
                    if(backpackCallback instanceof Backpack backpack){
                        saveNewBackpack(backpack, status -> {
                            if(status instanceof Boolean value){
                                if(!value){
                                    removeBackpackUsedKeys(backpackStack);
                                    throw new IllegalStateException("Failed to create new backpack");
                                }
                                int stackAmount = backpackStack.getAmount();
                                backpackStack.setAmount(stackAmount - 1);
                                newBackpackStack.setAmount(1);
                                // firstEmpty returns -1 when no slot is free, so the new backpack
                                // is dropped at the player's location instead.
                                if(player.getInventory().firstEmpty() == -1)
                                    player.getWorld().dropItem(player.getLocation(), newBackpackStack);
                                else player.getInventory().addItem(newBackpackStack);
                            }
                        });
                    }
                });
            });
        } else {
            setBackpackUsedKeys(backpackStack, backpackUniqueId, callback -> {
                Preconditions.checkArgument(callback instanceof PersistentDataContainer, "PersistentDataContainer cannot be null");
                PersistentDataContainer persistentDataContainer = (PersistentDataContainer)callback;
                int backpackTier = persistentDataContainer.getOrDefault(backpackTierKey, PersistentDataType.INTEGER, 1);
                new Backpack(backpackUniqueId, player.getUniqueId(), backpackTier, backpackCallback -> {
                    if(backpackCallback instanceof Backpack backpack){
                        saveNewBackpack(backpack, status -> {
                            if(status instanceof Boolean value){
                                if(!value){
                                    // On a failed insert the keys are removed so the item reads as
                                    // unused again, and the exception is thrown from inside the
                                    // save callback.
                                    removeBackpackUsedKeys(backpackStack);
                                    throw new IllegalStateException("Failed to create new backpack");
                                }
                            }
                        });
                    }
                });
            });
        }

    }

    /**
     * Removes the id and database keys but sets the used flag to 0 rather than removing it; the
     * tier key stays, so the item is still recognised as a backpack.
     */
    private void removeBackpackUsedKeys(ItemStack backpackStack){
        ItemMeta bMeta = backpackStack.getItemMeta();
        if(bMeta == null)
            return;
        PersistentDataContainer persistentDataContainer = bMeta.getPersistentDataContainer();
            persistentDataContainer.remove(backpackUniqueIdKey);
            persistentDataContainer.set(backpackUsed, PersistentDataType.INTEGER, 0);
            persistentDataContainer.remove(database);

            backpackStack.setItemMeta(bMeta);
    }

    /**
     * getItemMeta returns a copy, so the three keys only take effect once setItemMeta runs; that
     * happens before the callback receives the container, or null when there is no meta.
     */
    private void setBackpackUsedKeys(@NotNull ItemStack stack, UUID backpackUniqueId, Callback callback){
        ItemMeta bMeta = stack.getItemMeta();
        if(bMeta == null){
            callback.execute(null);
            return;
        }

        PersistentDataContainer persistentDataContainer = bMeta.getPersistentDataContainer();
        persistentDataContainer.set(backpackUniqueIdKey, PersistentDataType.STRING, backpackUniqueId.toString());
        persistentDataContainer.set(backpackUsed, PersistentDataType.INTEGER, 1);
        persistentDataContainer.set(database, PersistentDataType.STRING, DatabaseManager.getInstance().getType().name());
        stack.setItemMeta(bMeta);
        callback.execute(persistentDataContainer);
    }

    /**
     * True only when the used flag is exactly 1; a missing meta, a missing key or the value 0 all
     * give false.
     */
    public boolean backpackIsUsed(@NotNull ItemStack backpackStack){
        ItemMeta meta = backpackStack.getItemMeta();
        if(meta == null){
            return false;
        }
        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        if(!persistentDataContainer.has(backpackUsed, PersistentDataType.INTEGER)){
            return false;
        }
        return persistentDataContainer.getOrDefault(backpackUsed, PersistentDataType.INTEGER, 0) == 1;
    }

    /**
     * Returns 0 for a missing meta or tier key, which is why real tiers start at 1.
     */
    public int getBackpackTier(@NotNull ItemStack backpackStack){
        ItemMeta meta = backpackStack.getItemMeta();
        if(meta == null){
            return 0;
        }
        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        if(!persistentDataContainer.has(backpackTierKey, PersistentDataType.INTEGER)){
            return 0;
        }

        return persistentDataContainer.getOrDefault(backpackTierKey, PersistentDataType.INTEGER, 0);
    }

    /**
     * Returns null for a missing meta, a missing key or an empty value; a malformed value makes
     * UUID.fromString throw IllegalArgumentException.
     */
    public UUID getBackpackUniqueId(@NotNull ItemStack backpackStack){
        ItemMeta meta = backpackStack.getItemMeta();
        if(meta == null){
            return null;
        }
        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
        if(!persistentDataContainer.has(backpackUniqueIdKey, PersistentDataType.STRING)){
            return null;
        }

        String uniqueIdValue = persistentDataContainer.getOrDefault(backpackUniqueIdKey, PersistentDataType.STRING, "");

        if(uniqueIdValue.isEmpty())
            return null;

        return UUID.fromString(uniqueIdValue);
    }

    /**
     * A stack counts as a backpack only by the presence of an integer tier key; air is rejected
     * first.
     */
    public boolean isBackpackStack(@NotNull ItemStack stack){
        if(stack.getType().equals(Material.AIR)){
            return false;
        }

        if(!stack.hasItemMeta()){
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if(meta == null){
            return false;
        }
        PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();

        return persistentDataContainer.has(backpackTierKey, PersistentDataType.INTEGER);
    }

    public boolean backpackIsLoaded(UUID backpackUniqueId){
        return backpacks.containsKey(backpackUniqueId);
    }

    public void addBackpackToMap(Backpack backpack){
        // Replaces any backpack already stored under the same id.
        backpacks.put(backpack.getBackpackUniqueId(), backpack);
    }

    public Backpack getBackpackFromMap(UUID backpackUniqueId){
        return backpacks.get(backpackUniqueId);
    }

    public void removeBackpackFromMap(UUID backpackUniqueId){
        backpacks.remove(backpackUniqueId);
    }

    /**
     * Looks up the row by id and builds a Backpack with the tier passed in, since the row holds no
     * tier; the Backpack constructor receives the callback. The callback gets null when no row
     * exists or on an SQLException.
     */
    public void loadBackpackFromDatabase(@NotNull UUID backpackUniqueId, int tier, Callback callback){
        try(PreparedStatement ps = DatabaseManager.getInstance().getCurrentConnection().getConnection().prepareStatement("SELECT * FROM backpacks WHERE backpackUUID=?")){
            ps.setString(1, backpackUniqueId.toString());
            ResultSet rs = ps.executeQuery();
            if(rs.next())
                new Backpack(UUID.fromString(rs.getString("backpackUUID")),
                        UUID.fromString(rs.getString("backpackOwnerUUID")),
                        rs.getString("content"),
                        tier,
                        rs.getDate("last_updated"),
                        callback);
            else callback.execute(null);
        } catch (SQLException ex){
            plugin.getLogger().warning(ex.getLocalizedMessage());
            callback.execute(null);
        }
    }

    public int getBackpackSpace(int tier){
        // Reads the slot count from the tier's registered settings.
        return getBackpackSettings(tier).getSize();
    }

    public void addBackpackUniqueIdToLoading(UUID backpackUniqueId){
        // Adds without checking for an existing entry; openPlayerBackpack checks first.
        backpacksLoading.add(backpackUniqueId);
    }

    public void removeBackpackUniqueIdFromLoading(UUID backpackUniqueId){
        backpacksLoading.remove(backpackUniqueId);
    }

    public boolean backpackUniqueIdHasLoading(UUID backpackUniqueId){
        return backpacksLoading.contains(backpackUniqueId);
    }

    /**
     * Closes all loaded backpacks and saves their content.
     */
    public void closeAllBackpacks(){
        // Each loaded backpack is closed and saved; the map entries are kept.
        if(backpacks.isEmpty())
            return;

        for(Backpack backpack : backpacks.values()){
            backpack.closeAndSaveBackpack();
        }

    }

    /**
     * Checks one tick later whether the player's open top inventory is a backpack
     * and passes the result to the callback
     * @param player Player object
     */
    public void playerHasOpenBackpackInventory(Player player, Callback callback){
        // Runs one tick later through the Bukkit scheduler; the callback receives a Boolean.
        Bukkit.getScheduler().runTaskLater(BackpackPlus.getInstance(), () -> callback.execute(player.getOpenInventory().getTopInventory().getHolder() instanceof BackpackInventoryHolder), 1);
    }

    /**
     * This method is required to open a Player a backpack
     * @param player Player object
     * @param backpackUniqueId UUID of backpack object
     * @param backpackTier tier of the backpack (first backpack tier is 1, because the '0' value is 'null')
     * @param item Stack of backpack item
     * @param force skips the lock, updating state and cooldown checks
     */
    public void openPlayerBackpack(Player player, UUID backpackUniqueId, int backpackTier, ItemStack item, boolean force){

        // Starts a load only when the id is neither loading nor loaded. Only a successful load
        // removes the id from the loading list, so a missing row or a failure leaves later
        // attempts reporting loading.
        if(!backpackUniqueIdHasLoading(backpackUniqueId) && !backpackIsLoaded(backpackUniqueId)){
            addBackpackUniqueIdToLoading(backpackUniqueId);
            loadBackpackFromDatabase(backpackUniqueId, backpackTier, callback -> {
                if(callback instanceof Backpack backpack){
                    addBackpackToMap(backpack);
                    removeBackpackUniqueIdFromLoading(backpackUniqueId);
                    if(!LanguageManager.getInstance().getString("backpack-loaded").isEmpty())
                        player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("backpack-loaded")));
                }
            });
        }
        // When the load has not finished by this point, the player gets the loading message and
        // must try opening again.
        if(backpackUniqueIdHasLoading(backpackUniqueId)){
            if(!LanguageManager.getInstance().getString("backpack-loading").isEmpty())
                player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("backpack-loading")));
            return;
        }

        Backpack backpack = BackpacksManager.getInstance().getBackpackFromMap(backpackUniqueId);
        // force bypasses the lock and the UPDATING state, but never the ERROR state below.
        if(!force && backpack.isLocked()){
            player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("backpack-is-used-by-another-player")));
            return;
        }
        if(backpack.getBackpackState() == BackpackState.ERROR){
            if(!LanguageManager.getInstance().getString("backpack-loading-error").isEmpty())
                player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("backpack-loading-error")));
            return;
        }

        if(backpack.getBackpackState() == BackpackState.UPDATING && !force){
            if(!LanguageManager.getInstance().getString("backpack-updating").isEmpty())
                player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("backpack-updating")));
            return;
        }
        // After opening, the player is linked to this backpack and to the stack in hand, updateUse
        // is called, and a cooldown starts only for non-forced openings.
        backpack.openFirstPage(player, true);
        BackpacksManager.getInstance().addBackpackUsedByPlayer(player.getUniqueId(), backpack.getBackpackUniqueId());
        BackpacksManager.getInstance().addPlayerBackpackUsedStack(player.getUniqueId(), item);
        backpack.updateUse();
        if(!force)
            BackpacksManager.getInstance().addPlayerCooldown(player.getUniqueId());

    }

    /**
     * On first use, builds and caches an overview GUI for the target UUID and, if it has
     * backpacks, waits through openIfLoaded. On later calls the cached GUI opens its first page
     * only once loaded; while it is still loading, nothing is opened or sent.
     */
    public void openPlayerBackpackByUniqueId(Player player, UUID playerUniqueId){
        if(!BackpacksManager.getInstance().hasPlayerBackpacksGUI(playerUniqueId)){
            PlayerBackpacksGUI playerBackpacksGUI = new PlayerBackpacksGUI(playerUniqueId);
            if(playerBackpacksGUI.getCreationState() == State.LOADING){
                player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("loading-in-progress")));
            }
            if(!playerBackpacksGUI.hasBackpacks()){
                player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("player-not-created-backpacks")));

            } else {
                // A loaded GUI with no first page means the backpacks could not be shown, so the
                // viewer gets the not-loaded message and the GUI is not cached.
                if(playerBackpacksGUI.isLoaded() && playerBackpacksGUI.getFirstPage() == null){
                    player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("players-backpack-not-loaded")));
                    return;
                }
                openIfLoaded(player, playerBackpacksGUI);
            }
            BackpacksManager.getInstance().addPlayerBackpacksGUI(playerBackpacksGUI);
            return;
        }

        PlayerBackpacksGUI playerBackpacksGUI = BackpacksManager.getInstance().getPlayerBackpackGUIFromMap(playerUniqueId);
        BackpacksManager.getInstance().addPlayerBackpacksGUI(playerBackpacksGUI);
        if(playerBackpacksGUI.hasBackpacks()){
            if(playerBackpacksGUI.isLoaded()){
                if(playerBackpacksGUI.getFirstPage() == null){
                    player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("players-backpack-not-loaded")));
                    return;
                }
                player.openInventory(playerBackpacksGUI.getFirstPage().getInventory());
            }
        } else player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("player-not-created-backpacks")));

    }

    /**
     * Same flow as openPlayerBackpackByUniqueId, but only for an online player found by exact
     * name. The cached branch calls updateLastUse and, when there are no backpacks, sends the
     * loading message.
     */
    public void openPlayerBackpackByName(Player player, String playerName){
        Player viewPlayer = Bukkit.getPlayerExact(playerName);
        if(viewPlayer == null){
            // %player% in the language string is replaced with the name that was typed.
            player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("player-is-offline").replace("%player%", playerName)));
            return;
        }
        UUID viewPlayerUniqueId = viewPlayer.getUniqueId();
        if(!BackpacksManager.getInstance().hasPlayerBackpacksGUI(viewPlayerUniqueId)){
            PlayerBackpacksGUI playerBackpacksGUI = new PlayerBackpacksGUI(viewPlayerUniqueId);
            if(playerBackpacksGUI.getCreationState() == State.LOADING){
                player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("loading-in-progress")));
            }
            if(!playerBackpacksGUI.hasBackpacks()){
                player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("player-not-created-backpacks")));

            } else {
                openIfLoaded(player, playerBackpacksGUI);
            }
            BackpacksManager.getInstance().addPlayerBackpacksGUI(playerBackpacksGUI);
            return;
        }

        PlayerBackpacksGUI playerBackpacksGUI = BackpacksManager.getInstance().getPlayerBackpackGUIFromMap(viewPlayerUniqueId);
        playerBackpacksGUI.updateLastUse();
        if(playerBackpacksGUI.hasBackpacks()){
            if(playerBackpacksGUI.getFirstPage() == null){
                player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("players-backpack-not-loaded")));
                return;
            }
            player.openInventory(playerBackpacksGUI.getFirstPage().getInventory());
        } else player.sendMessage(Text.setColour(LanguageManager.getInstance().getString("loading-in-progress")));
        BackpacksManager.getInstance().addPlayerBackpacksGUI(playerBackpacksGUI);

    }

    /**
     * There is no limit on attempts and no check that the viewer is still online; the chain of
     * 20-tick tasks ends only when isLoaded returns true.
     */
    public void openIfLoaded(Player player, PlayerBackpacksGUI playerBackpacksGUI){
        // Retries every second until the GUI has finished loading
        Bukkit.getScheduler().runTaskLater(BackpackPlus.getInstance(), () -> {
                    if(playerBackpacksGUI.isLoaded())
                        player.openInventory(playerBackpacksGUI.getFirstPage().getInventory());
                    else openIfLoaded(player, playerBackpacksGUI);
                }
                , 20);
    }

    public final void addLastPlayerUUIDColumnIfNotExists() {
        Type dbType = DatabaseManager.getInstance().getType();

        String checkColumnSQLMySQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'backpacks' AND COLUMN_NAME = 'last_player_uuid'";
        String checkColumnSQLSQLite = "PRAGMA table_info(backpacks)";

        String alterTableSQL = "ALTER TABLE backpacks ADD COLUMN last_player_uuid VARCHAR(36)";

        String checkColumnSQL;
        if (dbType == Type.MYSQL) {
            checkColumnSQL = checkColumnSQLMySQL;
        } else if (dbType == Type.SQLITE) {
            checkColumnSQL = checkColumnSQLSQLite;
        } else {
            BackpackPlus.getInstance().getLogger().warning("Unsupported database type: " + dbType);
            return;
        }

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            // The connection is DatabaseManager's current one, also used by the other queries
            // here, so the finally block closes only the ResultSet and statement and leaves it
            // open.
            connection = DatabaseManager.getInstance().getCurrentConnection().getConnection();
            statement = connection.prepareStatement(checkColumnSQL);
            boolean columnExists = false;
            rs = statement.executeQuery();
            if (dbType == Type.MYSQL) {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    columnExists = count > 0;
                }
            } else if (dbType == Type.SQLITE) {
                while (rs.next()) {
                    String columnName = rs.getString("name");
                    if ("last_player_uuid".equalsIgnoreCase(columnName)) {
                        columnExists = true;
                        break;
                    }
                }
            }

            if (!columnExists) {
                // try-with-resources closes the ALTER statement even when executeUpdate throws.
                try (Statement alterStatement = connection.createStatement()) {
                    alterStatement.executeUpdate(alterTableSQL);
                    BackpackPlus.getInstance().getLogger().info("Added Missing Column last_player_uuid to database");
                }
            }

        } catch (SQLException ex) {
            BackpackPlus.getInstance().getLogger().warning("Error when modifying a table: " + ex.getMessage());
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (SQLException e) { BackpackPlus.getInstance().getLogger().warning("Error when closing ResultSet: " + e.getMessage()); }
            }
            if (statement != null) {
                try { statement.close(); } catch (SQLException e) { BackpackPlus.getInstance().getLogger().warning("Error when closing PreparedStatement: " + e.getMessage()); }
            }
        }
    }

    public static BackpacksManager getInstance() {
        // Returns null until a BackpacksManager has been constructed.
        return instance;
    }

    /**
     * The getters return the live collections, so a change made by a caller changes the manager's
     * own state.
     */
    public HashMap<UUID, PlayerBackpacksGUI> getPlayersBackpacksGUI() {
        return playersBackpacksGUI;
    }

    public HashMap<Integer, BackpackSettings> getBackpackSettings() {
        return backpackSettings;
    }

    public List<ItemStack> getBackpackList() {
        return backpackList;
    }

    public HashMap<UUID, Backpack> getBackpacks() {
        return backpacks;
    }

    public List<UUID> getBackpacksLoading() {
        return backpacksLoading;
    }

    /**
     * The keys are exposed so other classes can read and write the same persistent-data entries on
     * backpack stacks.
     */
    public NamespacedKey getBackpackUniqueIdKey() {
        return backpackUniqueIdKey;
    }

    public NamespacedKey getBackpackUsed() {
        return backpackUsed;
    }

    public NamespacedKey getBackpackTierKey() {
        return backpackTierKey;
    }

    public NamespacedKey getDatabase() {
        return database;
    }
}
