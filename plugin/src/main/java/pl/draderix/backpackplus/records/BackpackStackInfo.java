package pl.draderix.backpackplus.records;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.database.enums.DatabaseType;

/**
 * Immutable data class representing the information stored inside a backpack item
 * (via the Persistent Data Container).
 * <p>
 * This record is used to read the state of an item that represents a backpack,
 * including its UUID, owner information, tier, and storage location.
 *
 * @param backpackUniqueId     The unique internal UUID of the backpack.
 * @param backpackOwnerUniqueId The UUID of the player who owns this backpack (can be null).
 * @param backpackOwnerName    The username of the owner as stored in the PDC, or "N/A".
 * @param backpackTier         The tier level of the backpack.
 * @param backpackIsUsed       {@code true} if the backpack is marked as used, {@code false} otherwise.
 * @param backpackDatabaseType The type of database where this backpack's data is stored (can be null).
 */
public record BackpackStackInfo(
        UUID backpackUniqueId,
        UUID backpackOwnerUniqueId,
        String backpackOwnerName,
        int backpackTier,
        boolean backpackIsUsed,
        DatabaseType backpackDatabaseType
) {

    /**
     * Reads the persistent data from an ItemStack and constructs a BackpackStackInfo record.
     * <p>
     * It checks if the item is a valid BackpackPlus backpack before attempting to read data.
     * If the item lacks some keys, null or default fields will be returned where appropriate.
     *
     * @param backpackStack The item stack to read from.
     * @return A record containing the found information, or null if the item is invalid or could not be read.
     */
    public static BackpackStackInfo readFromBackpackStack(ItemStack backpackStack){
        // Both checks run before any metadata is read, so null or non-backpack stacks return null
        // without touching the container.
        if(backpackStack == null || !BackpackManager.getInstance().isBackpackStack(backpackStack)) return null;

        ItemMeta meta = backpackStack.getItemMeta();
        if(meta == null) return null;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // UUID.fromString and DatabaseType.valueOf throw on malformed text, and a value stored
        // under another data type makes get throw too. Any one bad field drops the whole record to
        // null after a warning.
        try{
            // A missing key leaves the UUID null rather than failing the read.
            UUID backpackUUID = null;
            String uuidStr  = pdc.get(BackpackManager.getBackpackUniqueIdKey(), PersistentDataType.STRING);
            if(uuidStr != null) backpackUUID = java.util.UUID.fromString(uuidStr);

            UUID backpackOwnerUUID = null;
            String ownerUuidStr  = pdc.get(BackpackManager.getBackpackOwnerUniqueIdKey(), PersistentDataType.STRING);
            if(ownerUuidStr != null) backpackOwnerUUID = java.util.UUID.fromString(ownerUuidStr);

            // Missing owner name and tier fall back to "N/A" and 0 instead of null.
            String backpackOwnerName = pdc.getOrDefault(BackpackManager.getBackpackOwnerNameKey(), PersistentDataType.STRING, "N/A");
            int backpackTier = pdc.getOrDefault(BackpackManager.getBackpackTierKey(), PersistentDataType.INTEGER, 0);
            // The flag is stored as an INTEGER. Only exactly 1 means used, so 0, 2 or a missing
            // key all read as false.
            int usedByte = pdc.getOrDefault(BackpackManager.getBackpackUsed(), PersistentDataType.INTEGER, 0);
            boolean backpackIsUsed = usedByte == 1;

            DatabaseType backpackDatabaseType = null;
            String dbTypeStr  = pdc.get(BackpackManager.getDatabase(), PersistentDataType.STRING);
            // valueOf needs the exact constant name, case included, or it throws into the catch
            // below.
            if(dbTypeStr != null) backpackDatabaseType = DatabaseType.valueOf(dbTypeStr);

            return new BackpackStackInfo(backpackUUID, backpackOwnerUUID, backpackOwnerName, backpackTier, backpackIsUsed, backpackDatabaseType);

        }catch (Exception e){
            BackpackPlus.getInstance().getLogger().log(Level.WARNING, "Could not read backpack stack info", e);
            return null;
        }
    }

}
