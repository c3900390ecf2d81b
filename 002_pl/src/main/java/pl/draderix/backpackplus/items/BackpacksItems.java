package pl.draderix.backpackplus.items;

import me.draderix.utils.SkullCreator;
import me.draderix.utils.Utils;
import me.draderix.utils.item.CustomItem;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import pl.draderix.backpackplus.BackpackPlus;

/**
 * Builds backpack item stacks and tags each one in its persistent data container with a tier and a
 * used flag.
 */
public class BackpacksItems
{
    public static NamespacedKey backpackTierKey;

    public static NamespacedKey backpackUsed;

    private static BackpacksItems instance;

    /**
     * The keys are static but only assigned here, so this must run before any stack is built or
     * read by key; until then both keys are null.
     */
    public BackpacksItems()
    {
        instance = this;

        backpackTierKey = new NamespacedKey(BackpackPlus.getInstance(), "backpackTier");
        backpackUsed = new NamespacedKey(BackpackPlus.getInstance(), "backpackUsed");
    }

    public ItemStack backpackItemStack(String displayName, int backpackTier, int customModelId, Material backpackMaterial)
    {
        return materialBackpack(displayName, backpackTier, customModelId, backpackMaterial);
    }

    public ItemStack backpackItemStack(String displayName, int backpackTier, String skullHash)
    {
        return skullBackpack(displayName, backpackTier, skullHash);
    }

    private ItemStack skullBackpack(String displayName, int backpackTier, String skullHash)
    {
        ItemStack skullStack = SkullCreator.itemFromBase64(skullHash);
        SkullMeta skullMeta = (SkullMeta) skullStack.getItemMeta();

        // Callers get null when the skull stack has no meta, so the returned stack must be
        // null-checked.
        if (skullMeta == null)
        {
            return null;
        }

        skullMeta.setDisplayName(Utils.setColour(displayName));

        PersistentDataContainer persistentDataContainer = skullMeta.getPersistentDataContainer();

        // Every newly built stack starts with the used flag at 0 and carries the given tier.
        persistentDataContainer.set(backpackUsed, PersistentDataType.INTEGER, 0);
        persistentDataContainer.set(backpackTierKey, PersistentDataType.INTEGER, backpackTier);

        // getItemMeta hands back a copy, so the tags only reach the stack once the meta is set
        // back.
        skullStack.setItemMeta(skullMeta);

        return skullStack;
    }

    private ItemStack materialBackpack(String displayName, int backpackTier, int customModelId, Material backpackMaterial)
    {
        CustomItem customItem = new CustomItem(backpackMaterial, displayName);
        customItem.setCustomModelId(customModelId);

        PersistentDataContainer persistentDataContainer = customItem.getPersistentDataContainer();

        // With no container the stack is still returned, but without tier or used tags.
        if (persistentDataContainer != null)
        {
            persistentDataContainer.set(backpackUsed, PersistentDataType.INTEGER, 0);
            persistentDataContainer.set(backpackTierKey, PersistentDataType.INTEGER, backpackTier);
        }

        customItem.updateMeta();

        return customItem.getStack();
    }

    public static BackpacksItems getInstance()
    {
        return instance;
    }
}
