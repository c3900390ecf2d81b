/*
 * Builds backpack item stacks and holds the two persistent-data keys that mark them. The
 * constructor assigns the static instance and both keys, so it has to run before stacks are
 * created or getInstance is used. Every stack built here gets backpackused set to 0 and
 * backpacktier set to its tier. Skull tiers are made from a texture through SkullAPI, the others
 * from a material with custom model data. The public string overloads turn the display text into a
 * Component and reuse the same two builders.
 */
package pl.draderix.backpackplus.items;

import java.util.HashMap;
import java.util.Map;

import me.draderix.api.skull.SkullAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.StringParser;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.settings.BackpackSettingsData;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Text;

public class BackpacksItems
{
    /**
     * Holds the tier number written onto every stack this class creates.
     */
    public static NamespacedKey backpackTierKey;

    /**
     * Set to 0 on every newly created stack.
     */
    public static NamespacedKey backpackUsed;

    private static BackpacksItems instance;

    /**
     * Static fields stay null until this runs; each construction replaces the instance and both
     * keys.
     */
    public BackpacksItems()
    {
        instance = this;

        backpackTierKey = new NamespacedKey(BackpackPlus.getInstance(), "backpacktier");
        backpackUsed = new NamespacedKey(BackpackPlus.getInstance(), "backpackused");
    }

    /**
     * The tier's unused item, named as BackpackManager.setBackpackUsedKeys names it for a backpack
     * without an owner. Skull tiers use the texture, others the material or BROWN_DYE.
     */
    public ItemStack createBackpackItemStack(BackpackSettings backpackSettings)
    {
        BackpackSettingsData data = backpackSettings.getData();
        Map<String, Object> variables = new HashMap<>();
        // The parser gets only the has_owner variable, set to false, and the backpack_owner tag
        // resolves to the configured default owner name.
        variables.put("has_owner", false);
        Component displayName = Text.toComponent(StringParser.parseString(data.getDisplayName(), variables), TagResolver.resolver(
                "backpack_owner", Tag.inserting(Text.toComponent(Settings.BACKPACK_PLACEHOLDER_OWNER_NAME_DEFAULT))));

        if (data.isSkull())
        {
            return skullBackpack(displayName, data.getTier(), data.getSkullTexture());
        }
        return materialBackpack(displayName, data.getTier(), data.getCustomModelId(), data.getBackpackMaterial() == null ? Material.BROWN_DYE : data.getBackpackMaterial());
    }

    /**
     * Both string overloads parse the name with Text.toComponent, then delegate to the private
     * builders.
     */
    public ItemStack backpackItemStack(String displayName, int backpackTier, int customModelId, Material backpackMaterial)
    {
        return materialBackpack(Text.toComponent(displayName), backpackTier, customModelId, backpackMaterial);
    }

    public ItemStack backpackItemStack(String displayName, int backpackTier, String skullHash)
    {
        return skullBackpack(Text.toComponent(displayName), backpackTier, skullHash);
    }

    private ItemStack skullBackpack(Component displayName, int backpackTier, String skullHash)
    {
        ItemStack skullStack = SkullAPI.fromTexture(skullHash);
        SkullMeta skullMeta = (SkullMeta) skullStack.getItemMeta();

        // The skull path returns null when there is no meta, while the material path returns the
        // bare stack, so callers of the skull variants must handle null.
        if (skullMeta == null)
        {
            return null;
        }

        skullMeta.displayName(displayName);

        PersistentDataContainer persistentDataContainer = skullMeta.getPersistentDataContainer();

        // Writes the same two entries as the material path, so both kinds of backpack carry
        // identical markers.
        persistentDataContainer.set(backpackUsed, PersistentDataType.INTEGER, 0);
        persistentDataContainer.set(backpackTierKey, PersistentDataType.INTEGER, backpackTier);

        skullStack.setItemMeta(skullMeta);

        return skullStack;
    }

    private ItemStack materialBackpack(Component displayName, int backpackTier, int customModelId, Material backpackMaterial)
    {
        ItemStack stack = new ItemStack(backpackMaterial);
        ItemMeta meta = stack.getItemMeta();

        // With no meta the stack is still returned, but without name, model or tags.
        if (meta != null)
        {
            meta.displayName(displayName);
            // Custom model data is always set, including a value of 0.
            meta.setCustomModelData(customModelId);

            PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
            persistentDataContainer.set(backpackUsed, PersistentDataType.INTEGER, 0);
            persistentDataContainer.set(backpackTierKey, PersistentDataType.INTEGER, backpackTier);
            stack.setItemMeta(meta);
        }

        return stack;
    }

    public static BackpacksItems getInstance()
    {
        return instance;
    }
}
