package pl.draderix.backpackplus.lib.nbtapi.iface;

import java.util.function.Predicate;

/**
 * A list of compounds. New entries are made only through addCompound, which returns the writable
 * compound that now sits in the list.
 */
public interface ReadWriteNBTCompoundList extends ReadableNBTList<ReadWriteNBT> {
	/**
	 * Adds a new item and returns it
	 * 
	 * @return the new item
	 */
	ReadWriteNBT addCompound();

	/**
	 * Adds a new item and sets its value
	 * 
	 * @param nbt The nbt that should be used as value for the new item
	 * @return the new item
	 * 
	 */
	ReadWriteNBT addCompound(ReadableNBT nbt);

	ReadWriteNBT remove(int i);

	void clear();

	boolean removeIf(Predicate<? super ReadWriteNBT> filter);
}
