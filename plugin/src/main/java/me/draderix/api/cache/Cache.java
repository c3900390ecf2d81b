/*
 * Holds one process-wide map from string keys to values, each stored with an absolute expiry time
 * in milliseconds, behind static methods that all go through the single eager instance. Building
 * that instance starts a daemon thread that removes expired entries every 60 seconds. Between
 * sweeps, get and containsKey already treat expired entries as absent, while findBy and findAllBy
 * still see them. shutdown stops only the sweeper and leaves stored entries in place.
 */
package me.draderix.api.cache;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import me.draderix.api.logger.ErrorLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Cache {
    /**
     * Built during class initialization, so the first call to any static method also starts the
     * sweep thread.
     */
    private static final Cache INSTANCE = new Cache();
    private static final long DEFAULT_EXPIRATION_TIME_MS = TimeUnit.MINUTES.toMillis(30);
    private static final long CLEANUP_INTERVAL_SECONDS = 60;

    private final ConcurrentMap<String, CacheObject<?>> cache = new ConcurrentHashMap<>();
    private final ScheduledExecutorService cleanupScheduler = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("cache-cleanup-%d").build()
    );
    private static final ErrorLogger logger = ErrorLogger.getInstance();

    private Cache() {
        scheduleCleanup();
    }

    private void scheduleCleanup() {
        cleanupScheduler.scheduleAtFixedRate(
                this::clearExpiredEntries,
                CLEANUP_INTERVAL_SECONDS,
                CLEANUP_INTERVAL_SECONDS,
                TimeUnit.SECONDS
        );
    }

    private void clearExpiredEntries() {
        // Reading the clock once means every entry in one sweep is judged against the same
        // instant.
        long now = System.currentTimeMillis();
        cache.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
    }

    public static <T> void put(@NotNull String key, @NotNull T value) {
        put(key, value, DEFAULT_EXPIRATION_TIME_MS);
    }

    public static <T> void put(@NotNull String key, @NotNull T value, long ttlMs) {
        // Expiry is now plus ttlMs. An entry put at t=1000 with ttlMs 500 is readable through
        // t=1500 and expired from t=1501. A ttlMs near Long.MAX_VALUE overflows to a negative
        // time, so the entry is expired at once. A null value throws NullPointerException from
        // CacheObject.
        INSTANCE.cache.put(key, new CacheObject<>(value, System.currentTimeMillis() + ttlMs));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static <T> T get(@NotNull String key) {
        CacheObject<?> cached = INSTANCE.cache.get(key);
        // The cast is unchecked. A value of the wrong type fails with ClassCastException at the
        // caller's assignment, not inside this method.
        return (cached == null || cached.isExpired()) ? null : (T) cached.getValue();
    }

    public static <T> T getOrCompute(@NotNull String key, @NotNull Supplier<T> supplier) {
        return getOrCompute(key, supplier, DEFAULT_EXPIRATION_TIME_MS);
    }

    public static <T> T getOrCompute(@NotNull String key, @NotNull Supplier<T> supplier, long ttlMs) {
        // The check and the put are not atomic. Two threads missing the same key may both run the
        // supplier, and the later put wins. A supplier that returns null makes the put throw
        // NullPointerException.
        T value = get(key);
        if (value == null) {
            value = supplier.get();
            put(key, value, ttlMs);
        }
        return value;
    }

    public static boolean containsKey(@NotNull String key) {
        // Expired entries read as absent here, matching get, even before the next sweep.
        CacheObject<?> cached = INSTANCE.cache.get(key);
        return cached != null && !cached.isExpired();
    }

    public static void remove(@NotNull String key) {
        INSTANCE.cache.remove(key);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static <T> T findBy(@NotNull Predicate<T> predicate) {
        // The scan covers expired entries too, and ConcurrentHashMap gives no order, so "first" is
        // arbitrary. The cast is erased, so a value of another type is skipped when the predicate
        // fails on it with ClassCastException.
        return INSTANCE.cache.values().stream()
                .map(CacheObject::getValue)
                .filter(Objects::nonNull)
                .map(obj -> (T) obj)
                .filter(value -> matches(predicate, value))
                .findFirst()
                .orElse(null);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> findAllBy(@NotNull Predicate<T> predicate) {
        // This follows the same rules as findBy: expired entries that have not been swept are
        // included, and the list order is unspecified.
        return INSTANCE.cache.values().stream()
                .map(CacheObject::getValue)
                .filter(Objects::nonNull)
                .map(obj -> (T) obj)
                .filter(value -> matches(predicate, value))
                .collect(Collectors.toList());
    }

    private static <T> boolean matches(Predicate<T> predicate, T value) {
        try {
            return predicate.test(value);
        } catch (ClassCastException ignored) {
            // The value is of a type other than the one the predicate accepts.
            return false;
        }
    }

    public static void shutdown() {
        try {
            INSTANCE.cleanupScheduler.shutdown();
            // Waits up to 5 seconds for a running sweep to finish, then interrupts it. After this,
            // expired entries stay in the map but still read as absent.
            if (!INSTANCE.cleanupScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                INSTANCE.cleanupScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            logger.logError("Cache shutdown interrupted", e);
        }
    }

    // Simple builder for ThreadFactory
    private static class ThreadFactoryBuilder {
        private String nameFormat;

        ThreadFactoryBuilder setNameFormat(String format) {
            this.nameFormat = format;
            return this;
        }

        ThreadFactory build() {
            return r -> {
                Thread t = new Thread(r);
                if (nameFormat != null) {
                    // The thread id fills the format, so the sweeper is named something like
                    // "cache-cleanup-42".
                    t.setName(String.format(nameFormat, t.threadId()));
                }
                // As a daemon, the sweeper does not keep the JVM alive when shutdown is never
                // called.
                t.setDaemon(true);
                return t;
            };
        }
    }
}
