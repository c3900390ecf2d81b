// Replacement for the relocated Item-NBT-API (not served): the bare read-write-NBT type its interfaces name.
package pl.draderix.backpackplus.lib.nbtapi.iface;

public interface ReadWriteNBT extends ReadableNBT {
}
