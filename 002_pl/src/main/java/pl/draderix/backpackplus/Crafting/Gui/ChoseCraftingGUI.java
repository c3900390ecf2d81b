/*
 * Builds a paged chest menu that shows the backpack item of every entry in the plugin's backpack
 * config map, with black glass panes in each unused slot. The constructor records the new object
 * as the static instance and calls setItems. setItems creates pages with a size and count taken
 * from Utils helpers, adds navigation buttons to each page, fills pages in the map's iteration
 * order, and finally pads every page. Callers then fetch pages by index.
 */
package pl.draderix.backpackplus.Crafting.Gui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.MainBackpack;
import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.InventoryItems;
import pl.draderix.backpackplus.Utils.Utils;
import pl.draderix.backpackplus.interfaces.IGui;
import pl.draderix.backpackplus.interfaces.IPage;

public class ChoseCraftingGUI implements IGui {

    private final List<Page> pages;
    private static ChoseCraftingGUI instance;

    public ChoseCraftingGUI(){
        // The static field is overwritten by each construction, so getInstance returns the most
        // recently built menu.
        instance = this;
        pages = new ArrayList<>();
        setItems();
    }

    public void setItems() {
        int totalBackpacks = MainBackpack.getInstance().backpackConfigs.size();
        int pageSize = Utils.requirePageSize(totalBackpacks);
        int requiredPages = Utils.requiredPages(totalBackpacks);

        for (int i = 0; i < requiredPages; i++) {
            Page page = new Page(Settings.CHOSE_CRAFTING_GUI, pageSize);
            // Buttons go in before any backpacks so that the bottom row is already occupied and
            // addItem skips it. For example, a 54-slot page with buttons leaves slots 0–44 for
            // items.
            setButtons(page.getInventory(), requiredPages);
            pages.add(page);
        }

        // An AtomicInteger holds the page index because the lambda below cannot reassign a local
        // int.
        AtomicInteger index = new AtomicInteger(0);
        MainBackpack.getInstance().backpackConfigs.forEach((tier, backpack) -> {
            ItemStack backpackStack = backpack.getBackpackStack();
            Inventory inventory = pages.get(index.get()).getInventory();
            // This is checked after the item is added, so the current item still goes to that
            // page and only later ones move on once it is full.
            inventory.addItem(backpackStack);
            if(inventory.firstEmpty() == -1) index.getAndIncrement();
        });

        // Padding runs only after all backpacks are placed, because panes placed earlier would
        // fill the slots that addItem looks for.
        for (Page page : pages) {
            Inventory inv = page.getInventory();
            for (int i = 0; i < inv.getSize(); i++) {
                if(inv.getItem(i) == null) {
                    inv.setItem(i, InventoryItems.blankItem(Material.BLACK_STAINED_GLASS_PANE));
                }
            }
        }
    }

    private void setButtons(Inventory inv, int requiredInv) {
        // With a single page, no buttons are added and the bottom row stays free for backpacks.
        if (requiredInv <= 1) return;
        final ItemStack pagePrevious = InventoryItems.pagePrevious();
        final ItemStack pageNext = InventoryItems.pageNext();
        // size - 9 is the first slot of the last row and size - 1 is its last slot, so a 54-slot
        // page gets buttons at 45 and 53.
        inv.setItem(inv.getSize() - 9, pagePrevious);
        inv.setItem(inv.getSize() - 1, pageNext);
        ItemStack blank = InventoryItems.blankItem(Material.BLACK_STAINED_GLASS_PANE);
        for (int i = inv.getSize() - 9; i < inv.getSize(); i++) {
            if(inv.getItem(i) == null) {
                inv.setItem(i, blank);
            }
        }
    }

    @Override
    public IPage getFirstPage() {
        // Throws IndexOutOfBoundsException if setItems built no pages.
        return pages.get(0);
    }

    @Override
    public List<IPage> getPages() {
        return null;
    }

    @Override
    public IPage getPage(int index) {
        return pages.get(index);
    }

    @Override
    public void setPage(IPage page, int index) {

    }

    public static ChoseCraftingGUI getInstance(){
        return instance;
    }
}
