/*
 * Loads the plugin's database configuration once, on construction, by reading each key through the
 * inherited getAndSaveIfNotExists and storing the result in static fields. Once every key is read,
 * the values are bundled into MySQL, PostgreSQL and HikariCP settings objects, which are kept in
 * protected statics for other code to read. The constructor stores the instance before loading, so
 * getInstance already returns this object while loading runs. When keys are missing, the config is
 * saved once and the console reports the count.
 */
package pl.draderix.backpackplus.database;

import me.draderix.api.config.ConfigValues;

import org.bukkit.plugin.java.JavaPlugin;

import pl.draderix.backpackplus.database.mysql.MySQLSettings;
import pl.draderix.backpackplus.database.postgresql.PostgreSQLSettings;
import pl.draderix.backpackplus.utils.BukkitConsole;

/**
 * Reads the database section of the config into static fields. MYSQL_SETTINGS, POSTGRESQL_SETTINGS
 * and HIKARI_SETTINGS stay null until this class is constructed.
 */
public class DatabaseConfigSettings extends ConfigValues {
    /**
     * Holds the most recently constructed instance; building a second one replaces it and reloads
     * all statics.
     */
    private static DatabaseConfigSettings instance;

    /**
     * Shared across the package and subclasses; each construction overwrites these with newly
     * built objects.
     */
    protected static MySQLSettings MYSQL_SETTINGS;
    protected static PostgreSQLSettings POSTGRESQL_SETTINGS;
    protected static HikariSettings HIKARI_SETTINGS;

    /**
     * These initial values double as the defaults written to the config when a key is missing.
     */
    public static String DATABASE_TYPE = "SQLITE";
    /**
     * The same host, credentials and database name are later passed to both the MySQL and
     * PostgreSQL settings.
     */
    protected static String DATABASE_HOST = "localhost", DATABASE_USERNAME = "root", DATABASE_PASSWORD = "", DATABASE_NAME = "backpacks";
    /**
     * A single port field serves both database types, so its default applies to PostgreSQL as
     * well.
     */
    protected static int DATABASE_PORT = 3306;

    /**
     * Together, use-ssl and check-server-certificate pick the SSL mode built at the end of load().
     */
    protected static boolean MYSQL_CHECK_SERVER_CERTIFICATE = true, MYSQL_ALLOW_PUBLIC_KEY_RETRIEVAL = true, MYSQL_USE_SSL = true;
    /**
     * These are only carried into MySQLSettings; nothing in this class acts on them beyond passing
     * them on.
     */
    protected static boolean MYSQL_PERFORMANCE_ENABLED = true, MYSQL_CACHE_PREP_STMTS = true, MYSQL_USE_SERVER_PREP_STMTS = true,
            MYSQL_USE_LOCAL_SESSION_STATE = true, MYSQL_REWRITE_BATCHED_STATEMENTS = true, MYSQL_CACHE_RESULT_SET_METADATA = true,
            MYSQL_CACHE_SERVER_CONFIGURATION = true, MYSQL_ELIDE_SET_AUTO_COMMITS = true, MYSQL_MAINTAIN_TIME_STATS = false;
    /**
     * Read back as ints from the performance section of the config.
     */
    protected static int MYSQL_PREP_STMT_CACHE_SIZE = 250, MYSQL_PREP_STMT_CACHE_SQL_LIMIT = 2048;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private static int hikariCPMaxLifetimeMs = 30 * 60 * 1000; // 30 min
    /**
     * The pool size, minimum idle and leak threshold are written to the config as shown when their
     * keys are absent.
     */
    private static int hikariCPMaxPoolSize = 20;
    private static int hikariCPMinIdle = 2;
    private static int hikariCPLeakDetectionThresholdMs = 2000;
    /**
     * 10 * 60 * 1000 = 600,000 ms.
     */
    private static int hikariCPIdleTimeoutMs = 10 * 60 * 1000; // 10 min

    /**
     * The plugin is handed to ConfigValues, which supplies the config access used by load().
     */
    public DatabaseConfigSettings(JavaPlugin plugin) {
        super(plugin);
        // Set before load() so that anything reached during loading can already use getInstance().
        instance = this;

        load();
    }

    /**
     * Applies to the whole method, so warnings from every getAndSaveIfNotExists call are silenced.
     */
    @SuppressWarnings({"deprecation", "unchecked", "all"})
    private void load() {
        // The type is stored exactly as written in the config, with no case normalization, so code
        // that reads it must allow for spellings such as "MySQL" or "SQLITE".
        DATABASE_TYPE = getAndSaveIfNotExists("Database.type", "SQLITE", "Possible use: MySQL | SQLite");
        DATABASE_HOST = getAndSaveIfNotExists("Database.host", "localhost", "Host to your database if you are using MYSQL");
        // The int overload is chosen here because the default 3306 is an int, which makes the
        // returned value an int as well.
        DATABASE_PORT = getAndSaveIfNotExists("Database.port", 3306, "Port to your database if you are using MYSQL");
        DATABASE_USERNAME = getAndSaveIfNotExists("Database.username", "root", "User name (login) for your database if you are using MYSQL");
        DATABASE_PASSWORD = getAndSaveIfNotExists("Database.password", "", "Your database password if you are using MYSQL");
        DATABASE_NAME = getAndSaveIfNotExists("Database.database", "backpacks", "Database name if you are using MYSQL");

        // MySQL settings
        MYSQL_CHECK_SERVER_CERTIFICATE = getAndSaveIfNotExists("Database.mysql-settings.check-server-certificate", MYSQL_CHECK_SERVER_CERTIFICATE, "Verification of server's certificate."
                , "We would not recommend to set this option to false."
                , "Set this option to false at your own risk if and only if you know what you're doing");
        // The current field value is passed as the default, so the initializers above are what get
        // written for missing keys.
        MYSQL_ALLOW_PUBLIC_KEY_RETRIEVAL = getAndSaveIfNotExists("Database.mysql-settings.allow-public-key-retrieval", MYSQL_ALLOW_PUBLIC_KEY_RETRIEVAL
                , "Authorize client to retrieve RSA server public key.", "Advanced option, ignore if you don't know what it means.");
        MYSQL_USE_SSL = getAndSaveIfNotExists("Database.mysql-settings.use-ssl", MYSQL_USE_SSL, "Connect to MySQL database over SSL");
        // The trailing dot lets each key below be built by appending its own name, for example
        // "Database.mysql-settings.performance.enabled".
        final String performance = "Database.mysql-settings.performance.";
        // The enabled flag goes to MySQLSettings alongside every individual performance flag; none
        // of them is filtered out here.
        MYSQL_PERFORMANCE_ENABLED = getAndSaveIfNotExists(performance + "enabled", MYSQL_PERFORMANCE_ENABLED, "MySQL Connector/J performance properties below are sent only when enabled");
        MYSQL_CACHE_PREP_STMTS = getAndSaveIfNotExists(performance + "cache-prep-stmts", MYSQL_CACHE_PREP_STMTS);
        MYSQL_PREP_STMT_CACHE_SIZE = getAndSaveIfNotExists(performance + "prep-stmt-cache-size", MYSQL_PREP_STMT_CACHE_SIZE);
        MYSQL_PREP_STMT_CACHE_SQL_LIMIT = getAndSaveIfNotExists(performance + "prep-stmt-cache-sql-limit", MYSQL_PREP_STMT_CACHE_SQL_LIMIT);
        MYSQL_USE_SERVER_PREP_STMTS = getAndSaveIfNotExists(performance + "use-server-prep-stmts", MYSQL_USE_SERVER_PREP_STMTS);
        MYSQL_USE_LOCAL_SESSION_STATE = getAndSaveIfNotExists(performance + "use-local-session-state", MYSQL_USE_LOCAL_SESSION_STATE);
        MYSQL_REWRITE_BATCHED_STATEMENTS = getAndSaveIfNotExists(performance + "rewrite-batched-statements", MYSQL_REWRITE_BATCHED_STATEMENTS);
        MYSQL_CACHE_RESULT_SET_METADATA = getAndSaveIfNotExists(performance + "cache-result-set-metadata", MYSQL_CACHE_RESULT_SET_METADATA);
        MYSQL_CACHE_SERVER_CONFIGURATION = getAndSaveIfNotExists(performance + "cache-server-configuration", MYSQL_CACHE_SERVER_CONFIGURATION);
        MYSQL_ELIDE_SET_AUTO_COMMITS = getAndSaveIfNotExists(performance + "elide-set-auto-commits", MYSQL_ELIDE_SET_AUTO_COMMITS);
        MYSQL_MAINTAIN_TIME_STATS = getAndSaveIfNotExists(performance + "maintain-time-stats", MYSQL_MAINTAIN_TIME_STATS);

        // HikariCP settings
        setComments("Database.hikari-settings", "HikariCP settings for MySQL");
        // A missing key is written with the initializer value, here 1,800,000 ms.
        hikariCPMaxLifetimeMs = getAndSaveIfNotExists("Database.hikari-settings.max-lifetime-ms", hikariCPMaxLifetimeMs, "The maximum connection lifetime in milliseconds");
        hikariCPMaxPoolSize = getAndSaveIfNotExists("Database.hikari-settings.max-pool-size", hikariCPMaxPoolSize, "The maximum number of connections in the pool");
        // The saved comments tell users that -1 switches off min-idle, idle-timeout and leak
        // detection.
        hikariCPMinIdle = getAndSaveIfNotExists("Database.hikari-settings.min-idle", hikariCPMinIdle, "The minimum number of idle connections in the pool to maintain, set to -1 to ignore");
        // The -1 values are passed on unchanged; this class does not check the range of any Hikari
        // value.
        hikariCPIdleTimeoutMs = getAndSaveIfNotExists("Database.hikari-settings.idle-timeout-ms", hikariCPIdleTimeoutMs, "The idle timeout in millisecond, set to -1 to ignore");
        hikariCPLeakDetectionThresholdMs = getAndSaveIfNotExists("Database.hikari-settings.leak-detection-threshold-ms", hikariCPLeakDetectionThresholdMs, "The connection leak detection threshold in milliseconds, set to -1 to ignore");

        // Built only after every key has been read, so the objects hold the loaded values rather
        // than the initial defaults.
        // No SSL disables it; SSL with the certificate check verifies the server's CA, without it
        // SSL is only required.
        MySQLSettings.SSL_MODE sslMode = !MYSQL_USE_SSL ? MySQLSettings.SSL_MODE.DISABLED
                : MYSQL_CHECK_SERVER_CERTIFICATE ? MySQLSettings.SSL_MODE.VERIFY_CA : MySQLSettings.SSL_MODE.REQUIRED;
        // The arguments are positional and several booleans sit next to each other, so reordering
        // them would still compile but would mix up the settings.
        MYSQL_SETTINGS = new MySQLSettings(DATABASE_HOST, DATABASE_PORT, DATABASE_USERNAME, DATABASE_PASSWORD, DATABASE_NAME, sslMode, MYSQL_ALLOW_PUBLIC_KEY_RETRIEVAL,
                MYSQL_PERFORMANCE_ENABLED, MYSQL_CACHE_PREP_STMTS, MYSQL_PREP_STMT_CACHE_SIZE, MYSQL_PREP_STMT_CACHE_SQL_LIMIT, MYSQL_USE_SERVER_PREP_STMTS,
                MYSQL_USE_LOCAL_SESSION_STATE, MYSQL_REWRITE_BATCHED_STATEMENTS, MYSQL_CACHE_RESULT_SET_METADATA, MYSQL_CACHE_SERVER_CONFIGURATION,
                MYSQL_ELIDE_SET_AUTO_COMMITS, MYSQL_MAINTAIN_TIME_STATS);
        // PostgreSQL receives only the connection fields; none of the mysql-settings keys reach
        // it.
        POSTGRESQL_SETTINGS = new PostgreSQLSettings(DATABASE_HOST, DATABASE_PORT, DATABASE_USERNAME, DATABASE_PASSWORD, DATABASE_NAME);
        // The four timeouts are not in the config and keep the defaults HikariSettings declares.
        HIKARI_SETTINGS = new HikariSettings(hikariCPMaxLifetimeMs, hikariCPMaxPoolSize, hikariCPMinIdle, hikariCPLeakDetectionThresholdMs, hikariCPIdleTimeoutMs,
                30000, 5000, 10000, 120000L);

        // The file is written back only when keys were missing, so the defaults end up in it. A
        // complete config is left untouched.
        if (getMissingFields() == 0) {
            // A zero count means every key was already in the file, so nothing needs to be saved.
            BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Database§8] §2Configuration loaded successfully. No missing fields detected.");
        } else {
            // Persists the keys that getAndSaveIfNotExists added for the missing entries.
            save();
            BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Database§8] §2Configuration loaded. §c" + getMissingFields() + " §2missing fields have been added to the configuration.");
        }
    }

    /**
     * Returns null until the constructor has run.
     */
    public static DatabaseConfigSettings getInstance() {
        return instance;
    }
}
