/*
 * Builds a single 27-slot screen for editing one item's recipe. The title comes from a settings
 * template with %crafting% replaced by the item's display name. Cancel and confirm buttons sit at
 * slots 10 and 16, and black panes fill every other slot except a 3x3 grid left empty for
 * ingredients. Only the first page is reachable here.
 */
package pl.draderix.backpackplus.Crafting.Gui;

import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.InventoryItems;
import pl.draderix.backpackplus.interfaces.IGui;
import pl.draderix.backpackplus.interfaces.IPage;

public class CraftingEditGUI implements IGui {

    private final Page firstPage;

    public CraftingEditGUI(ItemStack editedItemCrafting){
        String name = Settings.CRAFTING_EDIT_GUI;
        // requireNonNull throws NullPointerException when the item has no meta, so an item without
        // meta cannot open this screen.
        name= name.replace("%crafting%", Objects.requireNonNull(editedItemCrafting.getItemMeta()).getDisplayName());
        firstPage = new Page(name, 27);
        firstPage.getInventory().setItem(10, InventoryItems.CancelItem(Material.RED_STAINED_GLASS_PANE));
        firstPage.getInventory().setItem(16, InventoryItems.ConfirmItem(Material.GREEN_STAINED_GLASS_PANE));
        // In rows of nine, the skipped slots are columns 3–5 of all three rows, which is the
        // centred grid. The buttons sit at columns 1 and 7 of the middle row.
        for(int i = 0; i < firstPage.getSize(); i++){
            // leave the 3x3 crafting grid empty
            if(i == 3
                    || i == 4
                    || i == 5
                    || i == 12
                    || i == 13
                    || i == 14
                    || i == 21
                    || i == 22
                    || i == 23) continue;
            // The null check keeps the two buttons placed above from being covered by panes.
            if(firstPage.getInventory().getItem(i) == null)
                firstPage.getInventory().setItem(i, InventoryItems.blankItem(Material.BLACK_STAINED_GLASS_PANE));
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
