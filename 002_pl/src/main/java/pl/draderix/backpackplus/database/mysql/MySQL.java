/*
 * Stores backpacks, player names and death items on a MySQL server through a pooled HikariCP data
 * source. connect builds the pool from the two settings objects and must run before anything else,
 * because getConnection throws IllegalStateException while the pool is absent or closed. Each
 * query method borrows a connection through getConnection and closes it in try-with-resources,
 * which hands it back to the pool. The Async methods run their query on CompletableFuture's
 * default executor; the callback variants then pass the result to the server main thread through
 * the Bukkit scheduler.
 */
package pl.draderix.backpackplus.database.mysql;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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

/**
 * Registers itself with the superclass as DatabaseType.MYSQL; the logger-bearing plugin field used
 * below comes from that superclass.
 */
public class MySQL extends Database {

    private final MySQLSettings settings;
    private final HikariSettings hikariSettings;
    /**
     * Null until connect runs. After disconnect it stays set but closed, which is why isConnected
     * checks both null and isClosed.
     */
    private HikariDataSource dataSource;

    public MySQL(MySQLSettings settings, HikariSettings hikariSettings) {
        super(DatabaseType.MYSQL);
        this.settings = settings;
        this.hikariSettings = hikariSettings;
    }

    @Override
    public void connect() throws SQLException {
        try {
            // Loads the pool class up front, so a missing library becomes a ClassNotFoundException
            // here and is rethrown below as a RuntimeException with a readable message before any
            // pool is built.
            Class.forName("com.zaxxer.hikari.HikariDataSource");

            HikariConfig config = new HikariConfig();

            config.setPoolName(BackpackPlus.getInstance().getName() + "MySQLPool");
            config.setJdbcUrl("jdbc:mysql://" + settings.getHost() + ":" + settings.getPort() + "/" + settings.getDatabase());
            config.setUsername(settings.getUsername());
            config.setPassword(settings.getPassword());
            // Query the pool runs to check that a connection is still usable.
            config.setConnectionTestQuery("SELECT 1");

            config.setMaxLifetime(hikariSettings.getHikariCPMaxLifetimeMs());
            config.setMaximumPoolSize(hikariSettings.getHikariCPMaxPoolSize());
            // useSSL is always sent, as "true" or "false". The two properties below are added only
            // when they differ from the driver's default, so otherwise the driver decides.
            config.addDataSourceProperty("useSSL", String.valueOf(settings.isUseSSL()));

            if (!settings.isServerCertificateVerification()) {
                config.addDataSourceProperty("verifyServerCertificate", String.valueOf(false));
            }

            if (settings.isAllowPublicKeyRetrieval()) {
                config.addDataSourceProperty("allowPublicKeyRetrieval", String.valueOf(true));
            }

            // -1 in the settings means "keep HikariCP's default". For example, a min idle of -1
            // skips setMinimumIdle. The same sentinel applies to the idle timeout and the
            // leak-detection threshold below.
            if (hikariSettings.getHikariCPMinIdle() != -1) {
                config.setMinimumIdle(hikariSettings.getHikariCPMinIdle());
            }

            if (hikariSettings.getHikariCPIdleTimeoutMs() != -1) {
                config.setIdleTimeout(hikariSettings.getHikariCPIdleTimeoutMs());
            }

            if (hikariSettings.getHikariCPLeakDetectionThresholdMs() != -1) {
                config.setLeakDetectionThreshold(hikariSettings.getHikariCPLeakDetectionThresholdMs());
            }

            // Building the HikariDataSource from the config starts the pool at once, so bad
            // credentials or an unreachable host fail here rather than at the first query.
            dataSource = new HikariDataSource(config);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("HikariCP library is missing!", e);
        }
    }

    @Override
    public void disconnect() {
        // Makes disconnect a no-op when the pool was never created or is already closed, so a
        // second call neither closes twice nor logs twice.
        if (isConnected()) {
            dataSource.close();
            BackpackPlus.getInstance().getLogger().info("MySQL Successfully disconnected from the database");
        }
    }

    @Override
    public boolean isConnected() {
        return dataSource != null && !dataSource.isClosed();
    }

    @Override
    public Connection getConnection() {
        if (!isConnected()) {
            plugin.getLogger().severe("Attempt to get connection while MySQL is not connected.");
            throw new IllegalStateException("MySQL is not connected");
        }

        try {
            return dataSource.getConnection();
        } catch (SQLException ex) {
            plugin.getLogger().severe("Failed to get connection from HikariCP pool: " + ex.getMessage());
            // Pool failures are rethrown unchecked. A caller's catch (SQLException) does not see
            // them; only handlers that also catch RuntimeException, such as
            // saveBackpackToDatabaseAsync, turn them into a result.
            throw new RuntimeException("Connection error", ex);
        }
    }


    @Override
    public int executeUpdate(String query, Object... params) throws SQLException {
        // Binds params to the placeholders in order through setParameters and returns the affected
        // row count. Errors are logged with the query text and then rethrown so that the caller
        // decides what to do.
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            setParameters(statement, params);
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
            // IF NOT EXISTS lets createTables run on every start. An existing table keeps its
            // columns, so a backpacks table lacking last_player_uuid needs
            // addLastPlayerUUIDColumnIfNotExists. UUID columns are VARCHAR(36), the length of
            // UUID.toString(), and last_updated falls back to the insert time.
            execute("CREATE TABLE IF NOT EXISTS backpacks (" +
                    "id INT PRIMARY KEY AUTO_INCREMENT, " +
                    "backpackUUID VARCHAR(36), " +
                    "backpackOwnerUUID VARCHAR(36), " +
                    "content JSON, " +
                    "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "last_player_uuid VARCHAR(36)" +
                    ")");

            execute("CREATE TABLE IF NOT EXISTS players (" +
                    "id INT PRIMARY KEY AUTO_INCREMENT, " +
                    "playerName VARCHAR(32), " +
                    "playerUniqueId VARCHAR(36)" +
                    ")");

            execute("CREATE TABLE IF NOT EXISTS deaths_items (" +
                    "id INT PRIMARY KEY AUTO_INCREMENT, " +
                    "playerUniqueId VARCHAR(36), " +
                    "content JSON" +
                    ")");

            // Each index is created only after an INFORMATION_SCHEMA check, so reruns don't fail
            // on existing names. Failures are logged inside createIndexIfNotExists and not
            // rethrown, so a missing index never aborts createTables.
            createIndexIfNotExists("backpacks", "idx_backpackOwnerUUID", "backpackOwnerUUID");
            createIndexIfNotExists("players", "idx_playerUniqueId", "playerUniqueId");
            createIndexIfNotExists("deaths_items", "idx_deaths_items_playerUniqueId", "playerUniqueId");

            plugin.getLogger().info("Tables and indexes created successfully.");
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create tables or indexes: ", ex);
            throw ex;
        }
    }

    /**
     * Counts STATISTICS rows for the configured schema, table and index name. A multi-column index
     * has one row per column, which is why the test is > 0. On an SQL error it returns false, so
     * the caller then attempts the CREATE INDEX.
     */
    private boolean indexExists(String tableName, String indexName) {
        String query = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND INDEX_NAME = ?";
        try (Connection connection = getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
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
            System.err.println("Error checking index existence: " + e.getMessage());
        }
        return false;
    }

    private void createIndexIfNotExists(String tableName, String indexName, String columnName) {
        try {
            if (!indexExists(tableName, indexName)) {
                // Identifiers can't be bound as parameters, so they are formatted into the text.
                // For example, ("players", "idx_playerUniqueId", "playerUniqueId") gives CREATE
                // INDEX idx_playerUniqueId ON players(playerUniqueId).
                String query = String.format("CREATE INDEX %s ON %s(%s)", indexName, tableName, columnName);
                try (Connection connection = getConnection();
                     Statement stmt = connection.createStatement()) {
                    stmt.execute(query);
                }
            }
        } catch (SQLException e) {
            BackpackPlus.getInstance().getLogger().severe("Error creating index: " + e.getMessage());
        }
    }

    @Override
    public final void saveBackpackToDatabaseAsync(Backpack backpack, Consumer<Boolean> callback) {
        String query = "INSERT INTO backpacks (backpackUUID, backpackOwnerUUID, content, last_updated) VALUES (?, ?, ?, ?)";
        CompletableFuture.supplyAsync(() -> {
            try {
                int rowsAffected = this.executeUpdate(query,
                        backpack.getBackpackUniqueId().toString(),
                        backpack.getBackpackOwnerUniqueId().toString(),
                        backpack.getContent(),
                        BackpackPlus.DATE_FORMAT.format(backpack.getLastUpdated()));
                return rowsAffected > 0;
            } catch (SQLException | RuntimeException ex) {
                plugin.getLogger().log(Level.SEVERE, "Error saving backpack to database", ex);
                return false;
            }
        }).thenAccept(result -> {
            // thenAccept runs on the worker thread, and runTask moves the callback to the server
            // main thread, where Bukkit API calls are allowed. The debug line runs right away on
            // the worker thread, usually before the callback.
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
            Utils.debugLogToConsole("[MySQL] [Database] [saveBackpackToDatabase] Success: " + result);
        });
    }


    @Override
    public final void updateBackpackContentAsync(@NotNull Backpack backpack, String jsonContent, Consumer<Boolean> callback) {
        // Matches by backpackUUID and stamps last_updated with the current time, not the
        // backpack's own timestamp. When no row matches, rowsAffected is 0 and the callback gets
        // false.
        String query = "UPDATE backpacks SET content=?, last_updated=? WHERE backpackUUID=?";
        CompletableFuture.supplyAsync(() -> {
            try {
                int rowsAffected = executeUpdate(query,
                        jsonContent,
                        BackpackPlus.DATE_FORMAT.format(new Date()),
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
    public void loadBackpackFromDatabase(UUID backpackUniqueId, int backpackTier, Consumer<Object> callback) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM backpacks WHERE backpackUUID = ?")) {

            statement.setString(1, backpackUniqueId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                Backpack backpack = null;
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
    public void loadBackpackFromDatabaseAsync(UUID backpackUniqueId, int backpackTier, Consumer<Backpack> callback) {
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
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.SEVERE, "Error loading backpack from database", ex);
                return null;
            }
        }).thenAccept(result -> Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> callback.accept(result)));
    }

    @Override
    public void addLastPlayerUUIDColumnIfNotExists() {

        String checkColumnSQLMySQL = "SHOW COLUMNS FROM backpacks LIKE 'last_player_uuid'";
        String alterTableSQL = "ALTER TABLE backpacks ADD COLUMN last_player_uuid VARCHAR(36)";

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(checkColumnSQLMySQL)) {
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    executeUpdate(alterTableSQL);
                    plugin.getLogger().info("Added Missing Column last_player_uuid to database");
                } else {
                    plugin.getLogger().info("Column last_player_uuid already exists in the database");
                }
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
             ResultSet rs = statement.executeQuery(
                     "SELECT backpackOwnerUUID, COUNT(*) AS backpackCount, MAX(last_updated) AS latestUpdate " +
                             "FROM backpacks " +
                             "GROUP BY backpackOwnerUUID " +
                             "ORDER BY latestUpdate DESC")) {
            while (rs.next()) {
                UUID playerUniqueId = UUID.fromString(rs.getString("backpackOwnerUUID"));
                // Names come from OfflinePlayersData, not from the players table. A null or empty
                // name is replaced by a display string that embeds the UUID.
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
        // Same grouping as loadAllPlayersBackpacks, but the SQL errors are absorbed inside the
        // future, so it completes normally with a partial or empty map. The future completes on
        // the worker thread; unlike the callback methods, nothing moves the result to the main
        // thread.
        return CompletableFuture.supplyAsync(() -> {
            ConcurrentHashMap<UUID, PlayerBackpackGuiInfo> allPlayersBackpacks = new ConcurrentHashMap<>();
            String query = "SELECT backpackOwnerUUID, COUNT(*) AS backpackCount, MAX(last_updated) AS latestUpdate " +
                    "FROM backpacks GROUP BY backpackOwnerUUID ORDER BY latestUpdate DESC";

            try (Connection connection = getConnection();
                 Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(query)) {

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
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Error loading all database players backpacks: ", ex);
            }
            return allPlayersBackpacks;
        });
    }

    @Override
    public List<DatabaseBackpack> loadPlayerBackpacks(UUID backpackOwnerUniqueId) {
        List<DatabaseBackpack> playerBackpacks = new ArrayList<>();
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM backpacks WHERE backpackOwnerUUID=? ORDER BY last_updated DESC")) {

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
                if (resultSet.next()) {
                    return resultSet.getString("playerName");
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error getting playerName from database", ex);
        }
        return null;
    }

    @Override
    public UUID getPlayerUniqueId(String playerName) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT playerUniqueId FROM players WHERE playerName=?")) {
            statement.setString(1, playerName);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return UUID.fromString(resultSet.getString("playerUniqueId"));
                }
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error getting playerUniqueId from database", ex);
        }
        return null;
    }

    @Override
    public void savePlayer(UUID playerUniqueId, String playerName) {
        // Inserts only when no row holds this UUID, so an existing row's name is never updated. If
        // playerExists fails it reports false, and the insert is then attempted.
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
            // True when any players row holds this UUID. An SQLException is logged and counts as
            // absent.
            return this.objectExists(String.format("SELECT * FROM players WHERE playerUniqueId='%s'", playerUniqueId.toString()));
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
                return resultSet.next();
            }
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error getting player death items info from database", ex);
            return false;
        }
    }

    @Override
    public void savePlayerDeathItems(UUID playerUniqueId, String jsonContent) {
        String query = "INSERT INTO deaths_items(playerUniqueId, content) VALUES (?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, playerUniqueId.toString());
            statement.setString(2, jsonContent);
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error saving player death items to database", ex);
        }
    }

    /**
     * Reads and deletes in one transaction, so a row is removed only together with its read.
     * Returns null when the player has no row or the transaction fails. Only the first row's
     * content is returned, and only that row is deleted.
     */
    @Override
    @Nullable
    public String getPlayerAndDeleteDeathItems(UUID playerUniqueId) {
        String content = null;

        try (Connection connection = getConnection()) {
            // Turns off auto-commit so that the SELECT and the DELETE below form one transaction,
            // ended by commit or rollback.
            connection.setAutoCommit(false);

            Utils.debugLogToConsole(Level.INFO, "Transaction started for player: " + playerUniqueId);

            try (PreparedStatement statement = connection.prepareStatement("SELECT id, content FROM deaths_items WHERE playerUniqueId=?");
                 PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM deaths_items WHERE id=?")) {

                statement.setString(1, playerUniqueId.toString());
                try (ResultSet resultSet = statement.executeQuery()) {
                    // 0 is only a placeholder. The delete is gated on content rather than on the
                    // id, so a found row whose content is SQL NULL is neither returned nor
                    // deleted.
                    int deathItemsId = 0;
                    if (resultSet.next()) {
                        deathItemsId = resultSet.getInt("id");
                        content = resultSet.getString("content");
                        Utils.debugLogToConsole(Level.INFO, "Content found for player: " + playerUniqueId);
                    }

                    if (content != null) {
                        deleteStatement.setInt(1, deathItemsId);
                        deleteStatement.executeUpdate();
                        Utils.debugLogToConsole(Level.INFO, "Content deleted for player: " + playerUniqueId);
                    }

                    // Commits even when nothing was found, which ends the transaction that the
                    // SELECT opened.
                    connection.commit();
                    Utils.debugLogToConsole(Level.INFO, "Transaction committed for player: " + playerUniqueId);
                }
            } catch (SQLException ex) {
                // The rollback keeps the rows if the delete fails. The rethrow reaches the outer
                // catch, which only logs; content read so far is cleared, so null is returned.
                content = null;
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
        String query = "DELETE FROM deaths_items WHERE playerUniqueId=?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, playerUniqueId.toString());
            statement.executeUpdate();
        } catch (SQLException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error deleting player death items from database", ex);
        }
    }
}
