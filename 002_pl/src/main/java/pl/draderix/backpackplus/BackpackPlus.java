/*
 * Plugin entry point. onEnable publishes the static instance first, then saves the default config,
 * builds a skull API whose cache entries expire 45 minutes after writing, and hands the rest of
 * setup to Initialize. onDisable marks the shutdown, then closes and saves loaded backpacks before
 * disconnecting the database and cancelling every task this plugin scheduled.
 */
package pl.draderix.backpackplus;

import dev.rollczi.liteskullapi.LiteSkullFactory;
import dev.rollczi.liteskullapi.SkullAPI;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Random;

import me.draderix.api.cache.Cache;
import me.draderix.api.gui.basic.BasicGuiItems;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.init.Initialize;
import pl.draderix.backpackplus.items.BackpacksItems;
import pl.draderix.backpackplus.utils.Utils;

public final class BackpackPlus extends JavaPlugin {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static BackpackPlus instance;
    private Random random;
    public BukkitTask clearCacheTask = null;
    private SkullAPI skullAPI;
    private boolean isServerShutdown;

    //<editor-fold defaultstate="collapsed" desc="LOADING">
    @Override
    public void onEnable() {
        // Set before anything else because other classes, including BackpackManager's static keys,
        // read getInstance during setup.
        instance = this;
        isServerShutdown = false;
        saveDefaultConfig();
        skullAPI = LiteSkullFactory.builder()
                .cacheExpireAfterWrite(Duration.ofMinutes(45L))
                .bukkitScheduler(this)
                .build();
        random = new Random();
        new BasicGuiItems(this);
        new BackpacksItems();
        new Initialize(this);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="DISABLING">
    @Override
    public void onDisable() {
        // Set first so that code running during shutdown can check isServerShutdown.
        isServerShutdown = true;

        Utils.debugLogToConsole("Starting plugin shutdown process...");

        skullAPI.shutdown();

        if (BackpackManager.getInstance() != null) {
            Utils.debugLogToConsole("Saving all backpacks to the database...");
            // Backpacks are saved while the database connection is still open; the disconnect
            // comes later.
            BackpackManager.getInstance().closeAllBackpacks();
            Utils.debugLogToConsole("All backpack saved.");
        }

        Cache.stopBackgroundCleanup();
        Utils.debugLogToConsole("Stopped background cache cleanup.");

        if (clearCacheTask != null) {
            clearCacheTask.cancel();
            Utils.debugLogToConsole("Cleared cache task canceled.");
        }

        DatabaseManager.getInstance().disconnect();
        Utils.debugLogToConsole("Database connection closed.");

        Utils.debugLogToConsole("Stopping all plugin skipped tasks...");
        // Cancels every remaining task owned by this plugin, including the repeating auto-save
        // timer.
        getServer().getScheduler().cancelTasks(this);
        Utils.debugLogToConsole("All plugin task canceled.");

        Utils.debugLogToConsole("Plugin shutdown completed.");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="GETTERS">
    public static BackpackPlus getInstance() {
        return instance;
    }

    public Random getRandom() {
        return random;
    }

    public SkullAPI getSkullAPI() {
        return skullAPI;
    }

    public boolean isServerShutdown() {
        return isServerShutdown;
    }
    //</editor-fold>
}
