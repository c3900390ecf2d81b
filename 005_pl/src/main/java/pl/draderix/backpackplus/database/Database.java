/*
 * Abstract base for the plugin's SQL storage of backpacks, player names and death items, where
 * subclasses supply connection handling, statement execution, schema setup and most reads. Shared
 * code here binds parameters, logs failures and performs three backpack writes. Each write runs
 * executeUpdate off the main thread on CompletableFuture's common pool, turns the affected row
 * count into a boolean, and hands that result back to the server thread through the Bukkit
 * scheduler. The writes assume a backpacks table with the columns named in their queries,
 * including last_player_uuid.
 */
package pl.draderix.backpackplus.database;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.DatabaseBackpack;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.database.enums.DatabaseType;
import pl.draderix.backpackplus.gui.backpack.backpacksgui.PlayerBackpackGuiInfo;
import pl.draderix.backpackplus.utils.Utils;

public abstract class Database {
    /**
     * Fixed at construction and exposed only through getType.
     */
    private final DatabaseType type;

    protected final Plugin plugin;

    public Database(DatabaseType type) {
        // Taken from the BackpackPlus singleton, so that instance must already exist when a
        // subclass is built; it serves for logging and for scheduling callbacks.
        this.plugin = BackpackPlus.getInstance();
        this.type = type;
    }

    public final DatabaseType getType() {
        return type;
    }

    public abstract void connect() throws SQLException;

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract Connection getConnection() throws SQLException;

    /**
     * Returns the number of affected rows; each async writer below counts success as more than
     * zero rows.
     */
    public abstract int executeUpdate(@com.intellij.lang.annotations.Language("SQL") String query, Object... params) throws SQLException;

    public abstract boolean execute(@com.intellij.lang.annotations.Language("SQL") String query, Object... params) throws SQLException;

    public abstract boolean execute(String query) throws SQLException;

    public abstract boolean objectExists(String objectName) throws SQLException;

    /**
     * Logs only the exception message, not its stack trace; the format's %n adds a trailing line
     * break to the message.
     */
    protected void logError(String method, String query, SQLException ex) {
        plugin.getLogger().log(Level.SEVERE, String.format("Error in %s: query='%s', error='%s'%n",
                method, query, ex.getMessage()));
    }

    /**
     * JDBC parameter indexes start at 1, so with params ("a", "b") "a" fills the first ? and "b"
     * the second; an empty array binds nothing.
     */
    protected void setParameters(PreparedStatement statement, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    public abstract void createTables() throws SQLException;

    public abstract void loadBackpackFromDatabase(UUID backpackUniqueId, int backpackTier, Consumer<Object> callback);

    public abstract void loadBackpackFromDatabaseAsync(UUID backpackUniqueId, int backpackTier, @Nullable Consumer<Backpack> callback);

    public final void saveBackpackToDatabaseAsync(Backpack backpack, Consumer<Boolean> callback) {
        // The date is written as text produced by BackpackPlus.DATE_FORMAT rather than as a SQL
        // date value.
        final String query = "INSERT INTO backpacks (backpackUUID, backpackOwnerUUID, content, last_updated) VALUES (?, ?, ?, ?)";

        // Only SQLException becomes false; any other exception completes the future exceptionally,
        // which skips thenAccept, so the callback is never run.
        CompletableFuture.supplyAsync(() -> {
            try {
                int rowsAffected = executeUpdate(query, backpack.getBackpackUniqueId().toString(), backpack.getBackpackOwnerUniqueId().toString(), backpack.getContent(), BackpackPlus.DATE_FORMAT.format(backpack.getLastUpdated()));
                return rowsAffected > 0;
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.SEVERE, "Error saving backpack to database", ex);
                return false;
            }
        }).thenAccept(result -> {
            // The callback runs on the server thread in a later tick, so the debug line below may
            // be logged before it; a null callback fails inside that scheduled task.
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
            Utils.debugLogToConsole("[Database] [saveBackpackToDatabase] Success: " + result);
        });
    }

    /**
     * Counts content as valid when Gson can parse it as a JSON array into a List; a syntax error
     * yields false.
     */
    private boolean validateBackpackContent(String jsonContent) {
        try {
            new Gson().fromJson(jsonContent, List.class);
            return true;
        } catch (JsonSyntaxException ignored) {
            return false;
        }
    }

    @SuppressWarnings("SqlResolve")
    public final Backpack createBackpackFromResultSet(ResultSet resultSet, int backpackTier) throws SQLException {
        // The tier is not read from the row but supplied by the caller; a malformed UUID column
        // makes UUID.fromString throw IllegalArgumentException.
        return new Backpack(UUID.fromString(resultSet.getString("backpackUUID")), UUID.fromString(resultSet.getString("backpackOwnerUUID")), backpackTier, resultSet.getString("content"), resultSet.getDate("last_updated"));
    }

    @SuppressWarnings("SqlResolve")
    public final void updateBackpackContentAsync(@NotNull Backpack backpack, String jsonContent, Consumer<Boolean> callback) {
        final String query = "UPDATE backpacks SET content=?, last_updated=? WHERE backpackUUID=?";

        CompletableFuture.supplyAsync(() -> {
            try {
                // last_updated is set to the current time, not to the backpack's own timestamp; if
                // no row has this backpackUUID, zero rows change and the callback gets false.
                int rowsAffected = executeUpdate(query, jsonContent, BackpackPlus.DATE_FORMAT.format(new Date()), backpack.getBackpackUniqueId().toString());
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

    @SuppressWarnings("SqlResolve")
    public final void updateBackpackLastPlayerUsedAsync(@NotNull UUID backpackUniqueId, @NotNull UUID lastPlayerUsedUniqueId, Consumer<Boolean> callback) {
        final String query = "UPDATE backpacks SET last_player_uuid=? WHERE backpackUUID=?";

        CompletableFuture.supplyAsync(() -> {
            try {
                // Reports false when no row matches the backpack UUID, because zero rows are
                // affected.
                int rowsAffected = executeUpdate(query, lastPlayerUsedUniqueId.toString(), backpackUniqueId.toString());
                return rowsAffected > 0;
            } catch (SQLException ex) {
                plugin.getLogger().log(Level.WARNING, "Error updating backpack last player used", ex);
                return false;
            }
        }).thenAccept(result -> {
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
            Utils.debugLogToConsole("[Database] [updateBackpackLastPlayerUsed] Success: " + result);
        });
    }

    public abstract void addLastPlayerUUIDColumnIfNotExists();

    public abstract ConcurrentMap<UUID, PlayerBackpackGuiInfo> loadAllPlayersBackpacks(boolean withContent);

    public abstract CompletableFuture<ConcurrentMap<UUID, PlayerBackpackGuiInfo>> loadAllPlayersBackpacksAsync(boolean withContent);

    public abstract List<DatabaseBackpack> loadPlayerBackpacks(UUID playerUniqueId);

    public abstract String getPlayerName(UUID playerUniqueId);

    /**
     * Callers must handle a null result.
     */
    @Nullable
    public abstract UUID getPlayerUniqueId(String playerName);

    public abstract void savePlayer(UUID playerUniqueId, String playerName);

    public abstract boolean playerExists(UUID playerUniqueId);

    public abstract boolean playerDeathItemsExists(UUID playerUniqueId);

    public abstract void savePlayerDeathItems(UUID playerUniqueId, String items);

    /**
     * The result may be null, so callers must check it before use.
     */
    @Nullable
    public abstract String getPlayerAndDeleteDeathItems(UUID playerUniqueId);

    public abstract void deletePlayerDeathItems(UUID playerUniqueId);
}
