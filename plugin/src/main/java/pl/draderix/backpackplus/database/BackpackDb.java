/*
 * Mirrors one stored backpack row as an immutable record and turns it into other forms. parse
 * builds the record from the current ResultSet row by column name. parseContent decodes the JSON
 * content column into a BackpackJson. createBackpackStack copies a preview item and tags the copy
 * with this backpack's identity in its persistent data.
 */
package pl.draderix.backpackplus.database;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.backpackcontent.json.BackpackJson;

public record BackpackDb(int id, UUID backpackUUID, UUID backpackOwnerUUID, int tier, String content,
                         Date lastUpdate, UUID lastPlayerUUID, boolean isOpen, String ownerName) {

    /**
     * Reads only the current row and does not advance the cursor. backpackUUID and
     * backpackOwnerUUID must be valid UUID strings, or UUID.fromString throws. A last_updated
     * value that does not match BackpackPlus.DATE_FORMAT raises ParseException.
     */
    public static BackpackDb parse(ResultSet resultSet) throws SQLException, ParseException {
        String lastPlayerRaw = resultSet.getString("last_player_uuid");
        // last_player_uuid is the only nullable UUID column handled here; without this check a
        // null value would make UUID.fromString throw.
        UUID lastPlayerUUID = (lastPlayerRaw != null) ? UUID.fromString(lastPlayerRaw) : null;

        return new BackpackDb(
                resultSet.getInt("id"),
                UUID.fromString(resultSet.getString("backpackUUID")),
                UUID.fromString(resultSet.getString("backpackOwnerUUID")),
                resultSet.getInt("tier"),
                resultSet.getString("content"),
                BackpackPlus.DATE_FORMAT.parse(resultSet.getString("last_updated")),
                lastPlayerUUID,
                resultSet.getBoolean("is_open"),
                resultSet.getString("owner_name")
        );
    }

    public BackpackJson parseContent() {
        // A new Gson and type token are built on every call, so each call decodes the stored
        // content afresh.
        Gson gson = new Gson();
        Type type = new TypeToken<BackpackJson>() {
        }.getType();

        return gson.fromJson(content, type);
    }

    public ItemStack createBackpackStack(ItemStack previewStack) {
        // Works on a clone so the caller's preview stack is left unchanged.
        ItemStack backpack = previewStack.clone();

        ItemMeta bMeta = backpack.getItemMeta();
        // Returns null when the item has no meta, so callers must handle a null result.
        if (bMeta == null) return null;

        PersistentDataContainer container = bMeta.getPersistentDataContainer();
        container.set(BackpackManager.getBackpackUniqueIdKey(), PersistentDataType.STRING, backpackUUID.toString());
        // Marks the item as used with the integer value 1.
        container.set(BackpackManager.getBackpackUsed(), PersistentDataType.INTEGER, 1);
        // Records the name of the database type active when this method is called, taken from
        // DatabaseManager rather than from this record.
        container.set(BackpackManager.getDatabase(), PersistentDataType.STRING, DatabaseManager.getInstance().getType().name());
        backpack.setItemMeta(bMeta);

        return backpack;
    }
}
