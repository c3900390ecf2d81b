/*
 * Resolves player names and UUIDs by trying a chain of sources: the shared Cache first, then
 * online players, then the plugin database, then Bukkit's offline records, and for names a remote
 * lookup when the server runs in online mode. Answers found beyond the cache are written back
 * under both the UUID key and the name key by updatePlayerCache, so a later lookup in either
 * direction can stop at the cache. The class keeps no fields of its own beyond the singleton; all
 * state lives in Cache and the database.
 */
package pl.draderix.backpackplus.utils;

import java.util.UUID;

import javax.annotation.Nullable;

import me.draderix.api.cache.Cache;
import me.draderix.api.cache.CacheKeyManager;
import me.draderix.api.cache.object.PlayerCache;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import pl.draderix.backpackplus.database.DatabaseManager;

public final class OfflinePlayersData {

    /**
     * Created eagerly when the class loads and handed out by getInstance; the private constructor
     * keeps it the only instance.
     */
    private static final OfflinePlayersData instance = new OfflinePlayersData();

    private OfflinePlayersData() {
    }

    /**
     * Returns the first name found along the chain, or null when every source, including the
     * remote lookup, yields nothing.
     */
    @Nullable
    public String getPlayerName(UUID playerUniqueId) {
        PlayerCache found = (PlayerCache) Cache.get(CacheKeyManager.playerCache(playerUniqueId));
        if (found != null)
            return found.getPlayerName();

        Player player = getPlayerOnline(playerUniqueId);
        if (player != null) {
            updatePlayerCache(playerUniqueId, player.getName());
            return player.getName();
        }

        String playerName = DatabaseManager.getInstance().getDatabase().getPlayerName(playerUniqueId).orElse(null);
        if (playerName != null) {
            updatePlayerCache(playerUniqueId, playerName);
            return playerName;
        }

        // Reaching this point means the cache entry was already missing, so getOfflinePlayerByUUID
        // falls through to Bukkit; a null name there means the server has no name on record.
        OfflinePlayer offlinePlayer = getOfflinePlayerByUUID(playerUniqueId);
        if (offlinePlayer != null && offlinePlayer.getName() != null) {
            updatePlayerCache(playerUniqueId, offlinePlayer.getName());
            return offlinePlayer.getName();
        }

        // Linear scan over every player the server remembers, used when the direct UUID lookup
        // gave no name.
        for (OfflinePlayer knownPlayer : Bukkit.getOfflinePlayers()) {
            if (knownPlayer.getUniqueId().equals(playerUniqueId)) {
                updatePlayerCache(playerUniqueId, knownPlayer.getName());
                return knownPlayer.getName();
            }
        }

        return fetchNameFromConverter(playerUniqueId);
    }

    private String fetchNameFromConverter(UUID playerUniqueId) {
        // Offline-mode UUIDs are not account IDs, so a remote UUID-to-name lookup is skipped and
        // null is returned.
        if (!Bukkit.getOnlineMode()) {
            return null;
        }

        try {
            UUIDToNameConverter converter = new UUIDToNameConverter(playerUniqueId);
            // Runs the conversion on the calling thread, so this call waits until the converter
            // returns.
            String name = converter.call();

            if (name == null || name.isEmpty()) {
                return null;
            }

            updatePlayerCache(playerUniqueId, name);
            return name;

        } catch (Exception e) {
            logError("fetchNameFromConverter", playerUniqueId, e);
            return null;
        }
    }

    @Nullable
    public UUID getPlayerUniqueId(String playerName) {
        // Hits only if an earlier lookup or save stored this exact name string as a key.
        UUID cachedUUID = (UUID) Cache.get(CacheKeyManager.playerUUID(playerName));
        if (cachedUUID != null) {
            return cachedUUID;
        }

        Player player = getPlayerOnline(playerName);
        if (player != null) {
            updatePlayerCache(player.getUniqueId(), playerName);
            return player.getUniqueId();
        }

        // This direction has no Bukkit or remote fallback: a name unknown to the database ends
        // with null.
        UUID playerUniqueId = DatabaseManager.getInstance().getDatabase().getPlayerUniqueId(playerName).orElse(null);
        if (playerUniqueId != null) {
            updatePlayerCache(playerUniqueId, playerName);
        }

        return playerUniqueId;
    }

    /**
     * Writes the database before the cache.
     */
    public void savePlayer(UUID playerUniqueId, String playerName) {
        DatabaseManager.getInstance().getDatabase().savePlayer(playerUniqueId, playerName);
        updatePlayerCache(playerUniqueId, playerName);
    }

    public boolean playerExists(UUID playerUniqueId) {
        return DatabaseManager.getInstance().getDatabase().playerExists(playerUniqueId);
    }

    @Nullable
    public OfflinePlayer getOfflinePlayerByUUID(UUID playerUniqueId) {
        // A cache hit answers with the PlayerCache's own OfflinePlayer without asking Bukkit.
        PlayerCache found = (PlayerCache) Cache.get(CacheKeyManager.playerCache(playerUniqueId));
        if (found != null) {
            return found.getOfflinePlayer();
        }

        try {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerUniqueId);
            // Only a non-null name is cached, so an unnamed result is returned but Bukkit is asked
            // again next time.
            if (offlinePlayer.getName() != null) {
                updatePlayerCache(playerUniqueId, offlinePlayer.getName());
            }
            return offlinePlayer;
        } catch (Exception e) {
            logError("getOfflinePlayerByUUID", playerUniqueId, e);
            return null;
        }
    }

    private OfflinePlayer handleOfflinePlayerFallback(UUID playerUniqueId) {
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerUniqueId);

        Cache.put(CacheKeyManager.playerCache(playerUniqueId), new PlayerCache(playerUniqueId, offlinePlayer.getName()));

        return offlinePlayer;
    }

    /**
     * Stores both directions at once: saving a UUID with the name "Alex" makes later name and UUID
     * lookups for that player hit the cache.
     */
    private void updatePlayerCache(UUID playerUniqueId, String playerName) {
        Cache.put(CacheKeyManager.playerCache(playerUniqueId), new PlayerCache(playerUniqueId, playerName));
        Cache.put(CacheKeyManager.playerUUID(playerName), playerUniqueId);
    }

    private void log(String method, Object key, String source, Object result) {
    }

    private void logError(String method, Object key, Exception e) {
    }

    private Player getPlayerOnline(UUID playerUniqueId) {
        return Bukkit.getPlayer(playerUniqueId);
    }

    private Player getPlayerOnline(String playerName) {
        return Bukkit.getPlayerExact(playerName);
    }

    public static OfflinePlayersData getInstance() {
        return instance;
    }
}
