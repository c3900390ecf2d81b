// Stand-in for the Paper API (not the real Paper): a world; the stand-in has one, where dropped items lie.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);
}
