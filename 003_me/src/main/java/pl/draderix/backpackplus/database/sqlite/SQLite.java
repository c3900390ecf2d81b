/*
 * Stores backpacks, player names and queued death items in a local SQLite file through one JDBC
 * connection that getConnection opens on demand and every query shares. createTables has to run
 * before the other queries: it builds the three tables and their indexes, and the two migration
 * methods bring older backpack rows up to the tier column. Backpack rows are keyed by
 * backpackUUID: saveBackpack inserts, the update methods rewrite chosen columns and stamp
 * last_updated, and both the paged reads (sorting by it) and removeOldBackpacks (as its age
 * cutoff) rely on that stamp. Players are upserted by UUID so names can be resolved one at a time,
 * in bulk or through the LEFT JOIN in backpack reads, while death items queue per player and are
 * taken lowest id first. Most methods catch SQLException, log it and return a fallback value such
 * as empty, false, -1 or 0 instead of throwing.
 */
package pl.draderix.backpackplus.database.sqlite;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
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

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.database.BackpackDb;
import pl.draderix.backpackplus.database.Database;
import pl.draderix.backpackplus.database.UpdateResult;
import pl.draderix.backpackplus.database.enums.DatabaseType;
import pl.draderix.backpackplus.utils.BukkitConsole;
import pl.draderix.backpackplus.utils.Utils;

/**
 * Database implementation for the SQLITE type; each method prepares its own statement on the
 * shared connection, and only saveAllBackpacks and getPlayerDeathItemsAndDelete switch off
 * autocommit to group their statements.
 */
public class SQLite extends Database {

    /**
     * The single connection all queries run on; it stays null until connect runs and is reopened
     * by getConnection whenever it is missing or closed.
     */
    private Connection connection;
    private final String url;
    /**
     * Logger of the plugin instance, used by some methods in place of the inherited getLogger().
     */
    private final Logger pluginLogger;

    public SQLite(String databaseName) {
        super(DatabaseType.SQLITE);
        // Resolved relative to the process working directory; a database name of "data" gives
        // jdbc:sqlite:plugins/<plugin name>/data.db.
        this.url = "jdbc:sqlite:plugins/" + BackpackPlus.getInstance().getName() + "/" + databaseName + ".db";
        this.pluginLogger = BackpackPlus.getInstance().getLogger();
    }

    @Override
    public void connect() throws SQLException {
        try {
            // Loads the SQLite driver class so DriverManager can find it; a missing driver is
            // rethrown as an unchecked IllegalStateException rather than as SQLException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("[SQLite] Failed to load SQLite JDBC class", e);
        }

        // Replaces the field without closing any earlier connection, so callers reach it through
        // getConnection, which only connects when the current one is absent or closed.
        connection = DriverManager.getConnection(url);

    }

    @Override
    public void disconnect() {
        pluginLogger.info("Starting SQLite disconnect...");

        try {
            // Closing is skipped when there is no connection or it is already closed, so a second
            // disconnect only logs the start message again.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                pluginLogger.info("SQLite successfully disconnected");
            }
        } catch (SQLException ex) {
            // An exception whose message mentions "closed" is taken as an already-closed
            // connection and dropped without a warning.
            if (!ex.getMessage().contains("closed")) {
                pluginLogger.log(Level.WARNING, "Error closing SQLite connection", ex);
            }
        }
    }

    @Override
    public boolean isConnected() {
        try {
            // A failure while checking isClosed counts as not connected, which makes getConnection
            // try to open a new connection.
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Lazy reconnect: every method that goes through here reopens the file after disconnect or
        // before the first connect.
        if (!isConnected()) {
            connect();
        }
        return connection;
    }

    @Override
    public void createTables() throws SQLException {
        // Order matters: tables first, then the duplicate cleanup, then the unique index, then the
        // plain indexes. A SQLException from any execute is logged and rethrown, while the index
        // helpers only log their own failures.
        try {
            execute("CREATE TABLE IF NOT EXISTS backpacks(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "backpackUUID VARCHAR(36), " +
                    "tier INTEGER DEFAULT 0, " +
                    "backpackOwnerUUID VARCHAR(36), " +
                    "content JSON, " +
                    "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "last_player_uuid VARCHAR(36), " +
                    "is_open INTEGER DEFAULT 0)");

            // The UNIQUE constraint only applies when this statement creates the table; CREATE
            // TABLE IF NOT EXISTS leaves an existing players table unchanged, and the cleanup and
            // unique index below cover that case.
            execute("CREATE TABLE IF NOT EXISTS players(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "playerName TEXT(32), " +
                    "playerUniqueId VARCHAR(36) UNIQUE)");

            // Clean duplicates before creating unique index
            execute("DELETE FROM players WHERE id NOT IN (SELECT MIN(id) FROM players GROUP BY playerUniqueId)");
            // The DELETE above keeps only the lowest id per playerUniqueId: for rows 3 and 7
            // sharing one UUID, row 7 is removed. NULL UUIDs group together, so only the lowest-id
            // NULL row survives. Existing duplicates would make CREATE UNIQUE INDEX fail, and the
            // helper would only log that failure.
            createUniqueIndexIfNotExists("players", "idx_playerUniqueId_unique", "playerUniqueId");

            // Death items have no uniqueness rule: one player can have several rows, consumed by
            // getPlayerDeathItemsAndDelete in id order.
            execute("CREATE TABLE IF NOT EXISTS deaths_items (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "playerUniqueId VARCHAR(36), " +
                    "content JSON)");

            // IF NOT EXISTS in the helper makes these calls repeatable on every start; they back
            // the lookups by owner, by backpack UUID and by name, plus the last_updated sort and
            // cleanup.
            createIndexIfNotExists("backpacks", "idx_backpackOwnerUUID", "backpackOwnerUUID");
            createIndexIfNotExists("backpacks", "idx_backpackUUID", "backpackUUID");
            createIndexIfNotExists("backpacks", "idx_last_updated", "last_updated");
            createIndexIfNotExists("players", "idx_playerName", "playerName");
            createIndexIfNotExists("deaths_items", "idx_deaths_items_playerUniqueId", "playerUniqueId");

            BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Database§8] §8[§6SQLite§8] §2Tables and indexes created successfully.");
        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] Failed to create tables or indexes: ", ex);
            throw ex;
        }
    }

    @Override
    public boolean execute(String query, Object... params) throws SQLException {
        // Each call prepares a fresh statement on the shared connection and closes it afterwards;
        // params are bound in order by the inherited setParameters.
        try (PreparedStatement statement = getConnection().prepareStatement(query)) {
            setParameters(statement, params);
            // Returns true only when the statement produced a result set, so CREATE and DELETE
            // calls return false even on success.
            return statement.execute();
        }
    }

    @Override
    protected void createIndexIfNotExists(String tableName, String indexName, String columnName) {
        try {
            // Names are spliced into the SQL text because identifiers cannot be bound as
            // parameters; the calls in createTables pass fixed literals. A failure is logged and
            // swallowed, so createTables carries on with the next index.
            execute("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + "(" + columnName + ")");
        } catch (SQLException e) {
            getLogger().severe("[Database] [SQLite] Error creating index: " + e.getMessage());
        }
    }

    protected void createUniqueIndexIfNotExists(String tableName, String indexName, String columnName) {
        try {
            // Fails when the column already holds duplicate values, which the DELETE in
            // createTables clears first; like the plain variant it only logs errors.
            execute("CREATE UNIQUE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + "(" + columnName + ")");
        } catch (SQLException e) {
            getLogger().severe("[Database] [SQLite] Error creating UNIQUE index: " + e.getMessage());
        }
    }

    @Override
    protected boolean indexExists(String tableName, String indexName) {
        return false;
    }

    @Override
    public boolean migrateAddTierColumn() throws SQLException {
        // Only alters the table when the column is missing, so the method returns true on the run
        // that adds it and false afterwards.
        if (columnExists("backpacks", "tier")) {
            return false;
        }

        // Existing rows take the default 0, which is the value migrateBackpackTiers selects for.
        execute("ALTER TABLE backpacks ADD COLUMN tier INTEGER DEFAULT 0");
        getLogger().info("[Database] [SQLite] Added column 'tier'");
        return true;
    }

    @Override
    public boolean columnExists(String table, String column) throws SQLException {
        DatabaseMetaData meta = getConnection().getMetaData();

        // Catalog and schema are null, so they do not narrow the search; table and column are JDBC
        // name patterns, so an underscore in either matches any single character. Any returned row
        // means the column exists.
        try (ResultSet rs = meta.getColumns(
                null, null, table, column
        )) {
            return rs.next();
        }
    }

    @Override
    public void migrateBackpackTiers() throws SQLException {
        // Only rows with stored content whose tier is still NULL or 0 are candidates, so reruns
        // revisit rows whose JSON tier really is 0 but never overwrite a tier already set.
        String select = "SELECT id, content FROM backpacks WHERE content IS NOT NULL AND (tier IS NULL OR tier = 0)";

        try (PreparedStatement selectPs = getConnection().prepareStatement(select);
             ResultSet resultSet = selectPs.executeQuery()) {

            String update = "UPDATE backpacks SET tier = ? WHERE id = ?";

            // The update runs on the same connection while the select's result set is still open;
            // rows are queued in a batch and written together after the loop.
            try (PreparedStatement updatePs = getConnection().prepareStatement(update)) {
                int migrated = 0;

                while (resultSet.next()) {
                    int id = resultSet.getInt("id");
                    String content = resultSet.getString("content");

                    try {
                        JsonObject obj = JsonParser.parseString(content).getAsJsonObject();
                        // Takes the tier from the stored JSON: content {"tier":2,...} on row 5
                        // queues tier=2 WHERE id=5. A missing key, non-object JSON or a
                        // non-numeric tier throws, and that row is logged and skipped without
                        // stopping the rest.
                        int tier = obj.get("tier").getAsInt();

                        updatePs.setInt(1, tier);
                        updatePs.setInt(2, id);
                        updatePs.addBatch();

                        migrated++;
                    } catch (Exception e) {
                        getLogger().log(Level.WARNING,
                                "[Database] [SQLite] Failed to parse backpack JSON (id=" + id + ")", e);
                    }
                }

                // The batch runs under the connection's current autocommit setting; the number
                // logged below counts rows queued, not rows the batch reports as changed.
                updatePs.executeBatch();
                getLogger().info("[Database] [SQLite] Migrated " + migrated + " backpack tiers");
            }
        }
    }

    @Override
    public Optional<BackpackDb> getBackpack(UUID backpackUniqueId) {
        // The LEFT JOIN keeps backpacks whose owner has no players row; owner_name is then NULL in
        // the result passed to BackpackDb.parse.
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

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, backpackUniqueId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                // backpackUUID carries no unique constraint, so if several rows share it only the
                // first row SQLite returns is used.
                if (resultSet.next()) {
                    return Optional.of(BackpackDb.parse(resultSet));
                }
                return Optional.empty();
            }

        } catch (SQLException | ParseException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (getBackpack) Error loading backpack from database", e);
            // Empty means either no such backpack or a read or parse failure; the caller cannot
            // tell which.
            return Optional.empty();
        }
    }

    @Override
    public boolean saveBackpack(Backpack backpack) {
        // Always inserts a new row without checking whether the backpackUUID already exists;
        // is_open falls back to its default 0.
        final String SQL = """
            INSERT INTO backpacks (
                backpackUUID,
                backpackOwnerUUID,
                tier,
                content,
                last_updated,
                last_player_uuid
            ) VALUES (?, ?, ?, ?, ?, ?)""";

        try(PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            // Owner and last-player UUIDs must be non-null: toString on null throws
            // NullPointerException, which this method does not catch.
            statement.setString(1, backpack.getBackpackUniqueId().toString());
            statement.setString(2, backpack.getBackpackOwnerUniqueId().toString());
            statement.setInt(3, backpack.getTier());
            statement.setString(4, backpack.getContent());
            // last_updated comes from the backpack itself, not the clock, so the stored value
            // matches the in-memory one that removeOldBackpacks later compares against.
            statement.setTimestamp(5, Utils.toTimestamp(backpack.getLastUpdated()));
            statement.setString(6, backpack.getLastPlayerUniqueId().toString());

            int rowAffected = statement.executeUpdate();
            getLogger().debug("[Database] [SQLite] (saveBackpack) Success: " + (rowAffected > 0));

            // True when at least one row was inserted; SQL failures are logged and return false.
            return rowAffected > 0;

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE,"[Database] [SQLite] (saveBackpack) Error saving backpack to database", e);
            return false;
        }
    }

    @Override
    public void saveAllBackpacks(List<Backpack> backpacks) {
        // Only updates existing rows; a backpack never inserted with saveBackpack matches nothing
        // and is not stored.
        final String SQL = "UPDATE backpacks SET content=?, last_player_uuid=?, last_updated=?, is_open=? WHERE backpackUUID=?";

        Connection conn = null;
        try{
            conn = getConnection();
            // Prepares on the connection field, which getConnection has just returned, so both
            // names refer to the same connection.
            try(PreparedStatement statement = connection.prepareStatement(SQL)) {

                // Autocommit is switched off so the whole batch commits or rolls back together;
                // the finally block switches it back on because every other method shares this
                // connection.
                conn.setAutoCommit(false);

                // One timestamp for the whole batch, so all saved backpacks get the same
                // last_updated.
                Timestamp timestamp = Utils.toTimestamp(new Date());
                for(Backpack backpack : backpacks) {
                    // Content is serialized from the GUI pages rather than read from getContent,
                    // and every row is written with is_open=false.
                    statement.setString(1, backpack.getBackpackGUI().convertPagesToJson());
                    statement.setString(2, backpack.getLastPlayerUniqueId().toString());
                    statement.setTimestamp(3, timestamp);
                    statement.setBoolean(4, false);
                    statement.setString(5, backpack.getBackpackUniqueId().toString());

                    statement.addBatch();
                }
                // With an empty list the batch is empty, the commit writes nothing and the log
                // reports Saved: 0.
                statement.executeBatch();
                conn.commit();

                pluginLogger.info("[Database] [SQLite] (saveAllBackpacks) Saved: " + backpacks.size());

            }
        } catch (SQLException e) {
            if (conn != null) {
                try {
                    // Rollback errors are ignored so the original failure is still logged below;
                    // the method never throws, so a failure shows only in the log.
                    conn.rollback();
                } catch (SQLException ignored) {
                }
            }
            pluginLogger.log(Level.SEVERE,"[Database] [SQLite] (saveAllBackpacks) failed", e);
        } finally {
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    @Override
    public int removeOldBackpacks(int days) {
        final String sql = "DELETE FROM backpacks WHERE last_updated < ?";
        // The long literal keeps the product in long arithmetic: 30 days gives 30 * 86400000 =
        // 2,592,000,000 ms, past the int maximum. A value of 0 deletes every row updated before
        // now, and a negative value moves the cutoff into the future.
        long cutoff = System.currentTimeMillis() - (days * 86400000L);
        Timestamp timestamp = new Timestamp(cutoff);

        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setTimestamp(1, timestamp);
            int deleted = statement.executeUpdate();
            if (deleted > 0) {
                BackpackPlus.getInstance().getLogger().info("[Database] [SQLite] Backpack cleanup complete. Removed " + deleted + " old backpacks.");
            }
            // Returns 0 both when nothing was old enough and when the delete failed.
            return deleted;
        } catch (SQLException e) {
            BackpackPlus.getInstance().getLogger().severe("[Database] [SQLite] Failed to delete old backpacks: " + e.getMessage());
        }
        return 0;
    }

    @Override
    public boolean removeBackpack(UUID backpackUniqueId) {
        // Deletes every row carrying this UUID, so true means at least one was removed.
        final String sql = "DELETE FROM backpacks WHERE backpackUUID=?";

        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, backpackUniqueId.toString());
            int deleted = statement.executeUpdate();
            if (deleted > 0) {
                BackpackPlus.getInstance().getLogger().info("[Database] [SQLite] Backpack(" + backpackUniqueId + ") removed.");
                return true;
            }
        } catch (SQLException e) {
            BackpackPlus.getInstance().getLogger().severe("[Database] [SQLite] Failed to delete backpack(" + backpackUniqueId + "): " + e.getMessage());
        }
        return false;
    }

    @Override
    public UpdateResult updateBackpackOwner(UUID backpackUniqueId, UUID playerUniqueId) {
        final String SQL = "UPDATE backpacks SET backpackOwnerUUID=?, last_updated=? WHERE backpackUUID=?";

        // The timestamp is taken before the query and returned even on failure, giving the caller
        // the value that was, or would have been, written to last_updated.
        Timestamp timestamp = Utils.toTimestamp(new Date());

        try(PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());
            statement.setTimestamp(2, timestamp);
            statement.setString(3, backpackUniqueId.toString());

            getLogger().info("[Database] [SQLite] (updateBackpackOwner) updating backpackOwner(" + playerUniqueId +") for backpack: " + backpackUniqueId);

            // Success means at least one row matched the backpack UUID; an unknown UUID yields
            // false without an error being logged.
            return new UpdateResult(statement.executeUpdate() > 0, timestamp);

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (updateBackpackOwner) failed", e);
            return new UpdateResult(false, timestamp);
        }
    }

    @Override
    public UpdateResult updateBackpack(UUID backpackUniqueId, String content) {
        // Writes only content and last_updated; last_player_uuid and is_open keep their stored
        // values.
        final String SQL = "UPDATE backpacks SET content=?, last_updated=? WHERE backpackUUID=?";

        Timestamp timestamp = Utils.toTimestamp(new Date());

        try(PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, content);
            statement.setTimestamp(2, timestamp);
            statement.setString(3, backpackUniqueId.toString());

            return new UpdateResult(statement.executeUpdate() > 0, timestamp);

        } catch (SQLException e) {
            getLogger().log(Level.WARNING, "[Database] [SQLite] (updateBackpack) Error updating backpack", e);
            return new UpdateResult(false, timestamp);
        }
    }

    @Override
    public UpdateResult updateBackpack(UUID backpackUniqueId, String content, UUID lastPlayerUniqueId) {
        // Like the two-argument form but also records the last player; a null lastPlayerUniqueId
        // throws NullPointerException, which is not caught here.
        final String SQL = "UPDATE backpacks SET content=?, last_updated=?, last_player_uuid=? WHERE backpackUUID=?";

        Timestamp newTimestamp = Utils.toTimestamp(new Date());

        try(PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, content);
            statement.setTimestamp(2, newTimestamp);
            statement.setString(3, lastPlayerUniqueId.toString());
            statement.setString(4, backpackUniqueId.toString());


            int rowAffected = statement.executeUpdate();
            boolean success = rowAffected > 0;
            getLogger().debug("[Database] [SQLite] (updateBackpack) Success: " + success);

            return new UpdateResult(success, newTimestamp);

        } catch (SQLException e) {
            getLogger().log(Level.WARNING, "[Database] [SQLite] (updateBackpack) Error updating backpack", e);
            return new UpdateResult(false, newTimestamp);
        }
    }

    @Override
    public UpdateResult updateBackpack(UUID backpackUniqueId, String content, UUID lastPlayerUniqueId, boolean isOpen) {
        // Used when content, last player and open flag change together; all three plus
        // last_updated are written in one statement.
        final String SQL = "UPDATE backpacks SET content=?, last_updated=?, last_player_uuid=?, is_open=? WHERE backpackUUID=?";

        Timestamp newTimestamp = Utils.toTimestamp(new Date());
        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, content);
            statement.setTimestamp(2, newTimestamp);
            statement.setString(3, lastPlayerUniqueId.toString());
            statement.setBoolean(4, isOpen);
            statement.setString(5, backpackUniqueId.toString());

            int rowAffected = statement.executeUpdate();
            boolean success = rowAffected > 0;
            getLogger().debug("[Database] [SQLite] (updateBackpack) backpack: "+ backpackUniqueId +" Success: " + success);

            return new UpdateResult(success, newTimestamp);

        } catch (SQLException e) {
            pluginLogger.log(Level.WARNING, "[Database] [SQLite] (updateBackpack) Error updating backpack: " + backpackUniqueId, e);
            return new UpdateResult(false, newTimestamp);
        }
    }

    @Override
    public UpdateResult updateBackpackMetadata(UUID backpackUniqueId, UUID lastPlayerUniqueId, boolean isOpen) {
        // Writes everything except content, so opening or closing a backpack still refreshes
        // last_updated and moves it past removeOldBackpacks' cutoff.
        final String SQL = "UPDATE backpacks SET last_player_uuid=?, last_updated=?, is_open=? WHERE backpackUUID=?";

        Timestamp newTimestamp = Utils.toTimestamp(new Date());

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, lastPlayerUniqueId.toString());
            statement.setTimestamp(2, newTimestamp);
            statement.setBoolean(3, isOpen);
            statement.setString(4, backpackUniqueId.toString());

            int rowsAffected = statement.executeUpdate();
            boolean success = rowsAffected > 0;

            getLogger().debug("[Database] [SQLite] (updateBackpackMetadata) Backpack: " + backpackUniqueId + ", Success: " + success);

            return new UpdateResult(success, newTimestamp);

        } catch (SQLException e) {
            getLogger().log(Level.WARNING, "[Database] [SQLite] (updateBackpackMetadata) Error updating backpack metadata for UUID: " + backpackUniqueId, e);
            return new UpdateResult(false, newTimestamp);
        }
    }

    @Override
    public void updateBackpackOpenState(UUID backpackUniqueId, boolean isOpen) {
        // Unlike the other update methods this leaves last_updated unchanged, so toggling the open
        // flag alone does not count as activity for removeOldBackpacks; failures are only logged.
        final String SQL = "UPDATE backpacks SET is_open=? WHERE backpackUUID=?";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setBoolean(1, isOpen);
            statement.setString(2, backpackUniqueId.toString());
            statement.executeUpdate();

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (updateBackpackOpenState) Error updating backpack open state", e);
        }
    }

    @Override
    public int countAllBackpacks() {
        final String SQL = "SELECT COUNT(*) from backpacks";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            try (ResultSet rs = statement.executeQuery()) {
                // COUNT(*) always yields exactly one row, so next() is not checked; -1 on error
                // keeps a failure apart from a real count of 0.
                rs.next();
                return rs.getInt(1);
            }

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (countAllBackpacks) Error getting total count of backpacks", e);
            return -1;
        }
    }

    @Override
    public int countAllPlayersWithBackpacks() {
        // NULL and empty-string owners are excluded, and each remaining owner value is counted
        // once however many backpacks it has.
        final String SQL =
                "SELECT COUNT(DISTINCT backpackOwnerUUID) " +
                        "FROM backpacks " +
                        "WHERE backpackOwnerUUID IS NOT NULL AND backpackOwnerUUID <> ''";

        // Uses the connection field directly instead of getConnection, so it does not reopen the
        // database and needs a connection already opened by another call.
        try (PreparedStatement statement = connection.prepareStatement(SQL);
             ResultSet rs = statement.executeQuery()) {
            rs.next();
            return rs.getInt(1);

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (countAllPlayersWithBackpacks) Error getting distinct owners " +
                    "count", e);
            return -1;
        }
    }

    @Override
    public List<String> getAllPlayersUUIDsWithBackpacks(int limit, int offset) {
        // Sorting by the owner text gives a stable order for paging: limit 10 with offset 20
        // returns the 21st to 30th distinct owners. The filter matches
        // countAllPlayersWithBackpacks, so the count and the pages agree.
        final String SQL =
                "SELECT DISTINCT backpackOwnerUUID " +
                        "FROM backpacks " +
                        "WHERE backpackOwnerUUID IS NOT NULL AND backpackOwnerUUID <> '' " +
                        "ORDER BY backpackOwnerUUID " +
                        "LIMIT ? OFFSET ?";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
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
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (getAllPlayersUUIDsWithBackpacks) Error when lazy loading " +
                    "backpacks", e);
            return List.of();
        }
    }

    @Override
    public Map<UUID, Integer> countBackpacksForOwners(Collection<UUID> owners) {
        Map<UUID, Integer> result = new HashMap<>();
        // An empty collection returns at once, since an IN list with no placeholders would not be
        // valid SQL.
        if (owners.isEmpty()) {
            return result;
        }

        // One placeholder per owner: three owners give "?,?,?", bound below in the collection's
        // iteration order. A repeated UUID just repeats a placeholder and still produces one
        // grouped row.
        String placeholders = owners.stream().map(u -> "?").collect(Collectors.joining(","));
        final String SQL = "SELECT backpackOwnerUUID, COUNT(*) AS amount " +
                "FROM backpacks " +
                "WHERE backpackOwnerUUID IN (" + placeholders + ") " +
                "GROUP BY backpackOwnerUUID " +
                "ORDER BY backpackOwnerUUID";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            int i = 1;
            for (UUID uuid : owners) {
                statement.setString(i++, uuid.toString());
            }

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String uuidStr = resultSet.getString("backpackOwnerUUID");
                    if (uuidStr == null) {
                        continue;
                    }

                    UUID owner = UUID.fromString(uuidStr);
                    result.put(owner, resultSet.getInt("amount"));
                }
            }

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (countBackpacksForOwners) Error when getting count of " +
                    "backpacks", e);
        }

        // Owners with no backpacks are absent from the map rather than mapped to 0; on a SQL error
        // the rows read before it stay in the returned map.
        return result;
    }

    @Override
    public List<BackpackDb> loadAllBackpackLazy(int limit, int offset) {
        // Newest first by last_updated; offset counts rows in that order, so pages shift if
        // backpacks are updated between calls.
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

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setInt(1, limit);
            statement.setInt(2, offset);

            try (ResultSet rs = statement.executeQuery()) {
                List<BackpackDb> items = new ArrayList<>();

                while (rs.next()) {
                    // A ParseException on any row discards the whole page and the method returns
                    // an empty list.
                    items.add(BackpackDb.parse(rs));
                }

                return items;
            }
        } catch (SQLException | ParseException e) {
            getLogger().log(Level.SEVERE,"[Database] [SQLite] (loadAllBackpackLazy) Error when lazy loading backpacks", e);
            return List.of();
        }
    }

    @Override
    public int countPlayerBackpacks(UUID playerUniqueId) {
        // -1 signals a failed query, distinct from an owner with 0 backpacks.
        final String SQL = "SELECT COUNT(*) from backpacks WHERE backpackOwnerUUID=?";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());

            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (countPlayerBackpacks) Error getting total count of "
                    + "player: " + playerUniqueId + " backpacks", e);
            return -1;
        }
    }

    @Override
    public List<BackpackDb> loadAllPlayerBackpackLazy(UUID playerUniqueId, int limit, int offset) {
        // Same columns and join as getBackpack, filtered to one owner and paged newest first.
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


        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());
            statement.setInt(2, limit);
            statement.setInt(3, offset);

            try(ResultSet rs = statement.executeQuery()) {
                List<BackpackDb> items = new ArrayList<>();

                while (rs.next()) {
                    items.add(BackpackDb.parse(rs));
                }

                return items;
            }
        } catch (SQLException | ParseException e) {
            getLogger().log(Level.SEVERE,"[Database] [SQLite] (loadAllPlayerBackpackLazy) Error when lazy loading backpacks", e);
            return List.of();
        }
    }

    @Override
    public Optional<String> getPlayerName(UUID playerUniqueId) {
        // Returns the name from the first matching row; empty covers both an unknown UUID and a
        // query failure.
        try (PreparedStatement statement = getConnection().prepareStatement("SELECT playerName FROM players WHERE playerUniqueId=?")) {
            statement.setString(1, playerUniqueId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next()
                        ? Optional.of(resultSet.getString("playerName"))
                        : Optional.empty();
            }

        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (getPlayerName) Error getting playerName from database", ex);
            return Optional.empty();
        }
    }

    @Override
    public CompletableFuture<Map<UUID, String>> loadPlayerNames(Set<UUID> uuids) {
        // Runs on the common ForkJoinPool because no executor is given, so the query uses the
        // shared connection from a pool thread. A SQLException is logged and the future still
        // completes normally with whatever names were read before it.
        return CompletableFuture.supplyAsync(() -> {
            Map<UUID, String> result = new HashMap<>();
            if (uuids.isEmpty()) {
                return result;
            }

            // One placeholder per UUID, e.g. "?,?" for two, bound in the set's iteration order.
            String placeholders = String.join(",", Collections.nCopies(uuids.size(), "?"));
            final String SQL = "SELECT playerUniqueId, playerName FROM players WHERE playerUniqueId IN (" + placeholders + ")";

            try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
                int i = 1;
                for (UUID uuid : uuids) {
                    statement.setString(i++, uuid.toString());
                }

                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // UUIDs with no players row simply do not appear in the result map.
                        result.put(UUID.fromString(resultSet.getString("playerUniqueId")), resultSet.getString("playerName"));
                    }
                }
            } catch (SQLException e) {
                getLogger().log(Level.SEVERE,"[Database] [SQLite] (loadPlayerNames) Error when getting bulk players names from database", e);
            }

            return result;
        });
    }

    @Override
    public Optional<UUID> getPlayerUniqueId(String playerName) {
        // playerName is not unique and there is no ORDER BY, so when two UUIDs share a name the
        // one returned depends on SQLite's row order. The = comparison uses SQLite's default
        // case-sensitive collation, so a name differing only in case does not match.
        try (PreparedStatement statement = getConnection().prepareStatement("SELECT playerUniqueId FROM players WHERE " +
                "playerName=?")) {
            statement.setString(1, playerName);

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next()
                        ? Optional.of(UUID.fromString(resultSet.getString("playerUniqueId")))
                        : Optional.empty();
            }

        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (getPlayerUniqueId) Error getting playerUniqueId from database", ex);
            return Optional.empty();
        }
    }

    @Override
    public void savePlayer(UUID playerUniqueId, String playerName) {
        // Upsert keyed on playerUniqueId, which needs the unique constraint or index set up in
        // createTables; for a known UUID the name is rewritten only when it differs, and
        // playerName in the WHERE refers to the stored row.
        final String SQL =  "INSERT INTO players (playerName, playerUniqueId) VALUES (?, ?) " +
                "ON CONFLICT(playerUniqueId) DO UPDATE SET playerName = excluded.playerName " +
                "WHERE playerName != excluded.playerName";

        try(PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerName);
            statement.setString(2, playerUniqueId.toString());

            statement.executeUpdate();

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE,"[Database] [SQLite] (savePlayer) Error saving player (UUID and name) to database", e);
        }
    }

    @Override
    public boolean playerExists(UUID playerUniqueId) {
        // Only whether a row comes back matters; the selected columns are not read.
        final String SQL = "SELECT * FROM players WHERE playerUniqueId=?";

        try(PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());

            try(ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE,"[Database] [SQLite] (playerExists) Error checking if player exists: " + playerUniqueId, e);
            return false;
        }
    }

    @Override
    public void savePlayerDeathItems(UUID playerUniqueId, String content) {
        // Appends a new row on every call, so a player who dies repeatedly queues several entries.
        final String SQL = "INSERT INTO deaths_items(playerUniqueId, content) VALUES (?, ?)";

        try(PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());
            statement.setString(2, content);

            statement.executeUpdate();

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE,"[Database] [SQLite] (savePlayerDeathItems) Error saving player death items to database", e);
        }
    }

    @Override
    public Optional<String> getPlayerDeathItemsAndDelete(UUID playerUniqueId) {
        // Takes the entry with the lowest id, one per call, and deletes it in the same transaction
        // so the read and the delete commit together.
        final String selectSQL = "SELECT id, content FROM deaths_items WHERE playerUniqueId=? ORDER BY id LIMIT 1";
        final String deleteSQL = "DELETE FROM deaths_items WHERE id=?";

        try {
            Connection conn = getConnection();
            // Autocommit stays off until the finally block restores it for the other methods
            // sharing this connection.
            conn.setAutoCommit(false);

            try (PreparedStatement select = conn.prepareStatement(selectSQL);
                 PreparedStatement delete = conn.prepareStatement(deleteSQL)) {
                select.setString(1, playerUniqueId.toString());

                String content = null;
                // 0 is only a placeholder; the delete runs only when a row with non-null content
                // was found, so a row whose content is NULL stays in place and the method returns
                // empty.
                long id = 0;
                try(ResultSet rs = select.executeQuery()) {
                    if(rs.next()) {
                        content = rs.getString("content");
                        id = rs.getLong("id");
                        getLogger().log(Level.INFO, "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Content found " +
                                "for player: "
                                + playerUniqueId);
                    }
                }

                if(content != null) {
                    delete.setLong(1, id);
                    int affected = delete.executeUpdate();

                    getLogger().log(Level.INFO, "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Content deleted for " +
                            "player: "
                            + playerUniqueId +
                            " success: " + (affected > 0));
                }

                // Commits even when nothing was found, which just ends the empty transaction.
                conn.commit();
                getLogger().log(Level.INFO, "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Transaction committed " +
                        "for player: "
                        + playerUniqueId);
                return Optional.ofNullable(content);
            } catch (SQLException e) {
                // If rollback itself throws, that exception reaches the outer catch and is logged
                // there; either way the caller gets empty.
                conn.rollback();
                getLogger().log(Level.WARNING, "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Transaction rolled " +
                        "back for player: "
                        + playerUniqueId);
                return Optional.empty();
            }
            finally {
                // An exception from setAutoCommit here also goes to the outer catch.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Error getting and " +
                    "deleting player death items from database for player: " + playerUniqueId, e);
            return Optional.empty();
        }
    }

    @Override
    public void deletePlayerDeathItems(UUID playerUniqueId) {
        // Removes all queued entries for the player at once, unlike getPlayerDeathItemsAndDelete,
        // which takes one per call.
        final String SQL = "DELETE FROM deaths_items WHERE playerUniqueId=?";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());
            statement.executeUpdate();

        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (deletePlayerDeathItems) Error deleting player: "+ playerUniqueId +" death items from database", ex);
        }
    }
}
