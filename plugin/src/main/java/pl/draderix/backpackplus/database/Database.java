/*
 * Serves as the base for SQL storage backends behind IDatabase. It holds the backend type and the
 * plugin's logger. Subclasses supply connection handling, table creation, statement execution,
 * index checks and migrations. This class adds a parameter-binding helper and an asynchronous
 * backpack load built on getBackpack.
 */
package pl.draderix.backpackplus.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import lombok.Getter;

import me.draderix.api.logger.BackpackLogger;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.database.enums.DatabaseType;

@Getter
public abstract class Database implements IDatabase {

    private final DatabaseType type;
    private final BackpackLogger logger;

    public Database(DatabaseType type) {
        this.type = type;
        // Taken from the plugin singleton, so the plugin instance must exist before any backend is
        // constructed.
        logger = BackpackPlus.getInstance().getBackpackLogger();
    }

    public abstract void connect() throws SQLException;

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract Connection getConnection() throws SQLException;

    public abstract void createTables() throws SQLException;

    public abstract boolean execute(String sql, Object... params) throws SQLException;

    /**
     * JDBC parameter indexes start at 1, so params[0] binds to the first placeholder. The number
     * of params must match the placeholders in the statement.
     */
    protected void setParameters(PreparedStatement statement, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    /**
     * The callback runs off the main thread and receives null when no row matches.
     */
    @Override
    public void loadBackpackFromDatabaseAsync(UUID backpackUUID, int backpackTier, Consumer<Backpack> callback) {
        // supplyAsync without an executor runs getBackpack on the common ForkJoinPool. If
        // getBackpack throws, the future completes exceptionally and the callback is not called.
        CompletableFuture.supplyAsync(() -> getBackpack(backpackUUID).map(Backpack::fromDb).orElse(null)).thenAccept(callback);
    }

    protected abstract void createIndexIfNotExists(String tableName, String indexName, String columns);

    protected abstract boolean indexExists(String tableName, String indexName);
    public abstract boolean migrateAddTierColumn() throws SQLException;
    public abstract boolean columnExists(String tableName, String columnName) throws SQLException;
    public abstract void migrateBackpackTiers() throws SQLException;
}
