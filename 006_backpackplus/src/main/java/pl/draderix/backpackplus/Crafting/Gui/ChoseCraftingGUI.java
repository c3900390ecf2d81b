/*
 * Builds a single 27-slot menu showing the basic, golden and diamond backpacks in the middle row,
 * with every other slot filled by a black glass pane. Constructing it records the shared instance
 * that BackpackCommand opens.
 */
package pl.draderix.backpackplus.Crafting.Gui;

import java.util.List;

import org.bukkit.Material;

import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.Backpacks;
import pl.draderix.backpackplus.Utils.InventoryItems;
import pl.draderix.backpackplus.interfaces.IGui;
import pl.draderix.backpackplus.interfaces.IPage;

public class ChoseCraftingGUI implements IGui {
    private static ChoseCraftingGUI instance;
    private Page firstPage;
    public ChoseCraftingGUI(){
        instance = this;
        firstPage = new Page(Settings.CHOSE_CRAFTING_GUI, 27);
        // Set style
        firstPage.getInventory().setItem(10, Backpacks.backpackTierBasic());
        firstPage.getInventory().setItem(13, Backpacks.backpackTierGolden());
        firstPage.getInventory().setItem(16, Backpacks.backpackTierDiamond());
        // Filling runs after the three backpacks are placed, so the null check keeps them from
        // being overwritten; size 27 means slots 0 to 26.
        for(int i = 0 ; i < firstPage.getSize() ; i++){
            if(firstPage.getInventory().getItem(i) == null){
                firstPage.getInventory().setItem(i, InventoryItems.blankItem(Material.BLACK_STAINED_GLASS_PANE));
            }
        }
    }

    @Override
    public IPage getFirstPage() {
        return firstPage;
    }

    /**
     * Only the first page exists; list and indexed lookups return null.
     */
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

    public static ChoseCraftingGUI getInstance() {
        return instance;
    }

}
