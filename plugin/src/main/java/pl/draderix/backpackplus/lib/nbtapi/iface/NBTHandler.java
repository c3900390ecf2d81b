/*
 * Stores values of type T under an NBT key and reads them back; fuzzyMatch rejects every value
 * unless an implementation overrides it.
 */
package pl.draderix.backpackplus.lib.nbtapi.iface;

import javax.annotation.Nonnull;

public interface NBTHandler<T> {

	void set(@Nonnull ReadWriteNBT nbt, @Nonnull String key, @Nonnull T val);

	T get(@Nonnull ReadableNBT nbt, @Nonnull String key);

	default boolean fuzzyMatch(Object val) {
		return false;
	}

}
