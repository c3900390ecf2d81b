/*
 * Resolves player names from UUIDs, and UUIDs from names, by trying a chain of sources in turn:
 * the shared Cache, online players, the database, Bukkit's OfflinePlayer and, on online-mode
 * servers only, UUIDToNameConverter. Every lookup that finds a non-null name writes it back
 * through updatePlayerCache, under both the UUID key and the name key, so later calls stop at the
 * cache stage. The async methods check the cache and online players on the calling thread, then
 * hand the remaining stages to CompletableFuture.supplyAsync and thenCompose, which run on the
 * common fork-join pool. Debug and error output appear only when Settings.DEBUG is true.
 */
package pl.draderix.backpackplus.utils.offlineplayersapi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import lombok.Getter;

import me.draderix.api.cache.Cache;
import me.draderix.api.cache.CacheKeyManager;
import me.draderix.api.cache.object.PlayerCache;
import me.draderix.api.logger.BackpackLogger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.UUIDToNameConverter;

/**
 * Zarządza danymi graczy offline (nick, UUID) z wieloetapowym systemem cache.
 *
 * <p>API pobiera dane w kolejności priorytetów:</p>
 * <ol>
 *     <li>Cache (najszybsze)</li>
 *     <li>Obiekt gracza online</li>
 *     <li>Baza danych</li>
 *     <li>Obiekt offline gracza Bukkit (async)</li>
 *     <li>Mojang API (tylko w trybie online-mode)</li>
 * </ol>
 *
 * <p><strong>Tryb debugowania:</strong> Jeśli {@link Settings#DEBUG} jest true,
 * metody loguja informacje o zrodle danych oraz bledy.</p>
 */
public final class OfflinePlayersDataAPI implements IOfflinePlayersData {

    /**
     * Created eagerly when the class loads, and Lombok generates a static getInstance(). Building
     * it also reads the logger field, so BackpackPlus.getInstance() must already return the plugin
     * at that moment.
     */
    @Getter
    private static final OfflinePlayersDataAPI instance = new OfflinePlayersDataAPI();
    private final BackpackLogger logger = BackpackPlus.getInstance().getBackpackLogger();

    /**
     * The private constructor keeps the static instance as the only object of this class.
     */
    private OfflinePlayersDataAPI() {}

    /**
     * Fills one shared result map in stages, and each stage only looks up UUIDs that earlier
     * stages left unresolved. A UUID that no source can name is left out of the map rather than
     * mapped to null. For example, with input {A,B,C} where A is cached, B is only in the database
     * and C is unknown, the result is {A,B}; C is added only if the Mojang stage finds it.
     */
    @Override
    public CompletableFuture<Map<UUID, String>> getPlayerNamesAsync(Set<UUID> playerUUIDs) {
        if (playerUUIDs == null || playerUUIDs.isEmpty()) {
            // A null or empty set gives an immutable empty map without touching any source.
            return CompletableFuture.completedFuture(Map.of());
        }

        // Concurrent collections are needed because pool threads and the Mojang callbacks write to
        // these while other stages may still run.
        Map<UUID, String> result = new ConcurrentHashMap<>();
        Set<UUID> missing = ConcurrentHashMap.newKeySet();

        // Szybkie sprawdzenie cache/online
        for (UUID uuid : playerUUIDs) {
            // The cast assumes the playerCache key only ever holds PlayerCache objects.
            PlayerCache cached = (PlayerCache) Cache.get(CacheKeyManager.playerCache(uuid));
            if (cached != null && cached.getPlayerName() != null) {
                result.put(uuid, cached.getPlayerName());
            } else {
                Player online = Bukkit.getPlayer(uuid);
                if (online != null) {
                    updatePlayerCache(uuid, online.getName());
                    result.put(uuid, online.getName());
                } else {
                    missing.add(uuid);
                }
            }
        }

        // When every UUID is resolved synchronously, the caller gets an already completed future
        // and no work moves to another thread.
        if (missing.isEmpty()) return CompletableFuture.completedFuture(result);

        // Database batch
        return CompletableFuture.supplyAsync(() -> {
            // Database lookups run one at a time. A failure for one UUID is logged, that UUID is
            // skipped, and the loop continues.
            for (UUID uuid : missing) {
                try {
                    Optional<String> name = DatabaseManager.getInstance().getDatabase().getPlayerName(uuid);
                    name.ifPresent(n -> {
                        updatePlayerCache(uuid, n);
                        result.put(uuid, n);
                    });
                } catch (Exception e) {
                    logError("getPlayerNamesAsync-db", uuid, e);
                }
            }
            return result;
        }).thenCompose(r -> {
            // This recomputes what is missing, since the database stage may have filled only some
            // UUIDs.
            Set<UUID> stillMissing = new HashSet<>();
            for (UUID uuid : missing) {
                if (!result.containsKey(uuid)) stillMissing.add(uuid);
            }
            if (stillMissing.isEmpty()) return CompletableFuture.completedFuture(result);

            // OfflinePlayer batch
            return CompletableFuture.supplyAsync(() -> {
                for (UUID uuid : stillMissing) {
                    try {
                        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
                        // Only a non-null name is accepted, so an OfflinePlayer without a name
                        // leaves its UUID for the Mojang stage.
                        if (offline != null && offline.getName() != null) {
                            updatePlayerCache(uuid, offline.getName());
                            result.put(uuid, offline.getName());
                        }
                    } catch (Exception e) {
                        logError("getPlayerNamesAsync-offline", uuid, e);
                    }
                }
                return result;
            });
        }).thenCompose(r -> {
            // Jeśli serwer offline-mode nie ma sensu uderzać w Mojang API dla graczy bez danych lokalnych.
            if (!Bukkit.getOnlineMode()) {
                return CompletableFuture.completedFuture(result);
            }

            // Mojang API batch dla brakujących
            List<CompletableFuture<Void>> mojangFutures = new ArrayList<>();
            // Walking the full input and skipping resolved keys gives the same set as the UUIDs
            // still missing after the OfflinePlayer stage.
            for (UUID uuid : playerUUIDs) {
                if (result.containsKey(uuid)) continue;
                try {
                    // The lookups run concurrently. exceptionally turns each failure into a
                    // completed null, so one failed lookup cannot fail the whole allOf. Exceptions
                    // thrown synchronously by the constructor or convert() are caught below
                    // instead.
                    mojangFutures.add(new UUIDToNameConverter(uuid).convert().thenAccept(name -> {
                        if (name != null && !name.isEmpty()) {
                            updatePlayerCache(uuid, name);
                            result.put(uuid, name);
                        }
                    }).exceptionally(ex -> {
                        logError("getPlayerNamesAsync-mojang", uuid, ex);
                        return null;
                    }));
                } catch (Exception e) {
                    logError("getPlayerNamesAsync-mojang", uuid, e);
                }
            }
            if (mojangFutures.isEmpty()) return CompletableFuture.completedFuture(result);
            // This waits for all lookups, then returns the same map holding whatever succeeded.
            return CompletableFuture.allOf(mojangFutures.toArray(new CompletableFuture[0]))
                    .thenApply(v -> result);
        });
    }

    /**
     * Stages 3 to 5 each run only when the stage before produced null. This method has no
     * per-stage try/catch, so an exception anywhere in the chain, such as a database error, skips
     * the later stages and reaches the final exceptionally.
     */
    @Override
    public CompletableFuture<String> getPlayerNameAsync(UUID playerUniqueId) {
        // Etap 1: Cache
        PlayerCache cached = (PlayerCache) Cache.get(CacheKeyManager.playerCache(playerUniqueId));
        if (cached != null && cached.getPlayerName() != null) {
            log("getPlayerNameAsync", playerUniqueId, "cache", cached.getPlayerName());
            return CompletableFuture.completedFuture(cached.getPlayerName());
        }

        // Etap 2: Gracz online
        Player online = Bukkit.getPlayer(playerUniqueId);
        if (online != null) {
            updatePlayerCache(playerUniqueId, online.getName());
            log("getPlayerNameAsync", playerUniqueId, "online", online.getName());
            return CompletableFuture.completedFuture(online.getName());
        }

        // Etap 3-5: asynchronicznie (baza danych, OfflinePlayer, Mojang API)
        return CompletableFuture.supplyAsync(() -> fetchFromDatabase(playerUniqueId))
            .thenCompose(name -> name != null ? CompletableFuture.completedFuture(name)
                : fetchFromOfflinePlayer(playerUniqueId))
            .thenCompose(name -> name != null ? CompletableFuture.completedFuture(name)
                : fetchFromMojang(playerUniqueId))
            .exceptionally(ex -> {
                // The future then completes with null, just as it does for a player that no source
                // knows.
                logError("getPlayerNameAsync", playerUniqueId, ex);
                return null;
            });
    }

    /**
     * Synchronously pobiera nazwe gracza na podstawie UUID.
     * <p><strong>Uwaga:</strong> Omija cache. Preferuj {@link #getPlayerNameAsync(UUID)}.</p>
     *
     * @param uuid UUID gracza
     * @return Nazwa gracza lub null
     */
    @Nullable
    public static String getPlayerName(UUID uuid) {
        // Never reads or writes the cache or the database. An offline UUID yields a name only if
        // hasPlayedBefore is true.
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }

        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        return offline.hasPlayedBefore() ? offline.getName() : null;
    }

    /**
     * Fully synchronous, so the database query runs on the caller's thread. Its exceptions
     * propagate to the caller, and there is no Mojang stage.
     */
    @Override
    @Nullable
    public UUID getPlayerUniqueId(String playerName) {
        // Etap 1: Cache
        UUID cached = (UUID) Cache.get(CacheKeyManager.playerUUID(playerName));
        if (cached != null) {
            log("getPlayerUniqueId", playerName, "cache", cached);
            return cached;
        }

        // Etap 2: Gracz online
        Player online = Bukkit.getPlayerExact(playerName);
        if (online != null) {
            updatePlayerCache(online.getUniqueId(), online.getName());
            return online.getUniqueId();
        }

        // Etap 3: Baza danych
        Optional<UUID> uuid = DatabaseManager.getInstance().getDatabase().getPlayerUniqueId(playerName);
        // The cache stores the name exactly as passed in, as the key for later calls.
        uuid.ifPresent(id -> updatePlayerCache(id, playerName));
        return uuid.orElse(null);
    }

    @Override
    public void savePlayer(UUID playerUniqueId, String playerName) {
        // The database is written first, so if savePlayer throws, the cache is left unchanged.
        DatabaseManager.getInstance().getDatabase().savePlayer(playerUniqueId, playerName);
        updatePlayerCache(playerUniqueId, playerName);
    }

    @Override
    public boolean playerExists(UUID playerUniqueId) {
        // Answers from the database only; cached or online players are not consulted.
        return DatabaseManager.getInstance().getDatabase().playerExists(playerUniqueId);
    }

    @Override
    @Nullable
    public OfflinePlayer getOfflinePlayerByUUID(UUID playerUniqueId) {
        // Check cache first
        PlayerCache cached = (PlayerCache) Cache.get(CacheKeyManager.playerCache(playerUniqueId));
        // Only a cache entry that carries an OfflinePlayer counts as a hit here. An entry holding
        // just a name falls through to Bukkit.
        if (cached != null && cached.getOfflinePlayer() != null) {
            log("getOfflinePlayerByUUID", playerUniqueId, "cache", cached.getPlayerName());
            return cached.getOfflinePlayer();
        }

        // Fetch offline player
        try {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(playerUniqueId);
            if (offline != null && offline.getName() != null) {
                updatePlayerCache(playerUniqueId, offline.getName());
                log("getOfflinePlayerByUUID", playerUniqueId, "bukkit", offline.getName());
            }
            // The OfflinePlayer is returned even when its name is null, but the cache is updated
            // only when a name exists.
            return offline;
        } catch (Exception e) {
            logError("getOfflinePlayerByUUID", playerUniqueId, e);
            return null;
        }
    }

    // =====================
    // Wewnetrzne metody pobierania danych z roznych zrodel
    // =====================

    private String fetchFromDatabase(UUID uuid) {
        // Runs inside supplyAsync, so a database exception fails that stage and is handled by
        // getPlayerNameAsync's exceptionally.
        Optional<String> name = DatabaseManager.getInstance().getDatabase().getPlayerName(uuid);
        name.ifPresent(n -> updatePlayerCache(uuid, n));
        log("fetchFromDatabase", uuid, "db", name.orElse(null));
        return name.orElse(null);
    }

    private CompletableFuture<String> fetchFromOfflinePlayer(UUID uuid) {
        // Runs on its own async task, so the Bukkit lookup is off the stage that started it.
        return CompletableFuture.supplyAsync(() -> {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            if (offline != null && offline.getName() != null) {
                updatePlayerCache(uuid, offline.getName());
                log("fetchFromOfflinePlayer", uuid, "offline-player", offline.getName());
                return offline.getName();
            }
            return null;
        });
    }

    private CompletableFuture<String> fetchFromMojang(UUID uuid) {
        // Offline-mode UUIDs are not Mojang accounts, so the chain ends with null here.
        if (!Bukkit.getOnlineMode()) {
            log("fetchFromMojang", uuid, "mojang", "skipped (offline-mode)");
            return CompletableFuture.completedFuture(null);
        }
        try {
            // An empty name is mapped to null, so the caller treats it as not found. A failure
            // inside convert()'s future is not caught here and passes on to the caller's
            // exceptionally.
            return new UUIDToNameConverter(uuid).convert().thenApply(name -> {
                if (name != null && !name.isEmpty()) {
                    updatePlayerCache(uuid, name);
                    log("fetchFromMojang", uuid, "mojang-api", name);
                    return name;
                }
                return null;
            });
        } catch (Exception e) {
            logError("fetchFromMojang", uuid, e);
            return CompletableFuture.completedFuture(null);
        }
    }

    // =====================
    // Metody pomocnicze cache i loggera
    // =====================

    private void updatePlayerCache(UUID uuid, String name) {
        // A null name is ignored. Otherwise two entries are written: UUID to PlayerCache, which
        // getPlayerNameAsync reads, and name to UUID, which getPlayerUniqueId reads.
        if (name == null) return;
        Cache.put(CacheKeyManager.playerCache(uuid), new PlayerCache(uuid, name));
        Cache.put(CacheKeyManager.playerUUID(name), uuid);
    }

    private void log(String method, Object key, String source, Object result) {
        if (!Settings.DEBUG) return;
        logger.debug(String.format("[OfflinePlayersDataAPI] %s(%s) → %s: %s", 
            method, key, source, result));
    }

    private void logError(String method, Object key, Throwable ex) {
        // Errors are also silent unless debug is on, so outside debug mode a failed stage leaves
        // no trace in the log.
        if (!Settings.DEBUG) return;
        logger.log(Level.SEVERE, "[OfflinePlayersDataAPI] Error in " + method + "(" + key + ")", ex);
    }

}
