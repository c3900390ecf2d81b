/*
 * Chooses a storage backend from the database settings, opens it and makes sure the backpacks
 * table exists, then keeps that backend in the public database field for the rest of the plugin.
 * The constructor registers the object as the static instance. Connect must run before the
 * database field or getDatabaseType are used, because both stay null until then.
 */
package pl.draderix.backpackplus.Database;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Logger;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.Database.MySQL.MySQL;
import pl.draderix.backpackplus.Database.SQLite.SQLite;
import pl.draderix.backpackplus.Settings.Settings;

import static pl.draderix.backpackplus.Settings.Settings.DATABASE_SETTINGS;

public class Database {

    /**
     * Holds the most recently constructed object and stays null until the first constructor call.
     */
    private static Database instance;

    public IDatabase database;
    private Settings.Database.Type databaseType;
    /**
     * Read when the object is built, so the plugin instance must already exist at that point.
     */
    Logger logger = BackpackPlus.getInstance().getLogger();

    public Database() {
        instance = this;
    }

    /**
     * Builds the backend, connects it and, only when the connection reports Success, creates the
     * table with the dialect that matches the chosen type.
     */
    public void Connect() {
        if (DATABASE_SETTINGS.type() == Settings.Database.Type.MySQL) {
            database = new MySQL(
                    DATABASE_SETTINGS.host(),
                    DATABASE_SETTINGS.port(),
                    DATABASE_SETTINGS.database(),
                    DATABASE_SETTINGS.username(),
                    DATABASE_SETTINGS.password()
            );
            databaseType = Settings.Database.Type.MySQL;
        } else if (DATABASE_SETTINGS.type() == Settings.Database.Type.SQLite) {
            database = new SQLite(DATABASE_SETTINGS.database());
            databaseType = Settings.Database.Type.SQLite;
        } else {
            // Any type other than MySQL or SQLite falls back to SQLite, using only the configured
            // database name and ignoring host, port and credentials.
            database = new SQLite(DATABASE_SETTINGS.database());
            databaseType = Settings.Database.Type.SQLite;
        }

        // connect, then create the table
        DatabaseStatus status = database.connect();
        // Empty matches no case here, so an Empty status is neither logged nor followed by table
        // creation.
        switch (status) {
            case Success -> {
                logger.info(status.getMessage());
                try {
                    // MySQL: AUTO_INCREMENT + ON UPDATE CURRENT_TIMESTAMP
                    String mysqlSQL = "CREATE TABLE IF NOT EXISTS backpacks" +
                            "(id INTEGER PRIMARY KEY AUTO_INCREMENT," +
                            "backpackUUID VARCHAR(36)," +
                            "backpackOwnerUUID VARCHAR(36), " +
                            "content JSON," +
                            "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP)";

                    // SQLite: AUTOINCREMENT + tylko DEFAULT CURRENT_TIMESTAMP
                    String sqliteSQL = "CREATE TABLE IF NOT EXISTS backpacks" +
                            "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "backpackUUID VARCHAR(36), " +
                            "backpackOwnerUUID VARCHAR(36), " +
                            "content JSON, " +
                            "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";

                    // The statement is picked from databaseType set above. For example, a SQLite
                    // setting sends sqliteSQL, which sets last_updated only on insert.
                    PreparedStatement ps = database.getConnection().prepareStatement(databaseType == Settings.Database.Type.MySQL ? mysqlSQL : sqliteSQL);
                    DatabaseStatus queryStatus = database.runQuery(ps);

                    switch (queryStatus) {
                        case Success -> logger.info(queryStatus.getMessage());
                        case Error, Failed -> logger.warning(queryStatus.getMessage());
                    }
                } catch (SQLException e) {
                    logger.warning(e.getMessage());
                }
            }
            // On a failed connection the table is not created, but the database field still holds
            // the backend that failed.
            case Error, Failed -> logger.warning(status.getMessage());
        }

    }

    public Settings.Database.Type getDatabaseType() {
        return this.databaseType;
    }

    /**
     * Returns null until a Database has been constructed.
     */
    public static Database getInstance() {
        return instance;
    }

}
