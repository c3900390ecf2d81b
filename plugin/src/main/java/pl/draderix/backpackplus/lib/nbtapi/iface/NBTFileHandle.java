package pl.draderix.backpackplus.lib.nbtapi.iface;

import java.io.File;
import java.io.IOException;

/**
 * Stores NBT data at a file
 */
public interface NBTFileHandle extends ReadWriteNBT {
	/**
	 * Writes the current compound to the file from getFile(); any write failure comes back as an
	 * IOException.
	 */
	void save() throws IOException;

	File getFile();
}
