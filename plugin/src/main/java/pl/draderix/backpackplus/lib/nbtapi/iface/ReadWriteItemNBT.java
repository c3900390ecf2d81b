package pl.draderix.backpackplus.lib.nbtapi.iface;

import java.util.function.BiConsumer;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Allows to access or change the NBTTagCompound of a specific ItemStack
 * without touching other data of the item
 */
public interface ReadWriteItemNBT extends ReadWriteNBT, ReadableItemNBT {

    /**
     * Checks whether the item has custom NBT data
     *
     * @return true if custom NBT data is present
     */
    boolean hasCustomNbtData();

    /**
     * Clears the custom NBT and makes the item empty. The compound is not removed. So all items
     * that are cloned from it will have it NBT too
     */
    void clearCustomNBT();

    /**
     * Modify the Default Meta-Tag of this item. This allows to access additional functions of newer
     * CraftItemMeta. So its possible to access fields introduced with newer Minecraft versions.
     *
     * <pre>
     *     NBTItem nbti = new NBTItem(tagged_item);
     *     nbti.modifyMeta((nbt,meta)->{
     *         meta.setHideTooltip(true);
     *     });
     * </pre>
     * @param consumer The modify method to modify the meta.
     */
    void modifyMeta(BiConsumer<ReadableNBT, ItemMeta> consumer);

    /**
     * Modify the Meta-Tag of this item. This allows to access additional functions of newer
     * CraftItemMeta. So its possible to access fields introduced with newer Minecraft versions.
     *
     * @param metaclass The class of the ItemMeta, like ItemMeta.class
     * @param consumer The modify method to modify the meta.
     */
    <T extends ItemMeta> void modifyMeta(Class<T> metaclass, BiConsumer<ReadableNBT, T> consumer);

}
