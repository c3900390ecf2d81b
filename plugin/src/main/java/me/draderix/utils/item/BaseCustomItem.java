package me.draderix.utils.item;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Fluent item builder whose setters return the instance so calls chain. CustomItem picks the
 * concrete subclass for the running server version.
 */
public abstract class BaseCustomItem {
    /* Required methods */

    public abstract BaseCustomItem setItemMeta(ItemMeta meta);

    public abstract BaseCustomItem setDisplayName(String displayName);

    public abstract BaseCustomItem setLore(List<String> lore);

    public abstract BaseCustomItem setLore(String... lore);

    public abstract BaseCustomItem setGlowing(boolean isGlowing);

    /* Persistent data */

    public abstract BaseCustomItem setNamespaceKey(NamespacedKey namespacedKey,
                                                   PersistentDataType persistentDataType, Object value);

    /**
     * All query helpers below read through this method and see whatever container it returns.
     */
    public abstract PersistentDataContainer getPersistentDataContainer();


    /**
     * Checks if the persistent data container has a value for the given NamespacedKey with the specified PersistentDataType.
     *
     * @param namespacedKey The NamespacedKey to check for.
     * @param nbtType The PersistentDataType to check for.
     * @return true if the container has a value for the NamespacedKey and PersistentDataType, false otherwise.
     */
    public boolean hasNamespacedKey(NamespacedKey namespacedKey, PersistentDataType nbtType) {
        // True only when the value stored under the key matches this type; a value stored under
        // another type gives false.
        return getPersistentDataContainer().has(namespacedKey, nbtType);
    }

    /**
     * Checks if the persistent data container has a value for the given NamespacedKey.
     *
     * @param namespacedKey The NamespacedKey to check for.
     * @return true if the container has a value for the NamespacedKey, false otherwise.
     */
    public boolean hasNamespacedKey(NamespacedKey namespacedKey) {
        // Matches a value stored under any type.
        return getPersistentDataContainer().has(namespacedKey);
    }

    /**
     * Retrieves the value associated with the given NamespacedKey and PersistentDataType from the persistent data container.
     *
     * @param namespacedKey The NamespacedKey to retrieve the value for.
     * @param nbtType The PersistentDataType to retrieve.
     * @return The value associated with the NamespacedKey and PersistentDataType, or null if not found.
     */
    public Object getPersistentDataValue(NamespacedKey namespacedKey, PersistentDataType nbtType) {
        // Returns null when the key is absent. If the key holds a value the given type cannot
        // read, Bukkit throws IllegalArgumentException. Callers must cast the returned Object
        // themselves.
        return getPersistentDataContainer().get(namespacedKey, nbtType);
    }

    /**
     * Removes the persistent data value associated with the given NamespacedKey from the persistent data container.
     *
     * @param namespacedKey The NamespacedKey to remove the value for.
     * @return This BaseCustomItem instance after removing the persistent data value.
     */
    public abstract BaseCustomItem removePersistentDataValue(NamespacedKey namespacedKey);

    /* Enchantment, item flags and others */

    public abstract BaseCustomItem addEnchantment(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    public abstract BaseCustomItem removeEnchantment(Enchantment enchantment);

    public abstract BaseCustomItem addItemFlag(ItemFlag itemFlag);

    public abstract BaseCustomItem removeItemFlag(ItemFlag itemFlag);

    public abstract BaseCustomItem removeItemFlags(ItemFlag... itemFlags);

    public abstract BaseCustomItem addItemFlags(ItemFlag... itemFlags);

    /**
     * Sets the custom model ID for the item.
     *
     * @param customModelId The custom model ID to set.
     * @return This BaseCustomItem object with the custom model ID set.
     */
    public abstract BaseCustomItem setCustomModelId(int customModelId);

    /**
     * Sets the amount of the item.
     *
     * @param amount the requested amount
     * @return This BaseCustomItem object with the amount set.
     */
    public abstract BaseCustomItem setAmount(int amount);

    /* Getters */

    public abstract ItemStack getStack();

    public abstract ItemMeta getMeta();

    public abstract int getAmount();

    public abstract Material getMaterial();
}
