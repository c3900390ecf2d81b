/*
 * Stores player backpacks in MySQL over a single JDBC connection, in one backpacks table keyed by
 * the backpack UUID as text, with owner, tier and JSON content. The constructor registers the
 * object as the static instance, keeps the credentials and connects at once. A successful connect
 * then runs createDatabase and createTable. Query methods need a non-null connection and do not
 * reconnect. SQL failures are logged as warnings and turned into no-ops, false or null, except in
 * disconnect, which rethrows.
 */
package pl.draderix.backpackplus.Database.MySQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import pl.draderix.backpackplus.Backpack;
import pl.draderix.backpackplus.Database.IDatabase;
import pl.draderix.backpackplus.Player.PlayerBackpack;

public class MySQL implements IDatabase {

    /**
     * Shared by every query; stays null until a connection attempt succeeds.
     */
    private Connection connection;

    public Connection getConnection() {
        return connection;
    }

    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;

    public MySQL(String host, int port, String database, String username, String password) {
        // The instance is set before connecting, so getInstance returns this object even when the
        // connection fails.
        instance = this;
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
        // A failed connection only logs a warning, so the object still exists with a null
        // connection.
        connect();

    }

    @Override
    public void connect() {
        // isConnected checks that the connection is still open and valid, so a closed or dropped
        // connection is opened again.
        if (!isConnected()) {
            try {
                connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, username, password);
                // createDatabase and createTable each check isConnected again before running.
                createDatabase();
                createTable();
                // Success is logged only once the new connection passes isValid.
                if (isConnected()) {
                    Backpack.getInstance().getLogger().info(() -> "Successfully connected to the database");
                }
            } catch (SQLException e) {
                Backpack.getInstance().getLogger().warning(() -> "Failed to connect to database: " + e.getMessage());
            }
        }
    }

    @Override
    public void createDatabase() {
        if (isConnected()) {
            try {
                String query = "CREATE DATABASE IF NOT EXISTS " + database;
                Statement statement = connection.createStatement();
                statement.executeUpdate(query);
            } catch (SQLException e) {
                Backpack.getInstance().getLogger().warning(() -> "Failed to create a database: " + e.getMessage());
            }
        }
    }

    @Override
    public void createTable() {
        if (isConnected()) {
            try {
                // id and last_updated are filled by MySQL: id auto-increments and last_updated
                // refreshes on every update to the row.
                PreparedStatement ps = connection.prepareStatement("CREATE TABLE IF NOT EXISTS backpacks"
                        + "("
                        + "id INTEGER PRIMARY KEY AUTO_INCREMENT,"
                        + "backpackUUID VARCHAR(36),"
                        + "backpackOwnerUUID VARCHAR(36), "
                        + "backpackTier INTEGER,"
                        + "content JSON,"
                        + "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP"
                        + ")"
                );

                boolean success = ps.execute();
                if (success) {
                    Backpack.getInstance().getLogger().info(() -> "A table was successfully created: backpacks");
                }
            } catch (SQLException e) {
                Backpack.getInstance().getLogger().warning(() -> "Failed to create a table: " + e.getMessage());
            }
        }
    }

    @Override
    public void disconnect() {
        // Closes only a still-valid connection; a close failure surfaces as an unchecked exception
        // instead of a log line.
        if (isConnected()) {
            try{
                connection.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean isConnected() {
        try {
            // isValid waits up to 5 seconds; any SQLException counts as not connected.
            return connection != null && connection.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public void createBackpack(PlayerBackpack playerBackpack) {
        try {
            // Throwing here sends the missing connection through the same catch, so it is logged
            // like any other SQL failure.
            if (connection == null) throw new SQLException("Not connected to the database");
            PreparedStatement ps = connection.prepareStatement("INSERT INTO backpacks(backpackUUID,backpackOwnerUUID,backpackTier,content) VALUES(?,?,?,?)");

            ps.setString(1,playerBackpack.getBackpackUUID().toString());
            ps.setString(2,playerBackpack.getBackpackOwner().toString());
            ps.setInt(3,playerBackpack.getBackpackTier());
            // The column is typed JSON, so MySQL rejects content that is not valid JSON and the
            // failure is logged.
            ps.setString(4,playerBackpack.getContent());
            ps.executeUpdate();
        } catch(SQLException e) {
            Backpack.getInstance().getLogger().warning(() -> "Failed to create new backpack: " + e.getMessage());
        }
    }

    @Override
    public boolean backpackExists(UUID backpackUUID) {
        try {
            if (connection == null) throw new SQLException("Not connected to the database");
            PreparedStatement ps = connection.prepareStatement("SELECT * FROM backpacks WHERE backpackUUID=?");
            ps.setString(1, backpackUUID.toString());
            ResultSet rs = ps.executeQuery();

            // True when at least one row has this UUID; rows aren't read.
            return rs.next();
        } catch(SQLException e) {
            Backpack.getInstance().getLogger().warning(() -> "It was not possible to verify that the backpack exists: " + e.getMessage());
            return false;
        }
    }

    @Override
    public PlayerBackpack getBackpack(UUID backpackUUID) {
        try {
            if (connection == null) throw new SQLException("Not connected to the database");
            PreparedStatement ps = connection.prepareStatement("SELECT * FROM backpacks WHERE backpackUUID=?");
            ps.setString(1, backpackUUID.toString());
            ResultSet rs = ps.executeQuery();

            // No matching row gives null, as does any SQL failure below.
            if(!rs.next())
                return null;

            return new PlayerBackpack(UUID.fromString(rs.getString("backpackUUID")), UUID.fromString(rs.getString("backpackOwnerUUID")), rs.getInt("backpackTier"),rs.getString("content"));
        } catch(SQLException e) {
            Backpack.getInstance().getLogger().warning(() -> "It was not possible to verify that the backpack exists: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void updateBackpack(UUID backpackUUID, String content) {
        try {
            if (connection == null) throw new SQLException("Not connected to the database");
            // Only content changes, and last_updated follows through its ON UPDATE clause. An
            // unknown UUID matches no row and is not reported.
            PreparedStatement ps = connection.prepareStatement("UPDATE backpacks SET content=? WHERE backpackUUID=?");

            ps.setString(1,content);
            ps.setString(2,backpackUUID.toString());

            ps.executeUpdate();

        } catch(SQLException e) {
            Backpack.getInstance().getLogger().warning(() -> "Failed to update backpack: " + e.getMessage());
        }

    }

    /**
     * Set by the constructor, so it holds the most recently constructed MySQL and is null before
     * any exists.
     */
    private static MySQL instance;

    public static MySQL getInstance() {
        return instance;
    }
}
