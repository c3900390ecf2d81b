/*
 * Stores backpacks, player names and death-item snapshots in PostgreSQL through a HikariCP
 * connection pool. connect must run before anything else, because getConnection refuses to hand
 * out connections until the pool exists and is open; createTables and
 * addLastPlayerUUIDColumnIfNotExists then prepare the schema. Every query method borrows a pooled
 * connection in try-with-resources, so the connection goes back to the pool even when the query
 * fails. The Async variants run their query on CompletableFuture's default async executor; all of
 * them except loadAllPlayersBackpacksAsync pass the result back through a task scheduled on the
 * Bukkit main thread, and the remaining methods block the thread that calls them.
 */
package pl.draderix.backpackplus.database.postgresql;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.DatabaseBackpack;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.database.Database;
import pl.draderix.backpackplus.database.HikariSettings;
import pl.draderix.backpackplus.database.enums.DatabaseType;
import pl.draderix.backpackplus.gui.backpack.backpacksgui.PlayerBackpackGuiInfo;
import pl.draderix.backpackplus.utils.OfflinePlayersData;
import pl.draderix.backpackplus.utils.Utils;

public class PostgreSQL extends Database {
    /**
     * Connection details used only by connect to build the JDBC URL and credentials.
     */
    private final PostgreSQLSettings settings;
    /**
     * Pool tuning values; for the optional ones, -1 means keep HikariCP's own default.
     */
    private final HikariSettings hikariSettings;
    /**
     * Null until connect runs; after disconnect it still holds the closed pool, so isConnected
     * checks isClosed rather than only null.
     */
    private HikariDataSource dataSource;

    public PostgreSQL(PostgreSQLSettings settings, HikariSettings hikariSettings) {
        // Only stores the values; no connection is opened until connect is called.
        super(DatabaseType.POSTGRESQL);
        this.settings = settings;
        this.hikariSettings = hikariSettings;
    }

    @Override
    public void connect() throws SQLException {
        try {
            // Loading both classes up front turns a missing pool library or JDBC driver into a
            // ClassNotFoundException here, which is then rethrown as an unchecked RuntimeException
            // instead of failing later on first use.
            Class.forName("com.zaxxer.hikari.HikariDataSource");
            Class.forName("org.postgresql.Driver");

            HikariConfig config = new HikariConfig();

            config.setPoolName(BackpackPlus.getInstance().getName() + "PostgreSQLPool");
            config.setJdbcUrl("jdbc:postgresql://" + settings.getHost() + ":" + settings.getPort() + "/" + settings.getDatabase());
            config.setUsername(settings.getUsername());
            config.setPassword(settings.getPassword());
            config.setConnectionTestQuery("SELECT 1");

            config.setMaxLifetime(hikariSettings.getHikariCPMaxLifetimeMs());
            config.setMaximumPoolSize(hikariSettings.getHikariCPMaxPoolSize());

            // The three optional settings are applied only when they differ from -1, so a
            // configured value of -1 leaves that HikariCP default untouched.
            if (hikariSettings.getHikariCPMinIdle() != -1) {
                config.setMinimumIdle(hikariSettings.getHikariCPMinIdle());
            }

            if (hikariSettings.getHikariCPIdleTimeoutMs() != -1) {
                config.setIdleTimeout(hikariSettings.getHikariCPIdleTimeoutMs());
            }

            if (hikariSettings.getHikariCPLeakDetectionThresholdMs() != -1) {
                config.setLeakDetectionThreshold(hikariSettings.getHikariCPLeakDetectionThresholdMs());
            }

            // Creating the data source starts the pool; it is assigned last, so isConnected stays
            // false if any earlier step throws.
            this.dataSource = new HikariDataSource(config);

        } catch (ClassNotFoundException e) {
            throw new RuntimeException("HikariCP library is missing!", e);
        }
    }

    @Override
    public void disconnect() {
        // Calling this twice or before connect does nothing, because a closed or missing pool
        // reports not connected.
        if (isConnected()) {
            this.dataSource.close();
            BackpackPlus.getInstance().getLogger().info("PostgreSQL Successfully disconnected from the database");
        }
    }

    @Override
    public boolean isConnected() {
        return dataSource != null && !dataSource.isClosed();
    }

    @Override
    public Connection getConnection() {
        // Both failures here are unchecked: IllegalStateException when the pool is absent or
        // closed, and RuntimeException wrapping the SQLException when the pool cannot supply a
        // connection. Callers that catch only SQLException let these propagate.
        if (!isConnected()) {
            plugin.getLogger().severe("Attempt to get connection while PostgreSQL is not connected.");
            throw new IllegalStateException("PostgreSQL is not connected");
        }
        try {
            return this.dataSource.getConnection();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to get connection from HikariCP pool: " + ex.getMessage());
            throw new RuntimeException("Connection error", ex);
        }
    }

    @Override
    public int executeUpdate(String query, Object... params) throws SQLException {
        // Connection and statement close in reverse order when the block ends, returning the
        // connection to the pool before the exception is logged and rethrown to the caller.
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {

            setParameters(statement, params);
            // Returns the affected row count, which the save and update methods compare with zero
            // to report success.
            return statement.executeUpdate();
        } catch (SQLException ex) {
            logError("executeUpdate", query, ex);
            throw ex;
        }
    }

    @Override
    public boolean execute(String query, Object... params) throws SQLException {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {

            setParameters(statement, params);
            return statement.execute();
        } catch (SQLException ex) {
            logError("execute", query, ex);
            throw ex;
        }
    }

    /**
     * Runs the text exactly as given on a plain Statement with no parameters; createTables and
     * createIndexIfNotExists use this form for their DDL.
     */
    @Override
    public boolean execute(String query) throws SQLException {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {

            return statement.execute(query);
        } catch (SQLException ex) {
            logError("execute", query, ex);
            throw ex;
        }
    }

    @Override
    public boolean objectExists(String query) throws SQLException {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {

            return resultSet.next();
        } catch (SQLException ex) {
            logError("objectExists", query, ex);
            throw ex;
        }
    }

    @Override
    public void createTables() throws SQLException {
        try {
            // The players table must be created first, because both later tables declare foreign
            // keys to its playerUniqueId column, which the UNIQUE constraint makes a valid
            // reference target.
            execute("CREATE TABLE IF NOT EXISTS players (    id SERIAL PRIMARY KEY,    playerName VARCHAR(32) NOT NULL,    playerUniqueId VARCHAR(36) UNIQUE NOT NULL)");
            // Deleting a players row cascades to that player's owned backpacks, while backpacks
            // that only name the player in last_player_uuid keep their row with that column set to
            // NULL.
            execute("CREATE TABLE IF NOT EXISTS backpacks (    id SERIAL PRIMARY KEY,    backpackUUID VARCHAR(36) NOT NULL,    backpackOwnerUUID VARCHAR(36) NOT NULL,    content TEXT,    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,    last_player_uuid VARCHAR(36),    FOREIGN KEY (backpackOwnerUUID) REFERENCES players(playerUniqueId) ON DELETE CASCADE,    FOREIGN KEY (last_player_uuid) REFERENCES players(playerUniqueId) ON DELETE SET NULL)");
            execute("CREATE TABLE IF NOT EXISTS deaths_items (    id SERIAL PRIMARY KEY,    playerUniqueId VARCHAR(36) NOT NULL,    content TEXT,    FOREIGN KEY (playerUniqueId) REFERENCES players(playerUniqueId) ON DELETE CASCADE)");

            // Index failures are logged inside createIndexIfNotExists and not rethrown, so a
            // failed index still ends with the success message below; only table creation errors
            // reach the catch.
            createIndexIfNotExists("backpacks", "idx_backpackOwnerUUID", "backpackOwnerUUID");
            createIndexIfNotExists("players", "idx_playerUniqueId", "playerUniqueId");
            createIndexIfNotExists("deaths_items", "idx_deaths_items_playerUniqueId", "playerUniqueId");

            plugin.getLogger().info("Tables and indexes created successfully.");
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create tables or indexes: ", ex);
            throw ex;
        }
    }

    private void createIndexIfNotExists(String tableName, String indexName, String columnName) {
        try {
            // Table, index and column names are identifiers, which cannot be bound as statement
            // parameters, so they are formatted into the text; IF NOT EXISTS makes repeated
            // startups harmless.
            String query = String.format("CREATE INDEX IF NOT EXISTS %s ON %s(%s)", indexName, tableName, columnName);
            execute(query);
        } catch (SQLException e) {
            BackpackPlus.getInstance().getLogger().severe("Error creating index: " + e.getMessage());
        }
    }

    @Override
    public final void saveBackpackToDatabaseAsync(final Backpack backpack, final Consumer<Boolean> callback) {
        // last_player_uuid is not part of this insert, so a newly saved backpack keeps NULL there.
        final String query = "INSERT INTO backpacks (backpackUUID, backpackOwnerUUID, content, last_updated) VALUES (?, ?, ?, ?)";

        CompletableFuture.supplyAsync(() -> {
            try {
                // The row's timestamp comes from the backpack itself, unlike the update method,
                // which stamps the current time.
                int rowsAffected = executeUpdate(query,
                        backpack.getBackpackUniqueId().toString(),
                        backpack.getBackpackOwnerUniqueId().toString(),
                        backpack.getContent(),
                        new Timestamp(backpack.getLastUpdated().getTime()));

                return rowsAffected > 0;
            } catch (SQLException | RuntimeException ex) {
                plugin.getLogger().log(Level.SEVERE, "Error saving backpack to database", ex);
                return false;
            }
        }).thenAccept(result -> {
            // The callback is moved onto the server main thread; the debug line below runs on the
            // worker thread and may log before the callback has executed.
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
            Utils.debugLogToConsole("[PostgreSQL] [Database] [saveBackpackToDatabase] Success: " + result);
        });
    }

    @Override
    public final void updateBackpackContentAsync(@NotNull Backpack backpack, String jsonContent, final Consumer<Boolean> callback) {
        // backpackUUID has no UNIQUE constraint in the schema, so every row carrying that UUID is
        // updated and success means at least one row matched.
        final String query = "UPDATE backpacks SET content=?, last_updated=? WHERE backpackUUID=?";

        CompletableFuture.supplyAsync(() -> {
            try {
                // A backpack that was never inserted matches zero rows and reports false rather
                // than raising an error.
                int rowsAffected = executeUpdate(query,
                        jsonContent,
                        new Timestamp(new Date().getTime()),
                        backpack.getBackpackUniqueId().toString());

                return rowsAffected > 0;
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Error updating backpack: ", ex);
                return false;
            }
        }).thenAccept(result -> {
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
            Utils.debugLogToConsole("[Database] [updateBackpackContent] Success: " + result);
        });
    }

    @Override
    public void loadBackpackFromDatabase(UUID backpackUniqueId, int backpackTier, final Consumer<Object> callback) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM backpacks WHERE backpackUUID = ?")) {

            statement.setString(1, backpackUniqueId.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                Backpack backpack = null;
                // Only the first matching row is turned into a backpack;
                // createBackpackFromResultSet receives the tier passed in by the caller.
                if (resultSet.next()) {
                    backpack = createBackpackFromResultSet(resultSet, backpackTier);
                }
                callback.accept(backpack);
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error loading backpack from database", ex);
            callback.accept(null);
        }
    }

    @Override
    public void loadBackpackFromDatabaseAsync(UUID backpackUniqueId, int backpackTier, final Consumer<Backpack> callback) {

        // Same lookup as loadBackpackFromDatabase but off the calling thread; RuntimeException is
        // also caught here, so the callback still gets null when the pool is not connected.
        CompletableFuture.supplyAsync(() -> {
            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement("SELECT * FROM backpacks WHERE backpackUUID = ?")) {

                statement.setString(1, backpackUniqueId.toString());

                try (ResultSet resultSet = statement.executeQuery()) {
                    Backpack backpack = null;
                    if (resultSet.next()) {
                        backpack = createBackpackFromResultSet(resultSet, backpackTier);
                    }
                    return backpack;
                }
            } catch (SQLException | RuntimeException ex) {
                plugin.getLogger().log(Level.SEVERE, "Error loading backpack from database", ex);
                return null;
            }
        }).thenAccept(result -> {
            // The result, including null, is delivered on the main thread through the plugin
            // instance's scheduler.
            Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> callback.accept(result));
        });

    }

    @Override
    public void addLastPlayerUUIDColumnIfNotExists() {
        // The lowercase names match because PostgreSQL folds unquoted identifiers to lowercase
        // when creating tables, so the column from createTables is stored as last_player_uuid.
        final String checkColumnSQLPostgreSQL = "SELECT column_name FROM information_schema.columns WHERE table_name='backpacks' AND column_name='last_player_uuid'";
        final String alterTableSQL = "ALTER TABLE backpacks ADD COLUMN last_player_uuid VARCHAR(36)";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(checkColumnSQLPostgreSQL);
             ResultSet rs = statement.executeQuery()) {

            if (!rs.next()) {

                // The ALTER runs through executeUpdate on a second pooled connection while this
                // method still holds the first one open.
                executeUpdate(alterTableSQL);
                plugin.getLogger().info("Added Missing Column last_player_uuid to database");
            } else {
                plugin.getLogger().info("Column last_player_uuid already exists in the database");
            }
        } catch (SQLException ex) {
            plugin.getLogger().warning("Error when modifying a table: " + ex.getMessage());
        }
    }

    @Override
    public ConcurrentMap<UUID, PlayerBackpackGuiInfo> loadAllPlayersBackpacks(boolean logs) {
        ConcurrentHashMap<UUID, PlayerBackpackGuiInfo> allPlayersBackpacks = new ConcurrentHashMap<>();

        try (Connection conn = getConnection();
             Statement statement = conn.createStatement();
             ResultSet rs = statement.executeQuery("SELECT backpackOwnerUUID, COUNT(*) AS backpackCount, MAX(last_updated) AS latestUpdate FROM backpacks GROUP BY backpackOwnerUUID ORDER BY latestUpdate DESC")) {

            while (rs.next()) {
                final UUID playerUniqueId = UUID.fromString(rs.getString("backpackOwnerUUID"));

                // Names come from OfflinePlayersData, not from the players table; a null or empty
                // name falls back to a label containing the owner's UUID.
                String playerName = OfflinePlayersData.getInstance().getPlayerName(playerUniqueId);
                if (playerName == null || playerName.isEmpty()) {
                    playerName = "&6Unknown &8| &f" + playerUniqueId;
                }

                int backpackCount = rs.getInt("backpackCount");
                PlayerBackpackGuiInfo playerBackpackGuiInfo = new PlayerBackpackGuiInfo(playerUniqueId, playerName, backpackCount);

                allPlayersBackpacks.put(playerUniqueId, playerBackpackGuiInfo);
            }

        } catch (SQLException ex) {
            plugin.getLogger().log(Level.WARNING, "Error loading all database players backpacks: ", ex);
            plugin.getLogger().warning(ex.getMessage());
        }

        return allPlayersBackpacks;
    }

    @Override
    public CompletableFuture<ConcurrentMap<UUID, PlayerBackpackGuiInfo>> loadAllPlayersBackpacksAsync(boolean logs) {
        // The returned future completes on a worker thread rather than the main thread, so callers
        // that touch game state from it must schedule that work themselves.
        return CompletableFuture.supplyAsync(() -> {
            ConcurrentHashMap<UUID, PlayerBackpackGuiInfo> allPlayersBackpacks = new ConcurrentHashMap<>();
            final String query = "SELECT backpackOwnerUUID, COUNT(*) AS backpackCount, MAX(last_updated) AS latestUpdate FROM backpacks GROUP BY backpackOwnerUUID ORDER BY latestUpdate DESC";

            try (Connection connection = getConnection();
                 Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(query)) {

                while (rs.next()) {
                    final UUID playerUniqueId = UUID.fromString(rs.getString("backpackOwnerUUID"));

                    String playerName = OfflinePlayersData.getInstance().getPlayerName(playerUniqueId);
                    if (playerName == null || playerName.isEmpty()) {
                        playerName = "&6Unknown &8| &f" + playerUniqueId;
                    }

                    int backpackCount = rs.getInt("backpackCount");
                    PlayerBackpackGuiInfo playerBackpackGuiInfo = new PlayerBackpackGuiInfo(playerUniqueId, playerName, backpackCount);
                    allPlayersBackpacks.put(playerUniqueId, playerBackpackGuiInfo);
                }

            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Error loading all database players backpacks: ", ex);
            }
            return allPlayersBackpacks;
        });
    }

    @Override
    public List<DatabaseBackpack> loadPlayerBackpacks(UUID backpackOwnerUniqueId) {
        List<DatabaseBackpack> playerBackpacks = new ArrayList<>();
        // Newest first by last_updated; rows are mapped without building full Backpack objects.
        final String sql = "SELECT * FROM backpacks WHERE backpackOwnerUUID=? ORDER BY last_updated DESC";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setString(1, backpackOwnerUniqueId.toString());

            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    playerBackpacks.add(new DatabaseBackpack(
                            UUID.fromString(rs.getString("backpackUUID")),
                            UUID.fromString(rs.getString("backpackOwnerUUID")),
                            Utils.extractTier(rs.getString("content")),
                            rs.getTimestamp("last_updated")
                    ));
                }
            }
        } catch (SQLException ex) {
            // Errors are logged and the list gathered so far is returned, so callers cannot tell a
            // failure from an owner with fewer or no backpacks.
            plugin.getLogger().log(Level.WARNING, "Error loading player backpack: " + backpackOwnerUniqueId.toString(), ex);
        }
        return playerBackpacks;
    }

    @Override
    public String getPlayerName(UUID playerUniqueId) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT playerName FROM players WHERE playerUniqueId=?")) {

            statement.setString(1, playerUniqueId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString("playerName") : null;
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error getting playerName from database", ex);
            return null;
        }
    }

    @Override
    public UUID getPlayerUniqueId(String playerName) {
        // playerName is not unique in the schema and the query has no ORDER BY, so with duplicate
        // names the UUID returned is whichever row the database yields first; null means no row or
        // an error.
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT playerUniqueId FROM players WHERE playerName=?")) {

            statement.setString(1, playerName);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? UUID.fromString(resultSet.getString("playerUniqueId")) : null;
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error getting playerUniqueId from database", ex);
            return null;
        }
    }

    @Override
    public void savePlayer(UUID playerUniqueId, String playerName) {
        // An existing player row is left unchanged, so a changed name is not written back here;
        // because the check and the insert are separate steps, a concurrent insert of the same
        // UUID hits the UNIQUE constraint and is only logged.
        if (playerExists(playerUniqueId)) return;

        try (Connection conn = getConnection();
             PreparedStatement statement = conn.prepareStatement("INSERT INTO players(playerUniqueId, playerName) VALUES (?, ?)")) {

            statement.setString(1, playerUniqueId.toString());
            statement.setString(2, playerName);
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error saving player (UUID and name) to database", ex);
        }
    }

    @Override
    public boolean playerExists(UUID playerUniqueId) {
        try {
            // Only the presence of a row matters; on an SQL error this reports false, which makes
            // savePlayer attempt the insert anyway.
            return objectExists(String.format("SELECT * FROM players WHERE playerUniqueId='%s'", playerUniqueId.toString()));
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error checking if player exists: " + playerUniqueId, ex);
            return false;
        }
    }

    @Override
    public boolean playerDeathItemsExists(UUID playerUniqueId) {
        try (Connection conn = getConnection();
             PreparedStatement statement = conn.prepareStatement("SELECT * FROM deaths_items WHERE playerUniqueId=?")) {

            statement.setString(1, playerUniqueId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                // True when at least one death-items row exists for the player.
                return resultSet.next();
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error getting player death items info from database", ex);
            return false;
        }
    }

    @Override
    public void savePlayerDeathItems(UUID playerUniqueId, String jsonContent) {
        // Nothing prevents several rows for the same player, so repeated calls add snapshots
        // instead of replacing the earlier one.
        final String query = "INSERT INTO deaths_items(playerUniqueId, content) VALUES (?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {

            statement.setString(1, playerUniqueId.toString());
            statement.setString(2, jsonContent);
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error saving player death items to database", ex);
        }
    }

    @Override
    @Nullable
    public String getPlayerAndDeleteDeathItems(UUID playerUniqueId) {
        // Stays null when no row exists or the stored content is NULL, and null is also what the
        // caller sees when the connection cannot be opened.
        String content = null;

        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false); // Ustawienie transakcji

            Utils.debugLogToConsole(Level.INFO,"Transaction started for player: " + playerUniqueId);

            try (PreparedStatement statement = connection.prepareStatement("SELECT content FROM deaths_items WHERE playerUniqueId=?");
                 PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM deaths_items WHERE playerUniqueId=?")) {

                // With autocommit off, the read and the delete below belong to one transaction, so
                // either both take effect or neither does.
                statement.setString(1, playerUniqueId.toString());

                try (ResultSet resultSet = statement.executeQuery()) {
                    // Only the first row's content is read, but the delete below removes every row
                    // for this player.
                    if (resultSet.next()) {
                        content = resultSet.getString("content");
                        Utils.debugLogToConsole(Level.INFO, "Content found for player: " + playerUniqueId);
                    }

                    // Usuwanie danych
                    if (content != null) {
                        deleteStatement.setString(1, playerUniqueId.toString());
                        deleteStatement.executeUpdate();
                        Utils.debugLogToConsole(Level.INFO, "Content deleted for player: " + playerUniqueId);
                    }

                    connection.commit();
                    Utils.debugLogToConsole(Level.INFO, "Transaction committed for player: " + playerUniqueId);
                }
            } catch (SQLException ex) {
                // The rollback undoes a delete that already ran, and the rethrow passes the error
                // to the outer catch, which logs it.
                connection.rollback();
                Utils.debugLogToConsole(Level.WARNING, "Transaction rolled back for player: " + playerUniqueId);
                throw ex;
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error getting and deleting player death items from database", ex);
        }

        return content;
    }

    @Override
    public void deletePlayerDeathItems(UUID playerUniqueId) {
        final String query = "DELETE FROM deaths_items WHERE playerUniqueId=?";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {

            statement.setString(1, playerUniqueId.toString());
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error deleting player death items from database", ex);
        }
    }

}
