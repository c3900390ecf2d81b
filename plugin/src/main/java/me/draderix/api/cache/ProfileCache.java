package me.draderix.api.cache;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe in-memory cache for {@link PlayerProfile} objects.
 * <p>
 * Once a profile is cached, SkullAPI can create a player head <b>synchronously</b>
 * on every subsequent call - no network call, no lag - until the entry expires.
 * <p>
 * The cache is populated:
 * <ul>
 *   <li>When SkullAPI builds a head from an online player</li>
 *   <li>After any successful async lookup in SkullAPI</li>
 *   <li>By SkullAPI#preloadProfiles(java.util.List, Runnable)</li>
 * </ul>
 * Because lookups are keyed by lowercase name the cache is case-insensitive.
 */
public class ProfileCache {

    /**
     * Profiles older than this are considered stale and re-fetched.
     */
    private static final long TTL_MS = 60L * 60L * 1000L;

    /**
     * Keys are always lowercased with Locale.ROOT, so "Steve" and "steve" share one entry whatever
     * the server's default locale is. A null name throws NullPointerException in every method.
     */
    private final Map<String, Entry> cache = new ConcurrentHashMap<>();

    /**
     * Returns the cached {@link PlayerProfile} for {@code name}, or
     * {@link Optional#empty()} if absent or expired.
     *
     * @param name player name (case-insensitive)
     */
    public Optional<PlayerProfile> get(String name) {
        Entry e = cache.get(name.toLowerCase(Locale.ROOT));
        if (e == null) return Optional.empty();
        // Expiry is checked lazily on read. Entries that are never read again stay in the map
        // until cleanup() runs.
        if (e.expired()) {
            cache.remove(name.toLowerCase(Locale.ROOT));
            return Optional.empty();
        }
        return Optional.of(e.profile);
    }

    /**
     * Stores {@code profile} in the cache under {@code name}.
     *
     * @param name    player name (stored lowercase)
     * @param profile profile to cache
     */
    public void put(String name, PlayerProfile profile) {
        // A put replaces any earlier entry for the name and restarts its TTL.
        cache.put(name.toLowerCase(Locale.ROOT), new Entry(profile, System.currentTimeMillis()));
    }

    /**
     * Removes a single cached entry.
     *
     * @param name player name (case-insensitive)
     */
    public void remove(String name) {
        cache.remove(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Clears the entire cache.
     */
    public void clear() {
        cache.clear();
    }

    /**
     * Evicts all expired entries.
     */
    public void cleanup() {
        cache.entrySet().removeIf(e -> e.getValue().expired());
    }

    /**
     * Returns the number of cached profiles, including expired ones not yet evicted.
     */
    public int size() {
        return cache.size();
    }

    /**
     * Returns an unmodifiable view of all cached player names.
     */
    public Set<String> getCachedNames() {
        // This is a live view of the keys, so it reflects later puts and removals. All names in it
        // are lowercase.
        return Collections.unmodifiableSet(cache.keySet());
    }

    // ------------------------------------------------------------------
    // Internal entry record
    // ------------------------------------------------------------------

    private record Entry(PlayerProfile profile, long addedAt) {
        boolean expired() {
            // The comparison is strictly greater, so an entry exactly TTL_MS (3,600,000 ms, one
            // hour) old still counts as valid.
            return System.currentTimeMillis() - addedAt > TTL_MS;
        }
    }
}
