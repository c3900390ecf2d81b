// Stand-in for the Paper API (not the real Paper): the data of an item besides its type and amount.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable, ConfigurationSerializable {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    /** The display name as a legacy § string; "" when there is none. */
    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    /** The lore as legacy § strings; null when there is none. */
    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    boolean hasEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    boolean hasAttributeModifiers();

    void setEnchantmentGlintOverride(Boolean override);

    boolean hasMaxStackSize();

    int getMaxStackSize();

    void setMaxStackSize(Integer max);

    void setHideTooltip(boolean hideTooltip);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
