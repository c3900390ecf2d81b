/*
 * Keeps a process-wide, in-memory store of values keyed by any non-null object, each tagged with
 * an absolute expiry time. A single private instance holds a ConcurrentHashMap and a one-thread
 * scheduler, and every public method is static and works on that instance. Writes stamp an expiry,
 * 30 minutes by default. A background task removes entries past their expiry once a minute. Reads
 * do not check expiry, so a value stays retrievable until that pass removes it, and
 * stopBackgroundCleanup ends the task for good because the scheduler is never recreated.
 */
package me.draderix.api.cache;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;

import me.draderix.api.logger.ErrorLogger;

import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.utils.Utils;

public final class Cache {
    /**
     * Created during class initialisation, so the cleanup task starts the first time the class is
     * used.
     */
    private static final Cache instance = new Cache();
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long DEFAULT_EXPIRATION_TIME_MS = 30 * 60 * 1000; // 30 minutes
    private static final long CLEANUP_INTERVAL_SECONDS = 60; // 1 min
    /**
     * Each value is wrapped with its expiry Date; the concurrent map lets the cleanup thread
     * remove entries while callers read and write.
     */
    private final Map<Object, CacheObject<?>> cacheObjects;
    private final ScheduledExecutorService cleanupScheduler;

    private Cache() {
        this.cacheObjects = new ConcurrentHashMap<>();
        this.cleanupScheduler = Executors.newSingleThreadScheduledExecutor();

        startBackgroundCleanup();
    }

    private static final ErrorLogger logger = ErrorLogger.getInstance();

    private void startBackgroundCleanup() {
        // The first run comes 60 seconds after construction, then every 60 seconds; the catch
        // matters because a scheduled task that throws is never run again.
        cleanupScheduler.scheduleAtFixedRate(() -> {
            try {
                Utils.debugLogToConsole("[Cache] scheduleAtFixedRate Cache size: " + cacheObjects.size());
                clearExpiredEntries();
            } catch (Exception e) {
                Utils.debugLogToConsole(Level.SEVERE, "[Cache] Error during background cleanup: " + e.getMessage());
                logger.logError("[Cache] Error during background cleanup: ",e);
            }
        }, CLEANUP_INTERVAL_SECONDS, CLEANUP_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public static void stopBackgroundCleanup() {
        instance.cleanupScheduler.shutdown();
        try {
            // Gives a running cleanup pass up to 5 seconds to finish before interrupting it.
            if (!instance.cleanupScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                instance.cleanupScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the interrupted wait cleared, so the caller can
            // still see it.
            Thread.currentThread().interrupt();
            instance.cleanupScheduler.shutdownNow();
            Utils.debugLogToConsole(Level.SEVERE, "[Cache] Error during shutdown: " + e.getMessage());
            logger.logError("[Cache] Error during shutdown: ",e);
        }
    }

    private void clearExpiredEntries() {
        Date currentTime = new Date();
        // after is strict: an entry whose expiry equals the current instant survives until the
        // next pass.
        this.cacheObjects.entrySet().removeIf(entry -> {
            CacheObject<?> cacheObject = entry.getValue();
            return currentTime.after(cacheObject.getTimestamp());
        });
    }

    public static <T> void put(Object key, T object) {
        if (key == null) {
            throw new NullPointerException("Key cannot be null");
        }
        Objects.requireNonNull(object, "Object cannot be null");
        // Replaces any earlier entry for an equal key and resets its expiry.
        instance.cacheObjects.put(key, new CacheObject<>(object, new Date(System.currentTimeMillis() + DEFAULT_EXPIRATION_TIME_MS)));
    }

    public static <T> void put(Object key, T object, long expirationTimeMs) {
        if (key == null) {
            throw new NullPointerException("Key cannot be null");
        }
        Objects.requireNonNull(object, "Object cannot be null");
        // expirationTimeMs is relative to now: put(k, v, 5000) at time t expires at t+5000 and is
        // removed by the first cleanup after that, up to about 60 seconds later; a zero or
        // negative value makes it removable on the next pass.
        instance.cacheObjects.put(key, new CacheObject<>(object, new Date(System.currentTimeMillis() + expirationTimeMs)));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> T get(Object key) {
        if (key == null) {
            throw new NullPointerException("Key cannot be null");
        }
        CacheObject<?> cacheObject = instance.cacheObjects.get(key);
        if (cacheObject == null) {
            return null;
        }
        Object obj = cacheObject.getCacheObject();
        if (obj == null) {
            return null;
        }
        // The cast is unchecked, so a wrong T is not caught here but fails with ClassCastException
        // where the caller uses the result.
        return (T) obj;
    }

    public static boolean containsKey(Object key) {
        if (key == null) {
            throw new NullPointerException("Key cannot be null");
        }
        return instance.cacheObjects.containsKey(key);
    }

    public static void remove(Object key) {
        if (key == null) {
            // Unlike the other methods, a null key here raises IllegalArgumentException rather
            // than NullPointerException.
            throw new IllegalArgumentException("Key cannot be null");
        }
        instance.cacheObjects.remove(key);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> T findByProperty(Predicate<T> predicate) {
        // Returns the first match in the map's iteration order, which ConcurrentHashMap does not
        // define, so with several matches the one returned can vary; expired entries not yet
        // cleared are included.
        for (CacheObject<?> cacheObject : instance.cacheObjects.values()) {
            // Because of erasure this cast checks nothing; a value of another type only fails
            // inside predicate.test, where the catch absorbs it.
            T value = (T) cacheObject.getCacheObject();
            try {
                if (predicate.test(value)) {
                    return value;
                }
            } catch (ClassCastException ignored) {
                // The value is of a type other than the one the predicate accepts.
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> findAllByProperty(Predicate<T> predicate) {
        // Matches the same way as findByProperty but collects every match, giving an empty list
        // when none match.
        return instance.cacheObjects.values().stream()
                .map(cacheObject -> (T) cacheObject.getCacheObject())
                .filter(value -> {
                    try {
                        return predicate.test(value);
                    } catch (ClassCastException ignored) {
                        // The value is of a type other than the one the predicate accepts.
                        return false;
                    }
                })
                .collect(Collectors.toList());
    }
}
