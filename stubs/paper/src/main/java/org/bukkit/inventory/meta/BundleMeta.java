// Stand-in for the Paper API (not the real Paper): the meta of a bundle and the items in it.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public interface BundleMeta extends ItemMeta {
    boolean hasItems();

    List<ItemStack> getItems();

    void setItems(List<ItemStack> items);

    @Override
    BundleMeta clone();
}
