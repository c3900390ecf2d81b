package pl.draderix.backpackplus.Utils;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builders for inventory filler and button items. Each call returns a new stack.
 */
public class InventoryItems {

    /**
     * Create an ItemStack that will be used as a "place-holder" in inventory
     * @param material material of that ItemStack
     */
    public static ItemStack blankItem(Material material) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        // A single-space name hides the material name, and HIDE_ATTRIBUTES removes the attribute
        // lines from the tooltip.
        meta.setDisplayName(" ");
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Create an ItemStack that will be used as a cancel button in inventory
     * @param material material of that ItemStack
     */
    public static ItemStack CancelItem(Material material) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        // Only the display name and flag are set. No persistent data is attached, so material and
        // name are all that mark this item.
        meta.setDisplayName(Utils.setColour("#b80000&lCancel"));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Create an ItemStack that will be used as a "confirm" button in inventory
     * @param material material of that ItemStack
     */
    public static ItemStack ConfirmItem(Material material) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(Utils.setColour("#008b02&lConfirm"));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        stack.setItemMeta(meta);
        return stack;
    }

}
