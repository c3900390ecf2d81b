/*
 * Stores and loads plugin data in one SQLite file through a single JDBC connection that is opened
 * lazily and reopened whenever it is found closed. createTables builds the backpacks, players and
 * deaths_items tables with their indexes, and the two migration methods add the tier column to
 * older files and then fill it from each row's JSON content. Backpack reads join players to pick
 * up the owner name and hand each row to BackpackDb.parse. Writes stamp last_updated with
 * BackpackPlus.DATE_FORMAT strings, which removeOldBackpacks compares against. Most methods catch
 * SQLException, log it and return an empty, false or -1 value instead of throwing. The two
 * transactional methods switch autocommit off on the shared connection and switch it back on
 * afterwards.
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

/**
 * SQLite flavour of Database; the superclass receives DatabaseType.SQLITE and supplies
 * setParameters and getLogger used throughout.
 */
@SuppressWarnings("ALL")
public class SQLite extends Database {

    /**
     * Single connection shared by every method, including the task that loadPlayerNames runs on
     * another thread; it stays null until the first connect.
     */
    private Connection connection;
    private final String url;
    private final Logger pluginLogger;


    public SQLite(String databaseName) {
        super(DatabaseType.SQLITE);

        // Builds a relative file URL, so for a databaseName of "backpacks" it becomes
        // jdbc:sqlite:plugins/<plugin name>/backpacks.db, resolved against the server's working
        // directory.
        this.url = "jdbc:sqlite:plugins/" + BackpackPlus.getInstance().getName() + "/" + databaseName + ".db";
        this.pluginLogger = BackpackPlus.getInstance().getLogger();
    }

    @Override
    public void connect() throws SQLException {
        try {
            // Loading the driver class registers it with DriverManager; a missing driver becomes
            // an unchecked IllegalStateException, so the method only declares SQLException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("[SQLite] Failed to load SQLite JDBC class", e);
        }
        // Replaces the field without closing any earlier connection; getConnection only reaches
        // this point once the old one reports closed or is null.
        this.connection = DriverManager.getConnection(this.url);
    }

    @Override
    public void disconnect() {
        pluginLogger.info("Starting SQLite disconnect...");
        try {
            // The guard makes repeated disconnect calls quiet no-ops once the connection is
            // closed.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                pluginLogger.info("SQLite successfully disconnected");
            }
        } catch (SQLException ex) {
            // Errors whose message mentions "closed" are dropped without a warning; every other
            // close failure is logged.
            if (!ex.getMessage().contains("closed")) {
                pluginLogger.log(Level.WARNING, "Error closing SQLite connection", ex);
            }
        }
    }

    @Override
    public boolean isConnected() {
        try {
            // A failing isClosed check counts as disconnected, so the next getConnection opens a
            // fresh connection.
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Every query method goes through here, so the first query opens the database file and
        // later ones reconnect after a disconnect.
        if (!isConnected()) connect();
        return this.connection;
    }

    @Override
    public void createTables() throws SQLException {
        try {
            // Backpack rows keep content as text, the owner and last player as UUID strings, and
            // is_open as 0 or 1; backpackUUID has no unique constraint.
            execute("CREATE TABLE IF NOT EXISTS backpacks" +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "backpackUUID VARCHAR(36), " +
                    "tier INTEGER DEFAULT 0, " +
                    "backpackOwnerUUID VARCHAR(36), " +
                    "content JSON, " +
                    "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "last_player_uuid VARCHAR(36), " +
                    "is_open INTEGER DEFAULT 0)");

            // players has no unique constraint on playerUniqueId, so savePlayer checks
            // playerExists before inserting.
            execute("CREATE TABLE IF NOT EXISTS players" +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "playerName TEXT(32), " +
                    "playerUniqueId VARCHAR(36))");


            // A player can have several death rows; the autoincrement id orders them so
            // getPlayerDeathItemsAndDelete consumes the oldest first.
            execute("CREATE TABLE IF NOT EXISTS deaths_items (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "playerUniqueId VARCHAR(36), " +
                    "content JSON)");


            // Indexes
            createIndexIfNotExists("backpacks", "idx_backpackOwnerUUID", "backpackOwnerUUID");
            // Serves getBackpack and the update statements, which all filter on backpackUUID.
            createIndexIfNotExists("backpacks", "idx_backpackUUID", "backpackUUID");
            // Supports the newest-first paging and the age comparison in removeOldBackpacks.
            createIndexIfNotExists("backpacks", "idx_last_updated", "last_updated");

            // Serves name lookups, playerExists and the owner-name join in the backpack reads.
            createIndexIfNotExists("players", "idx_playerUniqueId", "playerUniqueId");
            createIndexIfNotExists("players", "idx_playerName", "playerName");

            // Serves both death-item lookups and deletions by player.
            createIndexIfNotExists("deaths_items", "idx_deaths_items_playerUniqueId", "playerUniqueId");

            // Printed even if an index failed, because createIndexIfNotExists logs its own errors
            // and does not rethrow them.
            BukkitConsole.getInstance().sendMessage("§8[§eBackpackPlus§8]§7 §8[§6Database§8] §8[§6SQLite§8] §2Tables and indexes created successfully.");

            return;
        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] Failed to create tables or indexes: ", ex);
            // Rethrown after logging so the caller can stop startup when the tables cannot be
            // made.
            throw ex;
        }
    }

    @Override
    public boolean execute(String query, Object... params) throws SQLException {
        // Each call prepares and closes its own statement; execute returns true only when the
        // first result is a ResultSet, so DDL and updates give false.
        try (PreparedStatement statement = getConnection().prepareStatement(query)) {

            setParameters(statement, params);
            return statement.execute();
        }
    }

    @Override
    protected void createIndexIfNotExists(String tableName, String indexName, String columnName) {
        try {
            // Table, index and column names are joined into the SQL because identifiers cannot be
            // bound as parameters; IF NOT EXISTS turns repeat runs on each startup into no-ops.
            String SQL = "CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + "(" + columnName + ")";
            this.execute(SQL);

        } catch (SQLException e) {
            getLogger().severe("[Database] [SQLite] Error creating index: " + e.getMessage());
        }
    }

    @Override
    protected boolean indexExists(String tableName, String indexName) {
        // Reports false for any input; index creation in this class relies on IF NOT EXISTS and
        // never consults it.
        return false;
    }

    @Override
    public boolean migrateAddTierColumn() throws SQLException {
        // Returns false when the column is already there, which is always true for tables made by
        // the current createTables.
        if (columnExists("backpacks", "tier"))
            return false;

        // The added column has no default, so existing rows get NULL, exactly the rows
        // migrateBackpackTiers selects.
        execute("ALTER TABLE backpacks ADD COLUMN tier INTEGER");
        this.getLogger().info("[Database] [SQLite] Added column 'tier'");
        return true;
    }

    @Override
    public boolean columnExists(String table, String column) throws SQLException {
        DatabaseMetaData meta = this.getConnection().getMetaData();

        // Any row returned by the metadata query for this table and column means the column
        // exists.
        try (var rs = meta.getColumns(null, null, table, column)) {
            return rs.next();
        }
    }

    @Override
    public void migrateBackpackTiers() throws SQLException {
        // Only rows with content and a NULL tier are picked, so rerunning the migration skips rows
        // already filled.
        String select = "SELECT id, content FROM backpacks WHERE content IS NOT NULL AND tier IS NULL";
        try (PreparedStatement selectPs = this.getConnection().prepareStatement(select);
             ResultSet resultSet = selectPs.executeQuery()) {

            String update = "UPDATE backpacks SET tier = ? WHERE id = ?";
            // The update statement runs on the same connection while the select's result set is
            // still open, and is queued in a batch rather than executed per row.
            try (PreparedStatement updatePs = this.getConnection()
                    .prepareStatement(update)) {
                int migrated = 0;
                while (resultSet.next()) {
                    int id = resultSet.getInt("id");
                    String content = resultSet.getString("content");
                    try {
                        // Content must be a JSON object with a numeric tier field, e.g.
                        // {"tier":2,...} gives 2; a missing field yields null from get, the
                        // resulting exception is caught, and that row keeps NULL.
                        JsonObject obj = JsonParser.parseString(content).getAsJsonObject();
                        int tier = obj.get("tier").getAsInt();
                        updatePs.setInt(1, tier);
                        updatePs.setInt(2, id);
                        updatePs.addBatch();
                        migrated++;
                    } catch (Exception e) {
                        this.getLogger().log(Level.WARNING, "[Database] [SQLite] Failed to parse backpack JSON (id=" + id + ")", e);
                    }
                }
                // All queued updates run together after the loop; migrated counts rows queued, not
                // rows the batch reported as changed.
                updatePs.executeBatch();
                this.getLogger().info("[Database] [SQLite] Migrated " + migrated + " backpack tiers");
            }
        }
    }


    @Override
    public Optional<BackpackDb> getBackpack(UUID backpackUniqueId) {
        // LEFT JOIN keeps a backpack whose owner has no players row, with owner_name then NULL.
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

        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {
            statement.setString(1, backpackUniqueId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first returned row is parsed; further rows with the same backpackUUID
                // are ignored.
                if (resultSet.next()) return Optional.of(BackpackDb.parse(resultSet));

                return Optional.empty();
            }
        } catch (SQLException | ParseException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (getBackpack) Error loading backpack from database", e);
        }
        // Reached only after an SQL or date-parse error, which is logged and reported as absent.
        return Optional.empty();
    }

    @Override
    public boolean saveBackpack(Backpack backpack) {
        // Always inserts a new row without checking for an existing one; is_open is left to its
        // default of 0 and id to autoincrement.
        final String SQL = """
        INSERT INTO backpacks (
            backpackUUID,
            backpackOwnerUUID,
            tier,
            content,
            last_updated,
            last_player_uuid
        ) VALUES (?, ?, ?, ?, ?, ?)""";


        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {


            statement.setString(1, backpack.getBackpackUniqueId().toString());
            statement.setString(2, backpack.getBackpackOwnerUniqueId().toString());
            statement.setInt(3, backpack.getTier());
            statement.setString(4, backpack.getContent());
            // last_updated is written as a DATE_FORMAT string, the same form the update methods
            // write and removeOldBackpacks compares against.
            statement.setString(5, BackpackPlus.DATE_FORMAT.format(backpack.getLastUpdated()));
            statement.setString(6, backpack.getLastPlayerUniqueId().toString());



            // A single-row insert, so any positive count means the row was stored.
            int rowAffected = statement.executeUpdate();
            getLogger().debug("[Database] [SQLite] (saveBackpack) Success: " + (rowAffected > 0));
            return rowAffected > 0;

        } catch (SQLException e) {
           getLogger().log(Level.SEVERE, "[Database] [SQLite] (saveBackpack) Error saving backpack to database", e);
           return false;
        }

    }

    @Override
    public void saveAllBackpacks(List<Backpack> backpacks) {

        // Rewrites every listed backpack with its current GUI contents and marks it closed
        // (is_open false).
        final String SQL = "UPDATE backpacks SET content=?, last_player_uuid=?, last_updated=?, is_open=? WHERE backpackUUID=?";

        Connection conn = null;
        try {
            // getConnection may reconnect first; the statement below is prepared on the field it
            // just set, so both name the same connection.
            conn = this.getConnection();

            try (PreparedStatement statement = connection.prepareStatement(SQL)) {

                // With autocommit off the whole batch commits at once, or the rollback below
                // discards all of it.
                conn.setAutoCommit(false);

                // One timestamp is shared by all rows in this save.
                String timestamp = BackpackPlus.DATE_FORMAT.format(new Date());

                for (Backpack backpack : backpacks) {
                    // Content comes from the GUI's pages converted to JSON at save time, not from
                    // backpack.getContent().
                    statement.setString(1, backpack.getBackpackGUI().convertPagesToJson());
                    statement.setString(2, backpack.getLastPlayerUniqueId().toString());
                    statement.setString(3, timestamp);
                    statement.setBoolean(4, false);
                    statement.setString(5, backpack.getBackpackUniqueId().toString());

                    statement.addBatch();
                }

                // A backpack whose UUID has no row updates nothing and raises no error.
                statement.executeBatch();
                conn.commit();
                // Logs the list size, not the rows actually changed.
                pluginLogger.info("[Database] [SQLite] (saveAllBackpacks) Saved: " + backpacks.size());
            }

        } catch (SQLException e) {
            if (conn != null) {
                // A failing rollback is ignored so the original error is still logged.
                try { conn.rollback(); } catch (SQLException ex) {}
            }
            pluginLogger.log(Level.SEVERE, "[Database] [SQLite] (saveAllBackpacks) failed", e);
        } finally {
            if (conn != null) {
                // Autocommit has to come back on, otherwise later single statements on the shared
                // connection would sit in an uncommitted transaction.
                try { conn.setAutoCommit(true); } catch (SQLException e) {}
            }
        }

    }

    @Override
    public int removeOldBackpacks(int days) {
        final String sql = "DELETE FROM backpacks WHERE last_updated < ?";

        // The 24L forces long arithmetic: for 30 days the offset is 2,592,000,000 ms, which is
        // past the int limit of 2,147,483,647.
        long cutoff = System.currentTimeMillis() - (days * 24L * 60 * 60 * 1000);
        Timestamp timestamp = new Timestamp(cutoff);

        try (PreparedStatement statement = this.getConnection().prepareStatement(sql)) {
            // The cutoff goes through the same DATE_FORMAT as stored values, and rows strictly
            // earlier than it are deleted.
            statement.setString(1, BackpackPlus.DATE_FORMAT.format(timestamp));

            int deleted = statement.executeUpdate();
            if (deleted > 0) {
                BackpackPlus.getInstance().getLogger().info("[Database] [SQLite] Backpack cleanup complete. Removed " + deleted + " old backpacks.");
            }

            return deleted;
        } catch (SQLException e) {
            BackpackPlus.getInstance().getLogger().severe("[Database] [SQLite] Failed to delete old backpacks: " + e.getMessage());
            // Returns 0 on error, the same value as when nothing was old enough to delete.
            return 0;
        }
    }

    @Override
    public UpdateResult updateBackpack(UUID backpackUniqueId, String content) {
        final String SQL = "UPDATE backpacks SET content=?, last_updated=? WHERE backpackUUID=?";
        // The timestamp is taken before the query and returned even on failure, so the caller sees
        // the exact value written.
        Date now = new Date();

        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {
            statement.setString(1, content);
            statement.setString(2, BackpackPlus.DATE_FORMAT.format(now));
            statement.setString(3, backpackUniqueId.toString());

            // False when no row has this backpackUUID; last_player_uuid and is_open stay unchanged
            // in this overload.
            return new UpdateResult(statement.executeUpdate() > 0, now);
        } catch (SQLException e) {
            getLogger().log(Level.WARNING, "[Database] [SQLite] (updateBackpack) Error updating backpack", e);
        }
        return new UpdateResult(false, now);
    }

    @Override
    public UpdateResult updateBackpack(UUID backpackUniqueId, String content, UUID lastPlayerUniqueId) {
        // Same as the two-argument overload but also records which player last touched the
        // backpack; is_open is left alone.
        final String SQL = "UPDATE backpacks SET content=?, last_updated=?, last_player_uuid=? WHERE backpackUUID=?";
        Date newTimestamp = new Date();

        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {
            statement.setString(1, content);
            statement.setString(2, BackpackPlus.DATE_FORMAT.format(newTimestamp));
            statement.setString(3, lastPlayerUniqueId.toString());
            statement.setString(4, backpackUniqueId.toString());

            int rowAffected = statement.executeUpdate();
            boolean success = rowAffected > 0;
            getLogger().debug("[Database] [SQLite] (updateBackpack) Success: " + success);
            return new UpdateResult(success, newTimestamp);

        } catch (SQLException e) {
            getLogger().log(Level.WARNING, "[Database] [SQLite] (updateBackpack) Error updating backpack", e);
        }
        return new UpdateResult(false, newTimestamp);
    }

    @Override
    public UpdateResult updateBackpack(UUID backpackUniqueId, String content, UUID lastPlayerUniqueId, boolean isOpen) {
        final String SQL = "UPDATE backpacks SET content=?, last_updated=?, last_player_uuid=?, is_open=? WHERE backpackUUID=?";
        Date newTimestamp = new Date();

        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {
            statement.setString(1, content);
            statement.setString(2, BackpackPlus.DATE_FORMAT.format(newTimestamp));
            statement.setString(3, lastPlayerUniqueId.toString());
            // The boolean lands in the integer is_open column as 1 or 0.
            statement.setBoolean(4, isOpen);
            statement.setString(5, backpackUniqueId.toString());

            int rowAffected = statement.executeUpdate();
            boolean success = rowAffected > 0;
            getLogger().debug("[Database] [SQLite] (updateBackpack) backpack: " + backpackUniqueId + " Success: " + success);
            return new UpdateResult(success, newTimestamp);

        } catch (SQLException e) {
            pluginLogger.log(Level.WARNING, "[Database] [SQLite] (updateBackpack) Error updating backpack: " + backpackUniqueId, e);
        }
        return new UpdateResult(false, newTimestamp);
    }

    @Override
    public UpdateResult updateBackpackMetadata(UUID backpackUniqueId, UUID lastPlayerUniqueId, boolean isOpen) {
        // Content is untouched, but last_updated still advances, so removeOldBackpacks treats the
        // backpack as recently used.
        final String SQL = "UPDATE backpacks SET last_player_uuid=?, last_updated=?, is_open=? WHERE backpackUUID=?";
        Date newTimestamp = new Date();

        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {
            statement.setString(1, lastPlayerUniqueId.toString());
            statement.setString(2, BackpackPlus.DATE_FORMAT.format(newTimestamp));
            statement.setBoolean(3, isOpen);
            statement.setString(4, backpackUniqueId.toString());

            int rowsAffected = statement.executeUpdate();

            boolean success = rowsAffected > 0;
            getLogger().debug("[Database] [SQLite] (updateBackpackMetadata) Backpack: " + backpackUniqueId + ", Success: " + success);
            return new UpdateResult(success, newTimestamp);

        } catch (SQLException e) {
            getLogger().log(Level.WARNING, "[Database] [SQLite] (updateBackpackMetadata) Error updating backpack metadata for UUID: " + backpackUniqueId, e);
        }
        return new UpdateResult(false, newTimestamp);
    }

    @Override
    public void updateBackpackOpenState(UUID backpackUniqueId, boolean isOpen) {

        // Changes only is_open: last_updated stays as it was, and a missing UUID goes unnoticed
        // because the count is not checked.
        final String SQL = "UPDATE backpacks SET is_open=? WHERE backpackUUID=?";
        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {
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

        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL);
             ResultSet rs = statement.executeQuery()) {

            // COUNT(*) always yields exactly one row; next() is needed to move onto it.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (countAllBackpacks) Error getting total count of backpacks", e);
            // -1 marks an error so callers can tell it apart from an empty table.
            return -1;
        }
    }

    @Override
    public int countAllPlayersWithBackpacks() {
        // Owners stored as NULL or an empty string are excluded, the same filter the paging query
        // below uses, so the two agree on the total.
        final String SQL = "SELECT COUNT(DISTINCT backpackOwnerUUID) FROM backpacks WHERE backpackOwnerUUID IS NOT NULL AND backpackOwnerUUID <> ''";

        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL);
             ResultSet rs = statement.executeQuery()) {

            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (countAllPlayersWithBackpacks) Error getting distinct owners count", e);
            return -1;
        }
    }

    @Override
    public List<String> getAllPlayersUUIDsWithBackpacks(int limit, int offset) {

        // ORDER BY keeps pages stable between calls; limit 10 with offset 20 returns the third
        // page of ten owners.
        final String SQL =
                "SELECT DISTINCT backpackOwnerUUID FROM backpacks " +
                        "WHERE backpackOwnerUUID IS NOT NULL AND backpackOwnerUUID <> '' " +
                        "ORDER BY backpackOwnerUUID " +
                        "LIMIT ? OFFSET ?";

        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {
            statement.setInt(1, limit);
            statement.setInt(2, offset);

            try (ResultSet rs = statement.executeQuery()) {
                List<String> owners = new ArrayList<>();

                while (rs.next()) {owners.add(rs.getString(1));}
                return owners;
            }
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (getAllPlayersUUIDsWithBackpacks) Error when lazy loading backpacks", e);
            // On error an empty, unmodifiable list comes back, the same as a page past the end.
            return List.of();
        }
    }

    @Override
    public Map<UUID, Integer> countBackpacksForOwners(Collection<UUID> owners) {
        Map<UUID, Integer> result = new HashMap<>();

        // Returns at once for no owners, so no query with an empty IN list is built.
        if (owners.isEmpty()) return result;

        // One placeholder per owner: three owners give "?,?,?".
        final String placeholders = owners.stream()
                .map(u -> "?")
                .collect(Collectors.joining(","));

        final String SQL = "SELECT backpackOwnerUUID, COUNT(*) AS amount " +
                "FROM backpacks " +
                "WHERE backpackOwnerUUID IN (" + placeholders + ") " +
                "GROUP BY backpackOwnerUUID " +
                "ORDER BY backpackOwnerUUID";

        try (PreparedStatement ps = this.getConnection().prepareStatement(SQL)) {
            int i = 1;
            for (UUID uuid : owners) {
                ps.setObject(i++, uuid.toString());
            }
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    String uuidStr = resultSet.getString("backpackOwnerUUID");
                    // Only owners with at least one backpack appear; callers must treat a missing
                    // key as zero.
                    if (uuidStr == null) continue;
                    UUID owner = UUID.fromString(uuidStr);
                    result.put(owner, resultSet.getInt("amount"));
                }
            }
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (countBackpacksForOwners) Error when getting count of backpacks", e);

        }
        // After an error the map holds whatever rows were read before it, possibly none.
        return result;
    }

    @Override
    public List<BackpackDb> loadAllBackpackLazy(int limit, int offset) {
        // Newest backpacks come first, and limit and offset select the page.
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
        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {

            statement.setInt(1, limit);
            statement.setInt(2, offset);

            try (ResultSet rs = statement.executeQuery()) {
                List<BackpackDb> items = new ArrayList<>();
                // One row that fails to parse abandons the whole page and the method returns an
                // empty list.
                while (rs.next()) {items.add(BackpackDb.parse(rs));}

                return items;
            }
        } catch (SQLException | ParseException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (loadAllBackpackLazy) Error when lazy loading backpacks", e);
        }

        return List.of();
    }

    @Override
    public int countPlayerBackpacks(UUID playerUniqueId) {
        final String SQL = "SELECT COUNT(*) from backpacks WHERE backpackOwnerUUID=?";

        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());

            try (ResultSet rs = statement.executeQuery()) {
                // The single COUNT row is read directly; -1 again marks an error.
                rs.next();
                return rs.getInt(1);
            }

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (countPlayerBackpacks) Error getting total count of player: " + playerUniqueId + " backpacks", e);
            return -1;
        }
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

        // The same newest-first paging as loadAllBackpackLazy, restricted to one owner.
        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {

            statement.setString(1, playerUniqueId.toString());
            statement.setInt(2, limit);
            statement.setInt(3, offset);

            try (ResultSet rs = statement.executeQuery()) {
                List<BackpackDb> items = new ArrayList<>();
                while (rs.next()) {items.add(BackpackDb.parse(rs));}

                return items;
            }
        } catch (SQLException | ParseException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (loadAllPlayerBackpackLazy) Error when lazy loading backpacks", e);
        }

        return List.of();
    }


    @Override
    public Optional<String> getPlayerName(UUID playerUniqueId) {

        String SQL = "SELECT playerName FROM players WHERE playerUniqueId=?";
        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                // savePlayer never updates an existing row, so this is the name recorded on the
                // player's first save.
                return resultSet.next() ? Optional.of(resultSet.getString("playerName")) : Optional.empty();
            }
        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (getPlayerName) Error getting playerName from database", ex);
        }
        return Optional.empty();
    }

    @Override
    public CompletableFuture<Map<UUID, String>> loadPlayerNames(Set<UUID> uuids) {
        // Runs on CompletableFuture's default executor; errors are logged and the future completes
        // normally with whatever names were read rather than exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            Map<UUID, String> result = new HashMap<>();
            if (uuids.isEmpty()) return result;

            // nCopies builds one placeholder per UUID, e.g. two UUIDs give "?,?".
            String placeholders = String.join(",", Collections.nCopies(uuids.size(), "?"));
            String SQL = "SELECT playerUniqueId, playerName FROM players WHERE playerUniqueId IN (" + placeholders + ")";

            try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {
                int i = 1;
                for (UUID uuid : uuids) {
                    statement.setString(i++, uuid.toString());
                }

                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // UUIDs not in players are simply absent from the map.
                        result.put(UUID.fromString(resultSet.getString("playerUniqueId")), resultSet.getString("playerName"));
                    }
                }
            } catch (SQLException e) {
                getLogger().log(Level.SEVERE, "[Database] [SQLite] (loadPlayerNames) Error when getting bulk players names from database", e);
            }
            return result;
        });
    }

    @Override
    public Optional<UUID> getPlayerUniqueId(String playerName) {

        // The match is exact, and if several rows share a name only the first returned is used.
        String SQL = "SELECT playerUniqueId FROM players WHERE playerName=?";
        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerName);

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(UUID.fromString(resultSet.getString("playerUniqueId"))) :
                        Optional.empty();
            }
        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (getPlayerUniqueId) Error getting playerUniqueId from database", ex);
        }

        return Optional.empty();
    }

    @Override
    public void savePlayer(UUID playerUniqueId, String playerName) {

        // A known UUID is skipped, so a later name change is never stored; playerExists returning
        // false on error leads to an insert attempt.
        if (this.playerExists(playerUniqueId)) return;

        final String SQL = "INSERT INTO players (playerName, playerUniqueId) VALUES (?, ?)";
        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {

            statement.setString(1, playerName);
            statement.setString(2, playerUniqueId.toString());
            statement.executeUpdate();

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (savePlayer) Error saving player (UUID and name) to database", e);
        }
    }

    @Override
    public boolean playerExists(UUID playerUniqueId) {

        // Any row at all counts as existing; the selected columns are not read.
        String SQL = "SELECT * FROM players WHERE playerUniqueId=?";
        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {

            statement.setString(1, playerUniqueId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {return resultSet.next();}
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (playerExists) Error checking if player exists: " + playerUniqueId, e);
        }
        return false;
    }

    @Override
    public void savePlayerDeathItems(UUID playerUniqueId, String content) {

        // Each call appends a new row and keeps older ones, so several sets can queue for one
        // player.
        final String SQL = "INSERT INTO deaths_items(playerUniqueId, content) VALUES (?, ?)";
        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {

            statement.setString(1, playerUniqueId.toString());
            statement.setString(2, content);
            statement.executeUpdate();

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (savePlayerDeathItems) Error saving player death items to database", e);
        }
    }

    @Override
    public Optional<String> getPlayerDeathItemsAndDelete(UUID playerUniqueId) {
        // Both statements target the lowest id for the player, so the delete removes exactly the
        // row just read within the same transaction.
        final String selectSQL = "SELECT content FROM deaths_items WHERE playerUniqueId=? ORDER BY id LIMIT 1";
        final String deleteSQL = "DELETE FROM deaths_items WHERE id = (SELECT id FROM deaths_items WHERE playerUniqueId=? ORDER BY id LIMIT 1)";

        try {
            Connection conn = this.getConnection();
            // Autocommit is switched off so the read and the delete commit together.
            conn.setAutoCommit(false); // START TRANSACTION

            try (PreparedStatement select = conn.prepareStatement(selectSQL);
                 PreparedStatement delete = conn.prepareStatement(deleteSQL)) {

                // SELECT
                select.setString(1, playerUniqueId.toString());
                String content = null;
                try (ResultSet rs = select.executeQuery()) {
                    if (rs.next()) {
                        content = rs.getString("content");
                        getLogger().log(Level.INFO, "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Content found for player: " + playerUniqueId);
                    }
                    // IMPORTANT: rs.close() happens automatically here BEFORE delete
                }

                // DELETE
                if (content != null) {
                    delete.setString(1, playerUniqueId.toString());
                    int affected = delete.executeUpdate();
                    getLogger().log(Level.INFO, "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Content deleted for player: " + playerUniqueId + " success: " + (affected > 0));
                }

                conn.commit(); // SUCCESS - commit transaction
                getLogger().log(Level.INFO, "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Transaction committed for player: " + playerUniqueId);

                return Optional.ofNullable(content);

            } catch (SQLException e) {
                // The inner failure is rolled back and reported as empty, without its stack trace;
                // a failing rollback falls through to the outer catch.
                conn.rollback(); // ERROR - rollback transaction
                getLogger().log(Level.WARNING, "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Transaction rolled back for player: " + playerUniqueId);
                return Optional.empty();
            } finally {
                // Runs on both success and failure so the shared connection goes back to
                // committing each statement.
                conn.setAutoCommit(true); // RESTORE autocommit
            }
        } catch (SQLException e) {
            // Catches failures of getConnection, setAutoCommit, rollback or the restore in the
            // finally block.
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Error getting and deleting player death items from database for player: " + playerUniqueId, e);
            return Optional.empty();
        }
    }

    @Override
    public void deletePlayerDeathItems(UUID playerUniqueId) {
        // Removes every stored death entry for the player, unlike getPlayerDeathItemsAndDelete,
        // which consumes one.
        final String SQL = "DELETE FROM deaths_items WHERE playerUniqueId=?";
        try (PreparedStatement statement = this.getConnection().prepareStatement(SQL)) {

            statement.setString(1, playerUniqueId.toString());
            statement.executeUpdate();
        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (deletePlayerDeathItems) Error deleting player: " + playerUniqueId + " death items from database", ex);
        }
    }
}
