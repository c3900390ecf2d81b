/*
 * Holds the outcome of decoding an item. decodeItemStack fills it with either a stack and a null
 * message, or a null stack and an error message.
 */
package me.draderix.utils;

import org.bukkit.inventory.ItemStack;

public final class DecodingResult {
    private final ItemStack itemStack;
    private final String errorMessage;

    public DecodingResult(ItemStack itemStack, String errorMessage) {
        this.itemStack = itemStack;
        this.errorMessage = errorMessage;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
