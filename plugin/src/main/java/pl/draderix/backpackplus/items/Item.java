/*
 * Wraps one backpack item definition in one of four forms (a bare Material, a customised
 * ItemStack, an NBT rule, or an encoded string that could not be read) and records the form in
 * type. Each constructor fills one backing field and sets type. The getters switch on type, so
 * asking for a form the Item does not hold yields null. toString gives one text per form: the
 * material name, Base64 for customised stacks, the nbt: string for NBT rules, and an empty string
 * otherwise.
 */
package pl.draderix.backpackplus.items;

import java.io.IOException;
import java.util.Objects;

import me.draderix.api.ItemUtil;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

public class Item {
    private Material material;
    private ItemStack item;
    private ItemType type;
    private NBTItem nbtItem;

    public enum ItemType {
        MATERIAL, STACK, NBT, UNKNOWN
    }

    public Item(Material material) {
        this.material = Objects.requireNonNull(material, "Material cannot be null");
        this.type = ItemType.MATERIAL;
    }

    /**
     * Stacks with no customisation collapse to the MATERIAL form, so a plain stone stack keeps
     * only Material.STONE and its amount is dropped. Customised stacks are cloned, so later
     * changes to the caller's stack do not reach this Item.
     */
    public Item(ItemStack item) {
        Objects.requireNonNull(item, "ItemStack cannot be null");
        if (!isCustomItem(item)) {
            this.material = item.getType();
            this.type = ItemType.MATERIAL;
        } else {
            this.item = item.clone();
            this.type =  ItemType.STACK;
        }
    }

    /**
     * A null result or an IOException from decoding both leave the Item UNKNOWN with every backing
     * field null. getObjectOfItem, getMaterial, getItem and encodeItem then return null, and
     * toString returns an empty string.
     */
    public Item(String encodedString) {
        try {
            this.item = ItemUtil.itemFromBase64(encodedString);
            this.type = this.item != null ? ItemType.STACK : ItemType.UNKNOWN;
        } catch (IOException e) {
            this.type = ItemType.UNKNOWN;
        }
    }

    public Item(NBTItem nbtItem) {
        this.nbtItem = Objects.requireNonNull(nbtItem, "NBTItem cannot be null");
        this.type = ItemType.NBT;
    }

    @Nullable
    public Object getObjectOfItem() {
        return switch (this.type) {
            case MATERIAL -> this.material;
            case STACK -> this.item;
            default -> null;
        };
    }

    @Nullable
    public Material getMaterial() {
        return switch (this.type) {
            case MATERIAL -> this.material;
            case STACK -> this.item != null ? this.item.getType() : null;
            default -> null;
        };
    }

    @Nullable
    public ItemStack getItem() {
        return this.type == ItemType.STACK ? this.item : null;
    }

    /**
     * A stack counts as custom when its meta has lore, enchantments, attribute modifiers, custom
     * model data, a display name or any item flag. A null stack or one without meta is plain. For
     * example, a renamed diamond sword is custom and a bare one is not.
     */
    public static boolean isCustomItem(@Nullable ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;

        ItemMeta meta = item.getItemMeta();
        return  meta.hasLore() ||
                meta.hasEnchants() ||
                meta.hasAttributeModifiers() ||
                meta.hasCustomModelData() ||
                meta.hasDisplayName() ||
                !meta.getItemFlags().isEmpty();
    }

    public boolean isNBTItem() {
        return this.nbtItem != null;
    }

    @Nullable
    public String encodeItem() {
        return this.type == ItemType.STACK && this.item != null
                ? ItemUtil.itemToBase64(this.item) : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Item other)) return false;

        if (obj instanceof ItemStack stack) {
            if (isCustomItem(stack)) {
                return this.item != null && this.item.isSimilar(stack);
            }
            return this.getMaterial() == stack.getType();
        }
        if (obj instanceof Material mat) {
            return this.getMaterial() == mat;
        }
        return false;
    }

    @Override
    public String toString() {
        return switch (this.type) {
            case MATERIAL -> this.material.name();
            case STACK -> isCustomItem(this.item) ?
                    ItemUtil.itemToBase64(this.item) : this.item.getType().name();
            case NBT -> this.nbtItem.toString();
            default -> "";
        };
    }
}
