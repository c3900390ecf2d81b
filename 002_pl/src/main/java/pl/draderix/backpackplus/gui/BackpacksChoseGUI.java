/*
 * Builds a paged menu that lists every configured backpack type with a lore line saying whether it
 * can be crafted. Clicking a craftable one opens that type's crafting edit inventory and registers
 * the player with CraftingManager as an editor. The constructor sizes the GUI to the number of
 * backpack settings, then on an asynchronous Bukkit task creates the pages, fills the excess
 * slots, adds paging buttons and only then places the backpack buttons. That order matters,
 * because placement moves to the next page when it meets a filler or page-button item. A static
 * field keeps the most recently constructed instance.
 */
package pl.draderix.backpackplus.gui;

import java.util.ArrayList;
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
     * Set by every constructor call, so getInstance returns the last GUI built, or null before
     * any.
     */
    private static BackpacksChoseGUI instance;

    /**
     * Backpack settings count taken once at construction; settings added later are not reflected
     * here.
     */
    private final int capacity;

    /**
     * One shared action key for all backpack buttons.
     */
    private static final ButtonActionKey CHOSE_BACKPACK_KEY = new ButtonActionKey("chose_backpack");

    public BackpacksChoseGUI() {
        instance = this;
        this.capacity = BackpackManager.getInstance().getBackpackSettings().size();
        this.setMaxCapacity(this.capacity);

        // Pages are built off the main thread, so the instance is reachable through getInstance
        // before its pages exist.
        Bukkit.getScheduler().runTaskAsynchronously(
                BackpackPlus.getInstance(),
                () -> {
                    this.createEmptyPages();

                    this.fillInTheExcess(CustomItems.getOverfillStack());

                    this.addButtonsIfNeed(
                            CustomItems.getFillingStack(),
                            CustomItems.getPagePreviousStack(),
                            CustomItems.getPageNextStack()
                    );

                    this.addBackpacksButtons();
                }
        );
    }

    private void createEmptyPages() {
        // Each page gets a ChoseCraftingInventoryHolder carrying this GUI and the page index, and
        // its title has its colour codes translated.
        this.createPages(
                this.capacity,
                Settings.CHOSE_CRAFTING_GUI,
                (pageIndex, requirePageSize, pageTitle) -> {
                    Page page = new Page(
                            new ChoseCraftingInventoryHolder(this, pageIndex),
                            pageIndex,
                            requirePageSize,
                            Text.setColour(pageTitle)
                    );

                    this.setPage(page);
                }
        );
    }

    /**
     * Places the backpacks in settings order into consecutive slots from 0. When the current slot
     * already holds a filler or page-button item, placement jumps to slot 0 of the next page; if
     * slot 45 held a filler, the 46th backpack would land in slot 0 of page 1.
     */
    private void addBackpacksButtons() {
        if (BackpackManager.getInstance().getBackpackSettings().isEmpty()) {
            return;
        }

        int currentSlot = 0;
        int currentPageIndex = 0;
        for (BackpackSettings backpackSettings : BackpackManager.getInstance().getBackpackSettings()) {

            // Ends the loop once the page index passes the number of pages.
            if (currentPageIndex > this.pages.size()) {
                break;
            }

            // Cloning keeps the lore edit below off the item stored in the settings.
            ItemStack backpackStack = backpackSettings.getBackpackStack().clone();
            ItemMeta meta = backpackStack.getItemMeta();

            // The lore is replaced entirely by one line showing a check mark or a cross for
            // craftability.
            List<String> lore = new ArrayList<>();
            lore.add(
                    Text.setColour(
                            "&fCan be crafted&8: " + (backpackSettings.isCanBeCrafted()
                                    ? "&8[&2&l\u2714&8] "
                                    : "&8[&c&l\u274c&8]"
                            )
                    )
            );

            // An item without meta is placed without the lore line.
            if (meta != null) {
                meta.setLore(lore);
                backpackStack.setItemMeta(meta);
            }

            Page page = this.getPage(currentPageIndex);
            if (page == null) {
                // Returning here leaves the remaining settings without buttons.
                return;
            }

            Inventory inventory = page.getInventory();
            ItemStack invSlotStack = inventory.getItem(currentSlot);
            if (
                    BasicGuiItems.getInstance().isGuiItem(invSlotStack)
                    || BasicGuiItems.getInstance().isPageButtonItem(invSlotStack)
            ) {
                currentPageIndex += 1;

                // Slot is taken by a GUI item, continue on the next page
                currentSlot = 0;

                page = this.getPage(currentPageIndex);
                if (page == null) {
                    return;
                }
                inventory = page.getInventory();
            }

            // The item and its button share the slot, and the button carries the settings it acts
            // on.
            inventory.setItem(currentSlot, backpackStack);
            page.addButton(
                    currentSlot,
                    new Button(
                            page,
                            CHOSE_BACKPACK_KEY,
                            backpackStack,
                            backpackSettings,
                            ClickType.LEFT
                    ) {
                        @Override
                        public void onButtonClick(Page page, Player player, Event event) {
                            // The pitch is reset before each play because the click sound object
                            // is shared.
                            getOnClickSound().setPitch(1.0f);
                            getOnClickSound().playSound(player);

                            // A non-craftable type only plays the villager refusal sound and opens
                            // nothing.
                            if (!backpackSettings.isCanBeCrafted()) {
                                player.playSound(player, Sound.ENTITY_VILLAGER_NO, 1.0f, 0f);
                                return;
                            }

                            Inventory editorInventory = backpackSettings.getEditCraftingPage().getInventory();
                            player.openInventory(editorInventory);
                            // The editor inventory is registered under the player's UUID after it
                            // is opened.
                            CraftingManager.getInstance().addCraftingEditor(player.getUniqueId(), editorInventory);
                        }
                    }
            );

            // The slot advances only after a successful placement.
            currentSlot++;
        }
    }

    public static BackpacksChoseGUI getInstance() {
        return instance;
    }
}
