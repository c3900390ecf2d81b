// Stand-in for the Paper API (not the real Paper): an object identified by a NamespacedKey.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
