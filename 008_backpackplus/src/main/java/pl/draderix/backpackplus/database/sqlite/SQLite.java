/*
 * Stores backpacks, player names and death-item snapshots in one SQLite file under the plugin
 * folder, using a single JDBC connection held in a field. connect must run before any other
 * method, because every query reads that field directly. createTables then builds the three tables
 * and their indexes, and addLastPlayerUUIDColumnIfNotExists adds last_player_uuid to older tables.
 * Reads come in blocking and CompletableFuture forms; the async backpack load hands its result
 * back through the Bukkit scheduler. Most methods log SQL failures and return null, false or an
 * empty collection, while the generic executors log and rethrow.
 */
package pl.draderix.backpackplus.database.sqlite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.DatabaseBackpack;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.database.Database;
import pl.draderix.backpackplus.database.enums.DatabaseType;
import pl.draderix.backpackplus.gui.backpack.backpacksgui.PlayerBackpackGuiInfo;
import pl.draderix.backpackplus.utils.OfflinePlayersData;
import pl.draderix.backpackplus.utils.Utils;

public class SQLite extends Database {

    /**
     * One connection is shared by every method, including work run on CompletableFuture pool
     * threads. It is null until connect succeeds and is reused rather than reopened for each
     * query.
     */
    private Connection connection;
    private final String url;

    public SQLite(String databaseName) {
        super(DatabaseType.SQLITE);
        // The path is relative to the server's working directory, so plugin name X and
        // databaseName "data" give plugins/X/data.db. The plugin instance must exist before
        // construction because its name is read here.
        this.url = "jdbc:sqlite:plugins/" + BackpackPlus.getInstance().getName() + "/" + databaseName + ".db";
    }

    @Override
    public void connect() throws SQLException {
        // Loading the driver class by name registers it with DriverManager. A missing class
        // becomes an unchecked IllegalStateException rather than a SQLException, so callers that
        // catch only SQLException will not see it.
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Failed to load SQLite JDBC class", e);
        }

        // SQLite creates the database file if it is missing, but the plugins/<name> directory must
        // already exist.
        connection = DriverManager.getConnection(this.url);
    }

    @Override
    public void disconnect() {
        try {
            // Only an open connection is closed, so a second call, or a call before connect, does
            // nothing and logs nothing.
            if (this.connection != null && !this.connection.isClosed()) {
                this.connection.close();
                BackpackPlus.getInstance().getLogger().info("SQLite Successfully disconnected from the database");
            }
        } catch (SQLException e) {
            BackpackPlus.getInstance().getLogger().log(Level.SEVERE, "Error during SQL operation: ", e);
        }
    }

    @Override
    public boolean isConnected() {
        try {
            // A SQLException from isClosed is reported as disconnected instead of being
            // propagated.
            return this.connection != null && !this.connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Returns the live shared connection, which is null before connect. Closing it would break
        // every other method here, since they all reuse it.
        return this.connection;
    }

    @Override
    public int executeUpdate(String query, Object... params) throws SQLException {
        // setParameters from the base class binds params in order. The method returns the affected
        // row count. Errors are logged with the query text and then rethrown so the caller decides
        // how to recover.
        try (PreparedStatement preparedStatement = this.connection.prepareStatement(query)){
            setParameters(preparedStatement, params);
            return preparedStatement.executeUpdate();
        } catch (SQLException e) {
            logError("executeUpdate", query, e);
            throw e;
        }
    }

    @Override
    public boolean execute(String query, Object... params) throws SQLException {
        // The boolean is true only when the statement produced a result set; it does not signal
        // success or failure.
        try (PreparedStatement preparedStatement = this.connection.prepareStatement(query)) {
            setParameters(preparedStatement, params);
            return preparedStatement.execute();
        } catch (SQLException e) {
            logError("execute", query, e);
            throw e;
        }
    }

    @Override
    public boolean execute(String query) throws SQLException {
        // This unparameterised variant runs the string as-is and is the one createTables uses for
        // its DDL.
        try (Statement statement = this.connection.createStatement()) {
            return statement.execute(query);
        } catch (SQLException e) {
            logError("execute", query, e);
            throw e;
        }
    }

    @Override
    public boolean objectExists(String query) throws SQLException {
        // Existence means the query yields at least one row; the row contents are never read.
        try (Statement statement = this.connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            return resultSet.next();
        } catch (SQLException e) {
            logError("objectExists", query, e);
            throw e;
        }
    }

    @Override
    public void createTables() throws SQLException {
        // IF NOT EXISTS turns each statement into a no-op on an existing database, so this can run
        // at every startup. Existing tables keep their old columns, which is why last_player_uuid
        // is added by a separate method. Tables are created before the indexes that reference
        // them.
        try {
            execute("CREATE TABLE IF NOT EXISTS backpacks(id INTEGER PRIMARY KEY AUTOINCREMENT, backpackUUID VARCHAR(36), backpackOwnerUUID VARCHAR(36), content JSON, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, last_player_uuid VARCHAR(36))");
            execute("CREATE TABLE IF NOT EXISTS players(id INTEGER PRIMARY KEY AUTOINCREMENT, playerName TEXT(32), playerUniqueId VARCHAR(36))");
            execute("CREATE TABLE IF NOT EXISTS deaths_items (id INTEGER PRIMARY KEY AUTOINCREMENT, playerUniqueId VARCHAR(36), content JSON)");

            // The indexes match the columns used in lookups: owner for loadPlayerBackpacks and the
            // grouped summary, and playerUniqueId for players and death items.
            execute("CREATE INDEX IF NOT EXISTS idx_backpackOwnerUUID ON backpacks(backpackOwnerUUID)");
            execute("CREATE INDEX IF NOT EXISTS idx_playerUniqueId ON players(playerUniqueId)");
            execute("CREATE INDEX IF NOT EXISTS idx_deaths_items_playerUniqueId ON deaths_items(playerUniqueId)");
            plugin.getLogger().info("Tables and indexes created successfully.");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create tables or indexes: ", e);
            throw e;
        }
    }

    @Override
    public void loadBackpackFromDatabase(UUID backpackUniqueId, int backpackTier, Consumer<Object> callback) {
        // This lookup blocks the calling thread, and the callback runs on that same thread. The
        // callback receives null both when no row matches and on a SQL error, so it cannot tell
        // the two apart. Only the first matching row is turned into a Backpack, using the given
        // tier.
        try (PreparedStatement preparedStatement = this.connection.prepareStatement("SELECT * FROM backpacks WHERE backpackUUID=?")) {
            preparedStatement.setString(1, backpackUniqueId.toString());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                Backpack backpack = null;

                if (resultSet.next()) {
                    backpack = createBackpackFromResultSet(resultSet, backpackTier);
                }

                callback.accept(backpack);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error loading backpack from database", e);
            callback.accept(null);
        }
    }

    @Override
    public void loadBackpackFromDatabaseAsync(UUID backpackUniqueId, int backpackTier, Consumer<Backpack> callback) {
        // supplyAsync without an executor runs the query on the common ForkJoin pool. An unchecked
        // exception inside completes the future exceptionally, so thenAccept is skipped and the
        // callback is never called.
        CompletableFuture.supplyAsync(() -> {
            try {
                try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM backpacks WHERE backpackUUID=?")) {
                    preparedStatement.setString(1, backpackUniqueId.toString());
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        Backpack backpack = null;

                        if (resultSet.next()) {
                            backpack = createBackpackFromResultSet(resultSet, backpackTier);
                        }

                        return backpack;
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error loading backpack from database", e);
                return null;
            }
        }).thenAccept(result -> {
            // runTask moves delivery back to the main server thread, where the callback may touch
            // Bukkit state. The result is null when the row is missing or the query failed.
            Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> callback.accept(result));
        });
    }

    @Override
    public void addLastPlayerUUIDColumnIfNotExists() {
        String checkColumnSQLSQLite = "PRAGMA table_info(backpacks)";
        String alterTableSQL = "ALTER TABLE backpacks ADD COLUMN last_player_uuid VARCHAR(36)";

        try (PreparedStatement statement = connection.prepareStatement(checkColumnSQLSQLite);
             ResultSet rs = statement.executeQuery()) {

            boolean columnExists = false;
            while (rs.next()) {
                String columnName = rs.getString("name");
                if ("last_player_uuid".equalsIgnoreCase(columnName)) {
                    columnExists = true;
                    break;
                }
            }

            if (!columnExists) {
                // The ALTER runs through executeUpdate with no parameters. A failure is only
                // logged as a warning, so startup continues without the column.
                executeUpdate(alterTableSQL);
                plugin.getLogger().info("Added Missing Column last_player_uuid to database");
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Error when modifying a table: " + e.getMessage());
        }
    }

    @Override
    public ConcurrentMap<UUID, PlayerBackpackGuiInfo> loadAllPlayersBackpacks(boolean logs) {
        ConcurrentMap<UUID, PlayerBackpackGuiInfo> allPlayersBackpacks = new ConcurrentHashMap<>();

        // GROUP BY gives one row per owner, so an owner with three stored backpacks yields
        // backpackCount 3. MAX(last_updated) is that owner's newest save time.
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT backpackOwnerUUID, COUNT(*) AS backpackCount, MAX(last_updated) AS latestUpdate " +
                     "FROM backpacks " +
                     "GROUP BY backpackOwnerUUID " +
                     "ORDER BY latestUpdate DESC")) {

            while (rs.next()) {
                // UUID.fromString throws an unchecked exception on a null or malformed owner
                // value, and that exception escapes the SQLException handler below.
                UUID playerUniqueId = UUID.fromString(rs.getString("backpackOwnerUUID"));
                String playerName = OfflinePlayersData.getInstance().getPlayerName(playerUniqueId);
                // Names come from OfflinePlayersData, not the players table. When no name is
                // found, the label uses & colour codes followed by the raw UUID, for example
                // "&6Unknown &8| &f" plus the id.
                if (playerName == null || playerName.isEmpty()) {
                    playerName = "&6Unknown &8| &f" + playerUniqueId;
                }
                int backpackCount = rs.getInt("backpackCount");

                PlayerBackpackGuiInfo playerBackpackGuiInfo = new PlayerBackpackGuiInfo(playerUniqueId, playerName, backpackCount);
                allPlayersBackpacks.put(playerUniqueId, playerBackpackGuiInfo);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error loading all database players backpacks: ", e);
            plugin.getLogger().warning(e.getMessage());
        }

        return allPlayersBackpacks;
    }

    @Override
    public CompletableFuture<ConcurrentMap<UUID, PlayerBackpackGuiInfo>> loadAllPlayersBackpacksAsync(boolean logs) {
        // This runs the same query as loadAllPlayersBackpacks on a pool thread. The future is
        // returned unscheduled, so a caller's thenAccept runs on whichever thread completes it,
        // not the main thread. SQL errors still complete the future normally, with a partial or
        // empty map.
        return CompletableFuture.supplyAsync(() -> {
            ConcurrentMap<UUID, PlayerBackpackGuiInfo> allPlayersBackpacks = new ConcurrentHashMap<>();

            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT backpackOwnerUUID, COUNT(*) AS backpackCount, MAX(last_updated) AS latestUpdate " +
                         "FROM backpacks " +
                         "GROUP BY backpackOwnerUUID " +
                         "ORDER BY latestUpdate DESC")) {

                while (rs.next()) {
                    UUID playerUniqueId = UUID.fromString(rs.getString("backpackOwnerUUID"));
                    String playerName = OfflinePlayersData.getInstance().getPlayerName(playerUniqueId);
                    if (playerName == null || playerName.isEmpty()) {
                        playerName = "&6Unknown &8| &f" + playerUniqueId;
                    }

                    int backpackCount = rs.getInt("backpackCount");

                    PlayerBackpackGuiInfo playerBackpackGuiInfo = new PlayerBackpackGuiInfo(playerUniqueId, playerName, backpackCount);
                    allPlayersBackpacks.put(playerUniqueId, playerBackpackGuiInfo);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Error loading all database players backpacks: ", e);
                plugin.getLogger().warning(e.getMessage());
            }

            return allPlayersBackpacks;
        });
    }

    @Override
    public List<DatabaseBackpack> loadPlayerBackpacks(UUID backpackOwnerUniqueId) {
        List<DatabaseBackpack> playerBackpacks = new ArrayList<>();

        // Rows are ordered newest first by last_updated. Tier has no column of its own;
        // Utils.extractTier reads it from the content JSON string. Each row becomes a
        // DatabaseBackpack holding the backpack id, owner, tier and timestamp.
        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM backpacks WHERE backpackOwnerUUID=? ORDER BY last_updated DESC")) {
            preparedStatement.setString(1, backpackOwnerUniqueId.toString());

            try (ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    playerBackpacks.add(new DatabaseBackpack(
                            UUID.fromString(rs.getString("backpackUUID")),
                            UUID.fromString(rs.getString("backpackOwnerUUID")),
                            Utils.extractTier(rs.getString("content")),
                            rs.getTimestamp("last_updated")
                    ));
                }
            }
        } catch (SQLException e) {
            // On error, the method returns whatever rows were added before the failure, possibly
            // none.
            plugin.getLogger().log(Level.WARNING, "Error loading player backpack: " + backpackOwnerUniqueId.toString(), e);
        }

        return playerBackpacks;
    }

    @Override
    public String getPlayerName(UUID playerUniqueId) {
        try {
            try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT playerName FROM players WHERE playerUniqueId=?");
            ) {
                preparedStatement.setString(1, playerUniqueId.toString());

                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    // When several rows match, the first is used. The result is null on no match
                    // or on error.
                    return resultSet.next() ? resultSet.getString("playerName") : null;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting playerName from database", e);
            return null;
        }
    }

    @Override
    public UUID getPlayerUniqueId(String playerName) {
        try {
            try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT playerUniqueId FROM players WHERE playerName=?");
            ) {
                preparedStatement.setString(1, playerName);

                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    // The match uses SQLite's default binary collation, so "Steve" and "steve" are
                    // different names. A malformed stored UUID throws an unchecked exception that
                    // is not caught here.
                    return resultSet.next() ? UUID.fromString(resultSet.getString("playerUniqueId")) : null;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting playerUniqueId from database", e);
            return null;
        }
    }

    @Override
    public void savePlayer(UUID playerUniqueId, String playerName) {
        // Insertion is skipped whenever the UUID is already stored, so a later name change is
        // never recorded and the first-seen name stays. playerExists returns false on a SQL error,
        // in which case the insert is still attempted.
        if (playerExists(playerUniqueId)) {
            return;
        }

        try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO players(playerUniqueId, playerName) VALUES (?, ?)")) {
            preparedStatement.setString(1, playerUniqueId.toString());
            preparedStatement.setString(2, playerName);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error saving player (UUID and name) to database", e);
        }
    }

    @Override
    public boolean playerExists(UUID playerUniqueId) {
        try {
            // The UUID's canonical string is placed into the query text, and any SQL error is read
            // as "not present".
            return objectExists(String.format("SELECT * FROM players WHERE playerUniqueId='%s'", playerUniqueId.toString()));
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public boolean playerDeathItemsExists(UUID playerUniqueId) {
        try {
            // The result is true when at least one death snapshot is stored for the player.
            try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM deaths_items WHERE playerUniqueId=?")) {
                preparedStatement.setString(1, playerUniqueId.toString());
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    return resultSet.next();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting player death items info from database", e);
            return false;
        }
    }

    @Override
    public void savePlayerDeathItems(UUID playerUniqueId, String jsonContent) {
        // Each call inserts a new row, so repeated deaths add up to several rows per player.
        // getPlayerAndDeleteDeathItems then consumes them one at a time.
        try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO deaths_items(playerUniqueId, content) VALUES (?, ?)")) {
            preparedStatement.setString(1, playerUniqueId.toString());
            preparedStatement.setString(2, jsonContent);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error saving player death items to database", e);
        }
    }

    @Nullable
    @Override
    public String getPlayerAndDeleteDeathItems(UUID playerUniqueId) {
        String content = null;
        long deathItemsId = 0;
        // ORDER BY id LIMIT 1 picks the lowest AUTOINCREMENT id, which is the earliest insert.
        // With rows 4 and 9, the content of 4 is returned and 4 is deleted, leaving 9 for the next
        // call.
        String selectQuery = "SELECT id, content FROM deaths_items WHERE playerUniqueId=? ORDER BY id LIMIT 1";
        String deleteQuery = "DELETE FROM deaths_items WHERE id=?";

        // The shared SQLite connection must stay open; only auto-commit is toggled for the transaction.
        try {
            Connection connection = getConnection();
            // With auto-commit off, the select and the delete commit or roll back together.
            // Because the connection is shared, any statement issued on it from another thread
            // meanwhile joins this transaction.
            connection.setAutoCommit(false);
            Utils.debugLogToConsole(Level.INFO, "Transaction started for player: " + playerUniqueId);

            try (PreparedStatement statement = connection.prepareStatement(selectQuery);
                 PreparedStatement deleteStatement = connection.prepareStatement(deleteQuery)) {

                statement.setString(1, playerUniqueId.toString());
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        deathItemsId = resultSet.getLong("id");
                        content = resultSet.getString("content");
                        Utils.debugLogToConsole(Level.INFO, "Content found for player: " + playerUniqueId);
                    }
                }

                // A stored row whose content is null is treated like no row, so it is neither
                // returned nor deleted.
                if (content != null) {
                    deleteStatement.setLong(1, deathItemsId);
                    deleteStatement.executeUpdate();
                    Utils.debugLogToConsole(Level.INFO, "Content deleted for player: " + playerUniqueId);
                }

                // The commit also runs when nothing was found, ending an empty transaction.
                connection.commit();
                Utils.debugLogToConsole(Level.INFO, "Transaction committed for player: " + playerUniqueId);
            } catch (SQLException ex) {
                // Rollback undoes the delete, and the exception is rethrown so the outer handler
                // logs it.
                connection.rollback();
                Utils.debugLogToConsole(Level.WARNING, "Transaction rolled back for player: " + playerUniqueId);
                throw ex;
            } finally {
                // Auto-commit is restored on both paths, so later single statements on the shared
                // connection commit immediately again.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting and deleting player death items from database", e);
        }

        // The result is null when no row matched, when the content was null, or when an error
        // struck before the content was read.
        return content;
    }

    @Override
    public void deletePlayerDeathItems(UUID playerUniqueId) {
        // This removes every death snapshot for the player at once, unlike
        // getPlayerAndDeleteDeathItems, which removes only the oldest.
        try (PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM deaths_items WHERE playerUniqueId=?")) {
            preparedStatement.setString(1, playerUniqueId.toString());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error deleting player death items from database", e);
        }
    }
}
