// Stand-in for the Paper API (not the real Paper): the view of an anvil, with the text the player typed.
package org.bukkit.inventory.view;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {
    @Override
    AnvilInventory getTopInventory();

    String getRenameText();
}
