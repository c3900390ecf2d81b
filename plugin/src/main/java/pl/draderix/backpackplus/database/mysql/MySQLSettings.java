/*
 * Holds the MySQL connection settings as an immutable set of values, read through Lombok getters.
 * DatabaseManager takes one from DatabaseConfigSettings, checks its host and database name, and
 * then passes it with the shared Hikari settings to the MySQL backend's constructor.
 */
package pl.draderix.backpackplus.database.mysql;

import lombok.Getter;

@Getter
public final class MySQLSettings {

    /**
     * Must not contain a colon: DatabaseManager refuses such a host and disables the plugin, since
     * the port is given in its own field.
     */
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    /**
     * An empty name makes DatabaseManager refuse to connect and disable the plugin.
     */
    private final String database;
    private final SSL_MODE sslMode;
    private final boolean allowPublicKeyRetrieval;
    private final boolean enablePerformanceOptimizations;
    private final boolean cachePrepStmts;
    private final int prepStmtCacheSize;
    private final int prepStmtCacheSqlLimit;
    private final boolean useServerPrepStmts;
    private final boolean useLocalSessionState;
    private final boolean rewriteBatchedStatements;
    private final boolean cacheResultSetMetadata;
    private final boolean cacheServerConfiguration;
    private final boolean elideSetAutoCommits;
    private final boolean maintainTimeStats;

    /**
     * Each argument is stored unchanged, with no checks. With eighteen positional parameters, many
     * of them adjacent booleans or ints, swapping two of the same type still compiles, so callers
     * must keep this exact order.
     */
    public MySQLSettings(
            final String host,
            final int port,
            final String username,
            final String password,
            final String database,
            final SSL_MODE sslMode,
            final boolean allowPublicKeyRetrieval,
            final boolean enablePerformanceOptimizations,
            final boolean cachePrepStmts,
            final int prepStmtCacheSize,
            final int prepStmtCacheSqlLimit,
            final boolean useServerPrepStmts,
            final boolean useLocalSessionState,
            final boolean rewriteBatchedStatements,
            final boolean cacheResultSetMetadata,
            final boolean cacheServerConfiguration,
            final boolean elideSetAutoCommits,
            final boolean maintainTimeStats) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.database = database;
        this.sslMode = sslMode;
        this.allowPublicKeyRetrieval = allowPublicKeyRetrieval;
        this.enablePerformanceOptimizations = enablePerformanceOptimizations;
        this.cachePrepStmts = cachePrepStmts;
        this.prepStmtCacheSize = prepStmtCacheSize;
        this.prepStmtCacheSqlLimit = prepStmtCacheSqlLimit;
        this.useServerPrepStmts = useServerPrepStmts;
        this.useLocalSessionState = useLocalSessionState;
        this.rewriteBatchedStatements = rewriteBatchedStatements;
        this.cacheResultSetMetadata = cacheResultSetMetadata;
        this.cacheServerConfiguration = cacheServerConfiguration;
        this.elideSetAutoCommits = elideSetAutoCommits;
        this.maintainTimeStats = maintainTimeStats;
    }

    /**
     * <li> DISABLED - disables SSL
     * <li> PREFERRED - uses SSL with fallback option to unencrypted
     * <li> REQUIRED - fails if SSL connection is not available
     * <li> VERIFY_CA - uses trust store and verifies certificate
     * <li> VERIFY_IDENTITY - verifies host name in certificate
     */
    public enum SSL_MODE {DISABLED, PREFERRED, REQUIRED, VERIFY_CA, VERIFY_IDENTITY}

}
