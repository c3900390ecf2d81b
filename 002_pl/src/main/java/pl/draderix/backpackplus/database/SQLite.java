/*
 * Stores backpacks and player names in a local SQLite file through one JDBC connection that every
 * method shares. connect must run first, because each query calls getConnection and that returns
 * null before then. createTables builds the backpacks and players tables, and
 * addLastPlayerUUIDColumnIfNotExists adds the last_player_uuid column where it is missing.
 * Backpacks can be read one at a time by UUID (off the server thread, with a callback), as a list
 * per owner, or counted per owner across the whole table. The players table maps a UUID to a name
 * for lookups in either direction.
 */
package pl.draderix.backpackplus.database;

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
import org.bukkit.OfflinePlayer;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.database.enums.DatabaseType;
import pl.draderix.backpackplus.gui.backpacksgui.PlayerBackpackGuiInfo;
import pl.draderix.backpackplus.utils.Utils;

public class SQLite extends Database {

    /**
     * The one connection opened by connect and reused by every query here; it stays null until
     * connect runs.
     */
    private Connection connection;

    /**
     * Base name of the database file, without the .db suffix.
     */
    private final String fileName;

    public SQLite(String databaseName) {
        super(DatabaseType.SQLITE);
        this.fileName = databaseName;
    }

    @Override
    public void connect() throws SQLException {

        try {
            // Loading the driver class lets DriverManager resolve the jdbc:sqlite URL; a missing
            // driver becomes an unchecked IllegalStateException rather than an SQLException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("Failed to load SQLite JDBC class", ex);
        }

        // The path is relative to the server's working directory, so a plugin named Example with
        // fileName "data" opens plugins/Example/data.db.
        this.connection = DriverManager
                .getConnection("jdbc:sqlite:plugins/" + BackpackPlus.getInstance().getName() + "/" + this.fileName + ".db");
    }

    @Override
    public void disconnect() {
        try {
            // The guard skips a connection that was never opened or is already closed, so the
            // success message is logged only on a real close.
            if (this.connection != null && !this.connection.isClosed()) {
                this.connection.close();
                BackpackPlus.getInstance().getLogger().info("SQLite Successfully disconnected from the database");
            }
        } catch (SQLException ex) {
            // A failure while closing is logged and swallowed, so shutdown carries on.
            BackpackPlus.getInstance().getLogger().log(Level.SEVERE, "Error during SQL operation: ", ex);
        }
    }


    @Override
    public boolean isConnected() {
        // This only checks that connect has assigned a connection; it does not ask isClosed, so it
        // still returns true after disconnect.
        return this.connection != null;
    }

    @Override
    public Connection getConnection() {
        return this.connection;
    }

    /**
     * Binds params in order through setParameters and returns the affected row count; the
     * statement is closed by try-with-resources, and a failure is logged with its query and then
     * rethrown to the caller.
     */
    @Override
    public int executeUpdate(String query, Object... params) throws SQLException {
        try (PreparedStatement statement = getConnection().prepareStatement(query)) {
            setParameters(statement, params);
            return statement.executeUpdate();
        } catch (SQLException ex) {
            logError("executeUpdate", query, ex);
            throw ex;
        }
    }

    /**
     * Returns true when the first result is a ResultSet, and false for an update count or no
     * result.
     */
    @Override
    public boolean execute(String query, Object... params) throws SQLException {
        try (PreparedStatement statement = getConnection().prepareStatement(query)) {
            setParameters(statement, params);
            return statement.execute();
        } catch (SQLException ex) {
            logError("execute", query, ex);
            throw ex;
        }
    }

    /**
     * Java prefers this non-varargs overload for a single-string call, so createTables and
     * objectExists-style DDL run here as plain SQL with no placeholders.
     */
    @Override
    public boolean execute(String query) throws SQLException {
        try (Statement statement = getConnection().createStatement()) {
            return statement.execute(query);
        } catch (SQLException ex) {
            logError("execute", query, ex);
            throw ex;
        }
    }

    /**
     * Reports only whether the query yields at least one row; the rows themselves are never read.
     */
    @Override
    public boolean objectExists(String query) throws SQLException {
        try (Statement statement = getConnection().createStatement(); ResultSet resultSet = statement.executeQuery(query)) {
            return resultSet.next();
        } catch (SQLException ex) {
            logError("objectExists", query, ex);
            throw ex;
        }
    }

    @Override
    public void createTables() throws SQLException {
        try {
            try {
                // Checking sqlite_master before CREATE TABLE IF NOT EXISTS lets the success
                // message appear only when the table was absent; the CREATE itself does nothing
                // when the table exists.
                boolean result = !objectExists("SELECT name FROM sqlite_master WHERE type='table' AND name='backpacks'");
                execute(
                        "CREATE TABLE IF NOT EXISTS backpacks(id INTEGER PRIMARY KEY AUTOINCREMENT, backpackUUID VARCHAR(36), backpackOwnerUUID VARCHAR(36), content JSON, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, last_player_uuid VARCHAR(36))"
                );
                if (result) {
                    plugin.getLogger().info("Table 'backpacks' created successfully.");
                }
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.SEVERE, "Failed to create 'backpacks' table: ", ex);
                throw ex;
            }

            try {
                boolean result = !objectExists("SELECT name FROM sqlite_master WHERE type='table' AND name='players'");
                execute(
                        "CREATE TABLE IF NOT EXISTS players(id INTEGER PRIMARY KEY AUTOINCREMENT, playerName TEXT(32), playerUniqueId VARCHAR(36))"
                );
                if (result) {
                    plugin.getLogger().info("Table 'players' created successfully.");
                }
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.SEVERE, "Failed to create 'players' table: ", ex);
                throw ex;
            }
        } catch (SQLException ex) {
            plugin.getServer().getPluginManager().disablePlugin(plugin);
            throw ex;
        }
    }

    /**
     * The query runs on a CompletableFuture pool thread rather than the server thread, and the
     * callback also runs asynchronously. The callback receives null when no row matches or on
     * SQLException, and when several rows share the UUID only the first is used.
     */
    @Override
    public void loadBackpackFromDatabase(UUID backpackUniqueId, int backpackTier, Consumer<Object> callback) {
        CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement statement = getConnection()
                    .prepareStatement("SELECT * FROM backpacks WHERE backpackUUID=?")) {
                statement.setString(1, backpackUniqueId.toString());
                ResultSet resultSet = statement.executeQuery();

                if (resultSet.next()) {
                    // The base-class helper builds the backpack from the current row, using the
                    // tier the caller passed rather than anything stored in the row.
                    return createBackpackFromResultSet(resultSet, backpackTier);
                }

                return null;
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.SEVERE, "Error loading backpack from database", ex);
                return null;
            }
        }).thenAcceptAsync(result -> {
            callback.accept(result);
            Utils.debugLogToConsole("[SQLite] [loadBackpackFromDatabase] Result: " + (result != null ? result.getBackpackState() : "NULL"));
        });
    }

    @Override
    public void addLastPlayerUUIDColumnIfNotExists() {
        String checkColumnSQLSQLite = "PRAGMA table_info(backpacks)";
        String alterTableSQL = "ALTER TABLE backpacks ADD COLUMN last_player_uuid VARCHAR(36)";

        try (PreparedStatement statement = this.getConnection().prepareStatement(checkColumnSQLSQLite)) {
            boolean columnExists = false;
            ResultSet rs = statement.executeQuery();

            while (rs.next()) {
                String columnName = rs.getString("name");
                if ("last_player_uuid".equalsIgnoreCase(columnName)) {
                    columnExists = true;
                    break;
                }
            }

            if (!columnExists) {
                this.executeUpdate(alterTableSQL);
                plugin.getLogger().info("Added Missing Column last_player_uuid to database");
            }
        } catch (SQLException ex) {
            plugin.getLogger().warning("Error when modifying a table: " + ex.getMessage());
        }
    }

    /**
     * Scans every backpack row and keeps one entry per owner, counting their rows: an owner with
     * three rows is created with 1 and incremented twice to 3. The name comes from the players
     * table, then from Bukkit's offline player, and otherwise from a coloured placeholder holding
     * the UUID. On SQLException the map built so far is returned.
     */
    @Override
    public ConcurrentMap<UUID, PlayerBackpackGuiInfo> loadAllPlayersBackpacks(boolean logs) {
        ConcurrentHashMap<UUID, PlayerBackpackGuiInfo> allPlayersBackpacks = new ConcurrentHashMap<>();
        try (Statement statement = this.getConnection().createStatement();
             ResultSet rs = statement.executeQuery("SELECT * FROM backpacks")) {
            while (rs.next()) {
                UUID playerUniqueId = UUID.fromString(rs.getString("backpackOwnerUUID"));
                // This lookup runs once per row, so an owner with many backpacks is looked up many
                // times.
                String offlinePlayerName = this.getPlayerName(playerUniqueId);
                String playerName;

                if (offlinePlayerName == null) {
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerUniqueId);
                    if (offlinePlayer.getName() == null) {
                        // The logs flag only silences this warning; the placeholder name is used
                        // either way.
                        if (logs) {
                            this.plugin.getLogger().warning(
                                    String.format("Player with this UUID: %s has never been on the server", playerUniqueId));
                        }
                        playerName = "&6Unknown &8| &f" + playerUniqueId;
                    } else {
                        playerName = offlinePlayer.getName();
                    }
                } else {
                    playerName = offlinePlayerName;
                }

                if (allPlayersBackpacks.containsKey(playerUniqueId)) {
                    allPlayersBackpacks.get(playerUniqueId).addOneToBackpackAmount();
                } else {
                    PlayerBackpackGuiInfo playerBackpackGuiInfo = new PlayerBackpackGuiInfo(playerUniqueId, playerName, 1);
                    allPlayersBackpacks.put(playerUniqueId, playerBackpackGuiInfo);
                }
            }
        } catch (SQLException ex) {
            this.plugin.getLogger().log(Level.WARNING, "Error loading all database players backpacks: ", ex);
            this.plugin.getLogger().warning(ex.getMessage());
        }

        return allPlayersBackpacks;
    }

    /**
     * Returns the owner's backpacks newest first by last_updated, with content kept as the raw
     * JSON string. The list is empty when nothing matches, and holds the rows read so far if an
     * SQLException occurs.
     */
    @Override
    public List<pl.draderix.backpackplus.DatabaseBackpack> loadPlayerBackpacks(UUID backpackOwnerUniqueId) {
        List<pl.draderix.backpackplus.DatabaseBackpack> playerBackpacks = new ArrayList<>();

        try (PreparedStatement statement = this.getConnection().prepareStatement(
                "SELECT * FROM backpacks WHERE backpackOwnerUUID=? ORDER BY last_updated DESC")) {

            statement.setString(1, backpackOwnerUniqueId.toString());

            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                playerBackpacks.add(
                        new pl.draderix.backpackplus.DatabaseBackpack(
                                UUID.fromString(rs.getString("backpackUUID")),
                                UUID.fromString(rs.getString("backpackOwnerUUID")),
                                rs.getString("content"),
                                rs.getTimestamp("last_updated")
                        )
                );
            }
        } catch (SQLException ex) {
            this.plugin.getLogger().log(Level.WARNING, "Error loading player backpack: " + backpackOwnerUniqueId.toString(), ex);
        }

        return playerBackpacks;
    }

    /**
     * Returns the first matching name, or null when the UUID is absent or the query fails;
     * loadAllPlayersBackpacks treats null as a cue to ask Bukkit instead.
     */
    @Override
    public String getPlayerName(UUID playerUniqueId) {
        try (PreparedStatement statement = getConnection()
                .prepareStatement("SELECT playerName FROM players WHERE playerUniqueId=?")) {
            statement.setString(1, playerUniqueId.toString());
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                return resultSet.getString("playerName");
            }

            return null;
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error getting playerName from database", ex);
            return null;
        }
    }

    /**
     * The reverse lookup, by an exact name match; it returns the first UUID found, or null when
     * none matches or on error.
     */
    @Override
    public UUID getPlayerUniqueId(String playerName) {
        try (PreparedStatement statement = getConnection()
                .prepareStatement("SELECT playerUniqueId FROM players WHERE playerName=?")) {
            statement.setString(1, playerName);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                return UUID.fromString(resultSet.getString("playerUniqueId"));
            }

            return null;
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error getting playerUniqueId from database", ex);
            return null;
        }
    }

    /**
     * Inserts only when the UUID is not stored yet, so a later call with a new name for the same
     * UUID leaves the old name in place.
     */
    @Override
    public void savePlayer(UUID playerUniqueId, String playerName) {
        if (playerExists(playerUniqueId)) {
            return;
        }

        try (PreparedStatement statement = getConnection()
                .prepareStatement("INSERT INTO players(playerUniqueId, playerName) VALUES (?, ?)")) {
            statement.setString(1, playerUniqueId.toString());
            statement.setString(2, playerName);

            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error saving player (UUID and name) to database", ex);
        }
    }

    /**
     * Builds the query by formatting the UUID into a literal; a query error is treated as "not
     * found", and objectExists has already logged it by then.
     */
    @Override
    public boolean playerExists(UUID playerUniqueId) {
        try {
            return objectExists(String.format("SELECT * FROM players WHERE playerUniqueId='%s'", playerUniqueId.toString()));
        } catch (SQLException ex) {
            return false;
        }
    }

}
