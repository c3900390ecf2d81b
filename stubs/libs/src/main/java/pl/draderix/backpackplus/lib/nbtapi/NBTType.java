// Replacement for the relocated Item-NBT-API (not served): the bare tag-type enum its interfaces name.
package pl.draderix.backpackplus.lib.nbtapi;

public enum NBTType {
    NBTTagEnd, NBTTagByte, NBTTagShort, NBTTagInt, NBTTagLong, NBTTagFloat, NBTTagDouble,
    NBTTagByteArray, NBTTagString, NBTTagList, NBTTagCompound, NBTTagIntArray, NBTTagLongArray
}
