package pl.draderix.backpackplus.lib.nbtapi.iface;

/**
 * Allows to access or change the NBTTagCompound of a specific ItemStack
 * without touching other data of the item
 */
public interface ReadableItemNBT extends ReadableNBT {

    /**
     * Checks if the item has any custom NBT
     *
     * @return boolean
     */
    boolean hasNBTData();
}
