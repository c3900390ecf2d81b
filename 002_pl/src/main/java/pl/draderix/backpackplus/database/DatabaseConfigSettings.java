/*
 * Loads database connection settings from the plugin configuration into public static fields,
 * saving each missing key with its default and comment, then logs how many keys were added.
 * Constructing an instance loads everything immediately and records it as the shared instance.
 */
package pl.draderix.backpackplus.database;

import me.draderix.utils.ConfigValues;

import org.bukkit.plugin.Plugin;

import pl.draderix.backpackplus.BackpackPlus;

public class DatabaseConfigSettings extends ConfigValues {

    /**
     * Holds the most recently constructed settings object; null until the constructor runs.
     */
    private static DatabaseConfigSettings instance;

    /*
     *   MySQL / SQLite Section
     */
    public static String DATABASE_TYPE = "SQLITE";
    /**
     * These values only apply until load runs, which overwrites each with the configured value or
     * the same default.
     */
    public static String DATABASE_HOST = "localhost";
    public static int DATABASE_PORT = 3306;
    public static String DATABASE_USERNAME = "root";
    public static String DATABASE_PASSWORD = "";
    public static String DATABASE_NAME = "backpacks";

    public DatabaseConfigSettings(Plugin plugin) {
        super(plugin);
        // Assigned before load, so the instance is reachable while loading.
        instance = this;
        load();
    }

    private void load() {
        // Database Section
        DATABASE_TYPE = getAndSaveIfNotExists("Database.type", "SQLITE", new String[]{"Possible use: MySQL | SQLite"});
        DATABASE_HOST = getAndSaveIfNotExists("Database.host", "localhost", new String[]{"Host to your database if you are using MYSQL"});
        DATABASE_PORT = getAndSaveIfNotExists("Database.port", 3306, "Port to your database if you are using MYSQL");
        DATABASE_USERNAME = getAndSaveIfNotExists("Database.username", "root", new String[]{"User name (login) for your database if you are using MYSQL"});
        DATABASE_PASSWORD = getAndSaveIfNotExists("Database.password", "", new String[]{"Your database password if you are using MYSQL"});
        DATABASE_NAME = getAndSaveIfNotExists("Database.database", "backpacks", new String[]{"Database name if you are using MYSQL"});

        // Zero means every key already existed; otherwise the count is how many defaults were
        // written.
        if(getMissingFields() == 0) {
            BackpackPlus.getInstance().getLogger().info("[Database] Configuration loaded successfully. No missing fields detected.");
        } else {
            BackpackPlus.getInstance().getLogger().info("[Database] Configuration loaded. " + getMissingFields() + " missing fields have been added to the configuration.");
        }
    }

    /**
     * Returns null before any construction; constructing again replaces the earlier instance.
     */
    public static DatabaseConfigSettings getInstance() {
        return instance;
    }
}
