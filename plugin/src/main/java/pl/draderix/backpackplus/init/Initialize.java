/*
 * Bootstraps the plugin in a fixed order, with each step reading what earlier steps created. The
 * constructor copies the bundled resource pack and readme into the data folder's pack directory,
 * connects the configured database and runs schema migrations. It then builds the managers,
 * backpack tiers, GUIs, hooks, listeners and command, and starts the cache-clear timer and the
 * update check. If the database step leaves the plugin disabled, construction stops before any
 * manager exists. reload repeats only the config-driven part: config, settings, tiers and the two
 * GUIs.
 */
package pl.draderix.backpackplus.init;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.logging.Level;

import lombok.Getter;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.command.BackpackCommand;
import pl.draderix.backpackplus.crafting.CraftingManager;
import pl.draderix.backpackplus.database.DatabaseConfigSettings;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.database.enums.DatabaseType;
import pl.draderix.backpackplus.gui.backpack.BackpackRecipesGUI;
import pl.draderix.backpackplus.gui.backpack.BackpacksChoseGUI;
import pl.draderix.backpackplus.hooks.DeluxeCombatHook;
import pl.draderix.backpackplus.hooks.PvPManagerHook;
import pl.draderix.backpackplus.hooks.ResourcePackManagerHook;
import pl.draderix.backpackplus.language.LanguageManager;
import org.bstats.bukkit.Metrics;
import pl.draderix.backpackplus.listeners.BackpackCraftListener;
import pl.draderix.backpackplus.listeners.BlockBackpacksContainersListener;
import pl.draderix.backpackplus.listeners.CommandListener;
import pl.draderix.backpackplus.listeners.CraftingListener;
import pl.draderix.backpackplus.listeners.backpack.BackpackInventoryListener;
import pl.draderix.backpackplus.listeners.backpack.BackpackListener;
import pl.draderix.backpackplus.listeners.backpack.BackpackNameChangeListener;
import pl.draderix.backpackplus.listeners.backpack.ChangeBackpackCraftingListener;
import pl.draderix.backpackplus.listeners.backpack.ChoseBackpackListener;
import pl.draderix.backpackplus.listeners.backpack.ViewPlayerBackpacksListener;
import pl.draderix.backpackplus.listeners.backpack.ViewPlayersBackpacksListener;
import pl.draderix.backpackplus.listeners.backpack.recipe.BackpackRecipeViewListener;
import pl.draderix.backpackplus.listeners.backpack.settings.AllowedItemsGuiListener;
import pl.draderix.backpackplus.listeners.backpack.settings.BackpackSettingsListener;
import pl.draderix.backpackplus.listeners.player.PlayerBlockPlace;
import pl.draderix.backpackplus.listeners.player.PlayerDeathListener;
import pl.draderix.backpackplus.listeners.player.PlayerInteractionListener;
import pl.draderix.backpackplus.listeners.player.PlayerItemMoveListener;
import pl.draderix.backpackplus.listeners.player.PlayerItemPickupListener;
import pl.draderix.backpackplus.listeners.player.PlayerJoinListener;
import pl.draderix.backpackplus.listeners.player.PlayerLeaveListener;
import pl.draderix.backpackplus.resourcepack.ResourcepackProvider;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.settings.BackpackSettingsData;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.tasks.CacheClearRunnable;
import pl.draderix.backpackplus.utils.BukkitConsole;
import pl.draderix.backpackplus.utils.UpdateChecker;
import pl.draderix.backpackplus.utils.Utils;

public class Initialize {

    /**
     * Plugin handle used for the data folder, config, resources, logger and event registration
     * throughout.
     */
    private final JavaPlugin plugin;

    /**
     * Static handle set as the first statement of the constructor; Lombok generates a static
     * getInstance for it.
     */
    @Getter
    private static Initialize instance;

    public Initialize(JavaPlugin plugin) {
        // Assigned before any other step so that code running during construction can already
        // reach this object through getInstance.
        instance = this;

        this.plugin = plugin;

        // Pack files are written before the database step, so they are in place even if the plugin
        // is later disabled.
        copyResourcepack();

        updateReadmeIfNewer();

        initDatabase();
        // initDatabase disables the plugin when table creation or the tier-column migration
        // throws, and returning here keeps managers, listeners and the timer from being set up
        // against a missing database.
        if (!plugin.isEnabled()) return;

        // BackpackManager must exist before loadBackpackSettings, which calls
        // BackpackManager.getInstance() to clear and fill the tier lists.
        new BackpackManager(plugin);
        new LanguageManager();
        new CraftingManager(plugin);

        loadBackpackSettings();
        // The GUIs are built after the tiers are loaded, the same order reload uses.
        new BackpacksChoseGUI();
        new BackpackRecipesGUI();

        // The built-in resource pack provider is created only when checkIfEnabled returns false;
        // when it returns true, that hook is relied on instead.
        if (!ResourcePackManagerHook.checkIfEnabled()){
            new ResourcepackProvider();
        }

        // The results of these two checks are not used here; they are called only for their own
        // effect.
        DeluxeCombatHook.checkIfEnabled();
        PvPManagerHook.checkIfEnabled();

        loadListeners();
        registerCommands();

        // The first run is after 1 tick, then every CACHE_CLEAR_FREQUENCY * 20 ticks; at 20 ticks
        // per second a setting of 300 gives 6000 ticks, about five minutes. The task handle is
        // stored on the main plugin instance.
        BackpackPlus.getInstance().clearCacheTask = BackpackPlus.getInstance().getFoliaLib().getScheduler()
                .runTimer(new CacheClearRunnable(), 1L, Settings.CACHE_CLEAR_FREQUENCY * 20L);

        new Metrics(BackpackPlus.getInstance(), 18367);

        new UpdateChecker(plugin, 109630).getLatestVersion(latestVersion -> {
            UpdateChecker.Version currentVersion = Utils.getPluginVersion();
            boolean isNewer = latestVersion.isNewer(currentVersion);

            // A newer published version is checked first, so a DEV build older than the latest
            // release still gets the update message rather than the development notice.
            if (isNewer) {
                // Jest nowsza wersja
                BukkitConsole.getInstance().sendMessage(
                        "§7=============================§8[§eBackpackPlus§8]§7=============================§r",
                        "§ePlugin has an update§8: §8(§c" + latestVersion.getChannel().name() + " " + latestVersion.getVersionData().getVersionString() + "§8)§r " +
                                "§ecurrent version§8: §8(§c" + currentVersion.getChannel().name() + " " + currentVersion.getVersionData().getVersionString() + "§8)§r",
                        "§7You can download from§8:",
                        "§fhttps://legacy.curseforge.com/minecraft/bukkit-plugins/backpack-plus/",
                        "§fhttps://www.spigotmc.org/resources/backpack-plus.109630/",
                        "§fhttps://modrinth.com/plugin/backpack-plus/",
                        "§7=============================§8[§eBackpackPlus§8]§7=============================§r");
            } else if (currentVersion.getChannel() == UpdateChecker.VersionChannel.DEV) {
                // Reached only when no newer version exists and the running build is on the DEV
                // channel; the build number is appended to the version string.
                BukkitConsole.getInstance().sendMessage(
                        "§7=============================§8[§eBackpackPlus§8]§7=============================§r",
                        "§eYou are using a development version of the plugin§8: §8(§c" + currentVersion.getChannel().name() + " " + currentVersion.getVersionData().getVersionString() + "-" + currentVersion.getBuildNumber() + "§8)§r",
                        "§eLatest release: §8(§c" + latestVersion.getChannel().name() + " " + latestVersion.getVersionData().getVersionString() + "§8)",
                        "§7This version may be unstable and is intended for testing purposes only.",
                        "§7=============================§8[§eBackpackPlus§8]§7=============================§r");
            }
            else {
                BukkitConsole.getInstance().sendMessage(
                        "§7=============================§8[§eBackpackPlus§8]§7=============================§r",
                        "§aThe plugin is up to date§8: §8(§c" + currentVersion.getChannel().name() + " " + currentVersion.getVersionData().getVersionString() + "§8)§r",
                        "§7=============================§8[§eBackpackPlus§8]§7=============================§r");
            }
        });
    }

    /**
     * Reloading plugin config, settings and backpack settings
     */
    public void reload() {
        // Re-reads config.yml from disk before Settings reloads, so the settings pick up the new
        // file contents.
        BackpackPlus.getInstance().reloadConfig();
        Settings.getInstance().reload();

        // Listeners, commands, hooks and the database are not touched by reload, so settings read
        // only in those steps, such as BLOCK_BACKPACK_INSERT_CONTAINERS, keep their startup
        // values.
        loadBackpackSettings();
        new BackpacksChoseGUI();
        new BackpackRecipesGUI();
    }

    /**
     * Registering plugin commands in server
     */
    private void registerCommands() {
        PluginCommand backpackCommand = BackpackPlus.getInstance().getCommand("backpackplus");
        BackpackCommand cmd = new BackpackCommand();

        // One BackpackCommand object serves as both executor and tab completer.
        backpackCommand.setExecutor(cmd);
        backpackCommand.setTabCompleter(cmd);
    }

    /**
     * Creating and connecting to database and creating database tables
     */
    private void initDatabase(){
        // Create and load database settings from config file
        new DatabaseConfigSettings(plugin);

        // The configured name is upper-cased, so "mysql" maps to MYSQL.
        DatabaseType databaseType;
        try {
            databaseType = DatabaseType.valueOf(DatabaseConfigSettings.DATABASE_TYPE.toUpperCase());
        } catch (Exception ex){
            databaseType = DatabaseType.SQLITE;
            plugin.getLogger().warning("Not valid or not supported database type: " + DatabaseConfigSettings.DATABASE_TYPE + ", SQLite used");
        }

        // Create and connect to database
        new DatabaseManager(plugin, databaseType);

        // Stays false for an unhandled enum constant or a failed connection, in which case no
        // tables or migrations are run.
        boolean connected = false;
        switch (databaseType){
            case SQLITE:
                connected = DatabaseManager.getInstance().connectSQLite("backpack");
                break;

            case MYSQL:
                connected = DatabaseManager.getInstance().connectMySQL();
                break;

            case POSTGRESQL:
                connected = DatabaseManager.getInstance().connectPostgreSQL();
                break;

            default:
                plugin.getLogger().severe("The database has not been implemented: " + databaseType);
                break;
        }

        try {
            if (connected) {
                // Tables are created before the tier-column migration, since the migration alters
                // existing tables.
                DatabaseManager.getInstance().getDatabase().createTables();

                // Returns true when the tier column had to be added, which means existing rows
                // still need their tier data filled in.
                boolean needsTierMigration = DatabaseManager.getInstance().getDatabase().migrateAddTierColumn();

                if (needsTierMigration) {
                    // The data migration runs off the calling thread; its SQLException is only
                    // printed and does not disable the plugin, unlike failures in the two steps
                    // above.
                    BackpackPlus.getInstance().getFoliaLib().getScheduler().runAsync(task -> {
                        try {
                            DatabaseManager.getInstance().getDatabase().migrateBackpackTiers();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        } catch (SQLException ex){
            // A failure in table creation or the column migration disables the plugin, which the
            // constructor detects through isEnabled and then stops.
            BackpackPlus.getInstance().getBackpackLogger().log(Level.WARNING, "Database migration failed", ex);
            plugin.getServer().getPluginManager().disablePlugin(plugin);
        }
    }

    /**
     * Loading backpack settings from config file
     * Cleaning previous backpack settings and backpack items
     */
    public void loadBackpackSettings(){
        // Both lists are cleared first so a reload does not keep tiers that were removed or add
        // duplicates of existing ones.
        BackpackManager.getInstance().clearBackpackSettings();
        BackpackManager.getInstance().clearBackpacksItem();

        FileConfiguration config = plugin.getConfig();

        if (config.isSet("backpack-tiers")) {
            // Only the direct child keys of backpack-tiers are read; each key is a tier number,
            // and its contents are read by BackpackSettings.initialize.
            for (String stringTier : config.getConfigurationSection("backpack-tiers").getKeys(false)) {
                try {
                    int backpackTier = Integer.parseInt(stringTier);

                    // A key such as "3" becomes tier 3; a key like "big" fails parsing and is
                    // skipped with a warning while later tiers still load.
                    BackpackSettingsData backpackSettingsData = new BackpackSettingsData(backpackTier);
                    BackpackSettings backpackSettings = new BackpackSettings(backpackSettingsData);

                    backpackSettings.initialize();

                    BackpackManager.getInstance().addBackpackSettings(backpackSettings);

                    // The registered item is a clone, so changes to it do not reach the stack held
                    // by the tier settings.
                    ItemStack backpackItem = backpackSettings.getBackpackStack().clone();
                    BackpackManager.getInstance().addBackpackItem(backpackItem);

                } catch (NumberFormatException ex) {
                    BackpackPlus.getInstance().getLogger()
                            .warning("Backpack Tier is not a valid number: " + stringTier + " at path: backpack-tiers." + stringTier);

                } catch (IllegalArgumentException e) {
                    BackpackPlus.getInstance().getLogger()
                            .warning("Error at backpack: " + stringTier + " message: " + e.getMessage());
                }
            }
        }
        else {
            // With no backpack-tiers section, both lists stay empty, so no backpack tiers are
            // registered.
            plugin.getLogger().warning("Failed to load backpacks, check config.yml, if you don't have a section called 'backpack-tiers' make a copy of the config.yml file " +
                    "and delete it then reload the server, Just remember you will have to re-set craftings etc.");
        }
    }

    /**
     * Loading listeners
     */
    private void loadListeners(){
        PluginManager pm = plugin.getServer().getPluginManager();

        pm.registerEvents(new PlayerJoinListener(), plugin);
        pm.registerEvents(new CommandListener(), plugin);
        pm.registerEvents(new PlayerLeaveListener(), plugin);

        pm.registerEvents(new PlayerItemPickupListener(), plugin);
        pm.registerEvents(new PlayerItemMoveListener(), plugin);
        pm.registerEvents(new PlayerInteractionListener(), plugin);
        pm.registerEvents(new PlayerBlockPlace(), plugin);
        pm.registerEvents(new PlayerDeathListener(), plugin);

        pm.registerEvents(new BackpackInventoryListener(), plugin);
        pm.registerEvents(new ChoseBackpackListener(), plugin);
        pm.registerEvents(new ChangeBackpackCraftingListener(), plugin);
        pm.registerEvents(new ViewPlayerBackpacksListener(), plugin);
        pm.registerEvents(new ViewPlayersBackpacksListener(), plugin);

        pm.registerEvents(new BackpackNameChangeListener(), plugin);

        pm.registerEvents(new CraftingListener(), plugin);
        pm.registerEvents(new BackpackListener(), plugin);

        pm.registerEvents(new BackpackSettingsListener(), plugin);
        pm.registerEvents(new AllowedItemsGuiListener(), plugin);

        pm.registerEvents(new BackpackCraftListener(), plugin);

        pm.registerEvents(new BackpackRecipeViewListener(), plugin);

        // The container-blocking listener is registered only when the setting is on at startup;
        // turning it on later has no effect until a restart.
        if (Settings.BLOCK_BACKPACK_INSERT_CONTAINERS) {
            pm.registerEvents(new BlockBackpacksContainersListener(), plugin);
        }
    }

    /**
     * Copying resourcepack.zip from plugin resources to the pack folder if it does not exist yet
     */
    private void copyResourcepack() {
        // Both pack methods create this directory if needed; this one runs first, so the readme
        // step usually finds it already present.
        File packDir = new File(plugin.getDataFolder(), "pack");
        if (!packDir.exists()) {
            boolean dirCreated = packDir.mkdirs();
            if (!dirCreated) {
                BukkitConsole.getInstance().sendMessage(
                        "§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §cFailed to create 'pack' directory.");
                return;
            }
        }

        File destResourcepackFile = new File(packDir, "resourcepack.zip");
        // The pack is copied only when no file exists, so an edited or replaced resourcepack.zip
        // in the pack folder is never overwritten.
        if (!destResourcepackFile.exists()) {
            try (InputStream inputStream = plugin.getResource("pack/resourcepack.zip")) {
                if (inputStream == null) {
                    BukkitConsole.getInstance().sendMessage(
                            "§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §cResource pack not found in resources!");
                    return;
                }
                Files.copy(inputStream, destResourcepackFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                BukkitConsole.getInstance().sendMessage(
                        "§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §2Resource pack copied to pack folder.");
            } catch (IOException ex) {
                plugin.getLogger().severe("Failed to copy resource pack: " + ex.getMessage());
            }
        }
    }

    /**
     * Updating pack\readme.md file if pluginVersion is newer than existingVersion
     */
    private void updateReadmeIfNewer() {
        File packDir = new File(plugin.getDataFolder(), "pack");
        File destReadmeFile = new File(packDir, "readme.md");

        if (!packDir.exists()) {
            boolean dirCreated = packDir.mkdirs();
            if (!dirCreated) {
                BukkitConsole.getInstance().sendMessage(
                        "§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §cFailed to create 'pack' directory.");
                return;
            }
        }

        String existingVersion = null;
        if (destReadmeFile.exists()) {
            existingVersion = extractVersionFromReadme(destReadmeFile);
        }

        String pluginVersion;
        // Reads only the version line of the bundled readme; this stream is consumed and closed
        // here, so a second stream is opened below for the actual copy.
        try (InputStream inputStream = plugin.getResource("pack/readme.md")) {
            if (inputStream == null) {
                BukkitConsole.getInstance().sendMessage(
                        "§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §cReadme not found in resources!");
                return;
            }
            pluginVersion = extractVersionFromInputStream(inputStream);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to read plugin readme: " + e.getMessage());
            return;
        }

        // Versions are compared part by part, numerically where both parts are numbers. The
        // bundled readme is copied only when its version is newer than the existing one.
        if (existingVersion == null || compareVersions(pluginVersion, existingVersion) > 0) {
            BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §2New version found, updating readme...");
            try (InputStream inputStream = plugin.getResource("pack/readme.md")) {
                if (inputStream == null) {
                    BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §cReadme not found in resources!");
                    return;
                }
                Files.copy(inputStream, destReadmeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §2Readme updated.");
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to update readme: " + e.getMessage());
            }
        } else {
            BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §7No update needed; current readme is up to date.");
        }
    }

    /**
     * Extracting readme version from the existing readme file
     * @param readmeFile file pack\readme.md
     * @return Version format string
     */
    private String extractVersionFromReadme(File readmeFile) {
        // Returns the trimmed text after the first "Version:" on the first line containing it, for
        // example "Version: 2.1.0" gives "2.1.0". It returns null when no line matches or the read
        // fails. The -1 limit keeps an empty trailing part, so a line ending in "Version:" yields
        // an empty string.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(readmeFile.toPath())))) {
            return reader.lines()
                    .filter(line -> line.contains("Version:"))
                    .map(line -> line.split("Version:", -1)[1].trim())
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to read existing readme version: " + e.getMessage());
            return null;
        }
    }

    /**
     * Splits on dots and pads the shorter version with "0", so "1.2" equals "1.2.0". Parts that
     * are both all digits compare as BigInteger, so "1.10" is newer than "1.9" and long digit runs
     * cannot overflow. Any other pair compares as strings, so "3-beta" against "3" gives a
     * positive result because the shorter string sorts first. A positive result means a is newer.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c = (x.matches("\\d+") && y.matches("\\d+"))
                    ? new BigInteger(x).compareTo(new BigInteger(y))
                    : x.compareTo(y);
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Extracting readme version from the plugin's bundled readme
     * @param inputStream Readme input stream
     * @return Version format string
     */
    private String extractVersionFromInputStream(InputStream inputStream) {
        // Applies the same first-match rule as extractVersionFromReadme to the bundled readme;
        // closing this reader also closes the caller's stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            return reader.lines()
                    .filter(line -> line.contains("Version:"))
                    .map(line -> line.split("Version:")[1].trim())
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to read plugin readme version: " + e.getMessage());
            return null;
        }
    }

}
