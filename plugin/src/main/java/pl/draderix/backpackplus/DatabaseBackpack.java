/*
 * Describes a backpack record listed from the database and builds two items for it from the tier's
 * configured backpack item. One is a view item whose lore shows the owner, the id, the last update
 * and click hints. The other is a backpack item tagged in its persistent data with the backpack
 * UUID, a used flag and the database type name. The owner name and both items are fixed at
 * construction; only the view item's lore can be rebuilt, through updateLore after setLastUpdated.
 */
package pl.draderix.backpackplus;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.OfflinePlayersData;
import pl.draderix.backpackplus.utils.Text;

public class DatabaseBackpack {
    private final UUID backpackUniqueId;
    private final UUID backpackOwnerUniqueId;
    private Timestamp lastUpdated;
    private final String ownerName;
    private final int backpackTier;
    private final ItemStack viewItemStack;
    private final ItemStack backpackStack;
    private final BackpackSettings settings;

    public DatabaseBackpack(UUID backpackUniqueId, UUID backpackOwnerId, int backpackTier) {
        // Without a timestamp, the lore shows "-" as the last update.
        this(backpackUniqueId, backpackOwnerId, backpackTier, null);
    }

    public DatabaseBackpack(UUID backpackUniqueId, UUID backpackOwnerId, int backpackTier, Timestamp lastUpdated) {
        this.backpackUniqueId = backpackUniqueId;
        this.backpackOwnerUniqueId = backpackOwnerId;
        this.backpackTier = backpackTier;
        this.settings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);
        this.lastUpdated = lastUpdated;
        // May be null, in which case the lore shows the owner's UUID instead.
        this.ownerName = OfflinePlayersData.getInstance().getPlayerName(this.backpackOwnerUniqueId);
        // Settings, lastUpdated and ownerName must already be set here, because generateLore reads
        // all of them.
        this.viewItemStack = createViewBackpackStack();
        this.backpackStack = createBackpackStack();
    }

    private List<String> generateLore() {
        List<String> lore = new ArrayList<>();
        lore.add(Text.setColour(String.format("&fBackpack Owner&8: &6%s", ownerName == null ? backpackOwnerUniqueId.toString() : ownerName)));
        lore.add(Text.setColour(String.format("&fId&8: &7%s", backpackUniqueId)));
        lore.add(Text.setColour(String.format("&fLast Update&8: &a%s", lastUpdated == null ? "-" : BackpackPlus.DATE_FORMAT.format(lastUpdated))));
        lore.add(" ");
        lore.add(Text.setColour("&7Click &f&lLMB &7To open the backpack"));
        lore.add(Text.setColour("&7Click &f&lRMB &8&l+ &f&lSHIFT &7To add a backpack to your inventory"));

        return lore;
    }

    private ItemStack createViewBackpackStack() {
        // The configured item is cloned so the lore change does not touch the tier's shared stack.
        ItemStack originalBackpackStack = settings.getBackpackStack().clone();
        ItemMeta meta = originalBackpackStack.getItemMeta();
        // Without meta, the plain clone is returned with no lore.
        if (meta == null) return originalBackpackStack;

        meta.setLore(generateLore());
        originalBackpackStack.setItemMeta(meta);

        return originalBackpackStack;
    }

    /**
     * Rebuilds the view item's lore in place, for example after setLastUpdated; the backpack item
     * is not changed.
     */
    public void updateLore() {
        ItemMeta meta = viewItemStack.getItemMeta();
        if (meta != null) {
            meta.setLore(generateLore());
            viewItemStack.setItemMeta(meta);
        }
    }

    private ItemStack createBackpackStack() {
        ItemStack backpack = settings.getBackpackStack().clone();
        ItemMeta bMeta = backpack.getItemMeta();
        // Unlike the view item, a stack without meta gives a null backpack item, so
        // getBackpackStack can return null.
        if (bMeta == null) return null;

        PersistentDataContainer container = bMeta.getPersistentDataContainer();
        container.set(BackpackManager.getBackpackUniqueIdKey(), PersistentDataType.STRING, backpackUniqueId.toString());
        container.set(BackpackManager.getBackpackUsed(), PersistentDataType.INTEGER, 1);
        // Records the name of the database type active when this record is built.
        container.set(BackpackManager.getDatabase(), PersistentDataType.STRING, DatabaseManager.getInstance().getType().name());
        backpack.setItemMeta(bMeta);

        return backpack;
    }

    public UUID getBackpackUniqueId() {
        return backpackUniqueId;
    }

    public UUID getBackpackOwnerUniqueId() {
        return backpackOwnerUniqueId;
    }

    public void setLastUpdated(Timestamp lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Timestamp getLastUpdated() {
        return lastUpdated;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getBackpackTier() {
        return backpackTier;
    }

    public ItemStack getViewItemStack() {
        return viewItemStack;
    }

    public ItemStack getBackpackStack() {
        return backpackStack;
    }
}
