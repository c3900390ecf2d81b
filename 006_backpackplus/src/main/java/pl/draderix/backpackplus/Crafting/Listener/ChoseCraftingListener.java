/*
 * Handles clicks in the menu where a player picks which backpack tier's recipe to edit, identified
 * by a view title equal (ignoring case) to the colour-translated CHOSE_CRAFTING_GUI setting.
 * Clicking top-inventory slot 10, 13 or 16 picks the basic, golden or diamond backpack. It builds
 * an edit GUI for that item and fills its first page with the currently registered recipe. It then
 * stores an EditingCrafting for the player in CraftingManager's craftingEditor map before opening
 * that page. The editor listener reads the same map entry to save or cancel.
 */
package pl.draderix.backpackplus.Crafting.Listener;

import java.util.List;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.Backpack;
import pl.draderix.backpackplus.Crafting.CraftingManager;
import pl.draderix.backpackplus.Crafting.EditingCrafting;
import pl.draderix.backpackplus.Crafting.Gui.CraftingEditGUI;
import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.Backpacks;
import pl.draderix.backpackplus.Utils.Utils;

public class ChoseCraftingListener implements Listener {

    @EventHandler
    public void onInventoryInteract(InventoryClickEvent e) {
        // The setting is colour-translated first so it compares against the title as players see
        // it.
        if (!e.getView().getTitle().equalsIgnoreCase(Utils.setColour(Settings.CHOSE_CRAFTING_GUI))) {
            return;
        }

        UUID playerUUID = e.getWhoClicked().getUniqueId();

        // getSlot is relative to the clicked inventory, so the top-inventory check keeps slot 10
        // of the player's own inventory from opening the editor.
        if (e.getSlot() == 10 && e.getClickedInventory() == e.getView().getTopInventory()) {
            ItemStack backpackStack = Backpacks.backpackTierBasic();
            CraftingEditGUI craftingEditGUI = new CraftingEditGUI(backpackStack);
            // The recipe key here ("backpackT1Recipe") must match the key the editor listener
            // saves under for the same tier.
            setCraftingRecipeView(craftingEditGUI.getFirstPage().getInventory(), CraftingManager.getInstance().backpackCraftingRecipes.get(new NamespacedKey(Backpack.getInstance(), "backpackT1Recipe")));
            EditingCrafting editingCrafting = new EditingCrafting(craftingEditGUI, backpackStack);
            // put replaces any earlier editing session the player had.
            CraftingManager.getInstance().craftingEditor.put(playerUUID, editingCrafting);
            // The page opened is the one just filled, read back through the map entry.
            e.getWhoClicked().openInventory(CraftingManager.getInstance().craftingEditor.get(playerUUID).getInventory().getFirstPage().getInventory());
            e.setCancelled(true);
        } else if (e.getSlot() == 13 && e.getClickedInventory() == e.getView().getTopInventory()) {
            ItemStack backpackStack = Backpacks.backpackTierGolden();
            CraftingEditGUI craftingEditGUI = new CraftingEditGUI(backpackStack);
            setCraftingRecipeView(craftingEditGUI.getFirstPage().getInventory(), CraftingManager.getInstance().backpackCraftingRecipes.get(new NamespacedKey(Backpack.getInstance(), "backpackT2Recipe")));
            EditingCrafting editingCrafting = new EditingCrafting(craftingEditGUI, backpackStack);
            CraftingManager.getInstance().craftingEditor.put(playerUUID, editingCrafting);
            e.getWhoClicked().openInventory(CraftingManager.getInstance().craftingEditor.get(playerUUID).getInventory().getFirstPage().getInventory());
            e.setCancelled(true);
        } else if (e.getSlot() == 16 && e.getClickedInventory() == e.getView().getTopInventory()) {
            ItemStack backpackStack = Backpacks.backpackTierDiamond();
            CraftingEditGUI craftingEditGUI = new CraftingEditGUI(backpackStack);
            setCraftingRecipeView(craftingEditGUI.getFirstPage().getInventory(), CraftingManager.getInstance().backpackCraftingRecipes.get(new NamespacedKey(Backpack.getInstance(), "backpackT3Recipe")));
            EditingCrafting editingCrafting = new EditingCrafting(craftingEditGUI, backpackStack);
            CraftingManager.getInstance().craftingEditor.put(playerUUID, editingCrafting);
            e.getWhoClicked().openInventory(CraftingManager.getInstance().craftingEditor.get(playerUUID).getInventory().getFirstPage().getInventory());
            e.setCancelled(true);
        } else {
            // Every other click in this menu, in either inventory, is cancelled so nothing can be
            // moved.
            e.setCancelled(true);
        }

    }

    /**
     * Copies the nine recipe entries into a 3x3 grid on a 9-wide page: rows start at slots 3, 12
     * and 21, so index 4 lands on slot 13, the centre. The list needs at least nine elements,
     * otherwise List.get throws.
     */
    private void setCraftingRecipeView(Inventory inventory, List<ItemStack> itemStacks) {
        inventory.setItem(3, itemStacks.get(0));
        inventory.setItem(4, itemStacks.get(1));
        inventory.setItem(5, itemStacks.get(2));
        inventory.setItem(12, itemStacks.get(3));
        inventory.setItem(13, itemStacks.get(4));
        inventory.setItem(14, itemStacks.get(5));
        inventory.setItem(21, itemStacks.get(6));
        inventory.setItem(22, itemStacks.get(7));
        inventory.setItem(23, itemStacks.get(8));

    }

}
