/*
 * Lists the operations the storage layer offers. They cover single-backpack reads, saves, content
 * and owner updates, and removal. There are also counts and paged listings of backpacks and
 * owners, mapping between player UUIDs and names, and storage of a player's death items. Database
 * implements loadBackpackFromDatabaseAsync on top of getBackpack and leaves the rest to concrete
 * backends.
 */
package pl.draderix.backpackplus.database;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import pl.draderix.backpackplus.backpackcontent.Backpack;

public interface IDatabase {

    /**
     * Returns an empty Optional when no row has this UUID.
     */
    Optional<BackpackDb> getBackpack(UUID backpackUUID);

    boolean saveBackpack(Backpack backpack);

    void saveAllBackpacks(List<Backpack> backpacks);

    int removeOldBackpacks(int days);

    boolean removeBackpack(UUID backpackUUID);

    /**
     * Returns an UpdateResult rather than a boolean, so callers get a richer outcome than success
     * or failure.
     */
    UpdateResult updateBackpackOwner(UUID backpackUUID, UUID newOwnerUUID);

    void addBackpackStateColumnIfNotExists();

    /**
     * Database maps the row with Backpack::fromDb and passes null to the callback when no row
     * matches.
     */
    void loadBackpackFromDatabaseAsync(UUID backpackUUID, int backpackTier, Consumer<Backpack> callback);

    UpdateResult updateBackpack(UUID backpackUUID, String content);

    UpdateResult updateBackpack(UUID backpackUUID, String content, UUID lastPlayerUUID);

    /**
     * The updateBackpack overloads differ only in whether they also take the last player and the
     * open state.
     */
    UpdateResult updateBackpack(UUID backpackUUID, String content, UUID lastPlayerUUID, boolean isOpen);

    /**
     * Takes the last player and open state without any content.
     */
    UpdateResult updateBackpackMetadata(UUID backpackUUID, UUID lastPlayerUUID, boolean isOpen);

    void updateBackpackOpenState(UUID backpackUUID, boolean isOpen);

    int countAllBackpacks();

    int countAllPlayersWithBackpacks();

    List<String> getAllPlayersUUIDsWithBackpacks(int offset, int limit);

    Map<UUID, Integer> countBackpacksForOwners(Collection<UUID> ownerUUIDs);

    List<BackpackDb> loadAllBackpackLazy(int offset, int limit);

    int countPlayerBackpacks(UUID playerUUID);

    List<BackpackDb> loadAllPlayerBackpackLazy(UUID playerUUID, int offset, int limit);

    Optional<String> getPlayerName(UUID playerUUID);

    /**
     * Unlike getPlayerName, returns a future, so the map is only available once it completes.
     */
    CompletableFuture<Map<UUID, String>> loadPlayerNames(Set<UUID> playerUUIDs);

    Optional<UUID> getPlayerUniqueId(String playerName);

    void savePlayer(UUID playerUUID, String playerName);

    boolean playerExists(UUID playerUUID);

    void savePlayerDeathItems(UUID playerUUID, String items);

    /**
     * Per its name, reading the stored items also removes them, so a second call does not return
     * the same items.
     */
    Optional<String> getPlayerDeathItemsAndDelete(UUID playerUUID);

    void deletePlayerDeathItems(UUID playerUUID);
}
