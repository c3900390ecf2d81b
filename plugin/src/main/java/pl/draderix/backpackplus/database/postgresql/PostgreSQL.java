/*
 * Stores backpacks, player names and death-item snapshots in PostgreSQL through a HikariCP
 * connection pool, implementing the Database contract. connect must run first: it builds the pool
 * that getConnection hands out, and each query method borrows pooled connections, runs prepared
 * statements and returns them through try-with-resources. createTables and the migration methods
 * shape the schema that the backpack, player and death-item methods then read and write. Most
 * query methods catch SQLException, log it and return a neutral value such as false, -1, an empty
 * Optional or an empty list, so callers see failures only as that value. disconnect closes the
 * pool and shuts down the executor that loadPlayerNames runs on.
 */
package pl.draderix.backpackplus.database.postgresql;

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
 * Holds one HikariDataSource per instance; dataSource stays null until connect succeeds, and every
 * method that talks to the database reaches it through getConnection or dataSource directly, so
 * they all depend on connect having run.
 */
public class PostgreSQL extends Database {

    /**
     * Host, port, database name and credentials, read only in connect to build the JDBC URL and
     * login.
     */
    private final PostgreSQLSettings settings;
    /**
     * Pool timings and sizes for connect, plus the executor that loadPlayerNames runs its queries
     * on and disconnect shuts down.
     */
    private final HikariSettings hikariSettings;
    /**
     * Null until connect assigns it and not cleared by disconnect, which only closes it; isClosed
     * is what tells a closed pool apart.
     */
    private HikariDataSource dataSource;

    /**
     * Plugin's own logger, used where a debug level is needed and for most error reports.
     */
    private final BackpackLogger logger;
    /**
     * Standard java.util.logging logger of the plugin, used for pool lifecycle messages and some
     * warnings.
     */
    private final Logger pluginLogger;

    /**
     * Both loggers are fetched from the plugin singleton here, so the plugin instance must already
     * exist when this object is built; no connection is opened until connect.
     */
    public PostgreSQL(PostgreSQLSettings settings, HikariSettings hikariSettings) {
        super(DatabaseType.POSTGRESQL);
        this.settings = settings;
        this.hikariSettings = hikariSettings;
        this.logger = BackpackPlus.getInstance().getBackpackLogger();
        this.pluginLogger = BackpackPlus.getInstance().getLogger();
    }


    /**
     * Builds and starts the pool from the settings; missing HikariCP or driver classes surface as
     * a RuntimeException rather than an SQLException.
     */
    @Override
    public void connect() throws SQLException {
        try {
            // Loading both classes by name up front turns a missing library into the
            // ClassNotFoundException handled below instead of a failure deep inside pool start-up.
            Class.forName("com.zaxxer.hikari.HikariDataSource");
            Class.forName("org.postgresql.Driver");

            HikariConfig config = new HikariConfig();

            // The pool name is the plugin name plus a fixed suffix, which identifies this pool in
            // HikariCP log lines and its MXBean.
            config.setPoolName(BackpackPlus.getInstance().getName() + "PostgreSQLPool");

            config.setJdbcUrl("jdbc:postgresql://" +
                    settings.getHost() + ":" + settings.getPort() +
                    "/" + settings.getDatabase());

            config.setUsername(settings.getUsername());
            config.setPassword(settings.getPassword());

            // Run by HikariCP to check connections; PostgreSQL accepts a bare SELECT 1.
            config.setConnectionTestQuery("SELECT 1");

            config.setConnectionTimeout(hikariSettings.getConnectionTimeoutMs());
            config.setValidationTimeout(hikariSettings.getValidationTimeoutMs());
            config.setInitializationFailTimeout(hikariSettings.getInitializationFailTimeoutMs());

            config.setMaxLifetime(hikariSettings.getHikariCPMaxLifetimeMs());
            config.setMaximumPoolSize(hikariSettings.getHikariCPMaxPoolSize());

            // A value of -1 in any of these three settings means leave HikariCP's own default in
            // place instead of setting it.
            if (hikariSettings.getHikariCPMinIdle() != -1) {
                config.setMinimumIdle(hikariSettings.getHikariCPMinIdle());
            }

            if (hikariSettings.getHikariCPIdleTimeoutMs() != -1) {
                config.setIdleTimeout(hikariSettings.getHikariCPIdleTimeoutMs());
            }

            if (hikariSettings.getHikariCPLeakDetectionThresholdMs() != -1) {
                config.setLeakDetectionThreshold(hikariSettings.getHikariCPLeakDetectionThresholdMs());
            }

            // Keepalive defaults to two minutes and is lowered only when a positive maxLifetime is
            // at or below it. Example: maxLifetime 100000 gives max(30000, 40000) = 40000;
            // maxLifetime 80000 gives max(30000, 20000) = 30000; maxLifetime 0 or 600000 keeps
            // 120000.
            long defaultKeepalive = 120000L;
            if (defaultKeepalive >= config.getMaxLifetime() && config.getMaxLifetime() > 0) {
                defaultKeepalive = Math.max(30000, config.getMaxLifetime() - 60000);
            }
            config.setKeepaliveTime(defaultKeepalive);

            // Constructing the data source starts the pool; only after it is assigned do
            // getConnection and the query methods work.
            dataSource = new HikariDataSource(config);

        } catch (ClassNotFoundException e) {
            throw new RuntimeException("HikariCP or PostgreSQL library is missing!", e);
        }
    }

    /**
     * Logs pool statistics, closes the pool and shuts down the database executor; it does not
     * throw, and calling it before connect skips straight to the executor shutdown.
     */
    @Override
    public void disconnect() {
        pluginLogger.info("Starting PostgreSQL disconnect...");

        // Statistics are best effort: any failure reading the MXBean is ignored so it cannot stop
        // the pool from closing below.
        if (dataSource != null && !dataSource.isClosed()) {
            try {
                HikariPoolMXBean poolBean = dataSource.getHikariPoolMXBean();
                pluginLogger.info("HikariCP stats - Active: " + poolBean.getActiveConnections() +
                        ", Idle: " + poolBean.getIdleConnections() +
                        ", Total: " + poolBean.getTotalConnections());
            } catch (Exception ignored) {}
        }

        // Rechecked so an already closed pool is not closed again; an error while closing is only
        // logged and the method carries on.
        if (dataSource != null && !dataSource.isClosed()) {
            try {
                dataSource.close();

                pluginLogger.info("PostgreSQL HikariCP pool closed successfully");
            } catch (Exception e) {
                pluginLogger.log(Level.WARNING, "Error closing HikariCP pool", e);
            }
        }

        // Runs even when no pool existed or closing failed; this is the executor loadPlayerNames
        // submits to, so that method relies on disconnect not having run yet.
        hikariSettings.getDbExecutor().shutdown();

        pluginLogger.info("PostgreSQL successfully disconnected");
    }

    /**
     * Borrows a pooled connection and asks the driver to validate it with a five-second limit; any
     * SQLException, including a pool timeout, reports false.
     */
    @Override
    public boolean isConnected() {
        try (Connection connection = dataSource.getConnection()) {
            return connection.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Each call borrows a connection from the pool; callers must close it, which returns it to the
     * pool, as every method here does with try-with-resources.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Creates the three tables, removes duplicate players, then builds indexes. Failures of the
     * table statements and the cleanup are logged and rethrown; index failures are only logged
     * inside the helpers, so the method can still report success.
     */
    @Override
    public void createTables() throws SQLException {
        try {

            // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so a players table
            // that already exists may lack the UNIQUE constraint on playerUniqueId that this
            // definition declares.
            execute("CREATE TABLE IF NOT EXISTS players (" +
                    "    id SERIAL PRIMARY KEY," +
                    "    playerName VARCHAR(32) NOT NULL," +
                    "    playerUniqueId VARCHAR(36) UNIQUE" +
                    ")");

            // backpackUUID is not declared unique, so several rows can share it; the updates and
            // deletes below act on every matching row, and getBackpack takes whichever is returned
            // first.
            execute("CREATE TABLE IF NOT EXISTS backpacks (" +
                    "    id SERIAL PRIMARY KEY," +
                    "    backpackUUID VARCHAR(36) NOT NULL," +
                    "    backpackOwnerUUID VARCHAR(36) NOT NULL," +
                    "    content TEXT," +
                    "    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "    last_player_uuid VARCHAR(36)," +
                    "    is_open BOOLEAN DEFAULT FALSE," +
                    "    tier INTEGER DEFAULT 0" +
                    ")");

            // Several rows per player are allowed; each death adds one and
            // getPlayerDeathItemsAndDelete consumes them one at a time.
            execute("CREATE TABLE IF NOT EXISTS deaths_items (" +
                    "    id SERIAL PRIMARY KEY," +
                    "    playerUniqueId VARCHAR(36) NOT NULL," +
                    "    content TEXT" +
                    ")");

            // Keeps only the lowest id for each playerUniqueId. Example: for ids 3, 7 and 9
            // sharing one UUID, 7 and 9 each match a row with a smaller id and are deleted, and 3
            // stays. This must run before the unique index below, which could not be built over
            // duplicates.
            execute("DELETE FROM players p1 " +
                    "USING players p2 " +
                    "WHERE p1.id > p2.id AND p1.playerUniqueId = p2.playerUniqueId");

            // The unique index is what lets savePlayer's ON CONFLICT (playerUniqueId) work on a
            // table that exists without the column constraint.
            createUniqueIndexIfNotExists("players", "idx_players_uuid_unique", "playerUniqueId");

            // These plain indexes back the lookups by player name, owner, backpack UUID and
            // last_updated used by the query methods and cleanup.
            createIndexIfNotExists("players", "idx_playerName", "playerName");
            createIndexIfNotExists("backpacks", "idx_backpackOwnerUUID",   "backpackOwnerUUID");
            createIndexIfNotExists("backpacks", "idx_backpackUUID",        "backpackUUID");
            createIndexIfNotExists("backpacks", "idx_last_updated",        "last_updated");
            createIndexIfNotExists("deaths_items", "idx_deaths_items_playerUniqueId", "playerUniqueId");

            BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Database§8] §8[§6PostgreSQL§8] §2Tables and indexes created successfully.");

        } catch (SQLException ex) {
            // Logged and rethrown to the caller; statements that succeeded before the failure stay
            // in effect, since each ran on its own auto-commit connection.
            logger.log(Level.SEVERE, "[Database] [PostgreSQL] Failed to create tables or indexes: ", ex);
            throw ex;
        }
    }

    /**
     * Runs one statement on its own pooled connection; the boolean is JDBC's flag for whether the
     * first result is a result set, so it is false for DDL, DELETE and UPDATE. Exceptions go to
     * the caller.
     */
    @Override
    public boolean execute(String query, Object... params) throws SQLException {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            setParameters(statement, params);
            return statement.execute();
        }
    }

    /**
     * Index and table names are formatted straight into the SQL because JDBC cannot bind
     * identifiers as parameters; callers in this class pass only fixed literals. An error is
     * logged and swallowed, so createTables continues with the next index.
     */
    @Override
    protected void createIndexIfNotExists(String tableName, String indexName, String columnName) {
        try {
            String query = String.format(
                    "CREATE INDEX IF NOT EXISTS %s ON %s(%s)",
                    indexName, tableName, columnName);
            execute(query);
        } catch (SQLException e) {
            logger.severe("[Database] [PostgreSQL] Error creating index: " + e.getMessage());
        }
    }

    /**
     * Same as createIndexIfNotExists but unique; if duplicate values still exist the creation
     * fails and is only logged, leaving the column without the index.
     */
    protected void createUniqueIndexIfNotExists(String tableName, String indexName, String columnName) {
        try {
            String query = String.format(
                    "CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s(%s)",
                    indexName, tableName, columnName);
            execute(query);
        } catch (SQLException e) {
            logger.severe("[Database] [PostgreSQL] Error creating UNIQUE index: "
                    + e.getMessage());
        }
    }

    @Override
    protected boolean indexExists(String tableName, String indexName) {
        return false;
    }

    /**
     * Returns true only when this call added the column; if the column already exists nothing is
     * changed and false is returned.
     */
    @Override
    public boolean migrateAddTierColumn() throws SQLException {
        if (columnExists("backpacks", "tier")) return false;
        execute("ALTER TABLE backpacks ADD COLUMN tier INTEGER DEFAULT 0");
        logger.info("[Database] [PostgreSQL] Added column 'tier'");
        return true;
    }

    /**
     * Asks JDBC metadata with null catalog and schema, so a matching column in any schema visible
     * to the connection counts. PostgreSQL stores unquoted names in lower case, so callers must
     * pass lower-case names such as backpacks and tier.
     */
    @Override
    public boolean columnExists(String table, String column) throws SQLException {
        try (Connection conn = this.getConnection()) {
            DatabaseMetaData meta = conn.getMetaData();
            try (ResultSet rs = meta.getColumns(null, null, table, column)) {
                return rs.next();
            }
        }
    }

    /**
     * Copies the tier stored inside each backpack's JSON content into the tier column, all in one
     * transaction.
     */
    @Override
    public void migrateBackpackTiers() throws SQLException {
        // Only rows whose tier is still null or 0 are picked, so rows whose JSON has no tier
        // (written as 0) are picked again on every later run and rewritten with the same value,
        // which keeps the migration repeatable.
        String select = "SELECT id, content FROM backpacks WHERE content IS NOT NULL AND (tier IS NULL OR tier = 0)";
        String update = "UPDATE backpacks SET tier = ? WHERE id = ?";

        try (Connection connection = this.getConnection()) {
            try {
                // Auto-commit is turned off so all batched updates commit or roll back together;
                // the finally block turns it back on because the connection returns to the pool
                // afterwards.
                connection.setAutoCommit(false);

                try (PreparedStatement selectPs = connection.prepareStatement(select);
                     ResultSet rs = selectPs.executeQuery();
                     PreparedStatement updatePs = connection.prepareStatement(update)) {

                    int migrated = 0;
                    while (rs.next()) {
                        int id = rs.getInt("id");
                        String content = rs.getString("content");
                        try {
                            // Example: content {"tier": 2} writes tier 2, while a JSON object with
                            // no tier key writes 0. Content that is not a JSON object, or a tier
                            // that is not a number, lands in the catch below.
                            JsonObject obj = JsonParser.parseString(content).getAsJsonObject();
                            int tier = obj.has("tier") ? obj.get("tier").getAsInt() : 0;
                            updatePs.setInt(1, tier);
                            updatePs.setInt(2, id);
                            updatePs.addBatch();
                            migrated++;
                        } catch (Exception e) {
                            // A row that fails to parse is logged and skipped; it is not counted
                            // and does not abort the batch.
                            getLogger().log(Level.WARNING, "[Database] [PostgreSQL] Failed to parse backpack JSON (id=" + id + ")", e);
                        }
                    }
                    // The batch runs and commits once after the loop; migrated counts rows queued,
                    // not rows the database reports as updated.
                    updatePs.executeBatch();
                    connection.commit();
                    getLogger().info("[Database] [PostgreSQL] Migrated " + migrated + " backpack tiers");
                }
            } catch (Exception e) {
                try { connection.rollback(); } catch (SQLException re) {
                    getLogger().log(Level.WARNING, "[Database] [PostgreSQL] Rollback failed during migrateBackpackTiers", re);
                }
                // Any other failure, including in the batch or commit, is rolled back and
                // rethrown, so none of this run's tier updates persist.
                throw e;
            } finally {
                try { connection.setAutoCommit(true); } catch (SQLException e) {
                    getLogger().log(Level.WARNING, "[Database] [PostgreSQL] Failed to reset autoCommit after migrateBackpackTiers", e);
                }
            }
        }
    }

    /**
     * Adds is_open when missing; errors are logged and not thrown.
     */
    @Override
    public void addBackpackStateColumnIfNotExists() {
        // Unlike columnExists, this check is limited to the current database and schema, so a
        // same-named table in another schema does not count.
        String checkColumnSQL =
                "SELECT column_name FROM information_schema.columns " +
                        "WHERE table_name = 'backpacks' AND column_name = 'is_open' " +
                        "AND table_catalog = current_database() AND table_schema = current_schema()";
        String alterTableSQL = "ALTER TABLE backpacks ADD COLUMN is_open BOOLEAN DEFAULT FALSE";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(checkColumnSQL);
             ResultSet rs = statement.executeQuery()) {

            // No row means the column is absent. execute borrows a second pooled connection while
            // this one and its result set are still open.
            if (!rs.next()) {
                // Kolumna nie istnieje, dodaj ją
                execute(alterTableSQL);

                BackpackPlus.getInstance().getBackpackLogger().debug(
                        "[Database] [PostgreSQL] Added missing column 'is_open' to PostgreSQL database");
                BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Database§8] §2Added missing column §8'§fis_open§8' §2to database");
            }

        } catch (SQLException e) {
            BackpackPlus.getInstance().getBackpackLogger().log(Level.SEVERE,
                    "[Database] [PostgreSQL] Error when modifying PostgreSQL table: ", e);
        }
    }

    /**
     * Returns the backpack row with its owner's name; an SQL or parse error gives an empty
     * Optional, the same as no row.
     */
    @Override
    public Optional<BackpackDb> getBackpack(UUID backpackUniqueId) {
        // LEFT JOIN keeps backpacks whose owner has no players row; owner_name is then null.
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
                // Only the first row is read even if several share the UUID, and no ORDER BY fixes
                // which one that is.
                if (resultSet.next()) {
                    return Optional.of(BackpackDb.parse(resultSet));
                }
                return Optional.empty();
            }
        } catch (SQLException | ParseException e) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (getBackpack) Error loading backpack from database", e);
            return Optional.empty();
        }
    }

    /**
     * Inserts a new row and returns true when one was added; is_open is not set, so it takes the
     * column default FALSE. It does not check for an existing row with the same backpackUUID, so
     * calling it twice creates two rows.
     */
    @Override
    public boolean saveBackpack(Backpack backpack) {
        final String SQL = "INSERT INTO backpacks (backpackUUID, backpackOwnerUUID, tier, content, last_updated, last_player_uuid) VALUES (?,?,?,?,?,?)";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setString(1, backpack.getBackpackUniqueId().toString());
            statement.setString(2, backpack.getBackpackOwnerUniqueId().toString());
            statement.setInt(3, backpack.getTier());
            statement.setString(4, backpack.getContent());
            statement.setTimestamp(5, Utils.toTimestamp(backpack.getLastUpdated()));
            statement.setString(6, backpack.getLastPlayerUniqueId().toString());
            int rowAffected = statement.executeUpdate();

            logger.debug("[Database] [PostgreSQL] (saveBackpack) Success: " + (rowAffected > 0));
            return rowAffected > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (saveBackpack) Error saving backpack to database", e);
            return false;
        }
    }

    /**
     * Writes every backpack's current content in one transaction; any failure rolls back the whole
     * batch and is only logged, so the caller gets no signal.
     */
    @Override
    public void saveAllBackpacks(List<Backpack> backpacks) {
        final String SQL = "UPDATE backpacks SET content=?, last_updated=?, last_player_uuid=?, is_open=? WHERE backpackUUID=?";
        try (Connection connection = getConnection()) {
            try {
                connection.setAutoCommit(false);
                try (PreparedStatement statement = connection.prepareStatement(SQL)) {
                    // One timestamp is taken before the loop, so every row in this batch gets the
                    // same last_updated.
                    Timestamp timestamp = Utils.toTimestamp(new Date());
                    for (Backpack backpack : backpacks) {
                        // Content comes from the backpack's GUI pages converted to JSON rather
                        // than from getContent as in saveBackpack.
                        statement.setString(1, backpack.getBackpackGUI().convertPagesToJson());
                        statement.setTimestamp(2, timestamp);
                        statement.setString(3, backpack.getLastPlayerUniqueId().toString());
                        // is_open is always written as false here, clearing the open flag on every
                        // saved backpack.
                        statement.setBoolean(4, false);
                        statement.setString(5, backpack.getBackpackUniqueId().toString());
                        statement.addBatch();
                    }
                    // An empty list still runs an empty batch, commits and logs Saved: 0.
                    statement.executeBatch();
                    connection.commit();

                    // The logged count is the list size; backpacks with no matching row update
                    // nothing but are still counted.
                    pluginLogger.info("[Database] [PostgreSQL] (saveAllBackpacks) Saved: " + backpacks.size());
                }
            } catch (Exception e) {
                // A rollback failure is logged on its own; the original error is logged next
                // either way.
                try { connection.rollback(); } catch (SQLException re) {
                    pluginLogger.log(Level.SEVERE, "[Database] [PostgreSQL] (saveAllBackpacks) Rollback failed", re);
                }
                pluginLogger.log(Level.SEVERE, "[Database] [PostgreSQL] (saveAllBackpacks) failed", e);
            } finally {
                try { connection.setAutoCommit(true); } catch (SQLException e) {
                    pluginLogger.log(Level.WARNING, "[Database] [PostgreSQL] (saveAllBackpacks) Failed to reset autoCommit", e);
                }
            }
        } catch (SQLException e) {
            // Reached only when no connection could be borrowed; nothing was written.
            pluginLogger.log(Level.SEVERE, "[Database] [PostgreSQL] (saveAllBackpacks) failed to acquire connection", e);
        }
    }

    /**
     * Deletes rows whose last_updated is older than the given number of days and returns how many
     * went, or 0 on error.
     */
    @Override
    public int removeOldBackpacks(int days) {
        final String sql = "DELETE FROM backpacks WHERE last_updated < ?";
        // The cast to long keeps the product from overflowing int: 30 days is 30 * 86,400,000 =
        // 2,592,000,000 ms, above Integer.MAX_VALUE. With days 0 the cutoff is now, so every row
        // updated before this moment is removed.
        long cutoff = System.currentTimeMillis() - ((long) days * 24L * 60L * 60L * 1000L);
        Timestamp timestamp = new Timestamp(cutoff);

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            // Rows whose last_updated is NULL never compare as older and are never deleted by this
            // statement.
            statement.setTimestamp(1, timestamp);
            int deleted = statement.executeUpdate();

            if (deleted > 0) {
                BackpackPlus.getInstance().getLogger()
                        .info("[Database] [PostgreSQL] Backpack cleanup complete. Removed " + deleted + " old backpacks.");
            }

            return deleted;
        } catch (SQLException e) {
            BackpackPlus.getInstance().getLogger()
                    .severe("[Database] [PostgreSQL] Failed to delete old backpacks: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Deletes every row with this backpackUUID and returns true if at least one went; false covers
     * both no match and an SQL error.
     */
    @Override
    public boolean removeBackpack(UUID backpackUniqueId) {
        final String sql = "DELETE FROM backpacks WHERE backpackUUID=?";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setString(1, backpackUniqueId.toString());
            int deleted = statement.executeUpdate();
            if (deleted > 0) {
                BackpackPlus.getInstance().getLogger()
                        .info("[Database] [PostgreSQL] Backpack(" + backpackUniqueId + ") removed.");
                return true;
            }
            return false;
        } catch (SQLException e) {
            BackpackPlus.getInstance().getLogger()
                    .severe("[Database] [PostgreSQL] Failed to delete backpack(" + backpackUniqueId + "): " + e.getMessage());
            return false;
        }
    }

    /**
     * Moves the backpack to a new owner and bumps last_updated.
     */
    @Override
    public UpdateResult updateBackpackOwner(UUID backpackUniqueId, UUID playerUniqueId) {
        final String SQL = "UPDATE backpacks SET backpackOwnerUUID=?, last_updated=? WHERE backpackUUID=?";
        // The timestamp is made before the try so the failure result carries the same value the
        // update would have written.
        Timestamp timestamp = Utils.toTimestamp(new Date());
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {

            statement.setString(1, playerUniqueId.toString());
            statement.setTimestamp(2, timestamp);
            statement.setString(3, backpackUniqueId.toString());

            getLogger().info("[Database] [PostgreSQL] (updateBackpackOwner) updating backpackOwner(" + playerUniqueId + ") for backpack: " + backpackUniqueId);
            // Success means at least one row matched the backpackUUID; no match returns false with
            // the timestamp.
            return new UpdateResult(statement.executeUpdate() > 0, timestamp);
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [PostgreSQL] (updateBackpackOwner) failed", e);
        }
        return new UpdateResult(false, timestamp);
    }

    /**
     * Updates content and last_updated only; last_player_uuid and is_open keep their stored
     * values. The returned UpdateResult carries the same Timestamp object that was bound for
     * last_updated, also on failure.
     */
    @Override
    public UpdateResult updateBackpack(UUID backpackUniqueId, String content) {
        final String SQL = "UPDATE backpacks SET content=?, last_updated=? WHERE backpackUUID=?";
        Timestamp newTimestamp = Utils.toTimestamp(new Date());

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {

            statement.setString(1, content);
            statement.setTimestamp(2, newTimestamp);
            statement.setString(3, backpackUniqueId.toString());

            int rowAffected = statement.executeUpdate();
            boolean success = rowAffected > 0;

            logger.debug("[Database] [PostgreSQL] (updateBackpack) Success: " + success);
            return new UpdateResult(success, newTimestamp);

        } catch (SQLException e) {
            pluginLogger.log(Level.WARNING,
                    "[Database] [PostgreSQL] (updateBackpack) Error updating backpack", e);
            return new UpdateResult(false, newTimestamp);
        }
    }

    /**
     * Same as the two-argument form but also records the last player; is_open is left as stored.
     */
    @Override
    public UpdateResult updateBackpack(UUID backpackUniqueId, String content, UUID lastPlayerUniqueId) {
        final String SQL = "UPDATE backpacks SET content=?, last_updated=?, last_player_uuid=? WHERE backpackUUID=?";
        Timestamp newTimestamp = Utils.toTimestamp(new Date());

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {

            statement.setString(1, content);
            statement.setTimestamp(2, newTimestamp);
            statement.setString(3, lastPlayerUniqueId.toString());
            statement.setString(4, backpackUniqueId.toString());

            int rowAffected = statement.executeUpdate();

            boolean success = rowAffected > 0;

            logger.debug("[Database] [PostgreSQL] (updateBackpack) Success: " + success);
            return new UpdateResult(success, newTimestamp);
        } catch (SQLException e) {
            pluginLogger.log(Level.WARNING,
                    "[Database] [PostgreSQL] (updateBackpack) Error updating backpack", e);
        }
        return new UpdateResult(false, newTimestamp);
    }

    /**
     * Writes content, last player and the open flag together with a fresh last_updated in one
     * statement.
     */
    @Override
    public UpdateResult updateBackpack(UUID backpackUniqueId, String content, UUID lastPlayerUniqueId, boolean isOpen) {
        final String SQL = "UPDATE backpacks SET content=?, last_updated=?, last_player_uuid=?, is_open=? WHERE backpackUUID=?";
        Timestamp newTimestamp = Utils.toTimestamp(new Date());
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {

            statement.setString(1, content);
            statement.setTimestamp(2, newTimestamp);
            statement.setString(3, lastPlayerUniqueId.toString());
            statement.setBoolean(4, isOpen);
            statement.setString(5, backpackUniqueId.toString());

            int rowAffected = statement.executeUpdate();
            boolean success = rowAffected > 0;

            getLogger().debug("[Database] [PostgreSQL] (updateBackpack) backpack: " + backpackUniqueId + " Success: " + success);
            return new UpdateResult(success, newTimestamp);
        } catch (SQLException e) {
            pluginLogger.log(Level.WARNING, "[Database] [PostgreSQL] (updateBackpack) Error updating backpack: " + backpackUniqueId, e);
        }
        return new UpdateResult(false, newTimestamp);
    }

    /**
     * Leaves content untouched but still bumps last_updated, which resets the row's age for
     * removeOldBackpacks and moves it to the front of the lazy listings ordered by last_updated
     * DESC.
     */
    @Override
    public UpdateResult updateBackpackMetadata(UUID backpackUniqueId, UUID lastPlayerUniqueId, boolean isOpen) {
        final String SQL = "UPDATE backpacks SET last_player_uuid=?, last_updated=?, is_open=? WHERE backpackUUID=?";

        Timestamp newTimestamp = Utils.toTimestamp(new Date());

        try(Connection connection = getConnection();
            PreparedStatement statement = connection.prepareStatement(SQL)) {

            statement.setString(1, lastPlayerUniqueId.toString());
            statement.setTimestamp(2, newTimestamp);
            statement.setBoolean(3, isOpen);
            statement.setString(4, backpackUniqueId.toString());

            int rowsAffected = statement.executeUpdate();
            boolean success = rowsAffected > 0;

            logger.debug("[Database] [PostgreSQL] (updateBackpackMetadata) Backpack: " + backpackUniqueId + ", Success: " + success);
            return new UpdateResult(success, newTimestamp);
        } catch (SQLException e) {
            pluginLogger.log(Level.WARNING, "[Database] [PostgreSQL] (updateBackpackMetadata) Error updating backpack metadata for UUID: " + backpackUniqueId, e);
        }
        return new UpdateResult(false, newTimestamp);
    }

    /**
     * Changes only is_open; last_updated is not touched, so opening or closing a backpack does not
     * reset its age for removeOldBackpacks.
     */
    @Override
    public void updateBackpackOpenState(UUID backpackUniqueId, boolean isOpen) {
        final String SQL = "UPDATE backpacks SET is_open=? WHERE backpackUUID=?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL))  {

            statement.setBoolean(1, isOpen);
            statement.setString(2, backpackUniqueId.toString());
            // The row count is ignored, so an unknown backpackUUID is a silent no-op; errors are
            // only logged.
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (updateBackpackOpenState) Error updating backpack open state", e);
        }
    }

    /**
     * -1 marks an error, distinct from an empty table's 0.
     */
    @Override
    public int countAllBackpacks() {
        final String SQL = "SELECT COUNT(*) from backpacks";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL);
             ResultSet rs = statement.executeQuery()) {

            // COUNT(*) without GROUP BY always yields exactly one row, so next() needs no check.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (countAllBackpacks) Error getting total count of backpacks", e);
            return -1;
        }
    }

    /**
     * Counts distinct owners under the same null-and-empty filter as
     * getAllPlayersUUIDsWithBackpacks, so this total matches the number of UUIDs that method pages
     * through; -1 marks an error.
     */
    @Override
    public int countAllPlayersWithBackpacks() {
        final String SQL = "SELECT COUNT(DISTINCT backpackOwnerUUID) FROM backpacks WHERE backpackOwnerUUID IS NOT NULL AND backpackOwnerUUID <> ''";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL);
             ResultSet rs = statement.executeQuery()) {

            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (countAllPlayersWithBackpacks) Error getting distinct owners count", e);
            return -1;
        }
    }

    /**
     * Pages through distinct owner UUIDs as strings. ORDER BY gives a stable order between pages;
     * example: limit 10, offset 20 returns the third page of ten. An error returns an empty
     * immutable list, indistinguishable from a page past the end.
     */
    @Override
    public List<String> getAllPlayersUUIDsWithBackpacks(int limit, int offset) {
        final String SQL = "SELECT DISTINCT backpackOwnerUUID FROM backpacks WHERE backpackOwnerUUID IS NOT NULL AND backpackOwnerUUID <> '' ORDER BY backpackOwnerUUID LIMIT ? OFFSET ?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {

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
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (getAllPlayersUUIDsWithBackpacks) Error when loading players uuid who has backpacks", e);
        }
        return List.of();
    }

    /**
     * Maps each given owner to its backpack count in one query; owners with no backpacks are
     * missing from the map rather than mapped to 0, and an error leaves it empty or partly filled.
     */
    @Override
    public Map<UUID, Integer> countBackpacksForOwners(Collection<UUID> owners) {
        Map<UUID, Integer> result = new HashMap<>();
        // Returning early matters: an empty IN () list is invalid SQL.
        if (owners.isEmpty()) return result;

        // One placeholder per owner; example: three owners give ?,?,?, bound below in the
        // collection's iteration order.
        String placeholders = owners.stream().map(u -> "?").collect(Collectors.joining(","));

        final String SQL = "SELECT backpackOwnerUUID, COUNT(*) AS amount " +
                "FROM backpacks " +
                "WHERE backpackOwnerUUID IN (" + placeholders + ") " +
                "GROUP BY backpackOwnerUUID ORDER BY backpackOwnerUUID";

        try (Connection connection = getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(SQL)) {
                int i = 1;
                for (UUID uuid : owners) {
                    statement.setString(i++, uuid.toString());
                }

                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        String uuidStr = resultSet.getString("backpackOwnerUUID");
                        if (uuidStr == null) continue;
                        UUID owner = UUID.fromString(uuidStr);
                        result.put(owner, resultSet.getInt("amount"));
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (countBackpacksForOwners) Error when getting count of backpacks", e);
        }

        return result;
    }

    /**
     * Loads one page of all backpacks, newest last_updated first, with owner names. A failure on
     * any row discards the whole page and returns an empty immutable list.
     */
    @Override
    public List<BackpackDb> loadAllBackpackLazy(int limit, int offset) {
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
                    items.add(BackpackDb.parse(rs));
                }

                return items;
            }
        } catch (SQLException | ParseException e) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (loadAllBackpackLazy) Error when lazy loading backpacks", e);
        }
        return List.of();
    }

    /**
     * -1 marks an error; a player without backpacks gives 0.
     */
    @Override
    public int countPlayerBackpacks(UUID playerUniqueId) {
        final String SQL = "SELECT COUNT(*) from backpacks WHERE backpackOwnerUUID=?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {

            statement.setString(1, playerUniqueId.toString());
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (countPlayerBackpacks) Error getting total count of player: " + playerUniqueId + " backpacks", e);
        }
        return -1;
    }

    /**
     * Same paging and ordering as loadAllBackpackLazy, limited to one owner; parameters are bound
     * as owner, limit, offset in that order.
     */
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
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (loadAllPlayerBackpackLazy) Error when lazy loading backpacks", e);
        }
        return List.of();
    }

    /**
     * Returns the stored name, or empty when the player has no row or the query fails.
     */
    @Override
    public Optional<String> getPlayerName(UUID playerUniqueId) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT playerName FROM players WHERE playerUniqueId=?")
        ) {
            statement.setString(1, playerUniqueId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(resultSet.getString("playerName")) : Optional.empty();
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (getPlayerName) Error getting playerName from database", ex);
        }
        return Optional.empty();
    }

    /**
     * Looks up many names in one query on the database executor instead of the caller's thread.
     * The future completes normally even on SQL error, carrying whatever was read so far; UUIDs
     * with no players row are absent from the map.
     */
    @Override
    public CompletableFuture<Map<UUID, String>> loadPlayerNames(Set<UUID> uuids) {
        return CompletableFuture.supplyAsync(() -> {
            Map<UUID, String> result = new HashMap<>();
            // An empty set completes at once with an empty map, avoiding the invalid IN () query.
            if (uuids.isEmpty()) return result;

            // Example: two UUIDs give ?,?; the set's size and contents are read when the task runs
            // on the executor, not at call time.
            String placeholders = String.join(",", Collections.nCopies(uuids.size(), "?"));
            String SQL = "SELECT playerUniqueId, playerName FROM players WHERE playerUniqueId IN (" + placeholders + ")";

            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement(SQL)) {

                int i = 1;
                for (UUID uuid : uuids) {
                    statement.setString(i++, uuid.toString());
                }

                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        result.put(
                                UUID.fromString(resultSet.getString("playerUniqueId")),
                                resultSet.getString("playerName")
                        );
                    }
                }

            } catch (SQLException e) {
                logger.log(Level.SEVERE,
                        "[Database] [PostgreSQL] (loadPlayerNames) Error when getting bulk players names from database", e);
            }

            return result;
        }, hikariSettings.getDbExecutor());
    }

    /**
     * Name comparison is exact and case-sensitive in PostgreSQL, and playerName is not unique, so
     * with several matching rows the first returned wins in no fixed order.
     */
    @Override
    public Optional<UUID> getPlayerUniqueId(String playerName) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT playerUniqueId FROM players WHERE playerName=?")) {
            statement.setString(1, playerName);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(UUID.fromString(resultSet.getString("playerUniqueId")))
                        : Optional.empty();
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (getPlayerUniqueId) Error getting playerUniqueId from database", ex);
        }
        return Optional.empty();
    }

    /**
     * Inserts the player or, when the UUID exists, updates the name only if it differs. IS
     * DISTINCT FROM treats NULL as a comparable value, and an unchanged name makes the statement
     * write nothing.
     */
    @Override
    public void savePlayer(UUID playerUniqueId, String playerName) {
        // ON CONFLICT (playerUniqueId) requires a unique constraint or index on that column, which
        // createTables provides through the UNIQUE definition or the unique index.
        final String SQL = "INSERT INTO players (playerName, playerUniqueId) VALUES (?, ?) ON CONFLICT (playerUniqueId) DO UPDATE SET playerName = EXCLUDED.playerName WHERE players.playerName IS DISTINCT FROM EXCLUDED.playerName";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setString(1, playerName);
            statement.setString(2, playerUniqueId.toString());
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (savePlayer) Error saving player (UUID and name) to database", e);
        }
    }

    /**
     * True only when a players row exists; an SQL error also reads as false.
     */
    @Override
    public boolean playerExists(UUID playerUniqueId) {
        final String SQL = "SELECT * FROM players WHERE playerUniqueId=?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (playerExists) Error checking if player exists: " + playerUniqueId, e);
            return false;
        }
    }

    /**
     * Each call adds a new row, so several deaths stack up for the same player instead of
     * replacing each other; errors are only logged.
     */
    @Override
    public void savePlayerDeathItems(UUID playerUniqueId, String content) {
        final String SQL = "INSERT INTO deaths_items(playerUniqueId, content) VALUES (?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());
            statement.setString(2, content);
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (savePlayerDeathItems) Error saving player death items to database", e);
        }
    }

    /**
     * Read and delete run in one transaction. Only the oldest row is returned and deleted, and
     * FOR UPDATE locks it, so a concurrent call for the same player waits for this commit and
     * never receives that row again. Any error rolls back and returns empty, the same result as
     * having no items.
     */
    @Override
    public Optional<String> getPlayerDeathItemsAndDelete(UUID playerUniqueId) {
        // ORDER BY id LIMIT 1 picks the row with the lowest id for this player, so stacked entries
        // come back lowest id first, one per call.
        final String selectSQL = "SELECT id, content FROM deaths_items WHERE playerUniqueId=? ORDER BY id LIMIT 1 FOR UPDATE";
        final String deleteSQL = "DELETE FROM deaths_items WHERE id=?";

        try (Connection connection = getConnection()) {
            try {
                // Auto-commit off makes the row lock from FOR UPDATE last until the commit below;
                // with auto-commit on, the lock would be released right after the select.
                connection.setAutoCommit(false);

                try (PreparedStatement select = connection.prepareStatement(selectSQL);
                     PreparedStatement delete = connection.prepareStatement(deleteSQL)) {

                    select.setString(1, playerUniqueId.toString());
                    String content = null;
                    // id is only used when content is non-null, so the initial 0 is never sent to
                    // the delete.
                    int id = 0;

                    try (ResultSet rs = select.executeQuery()) {
                        if (rs.next()) {
                            id = rs.getInt("id");
                            content = rs.getString("content");

                            logger.log(Level.INFO, "[Database] [PostgreSQL] (getPlayerDeathItemsAndDelete) Content found for player: " + playerUniqueId);
                        }
                    }

                    // The delete runs only when a non-null content was read; with no row there is
                    // nothing to delete, and the commit still runs to end the transaction.
                    if (content != null) {
                        delete.setInt(1, id);
                        int affected = delete.executeUpdate();

                        logger.log(Level.INFO, "[Database] [PostgreSQL] (getPlayerDeathItemsAndDelete) Content deleted for player: " + playerUniqueId + " success: " + (affected > 0));
                    }

                    connection.commit();

                    logger.log(Level.INFO, "[Database] [PostgreSQL] (getPlayerDeathItemsAndDelete) Transaction committed for player: " + playerUniqueId);

                    return Optional.ofNullable(content);
                }

            } catch (Exception e) {
                try {
                    connection.rollback();
                } catch (SQLException re) {
                    logger.log(Level.WARNING, "[Database] [PostgreSQL] (getPlayerDeathItemsAndDelete) Transaction rolled back for player: " + playerUniqueId, re);
                }
                return Optional.empty();
            } finally {
                // Auto-commit is restored on every path before the connection goes back to the
                // pool.
                try {
                    connection.setAutoCommit(true);
                } catch (SQLException e) {
                    logger.log(Level.WARNING, "[Database] [PostgreSQL] (getPlayerDeathItemsAndDelete) Failed to reset autoCommit for player: " + playerUniqueId, e);
                }
            }

        } catch (SQLException e) {
            // Reached when the connection cannot be borrowed or fails to close; the inner catch
            // handles everything else.
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (getPlayerDeathItemsAndDelete) Error getting and deleting player death items from database for player: " + playerUniqueId, e);
            return Optional.empty();
        }
    }


    /**
     * Removes all of the player's stacked entries at once, unlike getPlayerDeathItemsAndDelete,
     * which takes one per call.
     */
    @Override
    public void deletePlayerDeathItems(UUID playerUniqueId) {
        final String SQL = "DELETE FROM deaths_items WHERE playerUniqueId=?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());
            statement.executeUpdate();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE,
                    "[Database] [PostgreSQL] (deletePlayerDeathItems) Error deleting player: " + playerUniqueId + " death items from database", ex);
        }
    }
}
