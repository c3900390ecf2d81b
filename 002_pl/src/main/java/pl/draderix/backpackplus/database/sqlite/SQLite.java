/*
 * Stores backpacks, player name/UUID pairs and death-item snapshots in a local SQLite file through
 * a single JDBC connection kept in a field and shared by every method. getConnection reopens that
 * connection lazily, so callers never need to call connect first. The Async methods run their
 * query on the common ForkJoinPool through CompletableFuture.supplyAsync, then hand the result
 * back to the server main thread with the Bukkit scheduler before calling the callback.
 * createTables and addLastPlayerUUIDColumnIfNotExists prepare the schema. The low-level execute
 * helpers log and rethrow, while the higher-level reads and writes log and return null, false or
 * an empty collection.
 */
package pl.draderix.backpackplus.database.sqlite;

import java.sql.Connection;
import java.sql.DriverManager;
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
import pl.draderix.backpackplus.database.enums.DatabaseType;
import pl.draderix.backpackplus.gui.backpack.backpacksgui.PlayerBackpackGuiInfo;
import pl.draderix.backpackplus.utils.OfflinePlayersData;
import pl.draderix.backpackplus.utils.Utils;

public class SQLite extends Database {

	/**
	 * Null until connect runs; connect assigns a fresh connection each time it is called.
	 */
	private Connection connection;
	/**
	 * Relative to the server working directory, e.g. databaseName "data" with a plugin named
	 * BackpackPlus gives jdbc:sqlite:plugins/BackpackPlus/data.db.
	 */
	private final String url;

	public SQLite(String databaseName) {
		super(DatabaseType.SQLITE);
		this.url = "jdbc:sqlite:plugins/" + BackpackPlus.getInstance().getName() + "/" + databaseName + ".db";
	}

	@Override
	public void connect() throws SQLException {
		try {
			// Make sure the SQLite JDBC driver is loaded
			Class.forName("org.sqlite.JDBC");

		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException("Failed to load SQLite JDBC class", ex);
		}
		connection = DriverManager.getConnection(url);
	}

	@Override
	public void disconnect() {
		try {
			// The isClosed check makes a second call a no-op, and the success message is logged
			// only when a close really happened.
			if (connection != null && !connection.isClosed()) {
				connection.close();
				BackpackPlus.getInstance().getLogger().info("SQLite Successfully disconnected from the database");
			}
		} catch (SQLException ex) {
			BackpackPlus.getInstance().getLogger().log(Level.SEVERE, "Error during SQL operation: ", ex);
		}
	}

	@Override
	public boolean isConnected() {
		// A failing isClosed check counts as disconnected, so getConnection will then try to open
		// a new connection.
		try {
			return connection != null && !connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Lazy reconnect: every query method goes through here, so a closed or never-opened
		// connection is reopened on first use.
		if (!isConnected()) {
			connect(); // Automatically connect if not connected
		}
		return connection;
	}

	@Override
	public synchronized int executeUpdate(String query, Object... params) throws SQLException {
		try (PreparedStatement statement = getConnection().prepareStatement(query)) {
			setParameters(statement, params);
			return statement.executeUpdate();
		} catch (SQLException ex) {
			logError("executeUpdate", query, ex);
			// The rethrow lets async wrappers such as saveBackpackToDatabaseAsync catch it and
			// report false to their callback.
			throw ex; // Rethrow the exception to ensure the caller handles it
		}
	}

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

	@Override
	public boolean execute(String query) throws SQLException {
		try (Statement statement = getConnection().createStatement()) {
			return statement.execute(query);
		} catch (SQLException ex) {
			logError("execute", query, ex);
			throw ex;
		}
	}

	@Override
	public boolean objectExists(String query) throws SQLException {
		// Only whether a first row exists matters; no column is read, so any SELECT works.
		try (Statement statement = getConnection().createStatement();
			ResultSet resultSet = statement.executeQuery(query)) {
			// Check if any results are returned
			return resultSet.next(); // Return true if there is at least one result
		} catch (SQLException ex) {
			logError("objectExists", query, ex);
			throw ex;
		}
	}


	@Override
	public void createTables() throws SQLException {
		// Every statement uses IF NOT EXISTS, so running this on each startup leaves existing
		// tables, rows and indexes untouched; the first failure skips the remaining statements and
		// is rethrown.
		try {
			// Creating a backpacks table if it does not exist
			execute("CREATE TABLE IF NOT EXISTS backpacks(id INTEGER PRIMARY KEY AUTOINCREMENT, backpackUUID VARCHAR(36), backpackOwnerUUID VARCHAR(36), content JSON, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, last_player_uuid VARCHAR(36))");

			// Creating a players table if it does not exist
			execute("CREATE TABLE IF NOT EXISTS players(id INTEGER PRIMARY KEY AUTOINCREMENT, playerName TEXT(32), playerUniqueId VARCHAR(36))");

			// Table for player death items if it does not exist
			execute("CREATE TABLE IF NOT EXISTS deaths_items (id INTEGER PRIMARY KEY AUTOINCREMENT, playerUniqueId VARCHAR(36), content JSON)");

			// Creating indexes if they don't already exist
			execute("CREATE INDEX IF NOT EXISTS idx_backpackOwnerUUID ON backpacks(backpackOwnerUUID)");
			// These indexes cover the UUID columns used in the WHERE clauses of
			// loadPlayerBackpacks, getPlayerName, playerExists and the deaths_items queries.
			execute("CREATE INDEX IF NOT EXISTS idx_playerUniqueId ON players(playerUniqueId)");
			execute("CREATE INDEX IF NOT EXISTS idx_deaths_items_playerUniqueId ON deaths_items(playerUniqueId)");

			plugin.getLogger().info("Tables and indexes created successfully.");
		} catch (SQLException ex) {
			plugin.getLogger().log(Level.SEVERE, "Failed to create tables or indexes: ", ex);
			throw ex; // Rethrow the exception for further handling
		}
	}

	@Override
	public final void saveBackpackToDatabaseAsync(Backpack backpack, java.util.function.Consumer<Boolean> callback) {
		// last_player_uuid is not written here, so it stays NULL; id comes from AUTOINCREMENT.
		String query = "INSERT INTO backpacks (backpackUUID, backpackOwnerUUID, content, last_updated) VALUES (?, ?, ?, ?)";

		// With no executor given, the insert runs on the common ForkJoinPool, off the server main
		// thread.
		CompletableFuture.supplyAsync(() -> {
			try {
				int rowsAffected = executeUpdate(
					query,
					backpack.getBackpackUniqueId().toString(),
					backpack.getBackpackOwnerUniqueId().toString(),
					backpack.getContent(),
					BackpackPlus.DATE_FORMAT.format(backpack.getLastUpdated()));
				// An INSERT of one row reports 1 on success, so the result is true only when the
				// row was written.
				return rowsAffected > 0;
			} catch (SQLException ex) {
				plugin.getLogger().log(Level.SEVERE, "Error saving backpack to database", ex);
				return false;
			}

		}).thenAccept(result -> {
			// The callback is queued onto the main thread; the debug line is written from the pool
			// thread and may appear before the callback runs.
			Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
			Utils.debugLogToConsole(
				"[SQLite] [Database] [saveBackpackToDatabase] Success: " + result);
		});
	}

	@Override
	public final void updateBackpackContentAsync(@NotNull Backpack backpack, String jsonContent,
			Consumer<Boolean> callback) {
		// Matches every row with this backpackUUID; when no row matches, for example for a
		// backpack never inserted, rowsAffected is 0 and the callback gets false.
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
			}
			// Reached only after an SQLException has been logged.
			return false;
		}).thenAccept(result -> {
			Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
			Utils.debugLogToConsole(
				"[Database] [updateBackpackContent] Success: " + result);
		});
	}

	@Override
	public void loadBackpackFromDatabase(UUID backpackUniqueId, int backpackTier, java.util.function.Consumer<Object> callback) {
		try (PreparedStatement statement = this.getConnection()
			.prepareStatement("SELECT * FROM backpacks WHERE backpackUUID=?")) {
			statement.setString(1, backpackUniqueId.toString());

			try (ResultSet resultSet = statement.executeQuery()) {
				Backpack backpack = null;
				// Only the first matching row is turned into a Backpack, built with the tier
				// supplied by the caller.
				if (resultSet.next()) {
					backpack = createBackpackFromResultSet(resultSet, backpackTier);
				}
				callback.accept(backpack);
			}
		} catch (SQLException ex) {
			plugin.getLogger().log(Level.SEVERE, "Error loading backpack from database", ex);
			callback.accept(null); // Notify callback of failure
		}
	}

	@Override
	public void loadBackpackFromDatabaseAsync(UUID backpackUniqueId, int backpackTier, java.util.function.Consumer<Backpack> callback) {
		// Same lookup as loadBackpackFromDatabase, but run on a pool thread; the result, null
		// included, is delivered on the main thread.
		CompletableFuture.supplyAsync(() -> {
			try (PreparedStatement statement = this.getConnection()
				.prepareStatement("SELECT * FROM backpacks WHERE backpackUUID=?")) {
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
		}).thenAccept(result -> Bukkit.getScheduler()
			.runTask(BackpackPlus.getInstance(), () -> callback.accept(result)));
	}

	@Override
	public void addLastPlayerUUIDColumnIfNotExists() {
		final String checkColumnSQLSQLite = "PRAGMA table_info(backpacks)";
		final String alterTableSQL = "ALTER TABLE backpacks ADD COLUMN last_player_uuid VARCHAR(36)";

		try (PreparedStatement statement = getConnection().prepareStatement(checkColumnSQLSQLite);
			ResultSet rs = statement.executeQuery()) {

			boolean columnExists = false;
			while (rs.next()) {
				String columnName = rs.getString("name");
				// The name is compared case-insensitively, so a column stored as LAST_PLAYER_UUID
				// also counts as present.
				if ("last_player_uuid".equalsIgnoreCase(columnName)) {
					columnExists = true;
					break;
				}
			}
			// Tables created by createTables already include the column, so the ALTER runs only on
			// a backpacks table that lacks it.
			if (!columnExists) {
				executeUpdate(alterTableSQL);
				plugin.getLogger().info("Added Missing Column last_player_uuid to database");
			}
		} catch (SQLException ex) {
			// Failures are logged only as a warning and the table is left as it was.
			plugin.getLogger().warning("Error when modifying a table: " + ex.getMessage());
		}
	}

	@Override
	public ConcurrentMap<UUID, PlayerBackpackGuiInfo> loadAllPlayersBackpacks(boolean logs) {
		final ConcurrentHashMap<UUID, PlayerBackpackGuiInfo> allPlayersBackpacks = new ConcurrentHashMap<>();
		try (Statement statement = this.getConnection().createStatement();
			ResultSet rs = statement.executeQuery(
				"SELECT backpackOwnerUUID, COUNT(*) AS backpackCount, MAX(last_updated) AS latestUpdate FROM backpacks GROUP BY backpackOwnerUUID ORDER BY latestUpdate DESC")) {
			while (rs.next()) {
				// A malformed owner value makes UUID.fromString throw IllegalArgumentException,
				// which the SQLException handler does not catch.
				UUID playerUniqueId = UUID.fromString(rs.getString("backpackOwnerUUID"));
				String playerName = OfflinePlayersData.getInstance().getPlayerName(playerUniqueId);
				// Falls back to a display label built from Minecraft & colour codes plus the raw
				// UUID when no name is known for the owner.
				if (playerName == null || playerName.isEmpty()) {
					playerName = "&6Unknown &8| &f" + playerUniqueId;
				}
				int backpackCount = rs.getInt("backpackCount");

				PlayerBackpackGuiInfo playerBackpackGuiInfo = new PlayerBackpackGuiInfo(
					playerUniqueId,
					playerName,
					backpackCount);
				// On an SQLException partway through, the entries collected so far are still
				// returned.
				allPlayersBackpacks.put(playerUniqueId, playerBackpackGuiInfo);
			}
		} catch (SQLException ex) {
			plugin.getLogger().log(Level.WARNING, "Error loading all database players backpacks: ", ex);
			plugin.getLogger().warning(ex.getMessage());
		}
		return allPlayersBackpacks;
	}

	@Override
	public CompletableFuture<ConcurrentMap<UUID, PlayerBackpackGuiInfo>> loadAllPlayersBackpacksAsync(
			boolean logs) {
		// Same aggregation as loadAllPlayersBackpacks; the future completes on a pool thread, not
		// the main thread.
		return CompletableFuture.supplyAsync(() -> {
			final ConcurrentHashMap<UUID, PlayerBackpackGuiInfo> allPlayersBackpacks = new ConcurrentHashMap<>();
			try (Statement statement = this.getConnection().createStatement();
				ResultSet rs = statement.executeQuery(
					"SELECT backpackOwnerUUID, COUNT(*) AS backpackCount, MAX(last_updated) AS latestUpdate FROM backpacks GROUP BY backpackOwnerUUID ORDER BY latestUpdate DESC")) {
				while (rs.next()) {
					UUID playerUniqueId = UUID.fromString(rs.getString("backpackOwnerUUID"));
					String playerName = OfflinePlayersData.getInstance().getPlayerName(playerUniqueId);
					if (playerName == null || playerName.isEmpty()) {
						playerName = "&6Unknown &8| &f" + playerUniqueId;
					}
					int backpackCount = rs.getInt("backpackCount");

					PlayerBackpackGuiInfo playerBackpackGuiInfo = new PlayerBackpackGuiInfo(
						playerUniqueId,
						playerName,
						backpackCount);
					allPlayersBackpacks.put(playerUniqueId, playerBackpackGuiInfo);

				}
			} catch (SQLException ex) {
				plugin.getLogger().log(Level.WARNING, "Error loading all database players backpacks: ", ex);
				plugin.getLogger().warning(ex.getMessage());
			}
			return allPlayersBackpacks;
		});
	}

	@Override
	public List<DatabaseBackpack> loadPlayerBackpacks(UUID backpackOwnerUniqueId) {
		final List<DatabaseBackpack> playerBackpacks = new ArrayList<>();

		try (PreparedStatement statement = this.getConnection()
			.prepareStatement("SELECT * FROM backpacks WHERE backpackOwnerUUID=? ORDER BY last_updated DESC")) {
			statement.setString(1, backpackOwnerUniqueId.toString());

			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					playerBackpacks.add(new DatabaseBackpack(
						UUID.fromString(rs.getString("backpackUUID")),
						UUID.fromString(rs.getString("backpackOwnerUUID")),
						Utils.extractTier(rs.getString("content")),
						rs.getTimestamp("last_updated")));

				}
			}
		} catch (SQLException ex) {
			plugin.getLogger().log(Level.WARNING,
				"Error loading player backpack: " + backpackOwnerUniqueId.toString(), ex);
		}
		return playerBackpacks;
	}

	@Override
	public String getPlayerName(UUID playerUniqueId) {
		// Returns the first matching name, or null both when no row matches and when the query
		// fails.
		try (PreparedStatement statement = this.getConnection()
			.prepareStatement("SELECT playerName FROM players WHERE playerUniqueId=?")) {
			statement.setString(1, playerUniqueId.toString());

			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() ? resultSet.getString("playerName") : null;
			}
		} catch (SQLException ex) {
			plugin.getLogger().log(Level.SEVERE, "Error getting playerName from database", ex);
		}
		return null;
	}

	@Override
	public UUID getPlayerUniqueId(String playerName) {
		// Exact match on the stored name; if several rows share the name, the first one returned
		// wins.
		try (PreparedStatement statement = this.getConnection()
			.prepareStatement("SELECT playerUniqueId FROM players WHERE playerName=?")) {
			statement.setString(1, playerName);

			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() ? UUID.fromString(resultSet.getString("playerUniqueId")) : null;
			}
		} catch (SQLException ex) {
			plugin.getLogger().log(Level.SEVERE, "Error getting playerUniqueId from database", ex);
		}
		return null;
	}

	@Override
	public void savePlayer(UUID playerUniqueId, String playerName) {
		// Inserts only for an unknown UUID; a later name change for a known player is never
		// written.
		if (playerExists(playerUniqueId)) {
			return;
		}

		try (PreparedStatement statement = this.getConnection()
			.prepareStatement("INSERT INTO players(playerUniqueId, playerName) VALUES (?, ?)")) {
			statement.setString(1, playerUniqueId.toString());
			statement.setString(2, playerName);
			statement.executeUpdate();
		} catch (SQLException ex) {
			plugin.getLogger().log(Level.SEVERE, "Error saving player (UUID and name) to database", ex);
		}
	}

	@Override
	public boolean playerExists(UUID playerUniqueId) {
		// An SQLException becomes false, which makes savePlayer go on and attempt the insert.
		try {
			// UUID.toString yields only hex digits and hyphens, so the quoted literal in the
			// formatted query stays well formed.
			return objectExists(String.format("SELECT * FROM players WHERE playerUniqueId='%s'",
				playerUniqueId.toString()));
		} catch (SQLException ex) {
			return false;
		}
	}

	@Override
	public boolean playerDeathItemsExists(UUID playerUniqueId) {
		try (PreparedStatement statement = this.getConnection()
			.prepareStatement("SELECT * FROM deaths_items WHERE playerUniqueId=?")) {
			statement.setString(1, playerUniqueId.toString());

			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next();
			}
		} catch (SQLException ex) {
			plugin.getLogger().log(Level.SEVERE, "Error getting player death items info from database", ex);
		}
		return false;
	}

	@Override
	public void savePlayerDeathItems(UUID playerUniqueId, String jsonContent) {
		// Each call adds a new row, so several snapshots can build up for one player;
		// getPlayerAndDeleteDeathItems consumes them one per call.
		try (PreparedStatement statement = this.getConnection()
			.prepareStatement("INSERT INTO deaths_items(playerUniqueId, content) VALUES (?, ?)")) {
			statement.setString(1, playerUniqueId.toString());
			statement.setString(2, jsonContent);
			statement.executeUpdate();
		} catch (SQLException ex) {
			plugin.getLogger().log(Level.SEVERE, "Error saving player death items to database", ex);
		}
	}

	@Override
	@Nullable
	public synchronized String getPlayerAndDeleteDeathItems(UUID playerUniqueId) {
		String content = null;
		// Only meaningful once content has been found; the delete runs only in that case.
		long deathItemsId = 0;
		String selectQuery = "SELECT id, content FROM deaths_items WHERE playerUniqueId=?";
		String deleteQuery = "DELETE FROM deaths_items WHERE id=?";

		try {
			connection.setAutoCommit(false); // Start transaction
			Utils.debugLogToConsole(Level.INFO, "Transaction started for player: " + playerUniqueId);

			try (PreparedStatement selectStatement = this.getConnection().prepareStatement(selectQuery);
				PreparedStatement deleteStatement = this.getConnection().prepareStatement(deleteQuery)) {

				// Get content from deaths_items
				selectStatement.setString(1, playerUniqueId.toString());
				try (ResultSet resultSet = selectStatement.executeQuery()) {
					// With no ORDER BY, the row taken is whichever one SQLite returns first for
					// this player.
					if (resultSet.next()) {
						content = resultSet.getString("content");
						deathItemsId = resultSet.getLong("id");
						Utils.debugLogToConsole(Level.INFO, "Content found for player: " + playerUniqueId);
					}
				}

				// Delete entry if content is found
				if (content != null) {
					deleteStatement.setLong(1, deathItemsId);
					// Deletes only the row whose content is returned; other rows stay for later
					// fetches.
					deleteStatement.executeUpdate();
					Utils.debugLogToConsole(Level.INFO, "Content deleted for player: " + playerUniqueId);
				}

				// Commit transaction after all operations succeed
				connection.commit();
				Utils.debugLogToConsole(Level.INFO, "Transaction committed for player: " + playerUniqueId);

			} catch (SQLException ex) {
				// The rollback undoes a partial delete, and the rethrow sends the error to the
				// outer handler for logging.
				connection.rollback(); // Rollback on error
				Utils.debugLogToConsole(Level.WARNING, "Transaction rolled back for player: " + playerUniqueId);
				throw ex; // Rethrow to propagate exception
			} finally {
				// Auto-commit is restored so that later statements on the shared connection commit
				// one by one again.
				connection.setAutoCommit(true); // Reset auto-commit mode
			}
		} catch (SQLException ex) {
			plugin.getLogger().log(Level.SEVERE,
				"Error getting and deleting player death items from database for player: " + playerUniqueId, ex);
		}

		// Null when the player has no stored death items or when the lookup fails.
		return content; // Return content if it was initially found
	}

	@Override
	public void deletePlayerDeathItems(UUID playerUniqueId) {
		try (PreparedStatement statement = this.getConnection()
			.prepareStatement("DELETE FROM deaths_items WHERE playerUniqueId=?")) {
			statement.setString(1, playerUniqueId.toString());
			statement.executeUpdate();
		} catch (SQLException ex) {
			plugin.getLogger().log(Level.SEVERE, "Error deleting player death items from database", ex);
		}
	}
}
