/*
 * Holds a UUID and name pair that never changes after construction, with getters generated by
 * Lombok for both fields.
 */
package me.draderix.api.cache.object;

import java.util.UUID;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * A player's name as cached under CacheKeyManager.playerCache(uuid).
 */
@Getter
public class PlayerCache {

    private final UUID playerUniqueId;
    private final String playerName;

    public PlayerCache(UUID playerUniqueId, String playerName) {
        this.playerUniqueId = playerUniqueId;
        this.playerName = playerName;
    }

    /**
     * Looks the player up from Bukkit on every call; nothing is stored.
     */
    public OfflinePlayer getOfflinePlayer() {
        return Bukkit.getOfflinePlayer(playerUniqueId);
    }
}
