/*
 * Runs the recipe editor GUI opened from the tier menu. While the player has a craftingEditor
 * entry, closing the editor reopens it a tick later, so the session ends only through the save
 * button (slot 16) or the cancel button (slot 10). Both remove the entry before closing. Saving
 * reads the nine grid slots and writes each one to the plugin config as a material name or an
 * encoded item. It also builds a shaped recipe with matching digit keys, registers it and gives
 * the grid items back to the player. Frame slots are locked, while grid slots and the player's own
 * inventory stay free for placing ingredients.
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

import pl.draderix.backpackplus.Backpack;
import pl.draderix.backpackplus.Crafting.C_ShapedRecipe;
import pl.draderix.backpackplus.Crafting.CraftingManager;
import pl.draderix.backpackplus.Crafting.EditingCrafting;
import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.Backpacks;
import pl.draderix.backpackplus.Utils.Utils;

public class CraftingEditorListener implements Listener {


    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // The close check removes the %crafting% placeholder and requires the rest of the template
        // to appear as one contiguous substring. isEditorTitle, used for clicks, instead matches
        // the parts separately.
        if (e.getView().getTitle().contains(Utils.setColour(Settings.CRAFTING_EDIT_GUI.replace("%crafting%", "")))) {
            UUID playerUUID = e.getPlayer().getUniqueId();
            if (CraftingManager.getInstance().craftingEditor.containsKey(playerUUID)) {
                // Reopening is scheduled as a task for the next tick instead of being done inside
                // the close event itself.
                Bukkit.getScheduler().runTask(Backpack.getInstance(), new Runnable() {
                    @Override
                    public void run() {
                        e.getPlayer().openInventory(CraftingManager.getInstance().craftingEditor.get(playerUUID).getInventory().getFirstPage().getInventory());
                    }
                });
            }
        }
    }

    /**
     * Grid slots in recipe order: index i holds shape key i+1, the same layout
     * ChoseCraftingListener fills.
     */
    public int[] craftingSlots = new int[]{3, 4, 5, 12, 13, 14, 21, 22, 23};

    /**
     * Splits the template on %crafting% with limit -1, so empty leading or trailing parts are
     * kept. Each coloured part must then appear in the title in order, each search starting after
     * the previous match. For example, parts "A" and "B" match the title "A Golden B" but not "B
     * Golden A".
     */
    private boolean isEditorTitle(String title) {
        int from = 0;
        for (String part : Settings.CRAFTING_EDIT_GUI.split("%crafting%", -1)) {
            String coloured = Utils.setColour(part);
            int index = title.indexOf(coloured, from);
            if (index < 0) return false;
            from = index + coloured.length();
        }
        return true;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!isEditorTitle(e.getView().getTitle())) {
            return;
        }

        // A click outside the window has no clicked inventory.
        if (e.getClickedInventory() == null) {
            return;
        }

        int slot = e.getSlot();
        HumanEntity humanEntity = e.getWhoClicked();
        UUID playerUUID = humanEntity.getUniqueId();
        // Clicks in the player's own inventory are left alone so ingredients can be picked up.
        if (e.getClickedInventory().getType() == InventoryType.PLAYER) {
            return;
        }

        switch (slot) {
            // Frame slots are cancelled; grid slots (3-5, 12-14, 21-23) are not listed, so placing
            // and removing items there is allowed.
            case 0, 1, 2, 6, 7, 8, 9, 11, 15, 17, 18, 19, 20, 24, 25, 26 -> e.setCancelled(true);
            case 16 -> {
                // A click without a session, for instance after the map entry was lost, just
                // closes the view.
                EditingCrafting editingCrafting = CraftingManager.getInstance().craftingEditor.getOrDefault(playerUUID, null);
                if (editingCrafting == null) {
                    e.getWhoClicked().closeInventory();
                    return;
                }

                Inventory craftingInventory = editingCrafting.getInventory().getFirstPage().getInventory();
                NamespacedKey craftingKey;
                C_ShapedRecipe shapedRecipe;

                // The tier is identified by comparing the edited item with a freshly built item of
                // each tier. The chosen key matches the one ChoseCraftingListener used to load the
                // recipe.
                if (editingCrafting.getEditedCrafting().equals(Backpacks.backpackTierBasic())) {
                    craftingKey = new NamespacedKey(Backpack.getInstance(), "backpackT1Recipe");
                    shapedRecipe = new C_ShapedRecipe(craftingKey, editingCrafting.getEditedCrafting());
                    e.setCancelled(true);
                } else if (editingCrafting.getEditedCrafting().equals(Backpacks.backpackTierGolden())) {
                    craftingKey = new NamespacedKey(Backpack.getInstance(), "backpackT2Recipe");
                    shapedRecipe = new C_ShapedRecipe(craftingKey, editingCrafting.getEditedCrafting());
                    e.setCancelled(true);
                } else if (editingCrafting.getEditedCrafting().equals(Backpacks.backpackTierDiamond())) {
                    craftingKey = new NamespacedKey(Backpack.getInstance(), "backpackT3Recipe");
                    shapedRecipe = new C_ShapedRecipe(craftingKey, editingCrafting.getEditedCrafting());
                    e.setCancelled(true);
                } else {
                    // An edited item that matches no tier saves nothing.
                    e.setCancelled(true);
                    return;
                }

                // Each grid position gets its own key '1'..'9', so every cell maps to one
                // ingredient.
                shapedRecipe.shape("123", "456", "789");

                int tier = Backpacks.getBackpackTier(editingCrafting.getEditedCrafting());
                int skipped = 0;

                // For tier 2 this gives "backpack-tiers.2.crafting.", and the centre cell is then
                // stored at "backpack-tiers.2.crafting.5".
                String path = "backpack-tiers." + tier + ".crafting.";
                for (int i = 1; i < 10; i++) {

                    // i runs 1..9: i-1 indexes craftingSlots and forDigit turns i into the
                    // character '1'..'9'.
                    ItemStack inventoryItem = craftingInventory.getItem(craftingSlots[i - 1]);
                    char shapeKey = Character.forDigit(i, 10);

                    // An empty cell is written as AIR, gets no ingredient, and counts toward the
                    // empty-grid check.
                    if (inventoryItem == null) {
                        Backpack.getInstance().getConfig().set(path + shapeKey, Material.AIR.name());
                        skipped++;
                    } else {

                        // The clone keeps the amount change off the GUI stack, which is later
                        // returned to the player with its full count.
                        inventoryItem = inventoryItem.clone();
                        inventoryItem.setAmount(1);

                        // Items with meta are stored encoded so their meta is kept; plain items
                        // are stored by material name.
                        if (inventoryItem.hasItemMeta())
                            Backpack.getInstance().getConfig().set(path + shapeKey, Utils.encodeItemStack(inventoryItem));
                        else
                            Backpack.getInstance().getConfig().set(path + shapeKey, inventoryItem.getType().name());

                        // ExactChoice matches only items equal to this one including meta; a plain
                        // material matches any item of that type.
                        if (inventoryItem.hasItemMeta())
                            shapedRecipe.setIngredient(shapeKey, new RecipeChoice.ExactChoice(inventoryItem));
                        else
                            shapedRecipe.setIngredient(shapeKey, inventoryItem.getType());
                    }

                }

                // With all nine cells empty the save is refused and the session stays open. The
                // AIR values are already set in the in-memory config but are not written to disk.
                if (skipped >= 9) {
                    humanEntity.sendMessage(Utils.setColour("&4You can't set up empty crafting!"));
                    if (humanEntity instanceof Player player)
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, SoundCategory.VOICE, 0.1f, 1.0f);
                    return;
                }

                // The config is written to disk before the recipe is registered with the manager.
                Backpack.getInstance().saveConfig();
                CraftingManager.getInstance().addRecipe(craftingKey, shapedRecipe);
                // The original grid stacks are handed back and dropped at the player's feet when
                // the inventory has no empty slot.
                for (int gridSlot : craftingSlots) {
                    ItemStack gridItem = craftingInventory.getItem(gridSlot);
                    if (gridItem != null) {
                        if (humanEntity.getInventory().firstEmpty() == -1)
                            humanEntity.getLocation().getWorld().dropItem(humanEntity.getLocation(), gridItem);
                        else
                            humanEntity.getInventory().addItem(gridItem);
                    }
                }
                // The entry must be removed before closeInventory, or the close handler would
                // reopen the editor.
                CraftingManager.getInstance().craftingEditor.remove(playerUUID);

                if (humanEntity instanceof Player player)
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_CELEBRATE, SoundCategory.VOICE, 0.1f, 1.0f);

                e.getWhoClicked().closeInventory();
            }
            case 10 -> {

                EditingCrafting editingCrafting = CraftingManager.getInstance().craftingEditor.getOrDefault(playerUUID, null);
                if (editingCrafting == null) {
                    e.getWhoClicked().closeInventory();
                    return;
                }
                Inventory inventory = editingCrafting.getInventory().getFirstPage().getInventory();

                // Cancelling returns every grid item without touching the config or recipes.
                for (int i = 0; i < 9; i++) {
                    ItemStack inventoryItem = inventory.getItem(craftingSlots[i]);
                    if (inventoryItem != null) {
                        if (humanEntity.getInventory().firstEmpty() == -1)
                            humanEntity.getLocation().getWorld().dropItem(humanEntity.getLocation(), inventoryItem);
                        else
                            humanEntity.getInventory().addItem(inventoryItem);
                    }
                }

                // Same ordering as in saving: removing the entry first keeps the close handler
                // from reopening the view.
                CraftingManager.getInstance().craftingEditor.remove(playerUUID);
                e.getWhoClicked().closeInventory();
                e.setCancelled(true);

            }
        }

    }
}
