/*
 * Declares one GUI page backed by a Bukkit Inventory, with a settable size and title.
 */
package pl.draderix.backpackplus.interfaces;

import org.bukkit.inventory.Inventory;

public interface IPage {

    Inventory getInventory();

    void setSize(int size);
    int getSize();

    void setTitle(String title);
    String getTitle();

}
