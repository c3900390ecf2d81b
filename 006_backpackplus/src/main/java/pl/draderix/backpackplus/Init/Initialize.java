/*
 * Bootstraps the plugin by running its setup steps in a fixed order from the constructor. The
 * default config is saved before anything reads it, and settings are loaded before the listener
 * step, which checks the resource-pack flag. Database settings are built from the config before
 * the connection is opened. Backpack tiers are read from config into shared collections on the
 * main plugin instance, and an asynchronous version check logs whether the running version matches
 * the latest one.
 */
package pl.draderix.backpackplus.Init;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

import pl.draderix.backpackplus.Commands.BackpackCommand;
import pl.draderix.backpackplus.Crafting.CraftingManager;
import pl.draderix.backpackplus.Crafting.Gui.ChoseCraftingGUI;
import pl.draderix.backpackplus.Crafting.Listener.ChoseCraftingListener;
import pl.draderix.backpackplus.Crafting.Listener.CraftingEditorListener;
import pl.draderix.backpackplus.Database.Database;
import pl.draderix.backpackplus.Listeners.InteractionListener;
import pl.draderix.backpackplus.Listeners.InventoryListener;
import pl.draderix.backpackplus.Listeners.PlayerJoinListener;
import pl.draderix.backpackplus.MainBackpack;
import pl.draderix.backpackplus.Settings.BackpackConfig;
import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.UpdateChecker;
import pl.draderix.backpackplus.Utils.Utils;

public class Initialize {

    public Initialize() {

        // The callback compares versions case-insensitively, so any other difference, older or
        // newer, is logged as an available update.
        new UpdateChecker(109630).getLatestVersion(version -> {
            Logger logger = MainBackpack.getInstance().getLogger();
            if (MainBackpack.getInstance().getDescription().getVersion().equalsIgnoreCase(version))
                logger.info(Utils.setColour("&6Plugin is up to date."));
            else
                logger.info(Utils.setColour("&cPlugin has an update. (&6" + version + "&c)"));
        });

        InitConfig();
        InitSettings();
        InitDatabaseSettings();
        InitDatabase();
        InitListeners();
        InitPerms();
        InitCommands();
        InitCrafting();
        loadBackpacks();
        InitGuis();

    }

    /**
     * Each listed node is registered with OP as its default, so only operators hold it unless it
     * is granted otherwise.
     */
    private void InitPerms() {

        String[] perms = {"backpackplus.admin.crafting"};

        for (String perm : perms) {
            // A node already known to the plugin manager is skipped, since Bukkit rejects
            // registering the same permission twice.
            if (MainBackpack.getInstance().getServer().getPluginManager().getPermission(perm) == null) {
                MainBackpack.getInstance().getServer().getPluginManager().addPermission(new Permission(perm, PermissionDefault.OP));
            }
        }

    }

    /**
     * Each tier adds its config to backpackConfigs, its item to backpackList and its coloured name
     * to backpackInventoriesName, so the three stay aligned per tier. With no 'backpack-tiers'
     * section, a warning is logged and nothing is added.
     */
    private void loadBackpacks() {
        final FileConfiguration config = MainBackpack.getInstance().getConfig();
        if (!(config.contains("backpack-tiers"))) {
            MainBackpack.getInstance().getLogger().warning("Failed to load backpacks, check config.yml, if you don't have a section called 'backpack-tiers' make a copy of the config.yml file and delete it then reload the server, Just remember you will have to re-set craftings etc.");
            return;
        }

        for (String tier : config.getConfigurationSection("backpack-tiers").getKeys(false)) {

            String path = "backpack-tiers." + tier + ".";
            String displayName = config.getString(path + "displayName");
            // Tier keys must be integers: a key such as "2" becomes tier 2, while a non-numeric
            // key throws NumberFormatException.
            int backpackTier = Integer.parseInt(tier);
            int size = config.getInt(path + "size");
            // "id" is read in preference to "modelId". If neither key is present, getInt returns
            // 0.
            int modelId = config.contains(path + "id") ? config.getInt(path + "id") : config.getInt(path + "modelId");
            HashMap<Character, String> crafting = new HashMap<>();

            for (String key : config.getConfigurationSection(path + "crafting").getKeys(false)) {
                // Only the first character of each recipe key is used, so keys "A" and "Ab" both
                // map to 'A', and the later value replaces the earlier one.
                char character = key.charAt(0);
                crafting.put(character, config.getString(path + "crafting." + key));
            }

            BackpackConfig backpackConfig = new BackpackConfig(backpackTier, displayName, modelId, size, crafting);
            // initialize runs before the backpack stack is read on the next lines.
            backpackConfig.initialize();

            MainBackpack.getInstance().backpackConfigs.put(backpackTier, backpackConfig);
            MainBackpack.getInstance().backpackList.add(backpackConfig.getBackpackStack());
            MainBackpack.getInstance().backpackInventoriesName.add(Utils.setColour(displayName));

        }
    }

    private void InitGuis() {
        new ChoseCraftingGUI();
    }

    private void InitDatabase() {
        new Database();
        Database.getInstance().Connect();
    }

    private void InitDatabaseSettings() {

        FileConfiguration config = MainBackpack.getInstance().getConfig();

        String host = config.getString("Database.host");
        int port = config.getInt("Database.port");
        String username = config.getString("Database.username");
        String password = config.getString("Database.password");
        String database = config.getString("Database.database");
        // The config string must match an enum constant name exactly. Any other value makes
        // valueOf throw IllegalArgumentException.
        Settings.Database.Type type = Settings.Database.Type.valueOf(config.getString("Database.type"));

        new Settings.Database(host, port, database, username, password, type);

    }

    private void InitConfig() {
        MainBackpack.getInstance().saveDefaultConfig();
    }

    private void InitSettings() {
        Settings.load();
        addToConfig();
    }

    /**
     * Missing keys are filled with the defaults held in Settings and written back at once. Keys
     * the user has already set are left untouched.
     */
    private void addToConfig() {
        if (!(MainBackpack.getInstance().getConfig().contains("Messages.cooldown"))) {
            MainBackpack.getInstance().getConfig().set("Messages.cooldown", Settings.MESSAGE_COOLDOWN);
            MainBackpack.getInstance().saveConfig();
        }

        if (!(MainBackpack.getInstance().getConfig().contains("backpack-cooldown"))) {
            // The comment is attached to the key before its value is set and saved, so it is
            // written alongside the value.
            MainBackpack.getInstance().getConfig().setComments("backpack-cooldown", List.of("Time in milliseconds, 1 second = 1000 milliseconds"));
            MainBackpack.getInstance().getConfig().set("backpack-cooldown", Settings.BACKPACK_COOLDOWN);
            MainBackpack.getInstance().saveConfig();
        }
    }

    private void InitCrafting() {
        new CraftingManager();
    }

    private void InitListeners() {

        PluginManager pm = MainBackpack.getInstance().getServer().getPluginManager();

        // The join listener is registered only when the resource pack is enabled, so this flag
        // must be loaded before this step runs.
        if (Settings.USE_RESOURCE_PACK) {
            pm.registerEvents(new PlayerJoinListener(), MainBackpack.getInstance());
        }

        pm.registerEvents(new InteractionListener(), MainBackpack.getInstance());
        pm.registerEvents(new InventoryListener(), MainBackpack.getInstance());
        pm.registerEvents(new ChoseCraftingListener(), MainBackpack.getInstance());
        pm.registerEvents(new CraftingEditorListener(), MainBackpack.getInstance());

    }

    private void InitCommands() {

        // The "backpack" command must be declared by the plugin, or getCommand returns null.
        MainBackpack.getInstance().getCommand("backpack").setExecutor(new BackpackCommand());
        MainBackpack.getInstance().getCommand("backpack").setTabCompleter(new BackpackCommand());

    }

}
