package me.draderix.api.backpackplus;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds either a plain material with a count or a cloned custom stack. The amount may go above one
 * stack's maximum; it is capped only when converted back to a stack.
 */
public class BackpackItem {
    private final Material material;
    private int amount;
    @Nullable
    private final ItemStack itemStack; // itemStack nullable if material is used instead
    private final boolean isCustomStack; // Indicates if the item is a custom ItemStack

    // Constructor to initialize BackpackItem with a material and amount
    public BackpackItem(@NotNull Material material, int amount) {
        if (amount < 0) throw new IllegalArgumentException("Amount cannot be negative");
        this.material = material;
        this.amount = amount;
        this.itemStack = null; // No custom ItemStack
        this.isCustomStack = false;
    }

    // Constructor to initialize BackpackItem with a custom ItemStack
    public BackpackItem(@NotNull ItemStack itemStack) {
        if (itemStack == null) throw new IllegalArgumentException("ItemStack cannot be null");
        this.itemStack = itemStack.clone(); // Cloning to avoid mutating the original ItemStack
        this.material = itemStack.getType(); // When ItemStack is provided => material derives from it
        this.amount = itemStack.getAmount(); // Storing amount from ItemStack
        this.isCustomStack = true; // Mark this item as a custom ItemStack
    }

    // Increase the quantity of this item
    public void increaseAmount(int value) {
        if (value < 0) throw new IllegalArgumentException("Value cannot be negative");
        this.amount += value;
    }

    // Decrease the quantity of this item
    public void decreaseAmount(int value) {
        if (value < 0) throw new IllegalArgumentException("Value cannot be negative");
        // Checked before subtracting, so a failing call leaves the amount unchanged: with 5
        // stored, decreasing by 7 throws and 5 remains.
        if (this.amount - value < 0) throw new IllegalStateException("Resulting amount cannot be negative");
        this.amount -= value;
    }

    // Convert this BackpackItem back to a Bukkit ItemStack
    @NotNull
    public ItemStack toItemStack() {
        if (isCustomStack && itemStack != null) {
            ItemStack result = itemStack.clone();
            // The returned stack is clamped to one stack, while this object keeps its full count:
            // 100 stored with a maximum of 64 returns 64 and still holds 100.
            result.setAmount(Math.min(amount, result.getMaxStackSize()));
            return result;
        } else {
            return new ItemStack(material, Math.min(amount, material.getMaxStackSize()));
        }
    }

    // Check if this BackpackItem is similar to another BackpackItem
    public boolean isSimilar(@NotNull BackpackItem other) {
        // A custom stack never matches a plain material item, even when both have the same
        // material.
        if (this.isCustomStack != other.isCustomStack) return false;
        if (this.isCustomStack) {
            // Bukkit's isSimilar compares type and meta but not stack size, so differing amounts
            // still match.
            return this.itemStack != null && other.itemStack != null
                    && this.itemStack.isSimilar(other.itemStack); // Direct comparison of ItemStacks
        } else {
            return this.material == other.material; // Direct comparison of materials
        }
    }

    // Getters
    public Material getMaterial() {
        return material;
    }

    public int getAmount() {
        return amount;
    }

    @Nullable
    public ItemStack getItemStack() {
        // Returns the stored clone itself, so changes to it also change this item.
        return itemStack;
    }

    public boolean isCustomStack() {
        return isCustomStack;
    }

    // Setter for amount
    public void setAmount(int amount) {
        this.amount = amount;
    }
}
