/*
 * Pairs the GUI used for a recipe edit with the item whose recipe is being edited.
 * CraftingManager's craftingEditor map holds at most one such session per UUID, and the setters
 * replace either part in place.
 */
package pl.draderix.backpackplus.Crafting;

import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.interfaces.IGui;

public class EditingCrafting {
    //This class contains inventory in which we're editing crafting and ItemStack which we edited.
    private IGui inventory;
    private ItemStack editedCrafting;


    public EditingCrafting(IGui inventory, ItemStack editedCrafting) {
        this.inventory = inventory;
        this.editedCrafting = editedCrafting;
    }

    public IGui getInventory() {
        return inventory;
    }

    public void setInventory(IGui inventory) {
        this.inventory = inventory;
    }

    public ItemStack getEditedCrafting() {
        return editedCrafting;
    }

    public void setEditedCrafting(ItemStack editedCrafting) {
        this.editedCrafting = editedCrafting;
    }
}
