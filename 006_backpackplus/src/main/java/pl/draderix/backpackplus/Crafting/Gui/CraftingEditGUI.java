/*
 * Builds a 27-slot recipe editor titled with the edited item's display name, with cancel and
 * confirm buttons at the ends of the middle row and black panes everywhere else except a
 * three-by-three block left open. It keeps no shared instance, so each edit gets its own
 * inventory.
 */
package pl.draderix.backpackplus.Crafting.Gui;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.InventoryItems;
import pl.draderix.backpackplus.interfaces.IGui;
import pl.draderix.backpackplus.interfaces.IPage;

public class CraftingEditGUI implements IGui {
    private Page firstPage;

    public CraftingEditGUI(ItemStack editedItemCrafting) {
        String name = Settings.CRAFTING_EDIT_GUI;
        // Every occurrence of %crafting% in the configured title is replaced.
        name = name.replace("%crafting%", editedItemCrafting.getItemMeta().getDisplayName());
        firstPage = new Page(name, 27);
        firstPage.getInventory().setItem(10, InventoryItems.CancelItem(Material.RED_STAINED_GLASS_PANE));
        firstPage.getInventory().setItem(16, InventoryItems.ConfirmItem(Material.GREEN_STAINED_GLASS_PANE));
        for(int i = 0 ; i < firstPage.getSize() ; i++){
            // These nine indices are columns 3 to 5 of each row, forming the empty 3x3 grid that
            // mirrors the recipe shape.
            if(i == 3 || i == 4 || i == 5 || i == 12 || i == 13 || i == 14 || i == 21 || i == 22 || i == 23) continue;
            if(firstPage.getInventory().getItem(i) == null){
                firstPage.getInventory().setItem(i, InventoryItems.blankItem(Material.BLACK_STAINED_GLASS_PANE));
            }
        }
    }

    @Override
    public IPage getFirstPage() {
        return firstPage;
    }

    @Override
    public List<IPage> getPages() {
        return null;
    }

    @Override
    public IPage getPage(int index) {
        return null;
    }

    @Override
    public void setPage(IPage page, int index) {

    }
}
