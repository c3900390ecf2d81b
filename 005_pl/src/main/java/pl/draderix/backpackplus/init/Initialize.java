/*
 * Prepares the plugin at startup in a fixed order, given the running JavaPlugin. First it unpacks
 * the bundled resource pack and readme into the data folder's pack directory. Then it loads
 * settings and opens the database, and it stops early if the plugin has been disabled by that
 * point. After that it creates the manager and GUI objects, reads the backpack tiers from the
 * config, registers listeners and the command, and schedules the repeating cache-clear task. It
 * finally starts metrics and asks the update checker for the latest version, whose callback prints
 * a status banner; the readme is replaced only when its version is older, while the resource pack
 * is copied only when absent.
 */
package pl.draderix.backpackplus.init;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;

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
import pl.draderix.backpackplus.gui.backpack.BackpacksChoseGUI;
import pl.draderix.backpackplus.gui.backpack.backpacksgui.AllBackpacksGUI;
import pl.draderix.backpackplus.hooks.ResourcePackManagerHook;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.listeners.BackpackCraftListener;
import pl.draderix.backpackplus.listeners.BlockBackpacksContainersListener;
import pl.draderix.backpackplus.listeners.CraftingListener;
import pl.draderix.backpackplus.listeners.backpack.BackpackInventoryListener;
import pl.draderix.backpackplus.listeners.backpack.BackpackListener;
import pl.draderix.backpackplus.listeners.backpack.BackpackNameChangeListener;
import pl.draderix.backpackplus.listeners.backpack.ChangeBackpackCraftingListener;
import pl.draderix.backpackplus.listeners.backpack.ChoseBackpackListener;
import pl.draderix.backpackplus.listeners.backpack.ViewPlayerBackpacksListener;
import pl.draderix.backpackplus.listeners.backpack.ViewPlayersBackpacksListener;
import pl.draderix.backpackplus.listeners.backpack.settings.AllowedItemsGuiListener;
import pl.draderix.backpackplus.listeners.backpack.settings.BackpackSettingsListener;
import pl.draderix.backpackplus.listeners.player.PlayerDeathListener;
import pl.draderix.backpackplus.listeners.player.PlayerInteractionListener;
import pl.draderix.backpackplus.listeners.player.PlayerItemMoveListener;
import pl.draderix.backpackplus.listeners.player.PlayerItemPickupListener;
import pl.draderix.backpackplus.listeners.player.PlayerJoinListener;
import pl.draderix.backpackplus.listeners.player.PlayerLeaveListener;
import pl.draderix.backpackplus.metrics.Metrics;
import pl.draderix.backpackplus.resourcepack.ResourcepackProvider;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.settings.BackpackSettingsData;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.tasks.CacheClearRunnable;
import pl.draderix.backpackplus.utils.BukkitConsole;
import pl.draderix.backpackplus.utils.UpdateChecker;
import pl.draderix.backpackplus.utils.Utils;

/**
 * Only the constructor does the startup work. loadBackpackSettings is the single public method and
 * clears its lists before filling them, so it can be called again after construction to rebuild
 * the tiers.
 */
public class Initialize {

    /**
     * The plugin passed in; every config read, file path, logger and scheduler call in this class
     * goes through it.
     */
    private final JavaPlugin plugin;
    /**
     * Static handle that Lombok exposes through a static getter. It is assigned first thing in the
     * constructor, so it already refers to this object while the remaining startup steps run.
     */
    @Getter
    private static Initialize instance;

    /**
     * Each step depends on those above it: Settings is loaded before its static values are read
     * for the listener switch and the cache period, and BackpackManager is created before
     * loadBackpackSettings clears and fills it.
     */
    public Initialize(JavaPlugin plugin){
        instance = this;
        this.plugin = plugin;

        // Both pack steps only log their failures, so startup carries on even when the pack
        // directory or the bundled files are unavailable.
        copyResourcepack();
        updateReadmeIfNewer();

        loadSettings();
        initDatabase();

        // initDatabase disables the plugin when table setup throws SQLException. This check then
        // skips every later registration, so no listener, command or task is attached to a
        // disabled plugin.
        if (!plugin.isEnabled()) return;

        // Created before the tier loading below, because loadBackpackSettings reaches it through
        // BackpackManager.getInstance().
        new BackpackManager(plugin);

        new LanguageManager();
        new CraftingManager(plugin);

        loadBackpackSettings();
        new BackpacksChoseGUI();
        new AllBackpacksGUI();

        // The built-in resource pack provider is set up only when the resource pack manager hook
        // reports it is not enabled, so only one of the two is started here.
        if (!ResourcePackManagerHook.checkIfEnabled()) {
            new ResourcepackProvider();
        }

        loadListeners();
        registerCommands();

        // Runs once immediately at delay 0 and then every CACHE_CLEAR_FREQUENCY seconds, converted
        // at 20 ticks per second; for example, a value of 60 gives a period of 1200 ticks. The
        // returned task handle is stored on the main plugin instance.
        BackpackPlus.getInstance().clearCacheTask = this.plugin.getServer().getScheduler()
                .runTaskTimer(this.plugin, new CacheClearRunnable(), 0L, Settings.CACHE_CLEAR_FREQUENCY*20L);
        new Metrics(BackpackPlus.getInstance(), 18367);

        // The callback picks one of three console messages. A newer fetched version prints the
        // update banner. Otherwise a DEV-channel build gets a development notice with its build
        // number, and any other build gets the up-to-date line.
        new UpdateChecker(plugin, 109630).getLatestVersion(latestVersion -> {
            UpdateChecker.Version currentVersion = Utils.getPluginVersion();

            // Check if the latest version is newer than the current version
            boolean isNewer = latestVersion.isNewer(currentVersion);

            if (isNewer) {
                BukkitConsole.getInstance().sendMessage(
                        "§7=============================§8[§eBackpackPlus§8]§7=============================§r",
                        "§ePlugin has an update§8: §8(§c" + latestVersion.getChannel().name() + " " + latestVersion.getVersionData().getVersionString() + "§8)§r §ecurrent version§8: §8(§c" + currentVersion.getChannel().name() + " " + currentVersion.getVersionData().getVersionString() + "§8)§r",
                        "§7You can download from§8:",
                        "§fhttps://legacy.curseforge.com/minecraft/bukkit-plugins/backpack-plus/",
                        "§fhttps://www.spigotmc.org/resources/backpack-plus.109630/",
                        "§fhttps://modrinth.com/plugin/backpack-plus/",
                        "§7=============================§8[§eBackpackPlus§8]§7=============================§r");
            } else {
                if (currentVersion.getChannel() == UpdateChecker.VersionChannel.DEV) {
                    BukkitConsole.getInstance().sendMessage(
                            "§7=============================§8[§eBackpackPlus§8]§7=============================§r",
                            "§eYou are using a development version of the plugin§8: §8(§c" + currentVersion.getChannel().name() + " " + currentVersion.getVersionData().getVersionString() + "-" + currentVersion.getBuildNumber() + "§8)§r",
                            "§eLatest release: §8(§c" + latestVersion.getChannel().name() + " " + latestVersion.getVersionData().getVersionString() + "§8)" +
                                    "",
                            "§7This version may be unstable and is intended for testing purposes only.",
                            "§7=============================§8[§eBackpackPlus§8]§7=============================§r");
                } else {
                    // Current version is up-to-date, and it's not a development version
                    BukkitConsole.getInstance().sendMessage(
                            "§7=============================§8[§eBackpackPlus§8]§7=============================§r",
                            "§aThe plugin is up to date§8: §8(§c" + currentVersion.getChannel().name() + " " + currentVersion.getVersionData().getVersionString() + "§8)§r",
                            "§7=============================§8[§eBackpackPlus§8]§7=============================§r");
                }
            }
        });



    }

    /**
     * Bukkit's getCommand returns null for names not declared in the plugin descriptor, so
     * "backpackplus" must be declared there. One BackpackCommand instance serves both execution
     * and tab completion.
     */
    private void registerCommands(){

        PluginCommand backpackCommand = BackpackPlus.getInstance().getCommand("backpackplus");

        BackpackCommand cmd = new BackpackCommand();

        backpackCommand.setExecutor(cmd);
        backpackCommand.setTabCompleter(cmd);

    }

    /**
     * Connects to the configured database type and does schema work only on a successful
     * connection. A failed connect leaves connected false and does not disable the plugin in this
     * method.
     */
    private void initDatabase() {
        new DatabaseConfigSettings(plugin);

        DatabaseType databaseType;
        try {
            // toUpperCase lets lowercase config values match, so "mysql" becomes MYSQL. An unknown
            // name such as "mongo" makes valueOf throw IllegalArgumentException, and a null value
            // throws on toUpperCase; the broad catch sends both cases to SQLite.
            databaseType = DatabaseType.valueOf(DatabaseConfigSettings.DATABASE_TYPE.toUpperCase());
        }catch (Exception ex) {
            databaseType = DatabaseType.SQLITE;
            plugin.getLogger().warning("Not valid or not supported database type: " + DatabaseConfigSettings.DATABASE_TYPE + ", SQLite used");
        }

        // Created before the switch, since each branch reaches its connect method through
        // DatabaseManager.getInstance().
        new DatabaseManager(plugin, databaseType);
        boolean connected = false;

        switch (databaseType) {
            case SQLITE:
                // SQLite is always opened under the fixed name "backpack".
                connected = DatabaseManager.getInstance().connectSQLite("backpack");
                break;
            case MYSQL:
                connected = DatabaseManager.getInstance().connectMySQL();
                break;
            case POSTGRESQL:
                connected = DatabaseManager.getInstance().connectPostgreSQL();
                break;
            // Only reachable for an enum constant without a branch above; connected stays false,
            // so the schema steps below are skipped.
            default:
                plugin.getLogger().severe("The database has not been implemented: " + databaseType);
                break;
        }
        // createTables runs before the two column additions. Any SQLException in these steps logs
        // its message and disables the plugin, which the constructor's isEnabled check then sees.
        try {
            if (connected) {
                DatabaseManager.getInstance().getDatabase().createTables();
                DatabaseManager.getInstance().getDatabase().addLastPlayerUUIDColumnIfNotExists();
                DatabaseManager.getInstance().getDatabase().addBackpackStateColumnIfNotExists();
            }
        }catch (SQLException ex) {
            plugin.getLogger().warning(ex.getMessage());
            plugin.getServer().getPluginManager().disablePlugin(plugin);
        }

    }



    /**
     * Each direct key under backpack-tiers is parsed as a tier number and turned into settings
     * that are built and initialized. The settings and a copy of the tier's item are then stored
     * in BackpackManager.
     */
    public void loadBackpackSettings() {

        BackpackManager.getInstance().clearBackpackSettings();
        BackpackManager.getInstance().clearBackpacksItem();

        FileConfiguration config = plugin.getConfig();
        // When the section is missing, the method returns after the clears, leaving no tiers
        // loaded at all.
        if (!config.isSet("backpack-tiers")) {
            plugin.getLogger().warning("Failed to load backpacks, check config.yml, if you don't have a section called 'backpack-tiers' make a copy of the config.yml file and delete it then reload the server, Just remember you will have to re-set craftings etc.");
            return;
        }
        // getKeys(false) returns only direct children, so tier keys such as "1" and "2" are
        // visited, while the nested keys inside each tier are not.
        for (String stringTier : config.getConfigurationSection("backpack-tiers").getKeys(false)) {
            try {
                // A key like "3" gives tier 3. A key like "small" throws NumberFormatException,
                // which is logged, and the loop moves on to the next tier.
                int backpackTier = Integer.parseInt(stringTier);
                BackpackSettingsData backpackSettingsData = new BackpackSettingsData(backpackTier);
                BackpackSettings backpackSettings = new BackpackSettings(backpackSettingsData);
                backpackSettings.initialize();
                // Settings are registered only after initialize succeeds, so a tier whose
                // initialize throws IllegalArgumentException adds neither settings nor item.
                BackpackManager.getInstance().addBackpackSettings(backpackSettings);

                // Cloned so the stored item is a separate ItemStack from the one kept by the
                // settings.
                ItemStack backpackItemStack = backpackSettings.getBackpackStack().clone();
                BackpackManager.getInstance().addBackpackItem(backpackItemStack);
            }catch (NumberFormatException ex) {
                BackpackPlus.getInstance().getLogger().warning("Backpack Tier is not a valid number: " + stringTier + " at path: backpack-tiers." + stringTier);
            }catch (IllegalArgumentException e) {
                BackpackPlus.getInstance().getLogger().warning("Error at backpack: " + stringTier + " message: " + e.getMessage());
            }
        }
    }

    /**
     * Must run before anything reads the static Settings values, including the listener switch and
     * the cache-clear period used later in the constructor.
     */
    private void loadSettings(){
        new Settings(plugin).load();

    }

    private void loadListeners(){

        PluginManager pm = plugin.getServer().getPluginManager();

        pm.registerEvents(new PlayerJoinListener(), plugin);
        pm.registerEvents(new PlayerLeaveListener(), plugin);
        pm.registerEvents(new PlayerItemPickupListener(), plugin);
        pm.registerEvents(new PlayerItemMoveListener(), plugin);
        pm.registerEvents(new PlayerInteractionListener(), plugin);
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
        // The container-blocking listener is registered only if the setting is true when this runs
        // at startup.
        if (Settings.BLOCK_BACKPACK_INSERT_CONTAINERS) {
            pm.registerEvents(new BlockBackpacksContainersListener(), plugin);
        }
    }

    /**
     * Writes the bundled pack to pack/resourcepack.zip only when no file exists there, so a pack
     * already in the folder, including an edited one, is left as it is.
     */
    private void copyResourcepack() {
        File packDir = new File(plugin.getDataFolder(), "pack");

        // When mkdirs returns false the directory cannot be used, so the method reports this and
        // stops before attempting the copy.
        if (!packDir.exists()) {
            boolean dirCreated = packDir.mkdirs();
            if (!dirCreated) {
                // Log an error message if the directory creation fails
                BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §cFailed to create 'pack' directory.");
                return;
            }
        }

        File destResourcepackFile = new File(packDir, "resourcepack.zip");
        if (!destResourcepackFile.exists()) {
            // getResource returns null when the jar has no such entry. That case is reported and
            // nothing is written.
            try (InputStream inputStream = plugin.getResource("pack/resourcepack.zip")) {
                if (inputStream == null) {
                    BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §cResource pack not found in resources!");
                    return;
                }

                Files.copy(inputStream, destResourcepackFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §2Resource pack copied to pack folder.");
            } catch (IOException ex) {
                // Handle file not found or other IO errors
                plugin.getLogger().severe("Failed to copy resource pack: " + ex.getMessage());
            }
        }
    }

    /**
     * Replaces the readme when none exists, when it has no version line, or when the bundled
     * version is greater, comparing its dot-separated parts as numbers where possible.
     */
    private void updateReadmeIfNewer() {
        // Repeats the directory check from copyResourcepack so this method does not depend on that
        // one having succeeded.
        File packDir = new File(plugin.getDataFolder(), "pack");
        File destReadmeFile = new File(packDir, "readme.md");

        if (!packDir.exists()) {
            boolean dirCreated = packDir.mkdirs();
            if (!dirCreated) {
                BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §cFailed to create 'pack' directory.");
                return;
            }
        }

        // Read the version of the existing readme, if there is one
        String existingVersion = null;
        // existingVersion stays null when the file is missing, has no version line, or cannot be
        // read. Each of those cases leads to a fresh copy below.
        if (destReadmeFile.exists()) {
            existingVersion = extractVersionFromReadme(destReadmeFile);
        }

        String pluginVersion;
        // The bundled readme is opened twice. Reading its version consumes and closes this stream,
        // so the copy further down needs a new one from getResource.
        try (InputStream inputStream = plugin.getResource("pack/readme.md")) {
            if (inputStream == null) {
                BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §cReadme not found in resources!");
                return;
            }
            pluginVersion = extractVersionFromInputStream(inputStream);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to read plugin readme: " + e.getMessage());
            return;
        }

        // For example, a bundled "1.10" against an existing "1.9" compares 10 with 9 and replaces
        // the file, while "1.2" against "1.2.0" compares as equal and keeps it.
        if (existingVersion == null || compareVersions(pluginVersion, existingVersion) > 0) {
            BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §2New version found, updating readme...");
            try (InputStream inputStream = plugin.getResource("pack/readme.md")) {
                if (inputStream == null) {
                    BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Pack§8] §cReadme not found in resources!");
                    return;
                }

                // REPLACE_EXISTING is needed because the target usually already exists whenever a
                // newer version is found.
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
     * Walks both strings part by part, treating a missing part as "0", and returns at the first
     * part that differs. Parts compare as integers when both parse, so "10" is greater than "9".
     * Otherwise the pair falls back to String.compareTo, so "2a" against "2" is positive. Only the
     * sign of the result is meaningful to the caller.
     */
    private int compareVersions(String a, String b) {
        // split takes a regular expression, so the dot is escaped; an unescaped dot would match
        // every character.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            try {
                c = Integer.compare(Integer.parseInt(x), Integer.parseInt(y));
            } catch (NumberFormatException ex) {
                c = x.compareTo(y);
            }
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Returns the trimmed text after "Version:" on the first line containing it, so "Version:
     * 1.4.2" gives "1.4.2". Returns null when no line matches or the file cannot be opened. Bytes
     * are decoded with the platform default charset.
     */
    private String extractVersionFromReadme(File readmeFile) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(readmeFile.toPath())))) {
            // findFirst ends the lazy line stream at the first match, so the rest of the file is
            // not read.
            return reader.lines()
                    .filter(line -> line.contains("Version:"))
                    .map(line -> line.split("Version:")[1].trim())
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to read existing readme version: " + e.getMessage());
            return null;
        }
    }

    /**
     * Parses an already opened stream in the same way as extractVersionFromReadme. Closing the
     * reader also closes the given stream, so the caller cannot read it again afterwards.
     */
    private String extractVersionFromInputStream(InputStream inputStream) {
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
