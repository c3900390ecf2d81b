/*
 * Keeps backpacks in a local SQLite file through JDBC, behind the IDatabase interface. The
 * constructor stores itself as the static instance and connects at once. Connecting opens the file
 * in the plugin data folder and then creates the backpacks table, so the table is ensured after
 * every fresh connection. Each data method checks the connection, then runs one parameterized
 * statement keyed by the backpack UUID's string form. SQL errors are logged as warnings rather
 * than thrown, except in disconnect, so callers see null, false or no effect on failure.
 */
package pl.draderix.backpackplus.Database.SQLite;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import pl.draderix.backpackplus.BackpackContent.Backpack;
import pl.draderix.backpackplus.Database.IDatabase;
import pl.draderix.backpackplus.MainBackpack;

public class SQLite implements IDatabase  {
    private Connection connection;
    /**
     * Holds the most recently constructed object; getInstance returns null until the constructor
     * has run once.
     */
    private static SQLite instance;
    /**
     * Base file name with no extension; connect appends ".db", so "backpacks" becomes backpacks.db
     * in the data folder.
     */
    private final String database;

    public Connection getConnection() {
        return connection;
    }

    public SQLite(String database) {
        instance = this;
        this.database = database;
        connect();
    }

    @Override
    public void connect() {
        if (!isConnected()) {
            try {
                File file = new File(MainBackpack.getInstance().getDataFolder(), database + ".db");
                if (!file.exists()) {
                    // Creates the data folder when the database file is missing; the SQLite driver
                    // creates the .db file itself when the connection opens.
                    new File(MainBackpack.getInstance().getDataFolder().getPath()).mkdir();
                }
                // Loading the driver class registers it with DriverManager; if it is absent, the
                // ClassNotFoundException is only logged and connection stays as it was.
                Class.forName("org.sqlite.JDBC");
                connection = DriverManager.getConnection("jdbc:sqlite:"+file);
                createTable();
                // Success is logged only if the connection still passes isValid after table
                // creation.
                if (isConnected()) MainBackpack.getInstance().getLogger().info(() -> "Successfully connected to the database");
            } catch (SQLException | ClassNotFoundException e) {
                MainBackpack.getInstance().getLogger().warning(() -> "Failed to connect to database: " + e.getMessage());
            }
        }
    }

    @Override
    public void createDatabase() {
        if (isConnected()) {
            try {
                String query = "CREATE DATABASE IF NOT EXISTS " + this.database;
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate(query);
                }
            } catch (SQLException e) {
                MainBackpack.getInstance().getLogger().warning(() -> "Failed to create a database: " + e.getMessage());
            }
        }
    }

    @Override
    public void createTable() {
        if (isConnected()) {
            PreparedStatement ps = null;
            try {
                // UUIDs are stored as their 36-character text form, and content holds the raw
                // string from Backpack.getContent. last_updated is set by its default only on
                // insert, since updateBackpack writes only content.
                ps = connection.prepareStatement("CREATE TABLE IF NOT EXISTS backpacks(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "backpackUUID VARCHAR(36), " +
                        "backpackOwnerUUID VARCHAR(36), " +
                        "content JSON, " +
                        "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
                // execute returns false when the statement yields no result set, as CREATE TABLE
                // does, so this logs success whenever the statement runs without error, including
                // when the table already existed.
                boolean success = !ps.execute();
                if (success) {
                    MainBackpack.getInstance().getLogger().info(() -> "A table was successfully created: backpacks");
                }
            } catch (SQLException e) {
                MainBackpack.getInstance().getLogger().warning(() -> "Failed to create a table: " + e.getMessage());
            } finally {
                try {
                    assert ps != null;
                    ps.close();
                } catch (SQLException e) {
                    MainBackpack.getInstance().getLogger().warning(() -> "Failed to create a table: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void disconnect() {
        if (isConnected()) {
            try {
                connection.close();
            } catch (SQLException e) {
                // Unlike the other methods, a close failure here is rethrown unchecked to the
                // caller.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean isConnected() {
        try {
            // isValid waits up to 5 seconds. A null connection or an SQLException both count as
            // disconnected, and every data method relies on this check.
            return connection != null && connection.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public void createBackpack(Backpack backpack) {
        // A failed connect leaves connection null, and disconnect closes it, so each data call
        // first tries to connect again.
        if (!isConnected()) connect();
        PreparedStatement ps = null;
        try {
            // backpackUUID has no uniqueness constraint, so creating the same UUID twice stores
            // two rows.
            ps = connection.prepareStatement("INSERT INTO backpacks(backpackUUID,backpackOwnerUUID,content) VALUES(?,?,?)");
            ps.setString(1, backpack.getBackpackUUID().toString());
            ps.setString(2, backpack.getBackpackOwnerUUID().toString());
            ps.setString(3, backpack.getContent());
            ps.executeUpdate();
        } catch (SQLException e) {
            MainBackpack.getInstance().getLogger().warning(() -> "Failed to create new backpack: " + e.getMessage());
        } finally {
            try {
                if (ps != null) ps.close();
            } catch (SQLException e) {
                MainBackpack.getInstance().getLogger().warning(() -> "Failed to create new backpack: " + e.getMessage());
            }
        }
    }

    @Override
    public Backpack getBackpack(UUID backpackUUID) {
        if (!isConnected()) connect();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("SELECT * FROM backpacks WHERE backpackUUID=?");
            ps.setString(1, backpackUUID.toString());
            ResultSet rs = ps.executeQuery();
            // No matching row gives null. With duplicate UUIDs only the first returned row is
            // read.
            if (!rs.next()) return null;
            return new Backpack(
                    UUID.fromString(rs.getString("backpackUUID")),
                    UUID.fromString(rs.getString("backpackOwnerUUID")),
                    rs.getString("content")
            );
        } catch (SQLException e) {
            MainBackpack.getInstance().getLogger().warning(() -> "It was not possible to verify that the backpack exists: " + e.getMessage());
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                MainBackpack.getInstance().getLogger().warning(() -> "It was not possible to verify that the backpack exists: " + e.getMessage());
            }
        }
        // Reached only after an SQLException has been logged, so null also means the lookup
        // failed.
        return null;
    }

    @Override
    public boolean backpackExists(UUID backpackUUID) {
        if (!isConnected()) connect();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("SELECT * FROM backpacks WHERE backpackUUID=?");
            ps.setString(1, backpackUUID.toString());
            ResultSet rs = ps.executeQuery();
            // True when at least one row has this UUID.
            return rs.next();
        } catch (SQLException e) {
            MainBackpack.getInstance().getLogger().warning(() -> "It was not possible to verify that the backpack exists: " + e.getMessage());
            // A query failure reads as "does not exist", so callers cannot tell it apart from a
            // missing backpack.
            return false;
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                MainBackpack.getInstance().getLogger().warning(() -> "It was not possible to verify that the backpack exists: " + e.getMessage());
            }
        }
    }

    @Override
    public void updateBackpack(UUID backpackUUID, String content) {
        if (!isConnected()) connect();
        PreparedStatement ps = null;
        try {
            // Rewrites content on every row with this UUID. If no row matches, nothing changes and
            // nothing is inserted or reported.
            ps = connection.prepareStatement("UPDATE backpacks SET content=? WHERE backpackUUID=?");
            ps.setString(1, content);
            ps.setString(2, backpackUUID.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            MainBackpack.getInstance().getLogger().warning(() -> "Failed to update backpack: " + e.getMessage());
        } finally {
            try {
                assert ps != null;
                ps.close();
            } catch (SQLException e) {
                MainBackpack.getInstance().getLogger().warning(() -> "Failed to update backpack: " + e.getMessage());
            }
        }
    }

    public static SQLite getInstance() {
        return instance;
    }
}
