package me.draderix.api.cache;

import java.util.UUID;

/**
 * Builds keys of the form "Prefix:identifier". The prefix keeps different kinds of data under the
 * same identifier apart in the shared Cache.
 */
public final class CacheKeyManager {

    public enum KeyType {
        // Player-related keys
        PLAYER_NAME("PlayerName"),
        PLAYER_CACHE("PlayerCache"),
        PLAYER_UUID("PlayerUUID"),
        OFFLINE_PLAYER("OfflinePlayer"),

        SKULL_ITEM_UID("SkullItemUID"),
        SKULL_ITEM_NAME("SkullItemName"),
        BACKPACK_TIER("BackpackTier"),
        PLAYER_SKULL("PlayerSkull"),
        PLAYER_PROFILE("PlayerProfile"),
        PLAYER_DEATH_ITEMS("PlayerDeathItems"),
        CUSTOM_DATA("CustomData"),
        PLAYER_LAST_BP_PAGE("LastBPPage");

        private final String prefix;

        KeyType(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Formats the key with the given identifier.
         *
         * @param identifier The unique identifier for the key
         * @return Formatted key string
         */
        public String format(Object identifier) {
            // The identifier is rendered with String.format, for example BACKPACK_TIER.format(3)
            // gives "BackpackTier:3". A null identifier becomes "null".
            return String.format("%s:%s", prefix, identifier);
        }
    }

    private CacheKeyManager() {
        // Throwing here also blocks instantiation through reflection.
        throw new AssertionError("Cannot instantiate utility class");
    }

    /**
     * Creates a cache key for a player's name.
     *
     * @param uuid The player's UUID
     * @return Formatted key string
     */
    public static String playerName(UUID uuid) {
        return KeyType.PLAYER_NAME.format(uuid);
    }

    /**
     * Creates a cache key for a player's cache.
     *
     * @param uuid The player's UUID
     * @return Formatted key string
     */
    public static String playerCache(UUID uuid) {
        return KeyType.PLAYER_CACHE.format(uuid);
    }

    /**
     * Creates a cache key for a player's UUID.
     *
     * @param name The player's name
     * @return Formatted key string
     */
    public static String playerUUID(String name) {
        // Lowercasing uses the default locale and makes lookups case-insensitive, so "Steve" and
        // "steve" share one key. A null name throws NullPointerException.
        return KeyType.PLAYER_UUID.format(name.toLowerCase());
    }

    /**
     * Creates a cache key for a skull item by UUID.
     *
     * @param uuid The skull's unique identifier
     * @return Formatted key string
     */
    public static String skullByUUID(UUID uuid) {
        return KeyType.SKULL_ITEM_UID.format(uuid);
    }

    /**
     * Creates a cache key for a skull item by name.
     *
     * @param name The skull's name
     * @return Formatted key string
     */
    public static String skullByName(String name) {
        // Unlike playerUUID, the name is not lowercased, so these keys are case-sensitive.
        return KeyType.SKULL_ITEM_NAME.format(name);
    }

    /**
     * Creates a cache key for a backpack tier.
     *
     * @param tier The backpack tier
     * @return Formatted key string
     */
    public static String backpackTier(int tier) {
        return KeyType.BACKPACK_TIER.format(tier);
    }

    /**
     * Creates a cache key for a player's skull.
     *
     * @param uuid The player's UUID
     * @return Formatted key string
     */
    public static String playerSkull(UUID uuid) {
        return KeyType.PLAYER_SKULL.format(uuid);
    }

    /**
     * Creates a cache key for a player's profile.
     *
     * @param uuid The player's UUID
     * @return Formatted key string
     */
    public static String playerProfile(UUID uuid) {
        return KeyType.PLAYER_PROFILE.format(uuid);
    }

    /**
     * Creates a cache key for a player's death items.
     *
     * @param uuid The player's UUID
     * @return Formatted key string
     */
    public static String deathItems(UUID uuid) {
        return KeyType.PLAYER_DEATH_ITEMS.format(uuid);
    }

    public static String getPlayerLastBPPage(UUID playerUUID, UUID backpackUUID) {
        // Gives "LastBPPage:<player>_<backpack>", one entry per player and backpack pair. Either
        // UUID being null throws NullPointerException.
        return KeyType.PLAYER_LAST_BP_PAGE.format(playerUUID.toString() + "_" + backpackUUID.toString());
    }

    /**
     * Creates a custom cache key with a specific type and identifier.
     * Use this method when the predefined key types don't fit your needs.
     *
     * @param dataType   The type of data being cached
     * @param identifier The unique identifier
     * @return Formatted key string
     */
    public static String custom(String dataType, Object identifier) {
        // custom("Kit", 5) gives "CustomData:Kit:5". Colons inside dataType can make two different
        // pairs produce the same key.
        return KeyType.CUSTOM_DATA.format(dataType + ":" + identifier);
    }
}
