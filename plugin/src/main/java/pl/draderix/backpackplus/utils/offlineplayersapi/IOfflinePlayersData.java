package pl.draderix.backpackplus.utils.offlineplayersapi;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.Nullable;

/**
 * Interfejs do zarządzania danymi graczy offline.
 * Definiuje operacje pobierania nazw, UUID oraz weryfikacji istnienia graczy.
 *
 */
public interface IOfflinePlayersData {
    
    /**
     * Asynchronicznie pobiera kilka nazw graczy na podstawie UUID.
     * 
     * @param playerUUIDs Zbiór UUID do wyszukania
     * @return Future z mapą UUID->Nazwa
     */
    CompletableFuture<Map<UUID, String>> getPlayerNamesAsync(Set<UUID> playerUUIDs);

    /**
     * Asynchronicznie pobiera nazwe gracza na podstawie UUID.
     * 
     * @param playerUniqueId UUID gracza
     * @return Future z nazwą gracza lub null
     */
    CompletableFuture<String> getPlayerNameAsync(UUID playerUniqueId);

    /**
     * Pobiera UUID gracza na podstawie nazwy.
     * 
     * @param playerName Nazwa gracza
     * @return UUID gracza lub null jeśli nie znaleziono
     */
    @Nullable
    UUID getPlayerUniqueId(String playerName);

    /**
     * Zapisuje przypisanie UUID->Nick do cache oraz bazy danych.
     * 
     * @param playerUniqueId UUID gracza
     * @param playerName Nick gracza
     */
    void savePlayer(UUID playerUniqueId, String playerName);

    /**
     * Sprawdza czy gracz istnieje w bazie danych.
     *
     * @param playerUniqueId UUID gracza
     * @return true jeśli gracz istnieje, false w przeciwnym wypadku
     */
    boolean playerExists(UUID playerUniqueId);

    /**
     * Returns the Bukkit OfflinePlayer for this UUID, or null when it cannot be obtained. Unlike
     * the name lookups this returns directly rather than through a future, so callers get the
     * result on their own thread and may wait while it is resolved.
     */
    @Nullable
    OfflinePlayer getOfflinePlayerByUUID(UUID playerUniqueId);
}
