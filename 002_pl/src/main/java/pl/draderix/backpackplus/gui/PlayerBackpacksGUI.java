/*
 * Shows every stored backpack of one owner in a paged GUI. The owner's DatabaseBackpack list is
 * fetched on the calling thread, while the pages, paging buttons, filler and backpack buttons are
 * built asynchronously, and creationState becomes LOADED only once that build finishes. Each
 * backpack slot carries two buttons told apart by click type: a left click fires
 * PreBackpackOpenEvent so the player can inspect the backpack, and a shift-right click gives a
 * copy of the backpack item with a hoverable chat message. lastUse records the last load or click,
 * and isLoaded tells callers whether the pages are ready.
 */
package pl.draderix.backpackplus.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.draderix.api.gui.GUI;
import me.draderix.api.gui.Page;
import me.draderix.api.gui.basic.BasicGuiItems;
import me.draderix.api.gui.button.Button;
import me.draderix.api.gui.button.ButtonActionKey;

import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.DatabaseBackpack;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.enums.State;
import pl.draderix.backpackplus.events.PreBackpackOpenEvent;
import pl.draderix.backpackplus.inventoryholders.ViewPlayerBackpacksInventoryHolder;
import pl.draderix.backpackplus.items.CustomItems;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.utils.OfflinePlayersData;
import pl.draderix.backpackplus.utils.Text;

public class PlayerBackpacksGUI extends GUI {

    /**
     * Replaced as a whole by each loadBackpacks call, in the order the database returns.
     */
    private List<DatabaseBackpack> playerBackpacks;

    private final UUID playerUniqueId;

    /**
     * Starts as LOADING and is switched to LOADED by the asynchronous build or when there is
     * nothing to show.
     */
    private State creationState = State.LOADING;

    /**
     * Epoch milliseconds of the last load or click; it stays 0 until the first update.
     */
    private long lastUse;

    private static final ButtonActionKey CLICK_TO_VIEW = new ButtonActionKey("click_to_view");

    private static final ButtonActionKey CLICK_TO_GIVE = new ButtonActionKey("click_to_give");

    /**
     * With no backpacks the GUI is marked LOADED at once and no pages are built; otherwise the
     * capacity equals the backpack count.
     */
    public PlayerBackpacksGUI(UUID playerUniqueId) {
        this.playerUniqueId = playerUniqueId;
        this.playerBackpacks = new ArrayList<>();

        this.loadBackpacks();

        if (!this.hasBackpacks()) {
            this.creationState = State.LOADED;
            return;
        }

        this.setMaxCapacity(this.playerBackpacks.size());

        // This build adds paging buttons before the filler and the backpacks, so the placement
        // loop can see where each page ends.
        CompletableFuture.runAsync(() -> {
            this.createPages();

            this.addButtonsIfNeed(
                    CustomItems.getFillingStack(),
                    CustomItems.getPagePreviousStack(),
                    CustomItems.getPageNextStack()
            );

            this.fillInTheExcess(CustomItems.getOverfillStack());

            this.loadBackpackToPages();
        }).thenRunAsync(() -> {
            this.creationState = State.LOADED;
            this.updateLastUse();
        });
    }

    /**
     * Rebuilds from fresh database rows. Unlike the constructor, it keeps building when there are
     * no backpacks, adds paging buttons only when there is more than one page, and places the
     * backpacks before filling the excess slots. lastUse is updated immediately rather than after
     * the build.
     */
    public void load() {
        this.creationState = State.LOADING;
        this.pages.clear();

        this.loadBackpacks();

        if (!this.hasBackpacks()) {
            this.creationState = State.LOADED;
        }

        this.setMaxCapacity(this.playerBackpacks.size());

        CompletableFuture.runAsync(() -> {
            try {
                this.createPages();
                if (this.pages.size() > 1) {
                    this.addButtonsIfNeed(
                            CustomItems.getFillingStack(),
                            CustomItems.getPagePreviousStack(),
                            CustomItems.getPageNextStack()
                    );
                }
                this.loadBackpackToPages();
                this.fillInTheExcess(CustomItems.getOverfillStack());
            } catch (Exception ex) {
                // Wrapping the exception makes the future complete exceptionally, so the
                // continuation that sets LOADED does not run.
                throw new RuntimeException(ex);
            }

        }).thenRunAsync(() -> this.creationState = State.LOADED);
        this.updateLastUse();
    }

    public void updateLastUse() {
        this.lastUse = System.currentTimeMillis();
    }

    public boolean hasBackpacks() {
        return !this.playerBackpacks.isEmpty();
    }

    public boolean isLoaded() {
        return this.creationState == State.LOADED;
    }

    /**
     * The title uses the owner's name from OfflinePlayersData, or the UUID when no name is known;
     * the page counter placeholders are appended only when the capacity needs more than one page.
     */
    private void createPages() {
        String offlinePlayerName = OfflinePlayersData.getInstance().getPlayerName(this.playerUniqueId);
        String playerName;

        if (offlinePlayerName == null) {
            playerName = this.playerUniqueId.toString();
        } else {
            playerName = offlinePlayerName;
        }

        this.createPages(
                this.getMaxCapacity(),
                Text.setColour("&cPlayer backpacks&8: &f" +
                        playerName + (requiredPages(this.getMaxCapacity()) > 1
                            ? " &6%page% &8/ &7%max_pages%"
                            : ""
                        )
                ),
                (pageIndex, requirePageSize, pageTitle) -> {
                    Page page = new Page(
                            new ViewPlayerBackpacksInventoryHolder(this.playerUniqueId, pageIndex, this),
                            pageIndex,
                            requirePageSize,
                            pageTitle
                    );

                    this.setPage(page);
                }
        );
    }

    /**
     * Uses the same placement as the backpack chooser: consecutive slots from 0, jumping to slot 0
     * of the next page when a filler or page-button item is met.
     */
    public void loadBackpackToPages() {
        if (this.playerBackpacks.isEmpty()) {
            return;
        }

        int currentSlot = 0;
        int currentPageIndex = 0;
        for (DatabaseBackpack databaseBackpack : this.playerBackpacks) {

            if (currentPageIndex > this.pages.size()) {
                break;
            }

            // The slot shows the backpack's view item, not the item a shift-right click hands out.
            ItemStack backpackStack = databaseBackpack.getViewItemStack();

            Page page = this.getPage(currentPageIndex);
            if (page == null) {
                return;
            }
            Inventory inventory = page.getInventory();
            ItemStack invSlotStack = inventory.getItem(currentSlot);
            if (
                    BasicGuiItems.getInstance().isGuiItem(invSlotStack)
                            || BasicGuiItems.getInstance().isPageButtonItem(invSlotStack)
            ) {
                currentPageIndex += 1;

                currentSlot = 0;

                page = this.getPage(currentPageIndex);
                if (page == null) {
                    return;
                }
                inventory = page.getInventory();
            }

            inventory.setItem(currentSlot, backpackStack);

            // Two buttons are registered on the same slot: LEFT opens the backpack for viewing and
            // SHIFT_RIGHT gives it to the player.
            page.addButton(
                    currentSlot,
                    new Button(
                            page,
                            CLICK_TO_VIEW,
                            backpackStack,
                            databaseBackpack,
                            ClickType.LEFT
                    ) {
                        @Override
                        public void onButtonClick(Page page, Player player, Event event) {
                            // Any click counts as use of this GUI.
                            PlayerBackpacksGUI.this.updateLastUse();

                            this.getOnClickSound().setPitch(1.0f);
                            this.getOnClickSound().playSound(player);

                            // The event starts with no backpack, which listeners are expected to
                            // supply.
                            PreBackpackOpenEvent preBackpackOpenEvent = new PreBackpackOpenEvent(
                                    databaseBackpack.getBackpackUniqueId(),
                                    databaseBackpack.getBackpackTier(),
                                    null,
                                    player,
                                    true
                            );
                            Bukkit.getPluginManager().callEvent(preBackpackOpenEvent);

                            // Listeners supply the backpack. The player becomes an inspector here
                            // if the event is not cancelled and a backpack was set; after a
                            // database load the event adds the inspector itself.
                            if (!preBackpackOpenEvent.isCancelled() && preBackpackOpenEvent.getBackpack() != null) {
                                preBackpackOpenEvent.getBackpack().addInspector(player.getUniqueId());
                            }
                        }
                    }
            );

            page.addButton(
                    currentSlot,
                    new Button(
                            page,
                            CLICK_TO_GIVE,
                            backpackStack,
                            databaseBackpack,
                            ClickType.SHIFT_RIGHT
                    ) {
                        @Override
                        public void onButtonClick(Page page, Player player, Event event) {
                            PlayerBackpacksGUI.this.updateLastUse();

                            this.getOnClickSound().setPitch(1.0f);
                            this.getOnClickSound().playSound(player);

                            // The player receives a clone of the stored backpack item, so the
                            // database copy stays untouched.
                            player.getInventory().addItem(
                                    databaseBackpack.getBackpackStack().clone()
                            );

                            // %player% is replaced by the owner's name, or by the owner UUID when
                            // no name is known.
                            String message = LanguageManager.getInstance().getString("backpack-added-inventory");
                            message = message.replace(
                                    "%player%",
                                    databaseBackpack.getOwnerName() == null
                                            ? databaseBackpack.getBackpackOwnerUniqueId().toString()
                                            : databaseBackpack.getOwnerName()
                            );

                            TextComponent textComponent = new TextComponent(
                                    Text.setColour(message)
                            );

                            // Hovering the message shows the owner and the last update time,
                            // formatted with BackpackPlus.DATE_FORMAT.
                            textComponent.setHoverEvent(new HoverEvent(
                                    HoverEvent.Action.SHOW_TEXT,
                                    new Content[] {
                                            new net.md_5.bungee.api.chat.hover.content.Text(
                                                    Text.setColour(String.format(
                                                            "&fBackpack Owner&f: &6%s\n&fLast Update&f: &a%s",
                                                            databaseBackpack.getOwnerName() == null
                                                                    ? databaseBackpack.getBackpackOwnerUniqueId().toString()
                                                                    : databaseBackpack.getOwnerName(),
                                                            BackpackPlus
                                                                    .DATE_FORMAT
                                                                    .format(databaseBackpack.getLastUpdated())
                                                    ))
                                            )
                                    }
                            ));

                            player.spigot().sendMessage(textComponent);
                        }
                    }
            );

            // The slot advances only after both buttons are registered.
            currentSlot++;
        }
    }

    /**
     * Queries whichever Database implementation DatabaseManager holds; the SQLite one returns the
     * rows newest first, or an empty list on error.
     */
    private void loadBackpacks() {
        this.playerBackpacks = DatabaseManager
                .getInstance()
                .getDatabase()
                .loadPlayerBackpacks(this.playerUniqueId);
    }

    /**
     * Returns the live list, so changes a caller makes are seen by this GUI.
     */
    public List<DatabaseBackpack> getPlayerBackpacks() {
        return this.playerBackpacks;
    }

    public UUID getPlayerUniqueId() {
        return this.playerUniqueId;
    }

    public State getCreationState() {
        return this.creationState;
    }

    public long getLastUse() {
        return this.lastUse;
    }
}
