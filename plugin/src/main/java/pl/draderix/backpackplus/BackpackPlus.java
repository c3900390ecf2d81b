/*
 * Main plugin class that checks the server platform and config, builds shared services and starts
 * timed tasks, then on shutdown saves backpacks and releases resources. Creating FoliaLib and the
 * update checker happens in onLoad because onEnable needs the scheduler for its platform check.
 * onEnable stops early and disables the plugin if the platform or config is rejected. The shutdown
 * flag and reload timestamp are shared state that onDisable and other code read through
 * isShuttingDown and isReload.
 */
package pl.draderix.backpackplus;

import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import lombok.Getter;

import me.draderix.api.cache.Cache;
import me.draderix.api.cache.ProfileCache;
import me.draderix.api.gui.basic.BasicGuiItems;
import me.draderix.api.logger.BackpackLogger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.java.JavaPlugin;

import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.init.Initialize;
import pl.draderix.backpackplus.inventoryholders.BackpackRecipeViewInventoryHolder;
import pl.draderix.backpackplus.items.BackpacksItems;
import pl.draderix.backpackplus.lib.folialib.FoliaLib;
import pl.draderix.backpackplus.lib.folialib.wrapper.task.WrappedTask;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.updatechecker.ModrinthUpdateChecker;
import pl.draderix.backpackplus.updatechecker.UpdateChecker;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;

public final class BackpackPlus extends JavaPlugin {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Assigned only after the platform and config checks pass, and reset to null if initialization
     * throws.
     */
    @Getter
    private static BackpackPlus instance;

    @Getter
    private ProfileCache profileCache;

    @Getter
    private Random random;

    /**
     * Cancelled in onDisable only when it has been set.
     */
    public WrappedTask clearCacheTask = null;

    /**
     * Set to true at the start of onDisable, before backpacks are closed, so isShuttingDown
     * reports the shutdown while saving runs.
     */
    @Getter
    private final AtomicBoolean isServerShutdown = new AtomicBoolean(false);

    /**
     * Zero means no reload has been recorded. Volatile so a timestamp written from one thread is
     * seen by isReload on another.
     */
    private volatile long lastReloadDetectedTime = 0;

    @Getter
    private FoliaLib foliaLib;
    @Getter
    private BackpackLogger backpackLogger;

    @Getter
    private UpdateChecker updateChecker;

    @Override
    public void onLoad() {
        foliaLib = new FoliaLib(this);
        updateChecker = new ModrinthUpdateChecker("backpack-plus", this);
    }

    @Override
    public void onEnable() {
        // Only Paper and Folia pass this check. Spigot or an unknown platform disables the plugin
        // before any other state is built.
        if (foliaLib.isSpigot() || foliaLib.isUnsupported()) {
            getLogger().severe("Disabling plugin - lack of compatibility with Paper/Folia.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Writes the bundled config if none exists, so a fresh install passes checkConfig.
        saveDefaultConfig();

        if (!checkConfig()) {
            getLogger().severe("""
                        Outdated configuration detected.
                        Action required:
                         - Back up or rename config.yml
                         - Restart the server to generate a new config
                         - Merge your custom settings, then restart again
                        The plugin will now be disabled.
                    """);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        instance = this;
        this.profileCache = new ProfileCache();
        // The delay and period are in ticks: 36000 ticks at 20 per second is 30 minutes, both for
        // the first run and between runs.
        foliaLib.getScheduler().runTimerAsync(profileCache::cleanup, 6000 * 6, 6000 * 6);

        // Clears any shutdown flag or reload timestamp still held by this object.
        this.isServerShutdown.set(false);
        this.lastReloadDetectedTime = 0;
        this.backpackLogger = new BackpackLogger(this);
        backpackLogger.debug("Logs Started...");

        // Settings must be loaded before the items and Initialize are built, and before
        // REMOVE_INACTIVE_BACKPACKS is read below.
        Settings s = new Settings(this);
        s.load();
        random = new Random();

        // Any exception from item or Initialize setup disables the plugin rather than leaving it
        // half started.
        try {
            new BasicGuiItems(this);
            new BackpacksItems();
            new Initialize(this);
            
            if (Settings.REMOVE_INACTIVE_BACKPACKS) {
                startBackpackCleanupTask(Settings.REMOVE_INACTIVE_BACKPACKS_DAYS);
            }

            getLogger().info("Plugin initialized successfully.");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to initialize plugin", e);
            getServer().getPluginManager().disablePlugin(this);
            instance = null;
        }
    }

    /**
     * Counts missing entries out of eleven required sections and keys. Up to three missing is
     * tolerated. For example, four missing logs a warning and returns false, which disables the
     * plugin.
     */
    private boolean checkConfig() {
        int missingFields = 0;
        FileConfiguration config = this.getConfig();
        if (!config.isConfigurationSection("Gui.filling")) missingFields++;
        if (!config.isConfigurationSection("Gui.overfill")) missingFields++;
        if (!config.isConfigurationSection("Gui.page-next")) missingFields++;
        if (!config.isConfigurationSection("Gui.page-previous")) missingFields++;

        if (!config.isSet("play-song-when-item-moved-in-backpack")) missingFields++;
        if (!config.isSet("limit-backpack-per-inventory-amount")) missingFields++;
        if (!config.isSet("allow-bundles-in-backpacks")) missingFields++;
        if (!config.isSet("keep-backpacks-after-death")) missingFields++;

        if (!config.isConfigurationSection("Database.hikari-settings")) missingFields++;
        if (!config.isConfigurationSection("Database.mysql-settings")) missingFields++;
        if (!config.isConfigurationSection("Database.mysql-settings.performance")) missingFields++;

        if (missingFields > 3) {
            getLogger().warning("Found " + missingFields + " missing config fields");
        }
        return missingFields <= 3;
    }

    @Override
    public void onDisable() {
        getLogger().info("Starting plugin shutdown...");
        
        if (this.profileCache != null) {
            this.profileCache.clear();
        }

        this.isServerShutdown.set(true);

        // Backpacks are closed and saved while the database connection is still open, because the
        // database is disconnected later in this method.
        if (BackpackManager.getInstance() != null) {
            Utils.debugLogToConsole("Closing and saving all backpacks...");
            try {
                BackpackManager.getInstance().closeAllBackpacksSync();
                Utils.debugLogToConsole("All backpacks saved.");
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "Error closing backpacks", e);
            }
        }

        // Only warns when setDetectedReload(true) was called less than five seconds before this
        // disable.
        if (isReload()) {
            getLogger().severe("=========================================");
            getLogger().severe("WARNING: /reload detected!");
            getLogger().severe("/reload is NOT supported and may cause issues!");
            getLogger().severe("Use /restart or /stop instead!");
            getLogger().severe("Some data may not be saved properly!");
            getLogger().severe("=========================================");
            
            // Each online admin gets a chat warning. Any player viewing a backpack recipe screen
            // has it closed.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("backpackplus.admin")) {
                    p.sendMessage(Text.toComponent("<red><bold>[BackpackPlus] /reload detected! Some data may not be saved!"));
                }
                InventoryView view = p.getOpenInventory();
                if (view != null && view.getTopInventory().getHolder() instanceof BackpackRecipeViewInventoryHolder) {
                    p.closeInventory();
                }
            }
        }

        Utils.debugLogToConsole("Cancelling scheduled tasks...");

        // Each shutdown step has its own try block, so one failure does not skip the steps after
        // it.
        if (clearCacheTask != null) {
            try {
                clearCacheTask.cancel();
                Utils.debugLogToConsole("Cache cleanup task cancelled.");
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Error cancelling cache task", e);
            }
        }

        try {
            Cache.shutdown();
            Utils.debugLogToConsole("Cache shutdown completed.");
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Error shutting down cache", e);
        }

        if (DatabaseManager.getInstance() != null) {
            Utils.debugLogToConsole("Disconnecting database...");
            try {
                DatabaseManager.getInstance().disconnect();
                Utils.debugLogToConsole("Database disconnected successfully.");
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "Error disconnecting database", e);
            }
        }

        try {
            // Runs last, so any task left after the explicit cancels, including the profile cache
            // and backpack cleanup timers, is cancelled too.
            foliaLib.getScheduler().cancelAllTasks();
            Utils.debugLogToConsole("All FoliaLib tasks cancelled.");
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Error cancelling FoliaLib tasks", e);
        }

        getLogger().info("Plugin shutdown completed.");
    }

    /**
     * true stores the current time. false resets the timestamp to zero, which makes isReload
     * return false.
     */
    public void setDetectedReload(boolean value) {
        if (value) {
            this.lastReloadDetectedTime = System.currentTimeMillis();
            Utils.debugLogToConsole("Reload detection timestamp set: " + this.lastReloadDetectedTime);
        } else {
            this.lastReloadDetectedTime = 0;
        }
    }

    /**
     * Zwraca true jeśli wykryto /reload w ciągu ostatnich 5 sekund
     */
    public boolean isReload() {
        if (lastReloadDetectedTime == 0) {
            return false;
        }
        
        // For example, a timestamp set 3000 ms ago gives true, while one set 6000 ms ago gives
        // false.
        long timeSinceReload = System.currentTimeMillis() - lastReloadDetectedTime;

        return timeSinceReload < 5000;
    }

    public boolean isShuttingDown() {
        return this.isServerShutdown.get();
    }

    public void startBackpackCleanupTask(int days) {
        // At 20 ticks per second, 6000 ticks is 5 minutes, and 1728000 ticks per period is 24
        // hours.
        long initialDelayTicks = 20 * 60 * 5; // 5 minut
        long periodTicks = 20 * 60 * 60 * 24; // 1 dzień

        // Runs off the main thread. It asks the database to remove backpacks inactive for the
        // given number of days, then logs the count removed and the time taken in milliseconds.
        foliaLib.getScheduler().runTimerAsync(task -> {
            BackpackPlus.getInstance().getLogger().info("[BackpackCleanup] Starting cleanup task...");

            long start = System.currentTimeMillis();
            int removed = DatabaseManager.getInstance().getDatabase().removeOldBackpacks(days);
            long time = System.currentTimeMillis() - start;

            BackpackPlus.getInstance().getLogger().info("[BackpackCleanup] Finished. Removed " + removed + " backpacks in " + time + " ms.");
        }, initialDelayTicks, periodTicks);
    }
}
