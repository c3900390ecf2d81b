/*
 * Runs a chest-style recipe editor for backpack tiers. While a player has a session in the
 * CraftingManager's craftingEditor map, closing the editor reopens it, and clicks in the editor
 * are routed by slot. Border slots are locked, slot 10 hands the nine grid items back and ends the
 * session, and slot 16 writes the grid to the plugin config and registers a shaped recipe. The
 * UUID-keyed session map is the shared state, and removing an entry before closing the inventory
 * is what stops the close handler from reopening the editor.
 */
package pl.draderix.backpackplus.Crafting.Listener;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

import pl.draderix.backpackplus.Crafting.C_ShapedRecipe;
import pl.draderix.backpackplus.Crafting.CraftingManager;
import pl.draderix.backpackplus.Crafting.EditingCrafting;
import pl.draderix.backpackplus.MainBackpack;
import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.Backpacks;
import pl.draderix.backpackplus.Utils.Utils;

public class CraftingEditorListener implements Listener {

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // The title with the %crafting% placeholder removed is matched as a substring, so this
        // check passes for the editor of any backpack.
        if (!e.getView().getTitle().contains(Utils.setColour(Settings.CRAFTING_EDIT_GUI.replace("%crafting%", "")))) return;
        UUID playerUUID = e.getPlayer().getUniqueId();
        if (CraftingManager.getInstance().craftingEditor.containsKey(playerUUID)) {
            // The reopen is scheduled for a later tick rather than done inside the close event, so
            // the editor cannot be dismissed while a session still exists.
            Bukkit.getScheduler().runTask(MainBackpack.getInstance(), new Runnable() {
                @Override
                public void run() {
                    e.getPlayer().openInventory(CraftingManager.getInstance().craftingEditor.get(playerUUID).getInventory().getFirstPage().getInventory());
                }
            });
        }
    }

    /**
     * These are the 3x3 grid slots in columns 3-5 of rows 0-2 of a 9-wide inventory, listed in row
     * order so that index i maps to shape key i+1.
     */
    public int[] craftingSlots = new int[]{3, 4, 5, 12, 13, 14, 21, 22, 23};

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!e.getView().getTitle().contains(Utils.setColour(Settings.CRAFTING_EDIT_GUI.replace("%crafting%", "")))) return;
        if (e.getClickedInventory() == null) return;
        int slot = e.getSlot();
        HumanEntity humanEntity = e.getWhoClicked();
        UUID playerUUID = humanEntity.getUniqueId();
        // Clicks in the player's own inventory are not cancelled, so items can be moved from there
        // into the grid.
        if (e.getClickedInventory().getType() == InventoryType.PLAYER) return;
        switch (slot) {
            // These are all of slots 0-26 except the nine grid slots and the two buttons at 10 and
            // 16, so they act as a locked border.
            case 0, 1, 2, 6, 7, 8, 9, 11, 15, 17, 18, 19, 20, 24, 25, 26:
                e.setCancelled(true);
                break;

            case 10:
                EditingCrafting editingCrafting = CraftingManager.getInstance().craftingEditor.getOrDefault(playerUUID, null);
                if (editingCrafting == null) {
                    e.getWhoClicked().closeInventory();
                    return;
                }
                // grab items from backpack tier crafting
                Inventory inventory = editingCrafting.getInventory().getFirstPage().getInventory();
                // give all items from the crafting slots back to the player
                for (int i = 0; i < 9; i++) {
                    ItemStack inventoryItem = inventory.getItem(craftingSlots[i]);
                    if (inventoryItem == null) continue;
                    // check is inventory is full -> if yes, drop item

                    if (humanEntity.getInventory().firstEmpty() == -1) {
                        humanEntity.getLocation().getWorld().dropItem(humanEntity.getLocation(), inventoryItem);
                    } else {
                        humanEntity.getInventory().addItem(inventoryItem);
                    }
                }

                // The session is removed before the inventory closes, so onInventoryClose finds no
                // entry and does not reopen the editor.
                CraftingManager.getInstance().craftingEditor.remove(playerUUID);
                e.getWhoClicked().closeInventory();
                e.setCancelled(true);
                break;

            case 16:
                EditingCrafting edit = CraftingManager.getInstance().craftingEditor.getOrDefault(playerUUID, null);
                if (edit == null) {
                    e.getWhoClicked().closeInventory();
                    return;
                }

                Inventory craftingInventory = edit.getInventory().getFirstPage().getInventory();

                // only backpacks from the backpack list can get a recipe
                if (!MainBackpack.getInstance().backpackList.contains(edit.getEditedCrafting())) return;

                // ok, now lets validate all items in crafting location if they are empty or not -> lets calculate it

                int backpackTier = Backpacks.getBackpackTier(edit.getEditedCrafting());

                // The key depends only on the tier, so tier 2 gives backpackT2Recipe, and saving
                // again replaces that tier's recipe.
                NamespacedKey craftingKey = new NamespacedKey(MainBackpack.getInstance(), "backpackT" + backpackTier + "Recipe");
                C_ShapedRecipe shapedRecipe = new C_ShapedRecipe(craftingKey, edit.getEditedCrafting());

                // The shape keys are the digits '1' to '9', laid out in the same row order as
                // craftingSlots.
                shapedRecipe.shape("123","456","789");
                int skipped = 0;
                String path = "backpack-tiers." + backpackTier + ".crafting.";

                // For example, i=5 reads slot 13 (the grid centre), gets shape key '5' and writes
                // to backpack-tiers.<tier>.crafting.5.
                for (int i = 1; i < 10; i++) {
                    ItemStack inventoryItem = craftingInventory.getItem(craftingSlots[i - 1]);
                    char shapeKey = Character.forDigit(i, 10);
                    if (inventoryItem == null) {
                        // set item in config
                        MainBackpack.getInstance().getConfig().set(path + shapeKey, Material.AIR.name());
                        skipped++;
                        continue;
                    }
                    // The stack size is set to 1 before the item is stored or used as an
                    // ingredient.
                    inventoryItem.setAmount(1);
                    // An item with meta is stored encoded and has to match exactly through
                    // ExactChoice, while a plain item is stored and matched by its material name.
                    if (inventoryItem.hasItemMeta()) {
                        MainBackpack.getInstance().getConfig().set(path + shapeKey, Utils.encodeItemStack(inventoryItem));
                        shapedRecipe.setIngredient(shapeKey, new RecipeChoice.ExactChoice(inventoryItem));
                    } else {
                        MainBackpack.getInstance().getConfig().set(path + shapeKey, inventoryItem.getType().name());
                        shapedRecipe.setIngredient(shapeKey, inventoryItem.getType());
                    }
                }

                // if all nine slots are empty then sendMessage. you can't make empty crafting.
                if (skipped >= 9) {
                    humanEntity.sendMessage(Utils.setColour("&4You can't set up empty crafting!"));
                    if (humanEntity instanceof Player player) {
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, SoundCategory.VOICE, 0.1f, 1f);
                    }
                    e.setCancelled(true);
                    return;
                }

                // save configuration
                MainBackpack.getInstance().saveConfig();
                // put/replace the recipe on the server
                CraftingManager.getInstance().addRecipe(craftingKey, shapedRecipe);
                CraftingManager.getInstance().craftingEditor.remove(playerUUID);
                // lets play sound
                if (humanEntity instanceof Player player) {
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_CELEBRATE, SoundCategory.VOICE, 0.1f, 1f);
                }
                // close the editor
                e.getWhoClicked().closeInventory();
                e.setCancelled(true);
                break;
        }

    }
}
