/*
 * Extends ShapedRecipe without adding behaviour; the constructor only forwards the key and result.
 */
package pl.draderix.backpackplus.Crafting;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;

public class C_ShapedRecipe extends ShapedRecipe {
    public C_ShapedRecipe(NamespacedKey key, ItemStack result) {
        super(key, result);
    }
}
