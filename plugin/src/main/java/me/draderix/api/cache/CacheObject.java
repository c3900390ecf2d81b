package me.draderix.api.cache;

import java.util.Objects;

import lombok.Getter;

/**
 * Holds an immutable value together with its absolute expiry time in epoch milliseconds.
 */
public final class CacheObject<T> {
    @Getter
    private final T value;
    private final long expirationTimestamp;

    CacheObject(T value, long expirationTimestamp) {
        // Null values are rejected, so a null from Cache.get always means the entry is absent or
        // expired.
        this.value = Objects.requireNonNull(value, "Value cannot be null");
        this.expirationTimestamp = expirationTimestamp;
    }

    // Checks expiration against the current time
    boolean isExpired() {
        return isExpired(System.currentTimeMillis());
    }

    // Method to check expiration with a pre-captured timestamp
    boolean isExpired(long currentTime) {
        // The comparison is strict, so the entry is still valid during its exact expiry
        // millisecond.
        return currentTime > expirationTimestamp;
    }
}
