// Stand-in for the Paper API (not the real Paper): the enchantments the plug-in names.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Enchantment implements Keyed {
    private static final Map<String, Enchantment> BY_LEGACY_NAME = new LinkedHashMap<>();
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", "DURABILITY");

    private final NamespacedKey key;

    private Enchantment(String key, String legacyName) {
        this.key = NamespacedKey.minecraft(key);
        BY_LEGACY_NAME.put(legacyName, this);
    }

    @Override
    public NamespacedKey getKey() {
        return this.key;
    }

    /** By the old Bukkit name (e.g. DURABILITY); null when unknown. */
    @Deprecated
    public static Enchantment getByName(String name) {
        return name == null ? null : BY_LEGACY_NAME.get(name);
    }

    /** By key, e.g. minecraft:unbreaking; null when unknown. */
    public static Enchantment getByKey(NamespacedKey key) {
        return BY_LEGACY_NAME.values().stream().filter(e -> e.key.equals(key)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
