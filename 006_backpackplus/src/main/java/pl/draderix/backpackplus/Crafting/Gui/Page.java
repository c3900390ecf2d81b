/*
 * Wraps a holderless Bukkit inventory with its uncoloured title and size. Either setter builds a
 * new empty inventory, since a created inventory keeps its size and title, so items placed earlier
 * are lost.
 */
package pl.draderix.backpackplus.Crafting.Gui;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;

import pl.draderix.backpackplus.Utils.Utils;
import pl.draderix.backpackplus.interfaces.IPage;

public class Page implements IPage {
    private Inventory mainInventory;
    private String title;
    private int size;

    public Page(String title, int size){
        this.title = title;
        this.size = size;

        // The stored title stays raw and is coloured only when the inventory is created, so
        // getTitle returns uncoloured text.
        this.mainInventory = Bukkit.createInventory(null, size, Utils.setColour(title));
    }
    @Override
    public Inventory getInventory() {
        return this.mainInventory;
    }

    @Override
    public void setSize(int size) {
      this.size = size;
      this.mainInventory = Bukkit.createInventory(null, size, Utils.setColour(this.title));
    }

    @Override
    public int getSize() {
        return this.size;
    }

    @Override
    public void setTitle(String title) {
         this.title = title;
         this.mainInventory = Bukkit.createInventory(null, this.size, Utils.setColour(title));
    }

    @Override
    public String getTitle() {
        return this.title;
    }
}
