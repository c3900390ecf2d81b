/*
 * Carries the connection-pool tuning values for the pooled MySQL and PostgreSQL backends, together
 * with the executor those backends run their queries on. DatabaseManager hands the same configured
 * instance to whichever pooled backend it builds, so that executor belongs to the settings object
 * and not to one connection.
 */
package pl.draderix.backpackplus.database;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Getter;

/**
 * Lombok generates a getter for every field, the executor included.
 */
@Getter
public class HikariSettings {

    private int hikariCPMaxLifetimeMs = 1800000;                    // Default: 30 minutes
    private int hikariCPMaxPoolSize = 10;                           // Default: 10
    private int hikariCPMinIdle = 2;                                // Default: 2
    private int hikariCPLeakDetectionThresholdMs = 2000;            // Default: 2 seconds
    private int hikariCPIdleTimeoutMs = 600000;                     // Default: 10 minutes
    private int connectionTimeoutMs = 30000;                         // Default: 30 seconds
    private int validationTimeoutMs = 5000;                          // Default: 5 seconds
    private int initializationFailTimeoutMs = 10000;                 // Default: 10 seconds
    private long keepaliveTimeMs = 120000;                           // Default: 2 minutes
    /**
     * Runs the pooled backends' asynchronous queries; their disconnect shuts it down.
     */
    private final ExecutorService dbExecutor = Executors.newCachedThreadPool(
            r -> new Thread(r, "BackpackPlus-Database-Thread"));

    /**
     * All nine values are taken from the arguments, replacing the field initializers; times are in
     * milliseconds and nothing is range-checked, so a minimum idle of 12 with a pool size of 10 is
     * stored as given.
     */
    public HikariSettings(
            int hikariCPMaxLifetimeMs,
            int hikariCPMaxPoolSize,
            int hikariCPMinIdle,
            int hikariCPLeakDetectionThresholdMs,
            int hikariCPIdleTimeoutMs,
            int connectionTimeoutMs,
            int validationTimeoutMs,
            int initializationFailTimeoutMs,
            long keepaliveTimeMs
    ) {
        this.hikariCPMaxLifetimeMs = hikariCPMaxLifetimeMs;
        this.hikariCPMaxPoolSize = hikariCPMaxPoolSize;
        this.hikariCPMinIdle = hikariCPMinIdle;
        this.hikariCPLeakDetectionThresholdMs = hikariCPLeakDetectionThresholdMs;
        this.hikariCPIdleTimeoutMs = hikariCPIdleTimeoutMs;
        this.connectionTimeoutMs = connectionTimeoutMs;
        this.validationTimeoutMs = validationTimeoutMs;
        this.initializationFailTimeoutMs = initializationFailTimeoutMs;
        this.keepaliveTimeMs = keepaliveTimeMs;
    }

}
