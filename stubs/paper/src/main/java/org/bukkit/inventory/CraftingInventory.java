// Stand-in for the Paper API (not the real Paper): a crafting grid with its result slot.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack getResult();

    void setResult(ItemStack newResult);

    ItemStack[] getMatrix();

    void setMatrix(ItemStack[] contents);

    Recipe getRecipe();
}
