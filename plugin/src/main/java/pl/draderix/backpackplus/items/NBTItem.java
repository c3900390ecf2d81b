/*
 * Holds a matching rule written as nbt:plugin:namespace=type. The plugin name and namespace are
 * resolved into a NamespacedKey when the rule is built. isSameType then compares type with the
 * string a stack stores under that key, or with the MMOItems type when the plugin is MMOItems.
 * toItemStack turns the rule into a paper token that carries its own nbt: text under NBT_ITEM_KEY.
 * isNBTItem and getNBTString read that text back, so the rule can be rebuilt with parseNBTItem.
 */
package pl.draderix.backpackplus.items;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import net.Indyuce.mmoitems.MMOItems;
import net.Indyuce.mmoitems.api.Type;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.utils.Text;

public class NBTItem {
    private final String pluginName;
    private final String namespace;
    private final String type;
    private final NamespacedKey namespacedKey;

    /**
     * Marks the paper tokens made by toItemStack. It is created when the class is first loaded,
     * using the plugin instance BackpackPlus.getInstance returns at that moment.
     */
    public static final NamespacedKey NBT_ITEM_KEY =
            new NamespacedKey(BackpackPlus.getInstance(), "nbt_item_key");

    /**
     * createNamespacedKey reads pluginName and namespace, so it must run after both are assigned.
     * It throws when the named plugin is not loaded, so no NBTItem can be built for an absent
     * plugin.
     */
    public NBTItem(String pluginName, String namespace, String type) {
        this.pluginName  = Objects.requireNonNull(pluginName, "pluginName cannot be null");
        this.namespace = Objects.requireNonNull(namespace, "namespace cannot be null");
        this.type = Objects.requireNonNull(type, "type cannot be null");
        this.namespacedKey = createNamespacedKey();
    }

    /**
     * The first four characters are dropped without checking that they read nbt:, so callers must
     * pass the prefixed form. The rest is split on ':' or '=' into at most three parts. For
     * example, nbt:MyPlugin:item_id=sword gives MyPlugin, item_id and sword. With the limit of
     * three, a:b=c=d keeps c=d as the type.
     */
    public static NBTItem parseNBTItem(String namespaceString) {
        String nbtData = namespaceString.substring("nbt:".length());
        String[] parts = nbtData.split("[:=]", 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid NBT format. Expected: nbt:plugin:namespace=type");
        }
        return new NBTItem(parts[0], parts[1], parts[2]);
    }

    private NamespacedKey createNamespacedKey() {
        Plugin plugin = Bukkit.getServer().getPluginManager().getPlugin(this.pluginName);
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin '" + this.pluginName + "' is not loaded");
        }

        try {
            return new NamespacedKey(plugin, this.namespace);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Failed to create NamespacedKey for plugin '" +
                    this.pluginName + "' with namespace '" + this.namespace + "'", e);
        }
    }

    @Nullable
    private PersistentDataContainer getPersistentDataContainer(@Nullable ItemStack stack) {
        if (stack == null) return null;
        ItemMeta meta = stack.getItemMeta();
        return meta != null ? meta.getPersistentDataContainer() : null;
    }

    public boolean hasNamespace(ItemStack stack) {
        if (this.namespacedKey == null) return false;

        PersistentDataContainer dataContainer = getPersistentDataContainer(stack);

        return dataContainer != null && dataContainer.has(this.namespacedKey);
    }

    /**
     * Returns null when the stack has no meta or no entry under the key. If the entry is not a
     * string, the exception from the container is logged at INFO and null is returned.
     */
    @Nullable
    private String getNamespaceValue(@Nullable ItemStack stack) {
        if (stack == null || this.namespacedKey == null) return null;

        PersistentDataContainer dataContainer = getPersistentDataContainer(stack);

        if (dataContainer == null || !this.hasNamespace(stack)) return null;

        try {
            return dataContainer.get(this.namespacedKey, PersistentDataType.STRING);
        } catch (IllegalStateException | IllegalArgumentException e) {
            BackpackPlus.getInstance().getLogger().log(Level.INFO,
                    "Failed to get namespace value for key " + namespacedKey +
                    " - data type mismatch", e);
        }
        return null;
    }

    /**
     * For MMOItems the rule's type name is looked up with Type.get and compared by reference with
     * the stack's MMOItems type. Otherwise the stored string is compared ignoring case, so type
     * sword matches a stored SWORD, while a missing value (null) never matches.
     */
    public boolean isSameType(ItemStack stack) {
        if (pluginName.equalsIgnoreCase("MMOItems")) {
            Type itemType = Type.get(this.type);
            if (MMOItems.getType(stack) == itemType) return true;
            return false;
        }
        String namespacedValue = this.getNamespaceValue(stack);
        return this.type.equalsIgnoreCase(namespacedValue);
    }

    @Override
    public String toString() {
        return String.format("nbt:%s:%s=%s", pluginName, namespace, type);
    }

    /**
     * Compares the three strings case-sensitively, unlike isSameType. namespacedKey is left out
     * because it is derived from pluginName and namespace, and hashCode uses the same three
     * fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NBTItem nbtItem = (NBTItem) o;
        return pluginName.equals(nbtItem.pluginName) &&
                namespace.equals(nbtItem.namespace) &&
                type.equals(nbtItem.type);
    }

    /**
     * Builds a single-stack, glinting paper whose lore shows the three parts and whose container
     * stores toString(). That stored text is what getNBTString returns and parseNBTItem accepts.
     * Returns null if the paper has no meta.
     */
    public ItemStack toItemStack() {
        ItemStack nbtItem = new ItemStack(Material.PAPER);
        ItemMeta nbtMeta = nbtItem.getItemMeta();
        if (nbtMeta == null) return null;
        nbtMeta.setDisplayName(Text.setColour("&fCustom NBT Item"));
        List<String> lore = Arrays.asList(
                Text.setColour("&8» &7Plugin Name&8: &f" + pluginName),
                Text.setColour("&8» &7Namespace&8: &f" + namespace),
                Text.setColour("&8» &7Namespace Value: &f" + type));
        nbtMeta.setLore(lore);
        nbtMeta.setMaxStackSize(1);
        nbtMeta.setEnchantmentGlintOverride(true);
        PersistentDataContainer dataContainer = nbtMeta.getPersistentDataContainer();
        dataContainer.set(NBT_ITEM_KEY, PersistentDataType.STRING, this.toString());
        nbtItem.setItemMeta(nbtMeta);
        return nbtItem;
    }

    public static boolean isNBTItem(ItemStack stack) {
        if (stack == null) return false;
        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer dataContainer = meta != null ? meta.getPersistentDataContainer() : null;
        if (dataContainer == null) return false;
        return dataContainer.has(NBT_ITEM_KEY);
    }

    /**
     * isNBTItem has already confirmed the stack and its meta are non-null, so the meta is read
     * without a further check.
     */
    @Nullable
    public static String getNBTString(ItemStack stack) {
        if (!isNBTItem(stack)) return null;

        ItemMeta meta = stack.getItemMeta();

        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();

        return dataContainer.get(NBT_ITEM_KEY, PersistentDataType.STRING);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pluginName, namespace, type);
    }

    public String getPluginName() {
        return this.pluginName;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getType() {
        return this.type;
    }

    public NamespacedKey getNamespacedKey() {
        return this.namespacedKey;
    }
}
