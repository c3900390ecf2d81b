// Stand-in for the Paper API (not the real Paper): a recipe and the item it makes.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
