// Stand-in for the MMOItems plug-in (not the real MMOItems): reads the item type the stand-in keeps on an item.
package net.Indyuce.mmoitems;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import net.Indyuce.mmoitems.api.Type;

public class MMOItems extends JavaPlugin {
    /** The item's MMOItems type id, a string in the item's persistent data. */
    public static final NamespacedKey TYPE_KEY = new NamespacedKey("mmoitems", "type");

    /** The type of an MMOItems item, or null for any other item. */
    public static Type getType(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        String id = meta == null ? null : meta.getPersistentDataContainer().get(TYPE_KEY, PersistentDataType.STRING);
        return id == null ? null : Type.get(id);
    }
}
