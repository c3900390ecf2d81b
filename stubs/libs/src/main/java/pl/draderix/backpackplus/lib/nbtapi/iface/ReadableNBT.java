// Replacement for the relocated Item-NBT-API (not served): the bare readable-NBT type its interfaces name.
package pl.draderix.backpackplus.lib.nbtapi.iface;

public interface ReadableNBT {
}
