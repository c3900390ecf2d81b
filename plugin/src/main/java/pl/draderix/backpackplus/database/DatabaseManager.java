/*
 * Holds the plugin's one active database backend and opens it on request. Building a manager also
 * makes it the static instance; a caller then runs one of the three connect methods, which
 * replaces the stored database and type, connects, and reports success as a boolean. MySQL and
 * PostgreSQL read their settings from DatabaseConfigSettings and are given the same HikariSettings
 * object, while SQLite needs only a file path. Most failure paths disable the plugin through its
 * loader so that no items are written while storage is unavailable, and disconnect closes
 * whichever backend was created last.
 */
package pl.draderix.backpackplus.database;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

import org.bukkit.plugin.Plugin;

import pl.draderix.backpackplus.database.enums.DatabaseType;
import pl.draderix.backpackplus.database.mysql.MySQL;
import pl.draderix.backpackplus.database.mysql.MySQLSettings;
import pl.draderix.backpackplus.database.postgresql.PostgreSQL;
import pl.draderix.backpackplus.database.postgresql.PostgreSQLSettings;
import pl.draderix.backpackplus.database.sqlite.SQLite;
import pl.draderix.backpackplus.utils.BukkitConsole;

public final class DatabaseManager {

    /**
     * Set by the constructor, so it points at the most recently built manager; it is null until
     * one is constructed.
     */
    @Getter
    private static DatabaseManager instance;

    private final Plugin plugin;
    private final Logger logger;

    @Getter
    private Database database;
    @Getter
    private DatabaseType type;

    public DatabaseManager(final Plugin plugin, final DatabaseType type) {
        instance = this;
        this.plugin = plugin;
        // Only a starting value: each connect method overwrites it with the backend it actually
        // creates.
        this.type = type;
        this.logger = plugin.getLogger();
    }

    public boolean connectMySQL() {
        MySQLSettings settings = DatabaseConfigSettings.MYSQL_SETTINGS;
        HikariSettings hikariSettings = DatabaseConfigSettings.HIKARI_SETTINGS;

        // A host holding a colon, such as localhost:3306, is refused because the port comes from a
        // separate setting; the plugin is disabled before any backend is made, so database and
        // type keep their earlier values.
        if (settings.getHost().contains(":")) {
            BukkitConsole.getInstance().sendMessage("\u00a78[\u00a7eBackpackPlus\u00a78]\u00a77 \u00a78[\u00a76Database\u00a78] \u00a7cInvalid host\u00a78: \u00a7f" + settings.getHost() + " \u00a7cPlugin will be disabled to prevent loss of items");
            plugin.getPluginLoader().disablePlugin(plugin);
            return false;
        }

        if (settings.getDatabase().isEmpty()) {
            BukkitConsole.getInstance().sendMessage("\u00a78[\u00a7eBackpackPlus\u00a78]\u00a77 \u00a78[\u00a76Database\u00a78] \u00a7cDatabase name not specified. \u00a7cPlugin will be disabled to prevent loss of items");
            plugin.getPluginLoader().disablePlugin(plugin);
            return false;
        }

        // Database and type are replaced before connecting, so after a failed attempt the getters
        // return this unconnected backend rather than null or the previous one.
        this.database = new MySQL(settings, hikariSettings);
        this.type = DatabaseType.MYSQL;

        try {
            database.connect();
            // A connect that throws nothing but leaves the backend unconnected returns false here
            // with no message and without disabling the plugin, so the caller has to act on the
            // result.
            if (!database.isConnected()) {
                return false;
            }
            BukkitConsole.getInstance().sendMessage("\u00a78[\u00a7eBackpackPlus\u00a78]\u00a77 \u00a78[\u00a76Database\u00a78] \u00a72MySQL Successfully connected to database");
            return true;
        } catch (SQLException ex) {
            BukkitConsole.getInstance().sendMessage("\u00a78[\u00a7eBackpackPlus\u00a78]\u00a77 \u00a78[\u00a76Database\u00a78] \u00a7cMySQL Failed to connect to database. \u00a7cPlugin will be disabled to prevent loss of items");
            logger.log(Level.SEVERE, "Failed to connect to the database: ", ex);
            plugin.getPluginLoader().disablePlugin(plugin);
            return false;
        }
    }

    /**
     * Same checks in the same order as connectMySQL, but with the PostgreSQL settings and backend;
     * the Hikari settings object is the same one the MySQL path receives.
     */
    public boolean connectPostgreSQL() {
        PostgreSQLSettings settings = DatabaseConfigSettings.POSTGRESQL_SETTINGS;
        HikariSettings hikariSettings = DatabaseConfigSettings.HIKARI_SETTINGS;

        if (settings.getHost().contains(":")) {
            BukkitConsole.getInstance().sendMessage("\u00a78[\u00a7eBackpackPlus\u00a78]\u00a77 \u00a78[\u00a76Database\u00a78] \u00a7cInvalid host\u00a78: \u00a7f" + settings.getHost() + " \u00a7cPlugin will be disabled to prevent loss of items");
            plugin.getPluginLoader().disablePlugin(plugin);
            return false;
        }

        if (settings.getDatabase().isEmpty()) {
            BukkitConsole.getInstance().sendMessage("\u00a78[\u00a7eBackpackPlus\u00a78]\u00a77 \u00a78[\u00a76Database\u00a78] \u00a7cDatabase name not specified. \u00a7cPlugin will be disabled to prevent loss of items");
            plugin.getPluginLoader().disablePlugin(plugin);
            return false;
        }

        this.database = new PostgreSQL(settings, hikariSettings);
        this.type = DatabaseType.POSTGRESQL;

        try {
            database.connect();
            if (!database.isConnected()) {
                return false;
            }
            BukkitConsole.getInstance().sendMessage("\u00a78[\u00a7eBackpackPlus\u00a78]\u00a77 \u00a78[\u00a76Database\u00a78] \u00a72PostgreSQL Successfully connected to database");
            return true;
        } catch (SQLException ex) {
            BukkitConsole.getInstance().sendMessage("\u00a78[\u00a7eBackpackPlus\u00a78]\u00a77 \u00a78[\u00a76Database\u00a78] \u00a7cPostgreSQL Failed to connect to database. \u00a7cPlugin will be disabled to prevent loss of items");
            logger.log(Level.SEVERE, "Failed to connect to the database: ", ex);
            plugin.getPluginLoader().disablePlugin(plugin);
            return false;
        }
    }

    /**
     * No host or name checks; the path goes straight to the backend. Here an unconnected result
     * disables the plugin, while an SQLException is only logged and returns false with the plugin
     * left enabled.
     */
    public boolean connectSQLite(final String FILE_ADDRESS) {
        this.database = new SQLite(FILE_ADDRESS);
        this.type = DatabaseType.SQLITE;

        try {
            database.connect();

            if (!database.isConnected()) {
                BukkitConsole.getInstance().sendMessage("\u00a78[\u00a7eBackpackPlus\u00a78]\u00a77 \u00a78[\u00a76Database\u00a78] \u00a7cSQLite Failed to connect to database. \u00a7cPlugin will be disabled to prevent loss of items");
                plugin.getPluginLoader().disablePlugin(plugin);
                return false;
            }

            BukkitConsole.getInstance().sendMessage("\u00a78[\u00a7eBackpackPlus\u00a78]\u00a77 \u00a78[\u00a76Database\u00a78] \u00a72SQLite Successfully connected to database");
            return true;
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Failed to connect to the database: ", ex);
            return false;
        }
    }

    public void disconnect() {
        // Null until a connect method has run, so a call before any connect does nothing.
        if (database != null) {
            database.disconnect();
        }
    }
}
