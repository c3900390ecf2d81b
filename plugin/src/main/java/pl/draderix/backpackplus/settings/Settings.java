package pl.draderix.backpackplus.settings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import me.draderix.api.config.ConfigValues;
import me.draderix.api.gui.basic.GlassColors;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.plugin.java.JavaPlugin;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.utils.BukkitConsole;

/**
 * Fields are not final because load() reassigns them on every reload.
 */
@SuppressWarnings("CanBeFinal")
public final class Settings extends ConfigValues {
    /**
     * Global settings
     */

    @Getter
    private static Settings instance;

    public static String LANGUAGE = "eng";
    public static boolean PERMISSIONS_TO_USE_BACKPACK = false;
    public static boolean CRAFTING_BACKPACK_REQUIRES_PERMISSIONS = false;
    /**
     * In milliseconds, so 2000 is 2 seconds.
     */
    public static int BACKPACK_COOLDOWN = 2000;
    public static boolean RETURNS_ITEMS_ON_CLOSE = false;

    /**
     * Time in seconds
     */
    public static int BACKPACK_IDLE_CACHE_CLEAR = 1800;
    public static int PLAYER_BACKPACKS_GUI_IDLE_CACHE_CLEAR = 120;
    /**
     * In seconds.
     */
    public static int CACHE_CLEAR_FREQUENCY = 10; // every how many seconds to be checked

    /**
     * Gui
     */
    public static String CHOSE_CRAFTING_GUI = "<#0047F7>Choose which backpack you want to change crafting";

    // filling
    public static CustomItemData FILLING_CUSTOM_ITEM_DATA = new CustomItemData(true, Material.MAP, 810001, false, "", GlassColors.Black, false, " ", true);

    // overfill
    public static CustomItemData OVERFILL_CUSTOM_ITEM_DATA = new CustomItemData(true, Material.MAP, 810001, false, "", GlassColors.Black, false, " ", true);

    // page next
    public static CustomItemData PAGE_NEXT_CUSTOM_ITEM_DATA = new CustomItemData(true, Material.MAP, 810003, false, "", GlassColors.Black, false, "<dark_green><bold>→", false);

    // page previous
    public static CustomItemData PAGE_PREVIOUS_CUSTOM_ITEM_DATA = new CustomItemData(true, Material.MAP, 810002, false, "", GlassColors.Black, false, "<red><bold>←", false);

    // blocked containers
    public static boolean BLOCK_BACKPACK_INSERT_CONTAINERS = false;
    /**
     * Runs during class initialisation and only serves as the default list for
     * "blocked-containers" until load() replaces it with the configured strings.
     */
    private static List<String> BLOCKED_CONTAINERS_STRS = initializeBlockedContainers();

    /**
     * Stays empty until load() runs. It is refilled in place with clear/add, so anyone holding
     * this list sees the new contents after a reload.
     */
    public static List<InventoryType> BLOCKED_CONTAINERS = new ArrayList<>();

    // end blocked containers

    public static boolean PLAY_SONG_WHEN_ITEM_MOVED_IN_BACKPACK = true;

    // backpack after death
    public static boolean KEEP_BACKPACK_AFTER_DEATH = false;
    public static String KEEP_BACKPACK_AFTER_DEATH_PERMISSION = "backpackplus.keep.backpacks";
    // end backpack after death

    // block interaction with blocks while holding backpack
    public static boolean BLOCK_INTERACTION_BLOCKS_PREVENT_BACKPACK_OPEN = true;
    // end block interaction with blocks while holding backpack

    // allow bundles in backpacks
    public static boolean ALLOW_BUNDLES_IN_BACKPACKS = false;
    // allow bundles in backpacks

    public static boolean USE_BASIC_PLAYER_HEADS_GUI = false;

    // backpack placeholder defaults
    public static String BACKPACK_PLACEHOLDER_OWNER_NAME_DEFAULT = "<#1cc2f6><player>";
    public static String BACKPACK_CONTENT_LORE_TEMPLATE = "<#f9c100><amount>x <#dadada><name>";
    // end backpack placeholder defaults

    // remove inactive backpacks from database
    public static boolean REMOVE_INACTIVE_BACKPACKS = false;
    /**
     * Counted in days.
     */
    public static int REMOVE_INACTIVE_BACKPACKS_DAYS = 30;
    // end remove inactive backpacks from database

    // open backpack in combat setting
    public static boolean ALLOW_OPEN_BACKPACKS_IN_COMBAT = false;
    // end open backpack in combat setting

    public static boolean KEEP_PLAYER_LAST_BACKPACK_PAGE = true;

    /**
     * An EnumSet keeps Material lookups cheap. It starts empty until loadBlockedBlocks fills it.
     */
    public static Set<Material> BLOCKED_BACKPACK_INTERACTION_BLOCKS = EnumSet.noneOf(Material.class);

    /**
     * Null until load() has run loadLimits.
     */
    public static BackpackLimits BACKPACK_LIMITS;

    public static boolean DEBUG = false;
    public static boolean CACHE_LOGS = false;

    /*
     * ----------------------------\
     * |      **SETTINGS**         |
     * ---------------------------->
     */

    public Settings(JavaPlugin plugin) {
        // Constructing this does not call load(). The statics keep their declared defaults until
        // load() or reload() runs, and a later construction replaces the instance.
        super(plugin);
        instance = this;
    }

    @Override
    public void reload() {
        // The file is re-read first, so load() pulls values from the fresh contents.
        super.reload();
        load();
        BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Settings§8] §2Settings reloaded successfully.");
    }

    private void loadBlockedContainers() {
        BLOCKED_CONTAINERS.clear();

        for (String container : BLOCKED_CONTAINERS_STRS) {
            try {
                // Upper-casing lets entries be written in any case, so "hopper" becomes HOPPER.
                // Unknown names are logged and skipped, leaving the rest of the list in effect.
                InventoryType inventoryType = InventoryType.valueOf(container.toUpperCase());
                BLOCKED_CONTAINERS.add(inventoryType);
            } catch (IllegalArgumentException exception) {
                BackpackPlus.getInstance().getLogger().warning("Invalid InventoryType: " + container + " in blocked-containers");
            }
        }

        // The list is parsed even when blocking is disabled; only the summary message depends on
        // the flag.
        if (BLOCK_BACKPACK_INSERT_CONTAINERS) {
            BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Settings§8] §2Loaded " + BLOCKED_CONTAINERS.size() + " blocked container types");
        }
    }

    public void loadBlockedBlocks() {
        // Replaced with a new set on every load. Code that kept a reference to the old set does
        // not see the reloaded entries.
        BLOCKED_BACKPACK_INTERACTION_BLOCKS = EnumSet.noneOf(Material.class);

        // The key is only read, never written with a default. If it is absent, getStringList gives
        // an empty list and nothing is blocked.
        for (String id : getConfig().getStringList("blocked-backpack-interaction-blocks")) {
            // matchMaterial returns null for unknown names. Such entries are logged and skipped
            // rather than aborting the load.
            Material material = Material.matchMaterial(id);
            if (material != null) {
                BLOCKED_BACKPACK_INTERACTION_BLOCKS.add(material);
            } else {
                BackpackPlus.getInstance().getLogger().warning("Invalid material in config: " + id);
            }
        }

        BackpackPlus.getInstance().getLogger().info("Loaded " + BLOCKED_BACKPACK_INTERACTION_BLOCKS.size() + " blocked interaction blocks.");
    }

    /**
     * Gathers keys with getKeys(true), so nested paths come back flattened. For example,
     * permissions: {vip: {big: 3}} yields "vip", which is skipped because it is a section, and
     * "vip.big" -> 3. Only int values are kept, and LinkedHashMap preserves file order. A missing
     * enable key reads as false and a missing default-limit reads as 1.
     */
    public BackpackLimits loadLimits() {
        boolean enabled = getConfig().getBoolean("limit-backpack-per-inventory.enable");
        int defaultLimit = getConfig().getInt("limit-backpack-per-inventory.default-limit", 1);

        Map<String, Integer> limits = new LinkedHashMap<>();
        ConfigurationSection section = getConfig().getConfigurationSection("limit-backpack-per-inventory.permissions");

        if (section != null) {
            for (String key : section.getKeys(true)) {
                if (section.isInt(key)) {
                    int value = section.getInt(key);
                    limits.put(key, value);
                }
            }
        }

        return new BackpackLimits(enabled, defaultLimit, limits);
    }

    /**
     * Builds the default for "blocked-containers". CRAFTER is looked up by name through valueOf
     * because a direct InventoryType.CRAFTER reference throws NoSuchFieldError on a server whose
     * enum lacks it. Looked up this way, its absence only drops it from the list.
     */
    private static List<String> initializeBlockedContainers() {
        List<String> blockedContainers = new ArrayList<>();
        blockedContainers.add(InventoryType.HOPPER.name());
        blockedContainers.add(InventoryType.CHEST.name());
        blockedContainers.add(InventoryType.ENDER_CHEST.name());
        blockedContainers.add(InventoryType.LOOM.name());
        blockedContainers.add(InventoryType.SHULKER_BOX.name());
        blockedContainers.add(InventoryType.BARREL.name());
        blockedContainers.add(InventoryType.DISPENSER.name());
        blockedContainers.add(InventoryType.DROPPER.name());

        // CRAFTER only exists on newer server versions
        try {
            InventoryType crafter = InventoryType.valueOf("CRAFTER");
            blockedContainers.add(crafter.name());
        } catch (IllegalArgumentException ignored) {
        }

        return blockedContainers;
    }

    /**
     * For each GUI item, a missing section is created, filled from the value currently held and
     * counted as a missing field. An existing section replaces the static value instead. On a
     * reload, a missing section therefore keeps whatever was loaded last.
     */
    public void load() {
        /*
         * LOAD GUI
         */
        ConfigurationSection guiConfiguration = getConfig().getConfigurationSection("Gui");

        if (guiConfiguration == null) {
            guiConfiguration = getConfig().createSection("Gui");
        }

        // filling
        ConfigurationSection fillingConfiguration = guiConfiguration.getConfigurationSection("filling");

        if (fillingConfiguration == null) {
            fillingConfiguration = guiConfiguration.createSection("filling");

            FILLING_CUSTOM_ITEM_DATA.saveDefault(fillingConfiguration);
            addMissingField();
        } else {
            FILLING_CUSTOM_ITEM_DATA = CustomItemData.loadFromConfiguration(fillingConfiguration, this);
        }


        // overfill
        ConfigurationSection overfillConfiguration = guiConfiguration.getConfigurationSection("overfill");

        if (overfillConfiguration == null) {
            overfillConfiguration = guiConfiguration.createSection("overfill");

            OVERFILL_CUSTOM_ITEM_DATA.saveDefault(overfillConfiguration);
            addMissingField();
        } else {
            OVERFILL_CUSTOM_ITEM_DATA = CustomItemData.loadFromConfiguration(overfillConfiguration, this);
        }


        // page next
        ConfigurationSection pageNextConfiguration = guiConfiguration.getConfigurationSection("page-next");

        if (pageNextConfiguration == null) {
            pageNextConfiguration = guiConfiguration.createSection("page-next");

            PAGE_NEXT_CUSTOM_ITEM_DATA.saveDefault(pageNextConfiguration);
            addMissingField();
        } else {
            PAGE_NEXT_CUSTOM_ITEM_DATA = CustomItemData.loadFromConfiguration(pageNextConfiguration, this);
        }


        // page previous
        ConfigurationSection pagePreviusConfiguration = guiConfiguration.getConfigurationSection("page-previous");

        if (pagePreviusConfiguration == null) {
            pagePreviusConfiguration = guiConfiguration.createSection("page-previous");

            PAGE_PREVIOUS_CUSTOM_ITEM_DATA.saveDefault(pagePreviusConfiguration);
            addMissingField();
        } else {
            PAGE_PREVIOUS_CUSTOM_ITEM_DATA = CustomItemData.loadFromConfiguration(pagePreviusConfiguration, this);
        }

        // Each helper is given the current static value as its default. On a reload, a key deleted
        // from the file is written back with the value already in memory, not the value declared
        // above.
        LANGUAGE = getStringAndSaveIfNotExists("language", LANGUAGE, "All languages are in the folder: localization, to add a language simply duplicate an already existing one and rename it");
        PERMISSIONS_TO_USE_BACKPACK = getBooleanAndSaveIfNotExists("permissions-to-use-backpack", PERMISSIONS_TO_USE_BACKPACK, "Whether to require permissions for a player to use backpacks (different for each tier)");
        CRAFTING_BACKPACK_REQUIRES_PERMISSIONS = getBooleanAndSaveIfNotExists("crafting-backpack-requires-permission", CRAFTING_BACKPACK_REQUIRES_PERMISSIONS, "Whether the craft of the backpack is to require the appropriate permission");
        BACKPACK_IDLE_CACHE_CLEAR = getIntAndSaveIfNotExists("backpacks-idle-cache-clear", BACKPACK_IDLE_CACHE_CLEAR, "ADVANCE", "After what time (in seconds) the backpack is not used, it is to be deleted from memory");
        PLAYER_BACKPACKS_GUI_IDLE_CACHE_CLEAR = getIntAndSaveIfNotExists("player-backpacks-gui-idle-cache-clear", PLAYER_BACKPACKS_GUI_IDLE_CACHE_CLEAR, "After what time (in seconds) the player's backpack gui is not used, it is to be deleted from memory");
        CACHE_CLEAR_FREQUENCY = getIntAndSaveIfNotExists("cache-clear-frequency", CACHE_CLEAR_FREQUENCY, "Every how many seconds to be checked");

        setComments("Gui", "https://colors-picker.com/hex-color-picker/", "From this page you can take the color hex, of course you can from other pages.", "You can also use regular colors e.g. <dark_green>");
        CHOSE_CRAFTING_GUI = getStringAndSaveIfNotExists("Gui.chose-crafting.title", CHOSE_CRAFTING_GUI);

        BLOCK_INTERACTION_BLOCKS_PREVENT_BACKPACK_OPEN = getBooleanAndSaveIfNotExists("block-interaction-blocks-prevent-backpack-open", BLOCK_INTERACTION_BLOCKS_PREVENT_BACKPACK_OPEN, "# If set to true, when a player holds a backpack and clicks an interactive block, the block's original interaction will be triggered instead of opening the backpack. This applies to materials listed under 'blocked-backpack-interaction-blocks'");
        // Unlike its neighbours, this and the next line fall back to a literal false, whatever was
        // loaded before.
        DEBUG = getBooleanAndSaveIfNotExists("debug", false, "Shows debug logs (may spam)");
        CACHE_LOGS = getBooleanAndSaveIfNotExists("cache-logs", false, "To enable cache logs, 'debug' must be set to true, otherwise they will not be visible anyway");

        USE_BASIC_PLAYER_HEADS_GUI = getBooleanAndSaveIfNotExists("use-basic-player-heads-gui", USE_BASIC_PLAYER_HEADS_GUI, "If this option is set to true, the player heads in the GUI will be default (Steve), while if it is set to false, they will be loaded with a skin (currently, this may cause a rate limit, so if you have a large server, set it to true)");
        BACKPACK_COOLDOWN = getIntAndSaveIfNotExists("backpack-cooldown", BACKPACK_COOLDOWN, "Time in milliseconds, 1 second = 1000 milliseconds");
        RETURNS_ITEMS_ON_CLOSE = getBooleanAndSaveIfNotExists("return-items-on-close", RETURNS_ITEMS_ON_CLOSE, "Set to true if it should return items after canceling a crafting change");

        setComments("backpack-tiers", "Crafting Slots:", "[1] [2] [3]", "[4] [5] [6]", "[7] [8] [9]", "",
                "To be able to set a different gui title add: \"guiTitle:\" under \"displayName:\"", "Possible parameters to add to the \"gui-title\":",
                "%page% -> current page", "%max_pages% -> Number of total pages.", "", "type: DEFAULT | FILTERED(You can only put in those items that are on the allowed-items list)",
                "allowed-items: allowed materials to put into backpack if type is FILTERED",
                "^- If you want to add nbt do it like this: nbt:plugin:namespace=value (value must be of type String) eg: nbt:MMOItems:MMOITEMS_ITEM_TYPE=MATERIAL", "", "owner-only: Can the backpack be opened only by its owner",
                "description: backpack description show in backpack lore", "show-content: Whether it should show the contents of the backpack");

        BLOCK_BACKPACK_INSERT_CONTAINERS = getBooleanAndSaveIfNotExists("block-backpack-insert-containers", BLOCK_BACKPACK_INSERT_CONTAINERS, "Should it block the possibility of placing backpacks in containers");
        // Must run before loadBlockedContainers so the parsed enum list reflects the file, not the
        // previous strings.
        BLOCKED_CONTAINERS_STRS = getStringListAndSaveIfNotExists("blocked-containers", BLOCKED_CONTAINERS_STRS, "https://hub.spigotmc.org/javadocs/bukkit/org/bukkit/event/inventory/InventoryType.html");
        loadBlockedContainers();

        PLAY_SONG_WHEN_ITEM_MOVED_IN_BACKPACK = getBooleanAndSaveIfNotExists("play-song-when-item-moved-in-backpack", PLAY_SONG_WHEN_ITEM_MOVED_IN_BACKPACK, "Should there be sound when rearranging items in the backpack");
        KEEP_BACKPACK_AFTER_DEATH = getBooleanAndSaveIfNotExists("keep-backpacks-after-death", KEEP_BACKPACK_AFTER_DEATH, "Should a player's backpacks remain in the inventory after his death");
        KEEP_BACKPACK_AFTER_DEATH_PERMISSION = getStringAndSaveIfNotExists("keep-backpacks-after-death-permission", KEEP_BACKPACK_AFTER_DEATH_PERMISSION, "What permissions must a player have in order for his backpacks to remain in the inventory after death? if it is empty permissions will not be required");

        ALLOW_BUNDLES_IN_BACKPACKS = getBooleanAndSaveIfNotExists("allow-bundles-in-backpacks", ALLOW_BUNDLES_IN_BACKPACKS, "Should placing bundles in backpacks be possible?");
        BACKPACK_PLACEHOLDER_OWNER_NAME_DEFAULT = getStringAndSaveIfNotExists("backpack-placeholders-defaults.backpack-owner-name", BACKPACK_PLACEHOLDER_OWNER_NAME_DEFAULT, "Default values for backpack placeholders");
        BACKPACK_CONTENT_LORE_TEMPLATE = getStringAndSaveIfNotExists("backpack-placeholders-defaults.content-lore-template", BACKPACK_CONTENT_LORE_TEMPLATE);
        REMOVE_INACTIVE_BACKPACKS = getBooleanAndSaveIfNotExists("remove-inactive-backpacks", REMOVE_INACTIVE_BACKPACKS, "Should inactive backpacks be automatically removed from the database");
        REMOVE_INACTIVE_BACKPACKS_DAYS = getIntAndSaveIfNotExists("remove-inactive-backpacks-days", REMOVE_INACTIVE_BACKPACKS_DAYS, "Number of days before inactive backpacks are deleted from the database");
        ALLOW_OPEN_BACKPACKS_IN_COMBAT = getBooleanAndSaveIfNotExists("allow-open-backpacks-in-combat", ALLOW_OPEN_BACKPACKS_IN_COMBAT, "Should the player be able to open their backpack during combat?", "Works only if the DeluxeCombat plugin is installed.");
        KEEP_PLAYER_LAST_BACKPACK_PAGE = getBooleanAndSaveIfNotExists("keep-player-last-backpack-page", KEEP_PLAYER_LAST_BACKPACK_PAGE, "If the option is set to true, when a player closes the backpack and opens it again, it will stay on the same page");
        loadBlockedBlocks();


        // Writes the default limit block only when the enable key is absent. It has to come before
        // loadLimits so a fresh file yields those defaults rather than bare fallbacks.
        if (!getConfig().isSet("limit-backpack-per-inventory.enable")) {
            BackpackLimits.saveDefaultLimits(this);
        }

        BACKPACK_LIMITS = loadLimits();

        // The file is only saved when something was added, so an unchanged config is never
        // rewritten.
        if (getMissingFields() == 0) {
            BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Settings§8] §2Configuration loaded successfully. No missing fields detected.");
        } else {
            BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Settings§8] §2Configuration loaded. §c" + getMissingFields() + " §2missing fields have been added to the configuration.");
            save();
        }
    }
}
