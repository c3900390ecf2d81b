/*
 * Runs the plugin's startup steps in a fixed order when constructed, and fills the shared
 * collections on the BackpackPlus instance that the listeners read later. It first asks
 * UpdateChecker for the latest published version; the callback compares it with the running
 * version and logs the result. It then loads settings, builds the database settings and connects,
 * and registers listeners and the admin crafting permission. After that it creates the crafting
 * manager, reads backpack tiers and blacklisted items from config.yml, and builds the crafting
 * choice GUI.
 */
package pl.draderix.backpackplus.Init;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.Crafting.CraftingManager;
import pl.draderix.backpackplus.Crafting.Gui.ChoseCraftingGUI;
import pl.draderix.backpackplus.Crafting.Listener.ChoseCraftingListener;
import pl.draderix.backpackplus.Crafting.Listener.CraftingEditorListener;
import pl.draderix.backpackplus.Database.Database;
import pl.draderix.backpackplus.Listeners.InteractionListener;
import pl.draderix.backpackplus.Listeners.InventoryListener;
import pl.draderix.backpackplus.Listeners.PlayerJoinListener;
import pl.draderix.backpackplus.Settings.BackpackConfig;
import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.UpdateChecker;
import pl.draderix.backpackplus.Utils.Utils;

public class Initialize {

    public Initialize() {

        // The callback normalises the fetched version string before comparing it, so a label with
        // extra text can still match the plugin's own version.
        UpdateChecker updateChecker = new UpdateChecker(109630);
        updateChecker.getLatestVersion(versionOld -> {
            Logger logger = BackpackPlus.getInstance().getLogger();

            // Each run of digits is appended followed by a dot; for example "v2.10-beta" yields
            // "2." then "2.10.", and the trailing dot is cut off below to give "2.10".
            String pattern = "\\d+";
            Pattern regex = Pattern.compile(pattern);
            Matcher matcher = regex.matcher(versionOld);

            StringBuilder result = new StringBuilder();

            while (matcher.find()) {
                result.append(matcher.group()).append(".");
            }

            result = new StringBuilder(result.substring(0, result.length() - 1));

            String version = result.toString();
            String currentVersion = BackpackPlus.getInstance().getDescription().getVersion();
            // The comparison is against the version declared in the plugin description, ignoring
            // case; the update message shows the raw fetched string rather than the normalised
            // one.
            if (currentVersion.equalsIgnoreCase(version)) {
                logger.info(Utils.setColour("&6Plugin is up to date."));
            } else {
                logger.info(Utils.setColour("&cPlugin has an update. (&6" + versionOld + "&c)"));
                logger.info(Utils.setColour("You can download from:"));
                logger.info(Utils.setColour("https://legacy.curseforge.com/minecraft/bukkit-plugins/backpack-plus/"));
                logger.info(Utils.setColour("https://www.spigotmc.org/resources/backpack-plus.109630/"));
            }
        });


        // Settings are loaded first so that defaults such as the cooldown exist before anything
        // reads them, and the database settings object is built before the connection step.
        InitSettings();
        InitDatabaseSettings();
        InitDatabase();
        InitListeners();
        InitPerms();
        InitCrafting();
        loadBackpacks();
        LoadBlacklistedItems();
        InitGuis();
    }

    private void InitPerms() {
        // Each listed node is registered with an OP default, so operators hold it unless it is
        // revoked.
        String[] commandPerms = {
                "backpackplus.admin.crafting"
        };
        for (String perms : commandPerms) {
            BackpackPlus.getInstance().getServer().getPluginManager().addPermission(new Permission(perms, PermissionDefault.OP));
        }
    }


    /**
     * Builds one BackpackConfig per key under backpack-tiers and registers its item stack and
     * coloured inventory title in the shared collections.
     */
    private void loadBackpacks() {
        FileConfiguration config = BackpackPlus.getInstance().getConfig();

        if (!config.contains("backpack-tiers")) {
            BackpackPlus.getInstance().getLogger().warning("Failed to load backpacks, check config.yml, if you don't have a section called 'backpack-tiers' make a copy of the config.yml file and delete it then reload the server, Just remember you will have to re-set craftings etc.");
            return;
        }


        // Each tier key must parse as an integer, because Integer.parseInt throws on anything else
        // and stops the loop.
        for (String tier : config.getConfigurationSection("backpack-tiers").getKeys(false)) {
            String path = "backpack-tiers." + tier + ".";

            String displayName = config.getString(path + "displayName");
            int backpackTier = Integer.parseInt(tier);
            int size = config.getInt(path + "size");
            // The "id" entry takes precedence; "modelId" is only read when "id" is absent, and
            // getInt returns 0 when neither exists.
            int modelId = config.contains(path + "id") ? config.getInt(path + "id") : config.getInt(path + "modelId");


            HashMap<Character, String> crafting = new HashMap<>();
            // Only the first character of each crafting key is kept, so two keys starting with the
            // same character map to one entry and the later one replaces the earlier.
            for (String key : config.getConfigurationSection(path + "crafting").getKeys(false)) {
                char character = key.charAt(0);
                crafting.put(character, config.getString(path + "crafting." + key));
            }

            BackpackConfig backpackConfig = new BackpackConfig(backpackTier, displayName, modelId, size, crafting);
            backpackConfig.initialize();

            // Configs are keyed by tier number, so a second tier with the same number replaces the
            // first in this map while both titles and stacks stay in the lists.
            BackpackPlus.getInstance().backpackConfigs.put(backpackTier, backpackConfig);
            // items creation
            BackpackPlus.getInstance().backpackList.add(backpackConfig.getBackpackStack());


            //gui names
            BackpackPlus.getInstance().backpackInventoriesName.add(Utils.setColour(displayName));
        }

    }

    private void InitGuis() {
        ChoseCraftingGUI choseCraftingGUI = new ChoseCraftingGUI();
    }

    private void InitDatabase() {
        Database database = new Database();
        database.getInstance().Connect();
    }

    /**
     * Type.valueOf needs the config value to match an enum constant name exactly, otherwise it
     * throws IllegalArgumentException.
     */
    private void InitDatabaseSettings() {
        FileConfiguration config = BackpackPlus.getInstance().getConfig();
        String host = config.getString("Database.host");
        int port = config.getInt("Database.port");
        String username = config.getString("Database.username");
        String password = config.getString("Database.password");
        String database = config.getString("Database.database");
        Settings.Database.Type type = Settings.Database.Type.valueOf(config.getString("Database.type"));
        new Settings.Database(host, port, database, username, password, type);
    }

    private void InitSettings() {
        Settings.load();
        addToConfig();
    }


    /**
     * Writes a default only when the key is missing and saves after each write, so values already
     * set by the server owner are never overwritten.
     */
    private void addToConfig() {
        if (!BackpackPlus.getInstance().getConfig().contains("Messages.cooldown")) {
            BackpackPlus.getInstance().getConfig().set("Messages.cooldown", Settings.MESSAGE_COOLDOWN);
            BackpackPlus.getInstance().saveConfig();
        }
        if (!BackpackPlus.getInstance().getConfig().contains("backpack-cooldown")) {
            // The comment is attached before the value so the saved file explains that the
            // cooldown is in milliseconds.
            BackpackPlus.getInstance().getConfig().setComments("backpack-cooldown", List.of("Time in milliseconds, 1 second = 1000 milliseconds"));
            BackpackPlus.getInstance().getConfig().set("backpack-cooldown", Settings.BACKPACK_COOLDOWN);
            BackpackPlus.getInstance().saveConfig();
        }
    }

    private void InitCrafting() {
        CraftingManager craftingManager = new CraftingManager();
    }

    private void InitListeners() {
        PluginManager pm = BackpackPlus.getInstance().getServer().getPluginManager();
        pm.registerEvents(new PlayerJoinListener(), BackpackPlus.getInstance());
        pm.registerEvents(new InteractionListener(), BackpackPlus.getInstance());
        pm.registerEvents(new InventoryListener(), BackpackPlus.getInstance());
        pm.registerEvents(new ChoseCraftingListener(), BackpackPlus.getInstance());
        pm.registerEvents(new CraftingEditorListener(), BackpackPlus.getInstance());
    }

    /**
     * Each entry is first tried as a material name in upper case, so "diamond" resolves to
     * DIAMOND. Otherwise it is decoded as an encoded item stack, and entries that are neither are
     * logged and skipped.
     */
    private void LoadBlacklistedItems() {
        FileConfiguration config = BackpackPlus.getInstance().getConfig();

        // isSet returns false when the key is absent, so both blacklist collections stay
        // unchanged.
        if (!config.isSet("blacklisted-items")) return;

        List<String> blacklistedItemStrings = config.getStringList("blacklisted-items");
        // load materials or encoded items
        for (String value : blacklistedItemStrings) {
            Material material = Material.getMaterial(value.toUpperCase());
            if (material == null) {
                Optional<ItemStack> itemStack = Utils.decodeItemStack(value);
                if (itemStack.isPresent()) {
                    BackpackPlus.getInstance().blacklistedItems.add(itemStack.get());
                } else {
                    BackpackPlus.getInstance().getLogger().log(Level.WARNING, "Invalid Material or EncodedItem: " + value);
                }
            } else {
                BackpackPlus.getInstance().blacklistedMaterials.add(material);
            }
        }
    }
}
