/*
 * Keeps backpacks, player names and death-item records in a local SQLite file through one JDBC
 * Connection held in a field, which getConnection reopens on demand and which every query method
 * fetches first. createTables and the migrate methods build or extend the schema. The read and
 * write methods then work on the backpacks, players and deaths_items tables with prepared
 * statements. Most methods catch SQLException, log it and return a fallback such as false, -1, an
 * empty list or an empty Optional instead of throwing. The batch and read-then-delete methods turn
 * autocommit off, commit or roll back, and turn it back on in finally; loadPlayerNames alone runs
 * on a single-thread executor that disconnect shuts down before closing the connection.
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
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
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
 * SQLite database implementation.
 *
 * <p>Most methods run synchronously on the calling thread; bulk player name
 * loading runs on a dedicated single-threaded executor.
 */
public class SQLite extends Database {

    /**
     * Shared by every method, including the loadPlayerNames task on dbExecutor. It is null until
     * connect first runs and is replaced with a new connection whenever getConnection finds it
     * closed.
     */
    private Connection connection;
    /**
     * Built once in the constructor; the path after "jdbc:sqlite:" is relative, so the file is
     * resolved against the server process's working directory.
     */
    private final String url;
    private final Logger pluginLogger;
    /**
     * A single worker thread, so loadPlayerNames tasks run one after another in submission order;
     * disconnect shuts it down and it is not recreated.
     */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "BackpackPlus-SQLite-Thread"));

    /**
     * SQLite is a file-based database, so this class does not establish a network connection
     * and does not require credentials like username or password.
     * The database file is stored in the plugin's folder under the given name.
     *
     * @param databaseName The name of the database
     */
    public SQLite(final String databaseName) {
        super(DatabaseType.SQLITE);
        // Example: databaseName "data" gives jdbc:sqlite:plugins/<plugin name>/data.db; ".db" is
        // always appended, so the name is passed without a suffix.
        this.url = "jdbc:sqlite:plugins/" + BackpackPlus.getInstance().getName() + "/" + databaseName + ".db";
        // Cached for disconnect, saveAllBackpacks and the four-argument updateBackpack; the other
        // methods log through the inherited getLogger().
        this.pluginLogger = BackpackPlus.getInstance().getLogger();
    }

    /**
     * Synchronously connects to SQLite (blocking operation).
     * Opens a new connection even if one is already open.
     * <p>This method loads the SQLite JDBC driver and applies several performance and safety-related PRAGMA settings.</p>
     * @throws SQLException if a database access error occurs
     */
    @Override
    public void connect() throws SQLException {
        try {
            // Loading the class registers the driver with DriverManager; a missing driver surfaces
            // as an unchecked IllegalStateException, not as the declared SQLException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("[SQLite] Failed to load SQLite JDBC class", e);
        }

        // Dates are stored as text in the pattern BackpackDb.parse reads, not as epoch milliseconds,
        // the driver's default.
        Properties properties = new Properties();
        // With the sqlite-jdbc driver these two properties make setTimestamp write text in the
        // DATE_FORMAT pattern, so stored last_updated values and values bound later share one
        // format.
        properties.setProperty("date_class", "TEXT");
        properties.setProperty("date_string_format", BackpackPlus.DATE_FORMAT.toPattern());
        // getConnection calls this only when isConnected reports false, so in normal use the field
        // is replaced only after the old connection is closed or missing.
        connection = DriverManager.getConnection(url, properties);

        // journal_mode=WAL is kept in the database file, but synchronous, busy_timeout and
        // foreign_keys apply to one connection only, so running them here re-applies them on every
        // reconnect.
        try (Statement st = connection.createStatement()) {
            // Enables Write-Ahead Logging (WAL) mode, which allows concurrent
            // reads and writes and significantly improves performance for read-heavy workloads.
            st.execute("PRAGMA journal_mode=WAL");

            // Reduces the number of disk syncs. The database is still safe in case of an
            // application crash, but power loss or OS crash may lose the most recent
            // transactions. This significantly improves WRITE performance.
            st.execute("PRAGMA synchronous=NORMAL");

            // Causes SQLite to wait (up to 5000 ms) instead of immediately failing
            // when the database file is busy or locked by another thread/process.
            // Helps prevent transient "database is locked" errors.
            st.execute("PRAGMA busy_timeout=5000");

            // Enables enforcement of foreign key constraints defined in the schema.
            // By default, SQLite does not enforce foreign keys for backward compatibility
            st.execute("PRAGMA foreign_keys=ON");
        }
    }

    /**
     * Synchronously disconnects from SQLite.
     * Safe to call multiple times or during server shutdown.
     */
    @Override
    public void disconnect() {
        // Once this method has run, loadPlayerNames cannot be used again on this instance, because
        // a shut-down executor rejects new tasks with RejectedExecutionException.
        pluginLogger.info("Starting SQLite disconnect...");
        // Stops the executor from accepting new loadPlayerNames tasks and waits for queued ones to
        // finish before the connection is closed.
        dbExecutor.shutdown();
        try {
            // Waits with no practical limit, so a queued name lookup blocked on a locked file
            // delays shutdown until busy_timeout makes that query fail.
            dbExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the connection is still closed below.
            Thread.currentThread().interrupt();
        }
        try {
            // The null and isClosed checks make repeat calls a no-op after the first close.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                pluginLogger.info("SQLite successfully disconnected");
            }
        } catch (SQLException ex) {
            // A message that mentions "closed" is dropped, since an already closed connection is
            // the state this method aims for; a null or any other message is logged as a warning.
            String msg = ex.getMessage();
            if (msg == null || !msg.contains("closed")) {
                pluginLogger.log(Level.WARNING, "Error closing SQLite connection", ex);
            }
        }
    }

    /**
     * Checks whether the SQLite connection is active.
     *
     * @return true if connected, false otherwise
     */
    @Override
    public boolean isConnected() {
        try {
            // A SQLException from isClosed counts as disconnected, which makes getConnection open
            // a new connection.
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Returns the active SQLite connection, connecting only if needed.
     *
     * @return the current SQLite connection
     * @throws SQLException if a database access error occurs
     */
    @Override
    public Connection getConnection() throws SQLException {
        // Lazy connect: the first query after startup, or after the connection closes, opens it,
        // so the other methods never call connect directly.
        if (!isConnected()) {
            connect();
        }
        return connection;
    }

    /**
     * Creates all required SQLite tables and indexes if they do not already exist.
     * Indexes are created using {@code IF NOT EXISTS} to ensure safe re-execution.
     *
     * @throws SQLException if any statement fails, not including when index already exists
     */
    @Override
    public void createTables() throws SQLException {
        try {
            // CREATE TABLE IF NOT EXISTS leaves an existing table's columns as they are, which is
            // why migrateAddTierColumn and addBackpackStateColumnIfNotExists can still add tier
            // and is_open to a backpacks table that lacks them.
            execute(
                    "CREATE TABLE IF NOT EXISTS backpacks(" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "backpackUUID VARCHAR(36), " +
                            "tier INTEGER DEFAULT 0, " +
                            "backpackOwnerUUID VARCHAR(36), " +
                            "content JSON, " +
                            "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                            "last_player_uuid VARCHAR(36), " +
                            "is_open INTEGER DEFAULT 0" +
                            ")"
            );

            // The UNIQUE on playerUniqueId applies only when this statement creates the table; an
            // existing players table is left untouched, which is why the dedupe and unique index
            // follow.
            execute(
                    "CREATE TABLE IF NOT EXISTS players(" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "playerName TEXT(32), " +
                            "playerUniqueId VARCHAR(36) UNIQUE" +
                            ")"
            );

            // SQLite's approach: remove duplicates, then create a UNIQUE index.
            execute(
                    "DELETE FROM players " +
                            "WHERE id NOT IN (" +
                            "SELECT MIN(id) FROM players GROUP BY playerUniqueId" +
                            ")"
            );
            // The DELETE above keeps the lowest id for each playerUniqueId, e.g. rows 3 and 7 with
            // one UUID leave only row 3, and NULL UUIDs also collapse into one group. It must run
            // first, because building a UNIQUE index over repeated values fails, and this helper
            // only logs that failure. The index is the constraint savePlayer's ON
            // CONFLICT(playerUniqueId) matches.
            createUniqueIndexIfNotExists("players", "idx_playerUniqueId_unique", "playerUniqueId");

            // No uniqueness here: a player can have several rows, which
            // getPlayerDeathItemsAndDelete takes one at a time by ascending id.
            execute(
                    "CREATE TABLE IF NOT EXISTS deaths_items (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "playerUniqueId VARCHAR(36), " +
                            "content JSON"+
                            ")"
            );

            // Indexes (optional but recommended)
            createIndexIfNotExists("backpacks", "idx_backpackOwnerUUID", "backpackOwnerUUID");
            // Serves the backpackUUID lookups in getBackpack and in every update and remove
            // method; it is not unique, so one UUID can map to several rows.
            createIndexIfNotExists("backpacks", "idx_backpackUUID", "backpackUUID");
            // Serves the range delete in removeOldBackpacks and the ORDER BY last_updated DESC in
            // both lazy loaders.
            createIndexIfNotExists("backpacks", "idx_last_updated", "last_updated");
            // Serves the name lookup in getPlayerUniqueId.
            createIndexIfNotExists("players", "idx_playerName", "playerName");
            createIndexIfNotExists("deaths_items", "idx_deaths_items_playerUniqueId", "playerUniqueId");

            // Reached only when every table statement and the dedupe succeeded; index failures are
            // logged inside the helpers and do not stop this message.
            BukkitConsole.getInstance().sendMessage(
                    "\u00a78[\u00a7eBackpackPlus\u00a78]\u00a77 \u00a78[\u00a76Database\u00a78] \u00a78[\u00a76SQLite\u00a78] \u00a72Tables and indexes created successfully.");
        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] Failed to create tables or indexes: ", ex);
            // Rethrown after logging so the caller sees the failure; statements that already ran
            // stay applied, since each execute commits on its own under autocommit.
            throw ex;
        }
    }

    /**
     * Executes a SQL statement with optional parameters.
     *
     * @param query  the SQL statement
     * @param params positional parameters
     * @return true if the first result is a ResultSet
     * @throws SQLException if execution fails
     */
    @Override
    public boolean execute(String query, Object... params) throws SQLException {
        // Each call prepares and closes its own statement on the shared connection; setParameters
        // from Database binds params by position, starting at 1.
        try (PreparedStatement statement = getConnection().prepareStatement(query)) {
            setParameters(statement, params);
            // True only when the statement yields a result set, so for DDL or DELETE false says
            // nothing about rows affected.
            return statement.execute();
        }
    }

    @Override
    protected void createIndexIfNotExists(String tableName, String indexName, String columnName) {
        try {
            // The names are joined into the SQL text because identifiers cannot be bound as
            // parameters; every call in this class passes fixed literals.
            execute("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + "(" + columnName + ")");
        } catch (SQLException e) {
            // Logged and swallowed so one failed index does not abort createTables.
            getLogger().severe("[Database] [SQLite] Error creating index: " + e.getMessage());
        }
    }

    protected void createUniqueIndexIfNotExists(String tableName, String indexName, String columnName) {
        try {
            // Same as createIndexIfNotExists but UNIQUE; the build fails if the column already
            // holds a repeated value.
            execute("CREATE UNIQUE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + "(" + columnName + ")");
        } catch (SQLException e) {
            getLogger().severe("[Database] [SQLite] Error creating UNIQUE index: " + e.getMessage());
        }
    }

    @Override
    protected boolean indexExists(String tableName, String indexName) {
        // Not required for SQLite due to IF NOT EXISTS support
        return false;
    }

    @Override
    public boolean migrateAddTierColumn() throws SQLException {
        // Returns false when the column already exists, so repeated startups do nothing; true
        // means this call added it, with existing rows taking the DEFAULT 0.
        if (columnExists("backpacks", "tier")) return false;
        execute("ALTER TABLE backpacks ADD COLUMN tier INTEGER DEFAULT 0");
        getLogger().info("[Database] [SQLite] Added column 'tier'");
        return true;
    }

    @Override
    public boolean columnExists(String table, String column) throws SQLException {
        DatabaseMetaData meta = getConnection().getMetaData();
        // getColumns treats both names as patterns, where "_" matches any one character; the
        // method returns true as soon as one matching column row exists.
        try (ResultSet rs = meta.getColumns(null, null, table, column)) {
            return rs.next();
        }
    }

    @Override
    public void migrateBackpackTiers() throws SQLException {
        // Idempotent + bulk + rollback-safe.
        final String select = "SELECT id, content FROM backpacks " +
                "WHERE content IS NOT NULL AND (tier IS NULL OR tier = 0)";
        // Selects only rows that have content and a NULL or 0 tier, so later runs skip rows
        // already given a non-zero tier. Rows whose JSON lacks "tier" or holds 0 are read and
        // rewritten as 0 on every run.
        final String update = "UPDATE backpacks SET tier = ? WHERE id = ?";

        Connection conn = getConnection();
        try {
            // Autocommit is off so all queued updates commit together, or the catch below discards
            // them together.
            conn.setAutoCommit(false);
            // The select's result set stays open while updates are queued; they only execute after
            // the loop has read every row.
            try (PreparedStatement selectPs = conn.prepareStatement(select);
                 ResultSet resultSet = selectPs.executeQuery();
                 PreparedStatement updatePs = conn.prepareStatement(update)) {

                int migrated = 0;

                while (resultSet.next()) {
                    int id = resultSet.getInt("id");
                    String content = resultSet.getString("content");

                    try {
                        // Throws for malformed JSON and for valid JSON that is not an object, e.g.
                        // an array, and on NULL content; the catch below skips that row.
                        JsonObject obj = JsonParser.parseString(content).getAsJsonObject();
                        // Example: content {"tier":2,...} queues UPDATE tier=2 for that id, and
                        // content with no "tier" key queues 0. A non-numeric tier makes getAsInt
                        // throw, which is handled like broken JSON.
                        int tier = obj.has("tier") ? obj.get("tier").getAsInt() : 0;

                        updatePs.setInt(1, tier);
                        updatePs.setInt(2, id);
                        updatePs.addBatch();
                        // Counts queued updates, not changed rows: with 10 selected rows and 1
                        // broken JSON the log reports 9.
                        migrated++;
                    } catch (Exception e) {
                        // Skip broken JSON but make it visible in logs.
                        getLogger().log(Level.WARNING,
                                "[Database] [SQLite] Failed to parse backpack JSON (id=" + id + ")", e);
                    }
                }

                // With no rows selected the batch is empty, yet commit still runs and the log
                // reports 0.
                updatePs.executeBatch();
                conn.commit();

                getLogger().info("[Database] [SQLite] Migrated " + migrated + " backpack tiers");
            }
        } catch (Exception e) {
            try {
                // Discards every update from this call; the original exception is then rethrown.
                conn.rollback();
            } catch (SQLException re) {
                getLogger().log(Level.WARNING,
                        "[Database] [SQLite] Rollback failed during migrateBackpackTiers", re);
            }
            // Compiles under "throws SQLException" through Java's precise rethrow, because the try
            // block throws only SQLException and unchecked exceptions.
            throw e;
        } finally {
            try {
                // Done in finally because the connection is shared: left off, statements from the
                // other methods would stay uncommitted.
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                getLogger().log(Level.WARNING,
                        "[Database] [SQLite] Failed to reset autoCommit after migrateBackpackTiers", e);
            }
        }
    }

    @Override
    public void addBackpackStateColumnIfNotExists() {
        String checkColumnSQL = "PRAGMA table_info(backpacks)";
        String alterTableSQL = "ALTER TABLE backpacks ADD COLUMN is_open INTEGER DEFAULT 0";

        try (PreparedStatement statement = getConnection().prepareStatement(checkColumnSQL);
             ResultSet rs = statement.executeQuery()) {

            boolean columnExists = false;
            while (rs.next()) {
                String columnName = rs.getString("name");
                if ("is_open".equalsIgnoreCase(columnName)) {
                    columnExists = true;
                    break;
                }
            }

            // Existing rows take the DEFAULT 0 for is_open once the column is added.
            if (!columnExists) {
                execute(alterTableSQL);
                BackpackPlus.getInstance().getBackpackLogger().debug("[Database] [SQLite] Added missing column 'is_open' to database");
                BukkitConsole.getInstance().sendMessage(
                        "\u00a78[\u00a7eBackpackPlus\u00a78]\u00a77 \u00a78[\u00a76Database\u00a78] \u00a72Added missing column \u00a78'\u00a7fis_open\u00a78' \u00a72to database");
            }
        } catch (SQLException e) {
            // Logged rather than thrown, so the caller carries on even if the column could not be
            // added.
            BackpackPlus.getInstance().getBackpackLogger().log(Level.SEVERE, "[Database] [SQLite] Error when modifying table: ", e);
        }
    }

    @Override
    public Optional<BackpackDb> getBackpack(final UUID backpackUniqueId) {
        // The LEFT JOIN keeps backpacks whose owner has no players row, and owner_name is NULL for
        // them; both lazy loaders select the same columns, so BackpackDb.parse always gets one row
        // shape.
        final String SQL = "SELECT\n" +
                "    b.id,\n" +
                "    b.backpackUUID,\n" +
                "    b.backpackOwnerUUID,\n" +
                "    b.tier,\n" +
                "    b.content,\n" +
                "    b.last_updated,\n" +
                "    b.last_player_uuid,\n" +
                "    b.is_open,\n" +
                "    p.playerName AS owner_name\n" +
                "FROM backpacks b\n" +
                "LEFT JOIN players p ON p.playerUniqueId = b.backpackOwnerUUID\n" +
                "WHERE b.backpackUUID = ?;\n";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            // UUID.toString gives lower-case hyphenated text, matching how saveBackpack stores the
            // column, and the two are compared as text.
            statement.setString(1, backpackUniqueId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first returned row is parsed, since backpackUUID is not unique.
                if (resultSet.next()) {
                    return Optional.of(BackpackDb.parse(resultSet));
                }
                return Optional.empty();
            }
        } catch (SQLException | ParseException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (getBackpack) Error loading backpack from database", e);
            return Optional.empty();
        }
    }

    @Override
    public boolean saveBackpack(Backpack backpack) {
        // is_open is left out, so new rows take DEFAULT 0; id comes from AUTOINCREMENT, and a
        // second insert with the same backpackUUID is accepted.
        final String SQL = "INSERT INTO backpacks (\n" +
                "    backpackUUID,\n" +
                "    backpackOwnerUUID,\n" +
                "    tier,\n" +
                "    content,\n" +
                "    last_updated,\n" +
                "    last_player_uuid\n" +
                ") VALUES (?, ?, ?, ?, ?, ?)";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, backpack.getBackpackUniqueId().toString());
            // The owner and last-player UUIDs must be non-null: toString on null throws
            // NullPointerException, which the SQLException catch does not handle.
            statement.setString(2, backpack.getBackpackOwnerUniqueId().toString());
            statement.setInt(3, backpack.getTier());
            statement.setString(4, backpack.getContent());
            statement.setTimestamp(5, Utils.toTimestamp(backpack.getLastUpdated()));
            statement.setString(6, backpack.getLastPlayerUniqueId().toString());

            int rowAffected = statement.executeUpdate();
            getLogger().debug("[Database] [SQLite] (saveBackpack) Success: " + (rowAffected > 0));

            // True when the insert wrote its row; a constraint or I/O failure lands in the catch
            // and returns false.
            return rowAffected > 0;
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (saveBackpack) Error saving backpack to database", e);
            return false;
        }
    }

    @Override
    public void saveAllBackpacks(List<Backpack> backpacks) {
        // Updates existing rows only: a backpack with no row matches nothing, gets no insert, and
        // still counts in the "Saved" log.
        final String SQL = "UPDATE backpacks SET content=?, last_player_uuid=?, last_updated=?, is_open=? WHERE backpackUUID=?";

        Connection conn;
        try {
            // Fetched before the transaction's try, so the rollback and autocommit reset below
            // always have a non-null connection.
            conn = getConnection();
        } catch (SQLException e) {
            pluginLogger.log(Level.SEVERE, "[Database] [SQLite] (saveAllBackpacks) failed to acquire connection", e);
            return;
        }

        try {
            conn.setAutoCommit(false);
            try (PreparedStatement statement = conn.prepareStatement(SQL)) {
                // One timestamp for the whole batch, so every saved backpack gets the same
                // last_updated.
                final Timestamp timestamp = Utils.toTimestamp(new Date());

                for (Backpack backpack : backpacks) {
                    // Content comes from the live GUI pages through convertPagesToJson, not from
                    // getContent.
                    statement.setString(1, backpack.getBackpackGUI().convertPagesToJson());
                    statement.setString(2, backpack.getLastPlayerUniqueId().toString());
                    statement.setTimestamp(3, timestamp);
                    // Each row in the batch is written with is_open 0, whatever state the backpack
                    // had.
                    statement.setBoolean(4, false);
                    statement.setString(5, backpack.getBackpackUniqueId().toString());
                    statement.addBatch();
                }

                // With an empty list nothing is queued, commit still runs, and the log reports
                // "Saved: 0".
                statement.executeBatch();
                conn.commit();

                pluginLogger.info("[Database] [SQLite] (saveAllBackpacks) Saved: " + backpacks.size());
            }
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (SQLException re) {
                pluginLogger.log(Level.SEVERE, "[Database] [SQLite] (saveAllBackpacks) Rollback failed", re);
            }
            pluginLogger.log(Level.SEVERE, "[Database] [SQLite] (saveAllBackpacks) failed", e);
        } finally {
            try {
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                pluginLogger.log(Level.WARNING, "[Database] [SQLite] (saveAllBackpacks) Failed to reset autoCommit", e);
            }
        }
    }

    @Override
    public int removeOldBackpacks(int days) {
        final String sql = "DELETE FROM backpacks WHERE last_updated < ?";

        // The long cast keeps the product from overflowing int: days=30 gives 30*86,400,000 =
        // 2,592,000,000 ms, above Integer.MAX_VALUE of 2,147,483,647, which 25 days already
        // exceeds. days=0 puts the cutoff at now, and a negative days value puts it in the future.
        long cutoff = System.currentTimeMillis() - ((long) days * 24 * 60 * 60 * 1000);
        Timestamp timestamp = new Timestamp(cutoff);

        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            // Rows whose last_updated is NULL are never deleted, because NULL < x is not true in
            // SQL.
            statement.setTimestamp(1, timestamp);
            int deleted = statement.executeUpdate();

            if (deleted > 0) {
                BackpackPlus.getInstance().getLogger().info("[Database] [SQLite] Backpack cleanup complete. Removed " + deleted + " old backpacks.");
            }

            return deleted;
        } catch (SQLException e) {
            BackpackPlus.getInstance().getLogger().severe("[Database] [SQLite] Failed to delete old backpacks: " + e.getMessage());
            // Returns 0 on failure, the same value as "nothing was old enough".
            return 0;
        }
    }

    @Override
    public boolean removeBackpack(UUID backpackUniqueId) {
        final String sql = "DELETE FROM backpacks WHERE backpackUUID=?";

        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            statement.setString(1, backpackUniqueId.toString());

            int deleted = statement.executeUpdate();
            // Zero rows means no backpack had that UUID, and nothing is logged; when the UUID
            // repeats, every matching row is deleted.
            if (deleted <= 0) {
                return false;
            }

            BackpackPlus.getInstance().getLogger().info("[Database] [SQLite] Backpack(" + backpackUniqueId + ") removed.");
            return true;
        } catch (SQLException e) {
            BackpackPlus.getInstance().getLogger().severe(
                    "[Database] [SQLite] Failed to delete backpack(" + backpackUniqueId + "): " + e.getMessage());
            return false;
        }
    }

    @Override
    public UpdateResult updateBackpackOwner(UUID backpackUniqueId, UUID playerUniqueId) {
        final String SQL = "UPDATE backpacks SET backpackOwnerUUID=?, last_updated=? WHERE backpackUUID=?";
        // Taken before the try, so the UpdateResult carries the attempted timestamp even when the
        // update fails.
        Timestamp timestamp = Utils.toTimestamp(new Date());

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());
            statement.setTimestamp(2, timestamp);
            statement.setString(3, backpackUniqueId.toString());

            // Logged before the update runs, so this line appears even when the update then fails
            // or matches no row.
            getLogger().info("[Database] [SQLite] (updateBackpackOwner) updating backpackOwner("
                    + playerUniqueId + ") for backpack: " + backpackUniqueId);

            // Success means at least one row had that backpackUUID.
            return new UpdateResult(statement.executeUpdate() > 0, timestamp);
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (updateBackpackOwner) failed", e);
            return new UpdateResult(false, timestamp);
        }
    }

    @Override
    public UpdateResult updateBackpack(UUID backpackUniqueId, String content) {
        final String SQL = "UPDATE backpacks SET content=?, last_updated=? WHERE backpackUUID=?";
        Timestamp timestamp = Utils.toTimestamp(new Date());

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            // Writes only content and last_updated; last_player_uuid and is_open keep their stored
            // values.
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
        final String SQL = "UPDATE backpacks SET content=?, last_updated=?, last_player_uuid=? WHERE backpackUUID=?";
        Timestamp newTimestamp = Utils.toTimestamp(new Date());

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, content);
            statement.setTimestamp(2, newTimestamp);
            // lastPlayerUniqueId must be non-null; toString on null throws NullPointerException,
            // which the catch does not handle.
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
        final String SQL = "UPDATE backpacks SET content=?, last_updated=?, last_player_uuid=?, is_open=? WHERE backpackUUID=?";
        Timestamp newTimestamp = Utils.toTimestamp(new Date());

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, content);
            statement.setTimestamp(2, newTimestamp);
            statement.setString(3, lastPlayerUniqueId.toString());
            // The sqlite-jdbc driver stores the boolean as 1 or 0 in the INTEGER is_open column.
            statement.setBoolean(4, isOpen);
            statement.setString(5, backpackUniqueId.toString());

            int rowAffected = statement.executeUpdate();
            boolean success = rowAffected > 0;
            getLogger().debug("[Database] [SQLite] (updateBackpack) backpack: " + backpackUniqueId + " Success: " + success);

            return new UpdateResult(success, newTimestamp);
        } catch (SQLException e) {
            pluginLogger.log(Level.WARNING, "[Database] [SQLite] (updateBackpack) Error updating backpack: " + backpackUniqueId, e);
            return new UpdateResult(false, newTimestamp);
        }
    }

    @Override
    public UpdateResult updateBackpackMetadata(UUID backpackUniqueId, UUID lastPlayerUniqueId, boolean isOpen) {
        // Content is left unchanged; only the last player, the timestamp and the open flag change.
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
        // last_updated is not touched here, so toggling the open state does not move a backpack's
        // age for removeOldBackpacks.
        final String SQL = "UPDATE backpacks SET is_open=? WHERE backpackUUID=?";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setBoolean(1, isOpen);
            statement.setString(2, backpackUniqueId.toString());
            // The affected-row count is ignored, so an unknown UUID is a silent no-op.
            statement.executeUpdate();
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (updateBackpackOpenState) Error updating backpack open state", e);
        }
    }

    @Override
    public int countAllBackpacks() {
        final String SQL = "SELECT COUNT(*) from backpacks";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL);
             ResultSet rs = statement.executeQuery()) {
            // COUNT(*) always yields one row, so next() is true here; -1 on error keeps failure
            // apart from an empty table's 0.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (countAllBackpacks) Error getting total count of backpacks", e);
            return -1;
        }
    }

    @Override
    public int countAllPlayersWithBackpacks() {
        // NULL and empty-string owners are excluded, the same filter
        // getAllPlayersUUIDsWithBackpacks uses, so the count matches the total its pages return.
        final String SQL = "SELECT COUNT(DISTINCT backpackOwnerUUID) FROM backpacks " +
                "WHERE backpackOwnerUUID IS NOT NULL AND backpackOwnerUUID <> ''";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL);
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
        // Ordering by the UUID text gives a fixed order across calls; for example, limit 20 and
        // offset 40 return the 41st to 60th distinct owners.
        final String SQL = "SELECT DISTINCT backpackOwnerUUID FROM backpacks " +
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
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (getAllPlayersUUIDsWithBackpacks) Error when lazy loading backpacks", e);
            // On error an immutable empty list is returned; on success the list is a mutable
            // ArrayList.
            return List.of();
        }
    }

    @Override
    public Map<UUID, Integer> countBackpacksForOwners(Collection<UUID> owners) {
        Map<UUID, Integer> result = new HashMap<>();
        // Returns before building SQL, because an empty IN () list is a syntax error in SQLite.
        if (owners.isEmpty()) return result;

        // One placeholder per owner: three owners give "?,?,?", bound in the collection's
        // iteration order below.
        String placeholders = owners.stream().map(u -> "?").collect(Collectors.joining(","));

        final String SQL = "SELECT backpackOwnerUUID, COUNT(*) AS amount " +
                "FROM backpacks " +
                "WHERE backpackOwnerUUID IN (" + placeholders + ") " +
                "GROUP BY backpackOwnerUUID " +
                "ORDER BY backpackOwnerUUID";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            int i = 1;
            for (UUID uuid : owners) statement.setString(i++, uuid.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String uuidStr = resultSet.getString("backpackOwnerUUID");
                    if (uuidStr == null) continue;
                    UUID owner = UUID.fromString(uuidStr);
                    // Owners with no backpacks are absent from the map rather than mapped to 0;
                    // stored text that is not a valid UUID makes UUID.fromString throw
                    // IllegalArgumentException, which the SQLException catch does not handle.
                    result.put(owner, resultSet.getInt("amount"));
                }
            }
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (countBackpacksForOwners) Error when getting count of backpacks", e);
        }

        // After a SQL error the map keeps whatever entries were read before it, possibly none.
        return result;
    }

    @Override
    public List<BackpackDb> loadAllBackpackLazy(int limit, int offset) {
        final String SQL = "SELECT\n" +
                "    b.id,\n" +
                "    b.backpackUUID,\n" +
                "    b.backpackOwnerUUID,\n" +
                "    b.tier,\n" +
                "    b.content,\n" +
                "    b.last_updated,\n" +
                "    b.last_player_uuid,\n" +
                "    b.is_open,\n" +
                "    p.playerName AS owner_name\n" +
                "FROM backpacks b\n" +
                "LEFT JOIN players p ON p.playerUniqueId = b.backpackOwnerUUID\n" +
                "ORDER BY b.last_updated DESC LIMIT ? OFFSET ?;\n";

        // Newest first; page n (from 0) needs offset n*limit, e.g. limit 10 and offset 20 give
        // rows 21 to 30.
        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setInt(1, limit);
            statement.setInt(2, offset);

            try (ResultSet rs = statement.executeQuery()) {
                List<BackpackDb> items = new ArrayList<>();
                while (rs.next()) items.add(BackpackDb.parse(rs));
                return items;
            }
        } catch (SQLException | ParseException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (loadAllBackpackLazy) Error when lazy loading backpacks", e);
            return List.of();
        }
    }

    @Override
    public int countPlayerBackpacks(UUID playerUniqueId) {
        // Counts every row with this owner UUID; -1 means the query failed.
        final String SQL = "SELECT COUNT(*) from backpacks WHERE backpackOwnerUUID=?";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());

            try (ResultSet rs = statement.executeQuery()) {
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
        final String SQL = "SELECT\n" +
                "    b.id,\n" +
                "    b.backpackUUID,\n" +
                "    b.backpackOwnerUUID,\n" +
                "    b.tier,\n" +
                "    b.content,\n" +
                "    b.last_updated,\n" +
                "    b.last_player_uuid,\n" +
                "    b.is_open,\n" +
                "    p.playerName AS owner_name\n" +
                "FROM backpacks b\n" +
                "LEFT JOIN players p ON p.playerUniqueId = b.backpackOwnerUUID\n" +
                "WHERE b.backpackOwnerUUID=?\n" +
                "ORDER BY b.last_updated DESC LIMIT ? OFFSET ?;\n";

        // Same paging as loadAllBackpackLazy, limited to one owner through the backpackOwnerUUID
        // index.
        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());
            statement.setInt(2, limit);
            statement.setInt(3, offset);

            try (ResultSet rs = statement.executeQuery()) {
                List<BackpackDb> items = new ArrayList<>();
                while (rs.next()) items.add(BackpackDb.parse(rs));
                return items;
            }
        } catch (SQLException | ParseException e) {
            getLogger().log(Level.SEVERE, "[Database] [SQLite] (loadAllPlayerBackpackLazy) Error when lazy loading backpacks", e);
            return List.of();
        }
    }

    @Override
    public Optional<String> getPlayerName(UUID playerUniqueId) {
        try (PreparedStatement statement = getConnection().prepareStatement(
                "SELECT playerName FROM players WHERE playerUniqueId=?")) {
            statement.setString(1, playerUniqueId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                // playerUniqueId is unique after createTables, so at most one row matches.
                return resultSet.next()
                        ? Optional.of(resultSet.getString("playerName"))
                        : Optional.empty();
            }
        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE,
                    "[Database] [SQLite] (getPlayerName) Error getting playerName from database", ex);
            return Optional.empty();
        }
    }

    @Override
    public CompletableFuture<Map<UUID, String>> loadPlayerNames(Set<UUID> uuids) {
        // Runs on dbExecutor, not the common pool; the future completes once the query has
        // finished on that thread.
        return CompletableFuture.supplyAsync(() -> {
            Map<UUID, String> result = new HashMap<>();
            // Returns before building SQL, since an empty IN () list is invalid.
            if (uuids.isEmpty()) return result;

            // nCopies builds one "?" per UUID, e.g. two UUIDs give "?,?".
            String placeholders = String.join(",", Collections.nCopies(uuids.size(), "?"));
            String SQL = "SELECT playerUniqueId, playerName FROM players WHERE playerUniqueId IN (" + placeholders + ")";

            // Uses the same connection field as the methods running on the caller's thread.
            try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
                int i = 1;
                for (UUID uuid : uuids) statement.setString(i++, uuid.toString());

                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // UUIDs with no players row are missing from the map.
                        result.put(UUID.fromString(resultSet.getString("playerUniqueId")), resultSet.getString("playerName"));
                    }
                }
            } catch (SQLException e) {
                // Errors are logged and the future still completes normally with the names read so
                // far, never exceptionally.
                getLogger().log(Level.SEVERE, "[Database] [SQLite] (loadPlayerNames) Error when getting bulk players names from database", e);
            }

            return result;
        }, dbExecutor);
    }

    @Override
    public Optional<UUID> getPlayerUniqueId(String playerName) {
        // playerName is not unique; when several rows share a name only the first returned is
        // used. With SQLite's default BINARY collation the = match is case-sensitive.
        try (PreparedStatement statement = getConnection().prepareStatement(
                "SELECT playerUniqueId FROM players WHERE playerName=?")) {
            statement.setString(1, playerName);

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next()
                        ? Optional.of(UUID.fromString(resultSet.getString("playerUniqueId")))
                        : Optional.empty();
            }
        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE,
                    "[Database] [SQLite] (getPlayerUniqueId) Error getting playerUniqueId from database", ex);
            return Optional.empty();
        }
    }

    @Override
    public void savePlayer(UUID playerUniqueId, String playerName) {
        // Upsert: a new UUID inserts a row, and a known UUID updates only the name, and only when
        // it differs, so the row keeps its id. SQLite rejects this ON CONFLICT target unless a
        // UNIQUE constraint or index exists on playerUniqueId, which createTables sets up.
        String SQL = "INSERT INTO players (playerName, playerUniqueId) VALUES (?, ?) " +
                "ON CONFLICT(playerUniqueId) DO UPDATE SET playerName = excluded.playerName " +
                "WHERE playerName != excluded.playerName";

        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerName);
            statement.setString(2, playerUniqueId.toString());

            statement.executeUpdate();
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE,
                    "[Database] [SQLite] (savePlayer) Error saving player (UUID and name) to database", e);
        }
    }

    @Override
    public boolean playerExists(UUID playerUniqueId) {
        // Only whether a row exists matters; the selected columns are never read.
        String SQL = "SELECT * FROM players WHERE playerUniqueId=?";
        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE,
                    "[Database] [SQLite] (playerExists) Error checking if player exists: " + playerUniqueId, e);
            return false;
        }
    }

    @Override
    public void savePlayerDeathItems(UUID playerUniqueId, String content) {
        // Each call appends a new row; earlier rows for the player stay.
        String SQL = "INSERT INTO deaths_items(playerUniqueId, content) VALUES (?, ?)";
        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());
            statement.setString(2, content);
            statement.executeUpdate();
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE,
                    "[Database] [SQLite] (savePlayerDeathItems) Error saving player death items to database", e);
        }
    }

    /**
     * Reads the content of the oldest matching row only, and the DELETE below removes only that
     * deaths_items row, so other rows stay for later calls. The read and the delete share one transaction, so a failure
     * in either rolls both back.
     */
    @Override
    public Optional<String> getPlayerDeathItemsAndDelete(UUID playerUniqueId) {
        String selectSQL = "SELECT id, content FROM deaths_items WHERE playerUniqueId=? ORDER BY id LIMIT 1";
        String deleteSQL = "DELETE FROM deaths_items WHERE id=?";

        try {
            Connection conn = getConnection();

            try {
                // Autocommit off binds the select and the delete into one transaction.
                conn.setAutoCommit(false);

                try (PreparedStatement select = conn.prepareStatement(selectSQL);
                     PreparedStatement delete = conn.prepareStatement(deleteSQL)) {

                    select.setString(1, playerUniqueId.toString());
                    String content = null;
                    // The 0 is only a start value; the delete runs only after a row has set id.
                    long id = 0;

                    try (ResultSet rs = select.executeQuery()) {
                        if (rs.next()) {
                            id = rs.getLong("id");
                            content = rs.getString("content");
                            getLogger().log(Level.INFO,
                                    "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Content found for player: " + playerUniqueId);
                        }
                    }

                    // A row whose content is NULL is neither deleted nor returned, and the method
                    // then gives empty.
                    if (content != null) {
                        // Delete the record
                        delete.setLong(1, id);
                        int affected = delete.executeUpdate();
                        getLogger().log(Level.INFO,
                                "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Deleted for player: " + playerUniqueId + " success: " + (affected > 0));
                    }

                    // Runs also when no row was found, which ends the read-only transaction.
                    conn.commit();
                    getLogger().log(Level.INFO,
                            "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Transaction committed for player: " + playerUniqueId);

                    return Optional.ofNullable(content);
                }
            } catch (Exception e) {
                try {
                    conn.rollback();
                } catch (SQLException re) {
                    getLogger().log(Level.WARNING,
                            "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Rollback failed for player: " + playerUniqueId, re);
                }
                // Failure returns empty, the same as "nothing stored", and the rollback keeps the
                // row for a later call.
                return Optional.empty();
            } finally {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    getLogger().log(Level.WARNING,
                            "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Failed to reset autoCommit for player: " + playerUniqueId, e);
                }
            }

        } catch (SQLException e) {
            // Reached only when getConnection fails; autocommit was not changed in that case.
            getLogger().log(Level.SEVERE,
                    "[Database] [SQLite] (getPlayerDeathItemsAndDelete) Error for player: " + playerUniqueId, e);
            return Optional.empty();
        }
    }

    @Override
    public void deletePlayerDeathItems(UUID playerUniqueId) {
        // Removes all of the player's rows at once, not one at a time as
        // getPlayerDeathItemsAndDelete does.
        String SQL = "DELETE FROM deaths_items WHERE playerUniqueId=?";
        try (PreparedStatement statement = getConnection().prepareStatement(SQL)) {
            statement.setString(1, playerUniqueId.toString());
            statement.executeUpdate();
        } catch (SQLException ex) {
            getLogger().log(Level.SEVERE,
                    "[Database] [SQLite] (deletePlayerDeathItems) Error deleting player: " + playerUniqueId + " death items from database", ex);
        }
    }
}
