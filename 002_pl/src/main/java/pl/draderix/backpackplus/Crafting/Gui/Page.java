/*
 * Wraps a Bukkit inventory that has no holder and whose title has been passed through
 * Utils.setColour. Title and size are stored so that either one can be changed, which rebuilds the
 * inventory with the other value unchanged.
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
        mainInventory = Bukkit.createInventory(null, size, Utils.setColour(title));
    }

    @Override
    public Inventory getInventory() {
        return mainInventory;
    }

    @Override
    public void setSize(int size) {
        // Creating a new inventory drops every item in the old one. Any caller still holding the
        // previous Inventory keeps a separate object.
        this.size = size;
        mainInventory = Bukkit.createInventory(null, size, Utils.setColour(title));
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        // Like setSize, this replaces the inventory with an empty one, so items must be placed
        // again afterwards.
        mainInventory = Bukkit.createInventory(null, size, Utils.setColour(title));
    }

    @Override
    public String getTitle() {
        return title;
    }
}
