/*
 * Builds one shared paged menu that lists every configured backpack tier, with a capacity equal to
 * the number of tier settings. The constructor stores itself as the static instance and schedules
 * the page building on the main thread. Each tier is shown as a copy of its stack with a lore line
 * saying whether it can be crafted. Left click opens that tier's crafting editor and registers the
 * player with CraftingManager, or plays a refusal sound when crafting is off.
 */
package pl.draderix.backpackplus.gui.backpack;

import java.util.List;

import me.draderix.api.gui.GUI;
import me.draderix.api.gui.Page;
import me.draderix.api.gui.basic.BasicGuiItems;
import me.draderix.api.gui.button.Button;
import me.draderix.api.gui.button.ButtonActionKey;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.crafting.CraftingManager;
import pl.draderix.backpackplus.inventoryholders.ChoseCraftingInventoryHolder;
import pl.draderix.backpackplus.items.CustomItems;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Text;

public class BackpacksChoseGUI extends GUI {

    /**
     * Overwritten by every constructor call, so getInstance returns the most recently built menu,
     * or null before any is built.
     */
    private static BackpacksChoseGUI instance;

    private final int capacity;
    private static final ButtonActionKey CHOSE_BACKPACK_KEY = new ButtonActionKey("chose_backpack");

    public BackpacksChoseGUI() {
        instance = this;
        // Read once, so tiers added to the settings later do not change the capacity of this menu.
        capacity = BackpackManager.getInstance().getBackpackSettings().size();
        setMaxCapacity(capacity);

        //Crate all pages, fill inventories with pane items, add button depend on page.
        Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> {
            // This runs on the main thread on a later tick, so the pages may still be empty right after the
            // constructor returns. Backpack buttons go last because their loop relies on filler
            // and page-button items already being in the slots to find where a page ends.
            createEmptyPages();
            fillInTheExcess(CustomItems.getOverfillStack());
            addButtonsIfNeed();
            addBackpacksButtons();
        });
    }

    private void createEmptyPages() {
        // The title comes from Settings.CHOSE_CRAFTING_GUI, with colour codes translated for each
        // page.
        createPages(capacity, Settings.CHOSE_CRAFTING_GUI, (pageIndex, requirePageSize, pageTitle, resolver) -> {
            Page page = new Page(new ChoseCraftingInventoryHolder(this, pageIndex), pageIndex, requirePageSize, Text.setColour(pageTitle));
            setPage(page);
        });
    }

    private void addBackpacksButtons() {
        // With no tiers configured there is nothing to place.
        if (BackpackManager.getInstance().getBackpackSettings().isEmpty()) return;

        int currentSlot = 0;
        int currentPageIndex = 0;

        for (BackpackSettings backpackSettings : BackpackManager.getInstance().getBackpackSettings()) {
            if (currentPageIndex > pages.size()) break;

            // Cloned so that the lore change below does not alter the stack held by the settings.
            ItemStack backpackStack = backpackSettings.getBackpackStack().clone();

            ItemMeta meta = backpackStack.getItemMeta();
            if (meta != null) {
                // Replaces any existing lore with this single line.
                meta.setLore(List.of(Text.setColour("&fCan be crafted&8: " + (backpackSettings.getData().isCanBeCrafted() ? "&8[&2&l✔&8] " : "&8[&c&l❌&8]"))));
                backpackStack.setItemMeta(meta);
            }

            Page page = getPage(currentPageIndex);
            if (page == null) return;
            Inventory inventory = page.getInventory();

            ItemStack invSlotStack = inventory.getItem(currentSlot);
            // A slot already taken by a filler or page button marks the end of this page, so
            // placement moves to slot 0 of the next one.
            if (BasicGuiItems.getInstance().isGuiItem(invSlotStack) || BasicGuiItems.getInstance().isPageButtonItem(invSlotStack)) {
                currentPageIndex++;
                currentSlot = 0;

                page = getPage(currentPageIndex);
                // Without a next page, placement stops and the remaining tiers get no button.
                if (page == null) return;
                inventory = page.getInventory();
            }

            inventory.setItem(currentSlot, backpackStack);
            page.addButton(new Button(page, currentSlot, CHOSE_BACKPACK_KEY, backpackStack, backpackSettings, ClickType.LEFT) {
                @Override
                public void onButtonClick(Page page, Player player, Event event) {
                    getOnClickSound().setPitch(1.0F);
                    getOnClickSound().playSound(player);

                    // For a tier that cannot be crafted, the villager refusal sound plays at pitch
                    // 0 and no editor opens.
                    if (!backpackSettings.getData().isCanBeCrafted()) {
                        player.playSound(player, Sound.ENTITY_VILLAGER_NO, 1.0F, 0.0F);
                        return;
                    }

                    Inventory editorInventory = backpackSettings.getEditCraftingPage().getInventory();
                    player.openInventory(editorInventory);
                    // The player is registered as an editor of the tier's crafting inventory only
                    // after it has been opened.
                    CraftingManager.getInstance().addCraftingEditor(player.getUniqueId(), editorInventory);
                }
            });

            currentSlot++;
        }
    }

    /**
     * Page changes need no extra handling in this menu.
     */
    @Override
    public void onPageChange(Player player, int index) {
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static BackpacksChoseGUI getInstance() {
        return instance;
    }
}
