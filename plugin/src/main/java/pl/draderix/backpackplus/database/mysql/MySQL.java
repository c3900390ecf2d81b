/*
 * Stores backpacks, player names and death-item entries in MySQL, with every query running on a
 * connection borrowed from a HikariCP pool. connect must run before anything else: it builds the
 * pool settings from the two settings objects and creates the data source that all other methods
 * draw connections from. createTables and the migration and add-column methods shape the schema,
 * and most other methods run a single statement, logging SQL errors and returning an empty, false,
 * 0 or -1 result instead of throwing. Batch saves, the tier migration and the death-item take run
 * inside explicit transactions on a single connection. disconnect closes the pool and shuts down
 * the executor that loadPlayerNames runs on.
 */
package pl.draderix.backpackplus.database.mysql;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import me.draderix.api.logger.BackpackLogger;

import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.database.BackpackDb;
import pl.draderix.backpackplus.database.Database;
import pl.draderix.backpackplus.database.HikariSettings;
import pl.draderix.backpackplus.database.UpdateResult;
import pl.draderix.backpackplus.database.enums.DatabaseType;
import pl.draderix.backpackplus.utils.BukkitConsole;
import pl.draderix.backpackplus.utils.Utils;

/**
 * The public methods each borrow their own pool connection and close it in try-with-resources, so
 * no connection is kept between calls.
 */
public class MySQL extends Database {

    /**
     * Supplies host, port, database name, credentials, SSL mode and the driver property switches.
     * The database name is also used as the schema filter in indexExists.
     */
    private final MySQLSettings settings;
    /**
     * Supplies pool timeouts and sizes, and the executor that loadPlayerNames runs on and
     * disconnect shuts down.
     */
    private final HikariSettings hikariSettings;
    /**
     * Stays null until connect succeeds; every method that borrows a connection depends on it
     * having been set.
     */
    private HikariDataSource dataSource;

    /**
     * Receives most query errors and the debug output.
     */
    private final BackpackLogger logger;
    /**
     * Receives the lifecycle messages and the bulk-save results.
     */
    private final Logger pluginLogger;

    /**
     * Both loggers are read from BackpackPlus.getInstance(), so the plugin instance must already
     * exist when this is constructed. Construction does not connect; connect does that.
     */
    public MySQL(MySQLSettings settings, HikariSettings hikariSettings) {
        super(DatabaseType.MYSQL);
        this.settings = settings;
        this.hikariSettings = hikariSettings;

        logger = BackpackPlus.getInstance().getBackpackLogger();
        pluginLogger = BackpackPlus.getInstance().getLogger();
    }

    @NotNull
    private HikariConfig getHikariConfig() {
        HikariConfig config = new HikariConfig();

        // Basic config
        config.setPoolName(BackpackPlus.getInstance().getName() + "MySQLPool");

        // Build JDBC URL with SSL/TLS configuration
        String base = "jdbc:mysql://" + settings.getHost() + ":" + settings.getPort() + "/" + settings.getDatabase();

        // SSL/TLS configuration
        String jdbcUrl = base + "?sslMode=" + settings.getSslMode().name();

        config.setJdbcUrl(jdbcUrl);
        config.setUsername(settings.getUsername());
        config.setPassword(settings.getPassword());

        // Connection timeouts
        config.setConnectionTimeout(hikariSettings.getConnectionTimeoutMs());
        config.setValidationTimeout(hikariSettings.getValidationTimeoutMs());
        // The fail timeout decides how connect behaves when the server cannot be reached, as the
        // comment in connect explains.
        config.setInitializationFailTimeout(hikariSettings.getInitializationFailTimeoutMs());

        // Pool sizing
        config.setMaximumPoolSize(hikariSettings.getHikariCPMaxPoolSize());
        // maxLifetime has to be set here before the keepalive step below, because that step reads
        // it back from the config.
        config.setMaxLifetime(hikariSettings.getHikariCPMaxLifetimeMs());

        // Optional timeouts
        if (hikariSettings.getHikariCPMinIdle() != -1) {
            // In these three settings -1 means not configured. Each one is applied only when it
            // holds another value, so in the -1 case the HikariCP default stays in effect.
            config.setMinimumIdle(hikariSettings.getHikariCPMinIdle());
        }
        if (hikariSettings.getHikariCPIdleTimeoutMs() != -1) {
            config.setIdleTimeout(hikariSettings.getHikariCPIdleTimeoutMs());
        }
        if (hikariSettings.getHikariCPLeakDetectionThresholdMs() != -1) {
            config.setLeakDetectionThreshold(hikariSettings.getHikariCPLeakDetectionThresholdMs());
        }

        // Keepalive: must be < maxLifetime to be effective and protect against NATs/firewalls
        long keepalive = 120_000L;
        // With the 120-second default and maxLifetime at 1,800,000 ms nothing changes. With
        // maxLifetime at 100,000 the keepalive becomes max(30,000, 40,000) = 40,000, and with
        // 60,000 it becomes 30,000. A maxLifetime of 0 skips the adjustment, so 120,000 is kept.
        if (keepalive >= config.getMaxLifetime() && config.getMaxLifetime() > 0) {
            keepalive = Math.max(30_000L, config.getMaxLifetime() - 60_000L);
        }
        config.setKeepaliveTime(keepalive);

        return config;
    }

    @Override
    public void connect() throws SQLException {
        // Every driver property has to be added to the config before the data source is built from
        // it at the end of this method.
        HikariConfig config = getHikariConfig();

        // Add advanced MySQL-specific properties to improve connectivity / performance
        if (settings.isAllowPublicKeyRetrieval()) {
            // Added only when enabled. When disabled the property is not set at all, so the
            // driver's own default applies.
            config.addDataSourceProperty("allowPublicKeyRetrieval", "true");
        }

        // Additional performance & safety properties
        if (settings.isEnablePerformanceOptimizations()) {
            // The two cache size properties are sent only together with cachePrepStmts, and only
            // when the performance switch is on.
            if (settings.isCachePrepStmts()) {
                config.addDataSourceProperty("cachePrepStmts", "true");
                config.addDataSourceProperty("prepStmtCacheSize", String.valueOf(settings.getPrepStmtCacheSize()));
                config.addDataSourceProperty("prepStmtCacheSqlLimit", String.valueOf(settings.getPrepStmtCacheSqlLimit()));
            }
            if (settings.isUseServerPrepStmts()) {
                config.addDataSourceProperty("useServerPrepStmts", "true");
            }
            if (settings.isUseLocalSessionState()) {
                config.addDataSourceProperty("useLocalSessionState", "true");
            }
            if (settings.isRewriteBatchedStatements()) {
                config.addDataSourceProperty("rewriteBatchedStatements", "true");
            }
            if (settings.isCacheResultSetMetadata()) {
                config.addDataSourceProperty("cacheResultSetMetadata", "true");
            }
            if (settings.isCacheServerConfiguration()) {
                config.addDataSourceProperty("cacheServerConfiguration", "true");
            }
            if (settings.isElideSetAutoCommits()) {
                config.addDataSourceProperty("elideSetAutoCommits", "true");
            }
            // Only the false value is sent; otherwise the driver's own default applies.
            if (!settings.isMaintainTimeStats()) {
                config.addDataSourceProperty("maintainTimeStats", "false");
            }
        }

        // Creating the data source starts the pool. With a positive initializationFailTimeout it
        // throws when no connection can be made within that time.
        dataSource = new HikariDataSource(config);
    }

    @Override
    public void disconnect() {
        // The order matters: stats are read while the pool is still open, the pool is closed next,
        // and the executor is shut down last.
        pluginLogger.info("Starting MySQL disconnect...");

        // Log pool statistics before closing
        if (dataSource != null && !dataSource.isClosed()) {
            try {
                // Any error while reading stats is dropped so that it cannot stop the pool from
                // closing.
                pluginLogger.info(getPoolStats());
            } catch (Exception ignored) {}
        }

        // Close data source
        if (dataSource != null && !dataSource.isClosed()) {
            try {
                // The null and isClosed checks let disconnect run when connect never succeeded, or
                // run a second time, without failing.
                dataSource.close();
                pluginLogger.info("MySQL HikariCP pool closed successfully");
            } catch (Exception e) {
                pluginLogger.log(Level.WARNING, "Error closing HikariCP pool", e);
            }
        }

        // Shutdown executor service
        hikariSettings.getDbExecutor().shutdown();

        pluginLogger.info("MySQL successfully disconnected");
    }

    /**
     * The pool's active, idle and total connections, as logged on disconnect and shown by
     * /backpack mysql pool stats.
     */
    public String getPoolStats() {
        // Reads the counts from the running pool's MXBean, so connect must have succeeded first.
        HikariPoolMXBean poolBean = dataSource.getHikariPoolMXBean();
        return "HikariCP stats - Active: " + poolBean.getActiveConnections() + ", Idle: " + poolBean.getIdleConnections() + ", Total: " + poolBean.getTotalConnections();
    }

    @Override
    public boolean isConnected() {
        // Borrows a pooled connection and validates it with a 5-second timeout. Any SQLException
        // is reported as false instead of being thrown.
        try (Connection connection = dataSource.getConnection()) {
            // The timeout is in seconds. Closing the connection afterwards returns it to the pool
            // instead of closing the physical link.
            return connection.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Hands out a pooled connection. The caller must close it, or it stays checked out and the
        // pool can run dry.
        return dataSource.getConnection();
    }

    @Override
    public boolean execute(String query, Object... params) throws SQLException {
        // Try-with-resources for proper connection/statement cleanup
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(query)) {
            // The params fill the statement's placeholders. Callers in this class pass none for
            // the DDL and cleanup statements.
            setParameters(statement, params);
            // In JDBC this returns true only when the statement produced a ResultSet, so DDL,
            // DELETE and ALTER statements return false and callers here ignore the value.
            return statement.execute();
        }
    }

    @Override
    public void createTables() throws SQLException {
        // MySQL-style table creation
        String backpacksSQL = "CREATE TABLE IF NOT EXISTS backpacks (" + "id INT PRIMARY KEY AUTO_INCREMENT, " + "backpackUUID VARCHAR(36), " + "backpackOwnerUUID VARCHAR(36), " + "content JSON, " + "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " + "last_player_uuid VARCHAR(36)," + "is_open TINYINT(1) DEFAULT 0," + "tier INT DEFAULT 0" + ")";

        // backpacks has no unique constraint on backpackUUID, so the lookups by that column can
        // match more than one row. New rows get tier 0 and is_open 0 from the column defaults.
        String playersSQL = "CREATE TABLE IF NOT EXISTS players (" + "id INT PRIMARY KEY AUTO_INCREMENT, " + "playerName VARCHAR(32), " + "playerUniqueId VARCHAR(36) UNIQUE" + ")";

        // One row is written per stored death-item entry, and several rows per player are allowed.
        String deathsItemsSQL = "CREATE TABLE IF NOT EXISTS deaths_items (" + "id INT PRIMARY KEY AUTO_INCREMENT, " + "playerUniqueId VARCHAR(36), " + "content JSON" + ")";

        // The tables are created first because the duplicate cleanup and every index below depend
        // on them existing.
        execute(backpacksSQL);
        execute(playersSQL);
        execute(deathsItemsSQL);

        // Deletes every players row whose playerUniqueId also appears with a lower id, keeping the
        // oldest row per player. This must run before the unique index on line 223, which cannot
        // be built while duplicates remain. CREATE TABLE IF NOT EXISTS leaves an existing players
        // table unchanged, so it may not have the UNIQUE column yet.
        execute("DELETE p1 FROM players p1 " + "INNER JOIN players p2 " + "WHERE p1.id > p2.id AND p1.playerUniqueId = p2.playerUniqueId");

        // Each index is checked by name and created only when it is missing, so this step can run
        // on every startup. A failure is logged and the next index is still tried.
        createIndexIfNotExists("backpacks", "idx_backpackOwnerUUID", "backpackOwnerUUID");
        createIndexIfNotExists("backpacks", "idx_backpackUUID", "backpackUUID");
        createIndexIfNotExists("backpacks", "idx_last_updated", "last_updated");
        createUniqueIndexIfNotExists("players", "idx_playerUniqueId_unique", "playerUniqueId");
        createIndexIfNotExists("players", "idx_playerName", "playerName");
        createIndexIfNotExists("deaths_items", "idx_deaths_items_playerUniqueId", "playerUniqueId");

        // This message is sent even when an index failed, because index errors are logged rather
        // than thrown.
        BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Database§8] §8[§6MySQL§8] §2Tables and indexes created successfully.");
    }

    /**
     * The names are inserted into the SQL text unquoted, so only fixed identifiers may be passed.
     * Errors are logged, not thrown, so table setup continues past a failed index.
     */
    @Override
    protected void createIndexIfNotExists(String tableName, String indexName, String columnName) {
        try {
            // indexExists also returns false when its lookup fails. In that case creation is
            // attempted, and any error it raises is logged here.
            if (!indexExists(tableName, indexName)) {
                // For example, ("backpacks", "idx_backpackUUID", "backpackUUID") becomes "CREATE
                // INDEX idx_backpackUUID ON backpacks(backpackUUID)".
                String query = String.format("CREATE INDEX %s ON %s(%s)", indexName, tableName, columnName);
                try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
                    stmt.execute(query);
                }
            }
        } catch (SQLException e) {
            logger.severe("[Database] [MySQL] Error creating index: " + e.getMessage());
        }
    }

    /**
     * Same as createIndexIfNotExists, but with a UNIQUE index. This fails if duplicate values
     * remain in the column.
     */
    protected void createUniqueIndexIfNotExists(String tableName, String indexName, String columnName) {
        try {
            // The existence check makes reruns harmless. A create that fails on duplicates is
            // logged and leaves the column without the unique index.
            if (!indexExists(tableName, indexName)) {
                String query = String.format("CREATE UNIQUE INDEX %s ON %s(%s)", indexName, tableName, columnName);
                try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
                    stmt.execute(query);
                }
            }
        } catch (SQLException e) {
            logger.severe("[Database] [MySQL] Error creating UNIQUE index: " + e.getMessage());
        }
    }

    @Override
    protected boolean indexExists(String tableName, String indexName) {
        // STATISTICS has one row per indexed column, so any count above zero means an index with
        // this name exists on the table.
        String query = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.STATISTICS " + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND INDEX_NAME = ?";

        try (Connection connection = getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                // Filtering by the configured schema keeps a table with the same name in another
                // database on the server from counting.
                stmt.setString(1, settings.getDatabase());
                stmt.setString(2, tableName);
                stmt.setString(3, indexName);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1) > 0;
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "[Database] [MySQL] Error checking index existence: " + e.getMessage());
        }
        // Reached both when the count is zero and after a logged lookup error, so the two cases
        // look the same to the caller.
        return false;
    }

    @Override
    public boolean migrateAddTierColumn() throws SQLException {
        // Returns false when the column already exists, so callers can tell whether a migration
        // ran.
        if(columnExists("backpacks", "tier")) return false;
        // DEFAULT 0 fills every existing row with 0, which is the state that migrateBackpackTiers
        // selects and fills from the JSON.
        execute("ALTER TABLE backpacks ADD COLUMN tier INT DEFAULT 0");
        logger.info("[Database] [MySQL] Added column 'tier'");
        return true;
    }

    @Override
    public boolean columnExists(String table, String column) throws SQLException {
        try (Connection conn = getConnection()) {
            DatabaseMetaData meta = conn.getMetaData();
            // The table and column names are lower-cased before the lookup. The catalog is the
            // connection's current database and the null schema pattern puts no limit on the
            // schema. Any returned row counts as a match.
            try (ResultSet rs = meta.getColumns(conn.getCatalog(), null, table.toLowerCase(), column.toLowerCase())) {
                return rs.next();
            }
        }
    }

    @Override
    public void migrateBackpackTiers() throws SQLException {
        // Selects only rows whose tier column is still unset or 0. Rows whose JSON fails to parse
        // are logged and left at 0, so the next run selects them again.
        final String select = "SELECT id, content FROM backpacks WHERE content IS NOT NULL AND (tier IS NULL OR tier = 0)";
        // Rows are matched by the primary key id read in the select, so each update hits exactly
        // the row it was parsed from.
        final String update = "UPDATE backpacks SET tier = ? WHERE id = ?";

        try (Connection connection = getConnection()) {
            try {
                // All tier updates go into one transaction. Any exception rolls the whole batch
                // back and is rethrown, and autocommit is reset before the pooled connection is
                // returned.
                connection.setAutoCommit(false);

                // The select result and the update batch share one connection and one transaction,
                // so the reads and the writes belong to the same commit.
                try (PreparedStatement selectPs = connection.prepareStatement(select);
                     ResultSet resultSet = selectPs.executeQuery();
                     PreparedStatement updatePs = connection.prepareStatement(update)) {

                    int migrated = 0;
                    while (resultSet.next()) {
                        int id = resultSet.getInt("id");
                        String content = resultSet.getString("content");
                        try {
                            // Content that is not a JSON object, or a tier value that cannot be
                            // read as an int, throws here. The catch below logs it and the loop
                            // moves on to the next row.
                            JsonObject obj = JsonParser.parseString(content).getAsJsonObject();
                            // JSON without a "tier" key writes 0, which leaves the row selectable
                            // by the next run.
                            int tier = obj.has("tier") ? obj.get("tier").getAsInt() : 0;
                            updatePs.setInt(1, tier);
                            updatePs.setInt(2, id);
                            updatePs.addBatch();
                            migrated++;
                        } catch (Exception e) {
                            getLogger().log(Level.WARNING, "[Database] [MySQL] Failed to parse backpack JSON (id=" + id + ")", e);
                        }
                    }

                    // If no row parsed, the batch is empty. The commit still runs and the log
                    // reports "Migrated 0".
                    updatePs.executeBatch();
                    connection.commit();
                    getLogger().info("[Database] [MySQL] Migrated " + migrated + " backpack tiers");
                }
            } catch (Exception e) {
                try {
                    connection.rollback();
                } catch (SQLException re) {
                    getLogger().log(Level.WARNING, "[Database] [MySQL] Rollback failed during migrateBackpackTiers", re);
                }
                // The method only declares SQLException. This compiles because Java's precise
                // rethrow knows the try block can throw only SQLException or unchecked exceptions.
                throw e;
            } finally {
                try {
                    // Runs whether the method committed or rolled back, so the connection goes
                    // back to the pool in autocommit mode.
                    connection.setAutoCommit(true);
                } catch (SQLException e) {
                    getLogger().log(Level.WARNING, "[Database] [MySQL] Failed to reset autoCommit after migrateBackpackTiers", e);
                }
            }
        }
    }

    @Override
    public void addBackpackStateColumnIfNotExists() {
        // DATABASE() limits the check to the schema this connection uses.
        final String checkColumnSQL =
                "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS " +
                        "WHERE TABLE_NAME = 'backpacks' AND COLUMN_NAME = 'is_open' AND TABLE_SCHEMA = DATABASE()";

        final String alterTableSQL =
                "ALTER TABLE backpacks ADD COLUMN is_open INTEGER DEFAULT 0";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(checkColumnSQL);
             ResultSet rs = statement.executeQuery()) {
            // If no row comes back, the column is missing. If a row comes back, nothing is
            // changed.
            if (!rs.next()) {
                // execute borrows a second pool connection while this one is still open, so this
                // step needs two free connections.
                execute(alterTableSQL);
                BackpackPlus.getInstance().getBackpackLogger().debug("[Database] [MySQL] Added missing column 'is_open' to database");
                BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Database§8] §2Added missing column §8'§fis_open§8' §2to database");
            }
        } catch (SQLException e) {
            // Failures are logged, not thrown, so the caller cannot tell whether the column was
            // added.
            BackpackPlus.getInstance().getBackpackLogger().log(Level.SEVERE, "[Database] [MySQL] Error when modifying table: ", e);
        }
    }

    @Override
    public Optional<BackpackDb> getBackpack(UUID backpackUniqueId) {
        // The LEFT JOIN still returns a backpack whose owner has no players row; owner_name is
        // then NULL.
        final String SQL = """
                SELECT
                    b.id,
                    b.backpackUUID,
                    b.backpackOwnerUUID,
                    b.tier,
                    b.content,
                    b.last_updated,
                    b.last_player_uuid,
                    b.is_open,
                    p.playerName AS owner_name
                FROM backpacks b
                LEFT JOIN players p ON p.playerUniqueId = b.backpackOwnerUUID
                WHERE b.backpackUUID = ?;
                """;

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setString(1, backpackUniqueId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                // backpackUUID has no unique index, so when there are several rows only the first
                // one returned is used.
                if (resultSet.next()) {
                    // BackpackDb.parse reads the current row and may throw ParseException, which
                    // is logged below like an SQL error.
                    return Optional.of(BackpackDb.parse(resultSet));
                }
            }
        } catch (SQLException | ParseException e) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (getBackpack) Error loading backpack from database", e);
        }
        // Returned both for an unknown UUID and after an error, so callers cannot tell the two
        // apart.
        return Optional.empty();
    }

    @Override
    public boolean saveBackpack(Backpack backpack) {
        // is_open is not set and takes the column default 0. Nothing in the schema stops a second
        // insert with the same backpackUUID.
        final String SQL = "INSERT INTO backpacks (backpackUUID, backpackOwnerUUID, tier, content, last_updated, last_player_uuid) VALUES (?,?,?,?,?,?)";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            // The six values are bound in the same order as the column list: UUID, owner, tier,
            // content, last update and last player.
            statement.setString(1, backpack.getBackpackUniqueId().toString());
            statement.setString(2, backpack.getBackpackOwnerUniqueId().toString());
            statement.setInt(3, backpack.getTier());
            statement.setString(4, backpack.getContent());
            statement.setTimestamp(5, Utils.toTimestamp(backpack.getLastUpdated()));
            statement.setString(6, backpack.getLastPlayerUniqueId().toString());

            final int rowAffected = statement.executeUpdate();

            logger.debug("[Database] [MySQL] (saveBackpack) Success: " + (rowAffected > 0));
            // true when the insert wrote a row. Errors are logged and give false.
            return rowAffected > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (saveBackpack) Error saving backpack to database", e);
            return false;
        }
    }

    @Override
    public void saveAllBackpacks(List<Backpack> backpacks) {
        // Only rows that already exist are updated; a backpack without a row is not inserted.
        // Every row gets is_open = 0 and the current time, whatever its in-memory state.
        final String SQL = "UPDATE backpacks SET content=?, last_updated=?, last_player_uuid=?, is_open=? WHERE backpackUUID=?";

        try (Connection connection = getConnection()) {
            try {
                // The whole list is written in one transaction. On any error it is rolled back and
                // logged, not thrown. An empty list commits nothing and logs "Saved: 0".
                connection.setAutoCommit(false);

                try (PreparedStatement statement = connection.prepareStatement(SQL)) {
                    for (Backpack backpack : backpacks) {
                        // The stored content comes from the GUI pages converted to JSON, not from
                        // getContent as in saveBackpack.
                        statement.setString(1, backpack.getBackpackGUI().convertPagesToJson());
                        // A new Date is taken for each row, so rows in one batch can differ by a
                        // few milliseconds.
                        statement.setTimestamp(2, Utils.toTimestamp(new Date()));
                        statement.setString(3, backpack.getLastPlayerUniqueId().toString());
                        statement.setBoolean(4, false);
                        statement.setString(5, backpack.getBackpackUniqueId().toString());
                        statement.addBatch();
                    }
                    // A backpack with no matching row adds a zero count to the batch result, and
                    // that result is not checked.
                    statement.executeBatch();
                    connection.commit();
                    // Logs the size of the list, not the number of rows the database actually
                    // updated.
                    pluginLogger.info("[Database] [MySQL] (saveAllBackpacks) Saved: " + backpacks.size());
                }
            } catch (Exception e) {
                try { connection.rollback(); } catch (SQLException re) { pluginLogger.log(Level.SEVERE, "[Database] [MySQL] (saveAllBackpacks) Rollback failed", re); }
                pluginLogger.log(Level.SEVERE, "[Database] [MySQL] (saveAllBackpacks) failed", e);
            } finally {
                try { connection.setAutoCommit(true); } catch (SQLException e) { pluginLogger.log(Level.WARNING, "[Database] [MySQL] (saveAllBackpacks) Failed to reset autoCommit", e); }
            }
        } catch (SQLException e) {
            // Reached only when no connection could be borrowed; nothing was written.
            pluginLogger.log(Level.SEVERE, "[Database] [MySQL] (saveAllBackpacks) failed to acquire connection", e);
        }
    }

    @Override
    public int removeOldBackpacks(int days) {
        // Rows are deleted by age alone, whatever their is_open value. deaths_items rows are not
        // touched.
        final String sql = "DELETE FROM backpacks WHERE last_updated < ?";
        // The 24L makes the product long. 30 days is 2,592,000,000 ms, which is above the int
        // maximum of 2,147,483,647. Zero days puts the cutoff at the current time.
        long cutoff = System.currentTimeMillis() - (days * 24L * 60L * 60L * 1000L);
        // For 7 days the offset is 7 × 86,400,000 = 604,800,000 ms. A negative day count moves the
        // cutoff into the future, so every row updated before it is deleted.
        Timestamp timestamp = new Timestamp(cutoff);

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setTimestamp(1, timestamp);
            int deleted = ps.executeUpdate();

            // Logs only when something was deleted, so a run that removes nothing stays quiet.
            if (deleted > 0) BackpackPlus.getInstance().getLogger().info("[Database] [MySQL] Backpack cleanup complete. Removed " + deleted + " old backpacks.");

            return deleted;
        } catch (SQLException e) {
            BackpackPlus.getInstance().getLogger().severe("[Database] [MySQL] Failed to delete old backpacks: " + e.getMessage());
            // 0 is returned both on error and when nothing was old enough, so callers cannot tell
            // the two apart.
            return 0;
        }
    }

    @Override
    public boolean removeBackpack(UUID backpackUniqueId) {
        final String sql = "DELETE FROM backpacks WHERE backpackUUID=?";

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setString(1, backpackUniqueId.toString());
            // Removes every row carrying this backpackUUID; true if at least one was deleted.
            int deleted = ps.executeUpdate();

            if (deleted > 0) {
                BackpackPlus.getInstance().getLogger().info("[Database] [MySQL] Backpack(" + backpackUniqueId + ") removed.");
                return true;
            }
            return false;
        } catch (SQLException e) {
            BackpackPlus.getInstance().getLogger().severe("[Database] [MySQL] Failed to delete backpack(" + backpackUniqueId + "): " + e.getMessage());
            return false;
        }
    }

    @Override
    public UpdateResult updateBackpackOwner(UUID backpackUniqueId, UUID playerUniqueId) {
        // Changing the owner also refreshes last_updated, which restarts the age that
        // removeOldBackpacks measures.
        final String SQL = "UPDATE backpacks SET backpackOwnerUUID=?, last_updated=? WHERE backpackUUID=?";

        // The timestamp is created before the query, so the same value is returned whether the
        // update succeeds or fails.
        final Timestamp timestamp = Utils.toTimestamp(new Date());

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            // The new owner comes first, then the shared timestamp, then the backpack being
            // changed, matching the placeholder order.
            statement.setString(1, playerUniqueId.toString());
            statement.setTimestamp(2, timestamp);
            statement.setString(3, backpackUniqueId.toString());

            // This is logged before the update runs, so it shows up even when the update then
            // fails or matches no row.
            getLogger().info("[Database] [MySQL] (updateBackpackOwner) updating backpackOwner(" + playerUniqueId + ") for backpack: " + backpackUniqueId);

            // false means no row matched this backpackUUID.
            return new UpdateResult(statement.executeUpdate() > 0, timestamp);
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [MySQL] (updateBackpackOwner) failed", e);
        }

        return new UpdateResult(false, timestamp);
    }

    @Override
    public UpdateResult updateBackpack(UUID backpackUniqueId, String content) {
        // This overload changes only content and last_updated; last_player_uuid and is_open keep
        // their stored values.
        final String SQL = "UPDATE backpacks SET content=?, last_updated=? WHERE backpackUUID=?";
        // The returned timestamp is the one written to the row, so a caller can match its
        // in-memory copy without reading the row again.
        final Timestamp newTimestamp = Utils.toTimestamp(new Date());

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setString(1, content);
            statement.setTimestamp(2, newTimestamp);
            statement.setString(3, backpackUniqueId.toString());

            final int rowAffected = statement.executeUpdate();
            final boolean success = rowAffected > 0;

            logger.debug("[Database] [MySQL] (updateBackpack) Success: " + success);
            return new UpdateResult(success, newTimestamp);
        } catch (SQLException e) {
            pluginLogger.log(Level.WARNING, "[Database] [MySQL] (updateBackpack) Error updating backpack", e);
        }

        return new UpdateResult(false, newTimestamp);
    }

    @Override
    public UpdateResult updateBackpack(UUID backpackUniqueId, String content, UUID lastPlayerUniqueId) {
        // Same as the two-argument overload, plus last_player_uuid; is_open is left unchanged.
        final String SQL = "UPDATE backpacks SET content=?, last_updated=?, last_player_uuid=? WHERE backpackUUID=?";
        final Timestamp newTimestamp = Utils.toTimestamp(new Date());

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setString(1, content);
            statement.setTimestamp(2, newTimestamp);
            statement.setString(3, lastPlayerUniqueId.toString());
            statement.setString(4, backpackUniqueId.toString());

            final int rowAffected = statement.executeUpdate();
            final boolean success = rowAffected > 0;

            logger.debug("[Database] [MySQL] (updateBackpack) Success: " + success);
            return new UpdateResult(success, newTimestamp);
        } catch (SQLException e) {
            pluginLogger.log(Level.WARNING, "[Database] [MySQL] (updateBackpack) Error updating backpack", e);
        }

        return new UpdateResult(false, newTimestamp);
    }

    @Override
    public UpdateResult updateBackpack(UUID backpackUniqueId, String content, UUID lastPlayerUniqueId, boolean isOpen) {
        // Sets all four mutable columns at once, the same set saveAllBackpacks writes, but with
        // the given is_open instead of false.
        final String SQL = "UPDATE backpacks SET content=?, last_updated=?, last_player_uuid=?, is_open=? WHERE backpackUUID=?";
        final Timestamp newTimestamp = Utils.toTimestamp(new Date());

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setString(1, content);
            statement.setTimestamp(2, newTimestamp);
            statement.setString(3, lastPlayerUniqueId.toString());
            // In the TINYINT(1) column of the created schema, true is stored as 1 and false as 0.
            statement.setBoolean(4, isOpen);
            statement.setString(5, backpackUniqueId.toString());

            final int rowAffected = statement.executeUpdate();
            final boolean success = rowAffected > 0;

            getLogger().debug("[Database] [MySQL] (updateBackpack) backpack: " + backpackUniqueId + " Success: " + success);
            return new UpdateResult(success, newTimestamp);
        } catch (SQLException e) {
            getLogger().log(Level.WARNING, "[Database] [MySQL] (updateBackpack) Error updating backpack: " + backpackUniqueId, e);
        }

        return new UpdateResult(false, newTimestamp);
    }

    @Override
    public UpdateResult updateBackpackMetadata(UUID backpackUniqueId, UUID lastPlayerUniqueId, boolean isOpen) {
        // Changes who touched the backpack and its open state without rewriting content.
        // last_updated still moves forward.
        final String SQL = "UPDATE backpacks SET last_player_uuid=?, last_updated=?, is_open=? WHERE backpackUUID=?";
        final Timestamp newTimestamp = Utils.toTimestamp(new Date());

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {

            statement.setString(1, lastPlayerUniqueId.toString());
            statement.setTimestamp(2, newTimestamp);
            statement.setBoolean(3, isOpen);
            statement.setString(4, backpackUniqueId.toString());

            int rowsAffected = statement.executeUpdate();
            boolean success = rowsAffected > 0;

            logger.debug("[Database] [MySQL] (updateBackpackMetadata) Backpack: " + backpackUniqueId + ", Success: " + success);
            return new UpdateResult(success, newTimestamp);

        } catch (SQLException e) {
            pluginLogger.log(Level.WARNING, "[Database] [MySQL] (updateBackpackMetadata) Error updating backpack metadata for UUID: " + backpackUniqueId, e);
        }

        return new UpdateResult(false, newTimestamp);
    }

    @Override
    public void updateBackpackOpenState(UUID backpackUniqueId, boolean isOpen) {
        // last_updated is not touched here, unlike in updateBackpackMetadata, so toggling the open
        // state does not protect a row from removeOldBackpacks.
        final String SQL = "UPDATE backpacks SET is_open=? WHERE backpackUUID=?";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setBoolean(1, isOpen);
            statement.setString(2, backpackUniqueId.toString());

            // The affected-row count is ignored; an unknown UUID is not reported.
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (updateBackpackOpenState) Error updating backpack open state", e);
        }
    }

    @Override
    public int countAllBackpacks() {
        // Counts every row, so several rows with the same backpackUUID are each counted.
        final String SQL = "SELECT COUNT(*) from backpacks";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL);
             ResultSet rs = statement.executeQuery()) {
            // COUNT(*) always yields exactly one row, so next() needs no check. -1 on error
            // separates a failure from an empty table.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (countAllBackpacks) Error getting total count of backpacks", e);
        }
        return -1;
    }

    @Override
    public int countAllPlayersWithBackpacks() {
        // Counts owners, not backpacks. A player with five backpacks adds 1.
        final String SQL = "SELECT COUNT(DISTINCT backpackOwnerUUID) FROM backpacks WHERE backpackOwnerUUID IS NOT NULL AND backpackOwnerUUID <> ''";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL);
             ResultSet rs = statement.executeQuery()) {
            // Also one row from COUNT. The filter excludes NULL and empty owners, like the paging
            // query.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (countAllPlayersWithBackpacks) Error getting distinct owners count", e);
        }

        return -1;
    }

    @Override
    public List<String> getAllPlayersUUIDsWithBackpacks(int limit, int offset) {
        // ORDER BY gives a stable order that LIMIT/OFFSET pages depend on; limit 10 with offset 20
        // returns the third page. The NULL and empty-string filter matches
        // countAllPlayersWithBackpacks, so page counts line up.
        final String SQL = """
                SELECT DISTINCT backpackOwnerUUID
                FROM backpacks
                WHERE backpackOwnerUUID IS NOT NULL AND backpackOwnerUUID <> ''
                ORDER BY backpackOwnerUUID
                LIMIT ? OFFSET ?
                """;

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {

            // The values are bound as ints, so for example limit 10 with offset 0 returns the
            // first ten owner UUIDs in UUID order.
            statement.setInt(1, limit);
            statement.setInt(2, offset);

            try (ResultSet rs = statement.executeQuery()) {
                List<String> owners = new ArrayList<>();
                while (rs.next()) {
                    owners.add(rs.getString(1));
                }
                return owners;
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (getAllPlayersUUIDsWithBackpacks) Error when lazy loading backpacks", e);
        }

        // On error the result is an immutable empty list. On success it is a mutable ArrayList,
        // which can also be empty.
        return List.of();
    }

    @Override
    public Map<UUID, Integer> countBackpacksForOwners(Collection<UUID> owners) {
        Map<UUID, Integer> result = new HashMap<>();
        // Returns before building SQL, because an empty list would produce "IN ()", which MySQL
        // rejects.
        if (owners.isEmpty()) return result;

        // One placeholder per owner; three owners give "?,?,?". The loop below binds them in the
        // same iteration order.
        String placeholders = owners.stream().map(u -> "?").collect(Collectors.joining(","));
        String SQL = "SELECT backpackOwnerUUID, COUNT(*) AS amount " +
                "FROM backpacks " +
                "WHERE backpackOwnerUUID IN (" + placeholders + ") " +
                "GROUP BY backpackOwnerUUID " +
                "ORDER BY backpackOwnerUUID";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {

            int i = 1;
            for (UUID uuid : owners) {
                // Placeholder indexes are 1-based, so the first owner binds to index 1.
                statement.setString(i++, uuid.toString());
            }

            // Owners with no backpacks get no row, so they are absent from the map rather than
            // mapped to 0.
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String uuidStr = resultSet.getString("backpackOwnerUUID");
                    // This row is skipped without adding a map entry.
                    if (uuidStr == null) continue;

                    UUID owner = UUID.fromString(uuidStr);
                    result.put(owner, resultSet.getInt("amount"));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (countBackpacksForOwners) Error when getting count of backpacks", e);
        }
        return result;
    }

    @Override
    public List<BackpackDb> loadAllBackpackLazy(int limit, int offset) {
        // Newest last_updated first, so offset 0 returns the most recently changed backpacks. Rows
        // that change between page loads can move from one page to another.
        final String SQL = """
                SELECT
                    b.id,
                    b.backpackUUID,
                    b.backpackOwnerUUID,
                    b.tier,
                    b.content,
                    b.last_updated,
                    b.last_player_uuid,
                    b.is_open,
                    p.playerName AS owner_name
                FROM backpacks b
                LEFT JOIN players p ON p.playerUniqueId = b.backpackOwnerUUID
                ORDER BY b.last_updated DESC LIMIT ? OFFSET ?;
                """;

        try (Connection connection = getConnection();
            PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setInt(1, limit);
            statement.setInt(2, offset);

            try (ResultSet rs = statement.executeQuery()) {
                List<BackpackDb> items = new ArrayList<>();
                while (rs.next()) {
                    // Each row becomes one BackpackDb. If any row fails to parse, the whole page
                    // is dropped and the empty list below is returned.
                    items.add(BackpackDb.parse(rs));
                }
                return items;
            }
        } catch (SQLException | ParseException e) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (loadAllBackpackLazy) Error when lazy loading backpacks", e);
        }

        return List.of();
    }

    @Override
    public int countPlayerBackpacks(UUID playerUniqueId) {
        // Matches the owner UUID string exactly. An owner with no rows counts as 0.
        final String SQL = "SELECT COUNT(*) from backpacks WHERE backpackOwnerUUID=?";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());

            try (ResultSet rs = statement.executeQuery()) {
                // One row from COUNT; -1 marks an error, not a player without backpacks.
                rs.next();
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (countPlayerBackpacks) Error getting total count of player: " + playerUniqueId + " backpacks", e);
        }
        return -1;
    }

    @Override
    public List<BackpackDb> loadAllPlayerBackpackLazy(UUID playerUniqueId, int limit, int offset) {
        final String SQL = """
                SELECT
                    b.id,
                    b.backpackUUID,
                    b.backpackOwnerUUID,
                    b.tier,
                    b.content,
                    b.last_updated,
                    b.last_player_uuid,
                    b.is_open,
                    p.playerName AS owner_name
                FROM backpacks b
                LEFT JOIN players p ON p.playerUniqueId = b.backpackOwnerUUID
                WHERE b.backpackOwnerUUID=?
                ORDER BY b.last_updated DESC LIMIT ? OFFSET ?;
                """;

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            // The owner filter is bound first, then the page size and the offset, matching the
            // placeholder order.
            statement.setString(1, playerUniqueId.toString());
            statement.setInt(2, limit);
            statement.setInt(3, offset);

            try (ResultSet rs = statement.executeQuery()) {
                List<BackpackDb> items = new ArrayList<>();
                while (rs.next()) {
                    items.add(BackpackDb.parse(rs));
                }
                return items;
            }
        } catch (SQLException | ParseException e) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (loadAllPlayerBackpackLazy) Error when lazy loading backpacks", e);
        }

        return List.of();
    }

    @Override
    public Optional<String> getPlayerName(UUID playerUniqueId) {
        // Once the unique index exists, a UUID matches at most one row.
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT playerName FROM players WHERE playerUniqueId=?")) {
            statement.setString(1, playerUniqueId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(resultSet.getString("playerName")) : Optional.empty();
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (getPlayerName) Error getting playerName from database", ex);
        }
        return Optional.empty();
    }

    @Override
    public CompletableFuture<Map<UUID, String>> loadPlayerNames(Set<UUID> uuids) {
        // Runs on the executor that disconnect shuts down. An empty set completes with an empty
        // map without touching the database.
        return CompletableFuture.supplyAsync(() -> {
            Map<UUID, String> result = new HashMap<>();
            if (uuids.isEmpty()) return result;

            // Builds the same kind of placeholder list as countBackpacksForOwners, using nCopies
            // of the set size; three UUIDs give "?,?,?".
            String placeholders = String.join(",", Collections.nCopies(uuids.size(), "?"));
            String SQL = "SELECT playerUniqueId, playerName FROM players WHERE playerUniqueId IN (" + placeholders + ")";

            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement(SQL)) {

                // The set is walked in the same order both times, so each placeholder gets one
                // UUID. The set has no duplicates, so no UUID is bound twice.
                int i = 1;
                for (UUID uuid : uuids) {
                    statement.setString(i++, uuid.toString());
                }

                try (ResultSet resultSet = statement.executeQuery()) {
                    // Requested UUIDs with no players row are simply absent from the result map.
                    while (resultSet.next()) {
                        result.put(
                                UUID.fromString(resultSet.getString("playerUniqueId")),
                                resultSet.getString("playerName")
                        );
                    }
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "[Database] [MySQL] (loadPlayerNames) Error when getting bulk players names from database", e);
            }

            // Errors are logged and leave the map with whatever was read before the failure,
            // possibly nothing, instead of failing the future.
            return result;
        }, hikariSettings.getDbExecutor());
    }

    @Override
    public Optional<UUID> getPlayerUniqueId(String playerName) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT playerUniqueId FROM players WHERE playerName=?")) {
            // playerName has an index but no unique constraint, so if several players share a name
            // the first row returned wins. Whether the match ignores case depends on the column's
            // collation.
            statement.setString(1, playerName);

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(UUID.fromString(resultSet.getString("playerUniqueId"))) : Optional.empty();
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (getPlayerUniqueId) Error getting playerUniqueId from database", ex);
        }
        return Optional.empty();
    }

    @Override
    public void savePlayer(UUID playerUniqueId, String playerName) {
        // The duplicate-key branch depends on the unique index on playerUniqueId. A known player
        // only has its name replaced, which keeps one row per UUID.
        final String SQL = "INSERT INTO players (playerName, playerUniqueId) VALUES (?, ?) ON DUPLICATE KEY UPDATE playerName = VALUES(playerName)";
        // An insert creates the row. On a UUID that already exists, only playerName is rewritten.
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setString(1, playerName);
            statement.setString(2, playerUniqueId.toString());

            statement.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (savePlayer) Error saving player (UUID and name) to database", e);
        }
    }

    @Override
    public boolean playerExists(UUID playerUniqueId) {
        // Only whether a row exists matters; the selected columns are never read.
        final String SQL = "SELECT * FROM players WHERE playerUniqueId=?";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                // An SQL error also gives false, which reads the same as an unknown player.
                return resultSet.next();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (playerExists) Error checking if player exists: " + playerUniqueId, e);
        }

        return false;
    }

    @Override
    public void savePlayerDeathItems(UUID playerUniqueId, String content) {
        // Each call adds a new row; nothing merges entries for the same player.
        final String SQL = "INSERT INTO deaths_items(playerUniqueId, content) VALUES (?, ?)";

        // Multiple deaths before a take leave several rows, which getPlayerDeathItemsAndDelete
        // then hands out one at a time, oldest id first.
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());
            statement.setString(2, content);

            statement.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (savePlayerDeathItems) Error saving player death items to database", e);
        }
    }

    @Override
    public Optional<String> getPlayerDeathItemsAndDelete(UUID playerUniqueId) {
        // FOR UPDATE locks the matching rows until commit or rollback. A concurrent call for the
        // same player waits, then finds only the remaining rows, so each stored entry is handed
        // out at most once.
        final String selectSQL = "SELECT id, content FROM deaths_items WHERE playerUniqueId=? ORDER BY id FOR UPDATE";
        // Deleting by id removes only the single row that was read, leaving later entries for the
        // same player in place.
        final String deleteSQL = "DELETE FROM deaths_items WHERE id=?";

        try (Connection connection = getConnection()) {
            try {
                // Autocommit must be off for the row lock from the SELECT to still be held when
                // the DELETE runs.
                connection.setAutoCommit(false);

                try (PreparedStatement select = connection.prepareStatement(selectSQL);
                     PreparedStatement delete = connection.prepareStatement(deleteSQL)) {

                    // Lock and read the row
                    select.setString(1, playerUniqueId.toString());
                    String content = null;
                    // -1 is only a placeholder; the delete below runs only when a row was actually
                    // read.
                    int rowId = -1;

                    try (ResultSet rs = select.executeQuery()) {
                        // Only the lowest-id row is read, even though FOR UPDATE locks every
                        // matching row until the transaction ends.
                        if (rs.next()) {
                            rowId = rs.getInt("id");
                            content = rs.getString("content");
                            logger.log(Level.INFO, "[Database] [MySQL] (getPlayerDeathItemsAndDelete) Content found for player: " + playerUniqueId);
                        }
                    }

                    // Delete the row if content was found
                    if (content != null) {
                        delete.setInt(1, rowId);
                        int affected = delete.executeUpdate();
                        logger.log(Level.INFO, "[Database] [MySQL] (getPlayerDeathItemsAndDelete) Content deleted for player: " + playerUniqueId + " success: " + (affected > 0));
                    }

                    // The commit also runs when nothing was found, which releases the locks the
                    // select took.
                    connection.commit();
                    logger.log(Level.INFO, "[Database] [MySQL] (getPlayerDeathItemsAndDelete) Transaction committed for player: " + playerUniqueId);
                    // Empty when the player has no stored entry, otherwise the content that was
                    // just deleted in the same transaction.
                    return Optional.ofNullable(content);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "[Database] [MySQL] (getPlayerDeathItemsAndDelete) Error getting and deleting player death items for player: " + playerUniqueId, e);
                try {
                    // A rollback undoes the delete, so the entry stays stored for a later call.
                    connection.rollback();
                } catch (SQLException re) {
                    logger.log(Level.WARNING, "[Database] [MySQL] (getPlayerDeathItemsAndDelete) Transaction rolled back for player: " + playerUniqueId, re);
                }
                return Optional.empty();
            } finally {
                try {
                    // Resets autocommit before the connection goes back to the pool, whatever the
                    // transaction's outcome.
                    connection.setAutoCommit(true);
                } catch (SQLException e) {
                    logger.log(Level.WARNING, "[Database] [MySQL] (getPlayerDeathItemsAndDelete) Failed to reset autoCommit for player: " + playerUniqueId, e);
                }
            }
        } catch (SQLException e) {
            // Reached when no connection could be borrowed; nothing was read or deleted.
            logger.log(Level.SEVERE, "[Database] [MySQL] (getPlayerDeathItemsAndDelete) Error getting and deleting player death items from database for player: " + playerUniqueId, e);
            return Optional.empty();
        }
    }

    @Override
    public void deletePlayerDeathItems(UUID playerUniqueId) {
        // Removes every stored entry for the player at once, unlike the take, which removes one
        // row per call.
        final String SQL = "DELETE FROM deaths_items WHERE playerUniqueId=?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {

            statement.setString(1, playerUniqueId.toString());
            statement.executeUpdate();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "[Database] [MySQL] (deletePlayerDeathItems) Error deleting player: " + playerUniqueId + " death items from database", ex);
        }
    }
}
