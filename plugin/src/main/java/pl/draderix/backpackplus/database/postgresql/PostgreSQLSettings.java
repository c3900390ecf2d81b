package pl.draderix.backpackplus.database.postgresql;

import lombok.Getter;

/**
 * Immutable PostgreSQL connection settings read by DatabaseManager.connectPostgreSQL. That method
 * disables the plugin when host contains ':' or database is empty.
 */
@Getter
public final class PostgreSQLSettings {

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String database;

    public PostgreSQLSettings(final String host, final int port, final String username, final String password, final String database) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.database = database;
    }
}
