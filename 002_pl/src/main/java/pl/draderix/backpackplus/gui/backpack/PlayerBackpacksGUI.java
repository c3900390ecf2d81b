/*
 * Builds a paged view of the backpacks stored for one player. The list is queried synchronously
 * from the database in the constructor or load. Pages, page buttons, filler and backpack items are
 * then built on a background task through CompletableFuture, and creationState becomes LOADED when
 * that work ends. Each backpack slot carries two buttons: left click opens it as a forced
 * inspection through PreBackpackOpenEvent, and shift-right click gives the clicker a copy of its
 * item. Every click refreshes lastUse.
 */
package pl.draderix.backpackplus.gui.backpack;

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
     * Replaced by each query, not appended to; its size sets the GUI capacity.
     */
    private List<DatabaseBackpack> playerBackpacks;
    private final UUID playerUniqueId;
    /**
     * Volatile because the async stages write it while other threads read it through isLoaded and
     * getCreationState.
     */
    private volatile State creationState = State.LOADING;
    private volatile long lastUse;

    private static final ButtonActionKey CLICK_TO_VIEW = new ButtonActionKey("click_to_view");
    private static final ButtonActionKey CLICK_TO_GIVE = new ButtonActionKey("click_to_give");

    public PlayerBackpacksGUI(UUID playerUniqueId) {
        this.playerUniqueId = playerUniqueId;
        playerBackpacks = new ArrayList<>();
        loadBackpacks();

        // With no backpacks the constructor marks the GUI loaded and builds no pages at all.
        if (!hasBackpacks()) {
            creationState = State.LOADED;
            return;
        }

        setMaxCapacity(playerBackpacks.size());

        // Page building runs on the common pool. thenRunAsync marks LOADED only after it
        // completes; if a step throws, that stage is skipped and the state stays LOADING.
        CompletableFuture.runAsync(() -> {
            createPages();
            // Filler and page buttons are placed before the backpacks so that loadBackpackToPages
            // can find them and tell where a page ends.
            addButtonsIfNeed(CustomItems.getFillingStack(), CustomItems.getPagePreviousStack(), CustomItems.getPageNextStack());
            fillInTheExcess(CustomItems.getOverfillStack());
            loadBackpackToPages();
        }).thenRunAsync(() -> {
            creationState = State.LOADED;
            updateLastUse();
        });
    }

    /**
     * Rebuilds from a fresh query. Unlike the constructor, it carries on with a capacity of 0 when
     * empty. It resets creationState to LOADING, so isLoaded is false during the rebuild.
     */
    public void load() {
        creationState = State.LOADING;
        // Old pages are dropped first so the rebuild does not keep stale buttons.
        pages.clear();
        loadBackpacks();

        if (!hasBackpacks()) {
            creationState = State.LOADED;
        }

        setMaxCapacity(playerBackpacks.size());

        CompletableFuture.runAsync(() -> {
            try {
                createPages();

                // Page navigation buttons are added only when the backpacks span more than one
                // page.
                if (pages.size() > 1) {
                    addButtonsIfNeed(CustomItems.getFillingStack(), CustomItems.getPagePreviousStack(), CustomItems.getPageNextStack());
                }

                loadBackpackToPages();
                fillInTheExcess(CustomItems.getOverfillStack());
            } catch (Exception ex) {
                // Wrapping makes the future complete exceptionally, so the stage that sets LOADED
                // does not run.
                throw new RuntimeException(ex);
            }
        }).thenRunAsync(() -> creationState = State.LOADED);

       // Runs as soon as the build is scheduled, not when it finishes.
       updateLastUse();
    }

    public void updateLastUse() {
        lastUse = System.currentTimeMillis();
    }

    public boolean hasBackpacks() {
        return !playerBackpacks.isEmpty();
    }

    public boolean isLoaded() {
        return creationState == State.LOADED;
    }

    private void createPages() {
        String offlinePlayerName = OfflinePlayersData.getInstance().getPlayerName(playerUniqueId);
        String playerName;

        // Falls back to the UUID string when no stored name is known for the player.
        if (offlinePlayerName == null) playerName = playerUniqueId.toString();
        else playerName = offlinePlayerName;

        // The page counter placeholders are appended only when requiredPages reports more than one
        // page; a single page shows just the name.
        createPages(getMaxCapacity(), Text.setColour("&cPlayer backpacks&8: &f" + playerName +
                (requiredPages(getMaxCapacity()) > 1 ? " &6%page% &8/ &7%max_pages%" : "")), (pageIndex, requirePageSize, pageTitle) -> {
            // Each page's holder carries the player UUID, the page index and this GUI, so
            // inventory clicks can be traced back here.
            Page page = new Page(new ViewPlayerBackpacksInventoryHolder(playerUniqueId, pageIndex, this), pageIndex, requirePageSize, pageTitle);
            setPage(page);
        });
    }

    /**
     * Places backpacks in list order, advancing a slot counter. When the current slot already
     * holds a GUI or page-button item, it moves to slot 0 of the next page. For example, with
     * backpacks A, B and C and a filler in slot 2 of page 0, A and B go to slots 0 and 1 and C
     * goes to page 1 slot 0.
     */
    public void loadBackpackToPages() {
        if (playerBackpacks.isEmpty()) return;

        int currentSlot = 0;
        int currentPageIndex = 0;

        for (DatabaseBackpack databaseBackpack : playerBackpacks) {
            if (currentPageIndex > pages.size()) break;

            ItemStack backpackStack = databaseBackpack.getViewItemStack();

            Page page = getPage(currentPageIndex);
            // If a page is missing, placement stops and the remaining backpacks are not shown.
            if (page == null) return;
            Inventory inventory = page.getInventory();

            ItemStack invSlotStack = inventory.getItem(currentSlot);
            if (BasicGuiItems.getInstance().isGuiItem(invSlotStack) || BasicGuiItems.getInstance().isPageButtonItem(invSlotStack)) {
                currentPageIndex++;
                currentSlot = 0;

                page = getPage(currentPageIndex);
                if (page == null) return;
                inventory = page.getInventory();
            }

            inventory.setItem(currentSlot, backpackStack);
            page.addButton(new Button(page, currentSlot, CLICK_TO_VIEW, backpackStack, databaseBackpack, ClickType.LEFT) {
                @Override
                public void onButtonClick(Page page, Player player, Event event) {
                    PlayerBackpacksGUI.this.updateLastUse();

                    getOnClickSound().setPitch(1.0F);
                    getOnClickSound().playSound(player);

                    // No stack is passed and force is true. If the backpack is not yet in the map,
                    // the event starts a database load and getBackpack is still null here; the
                    // event adds the inspector on that path once the load ends.
                    PreBackpackOpenEvent preBackpackOpenEvent = new PreBackpackOpenEvent(databaseBackpack.getBackpackUniqueId(), databaseBackpack.getBackpackTier(), null, player, true);
                    Bukkit.getPluginManager().callEvent(preBackpackOpenEvent);

                    // A null backpack means the load is still pending or has failed, so nothing
                    // more is done here.
                    if (preBackpackOpenEvent.isCancelled()) return;
                    if (preBackpackOpenEvent.getBackpack() == null) return;

                    // Reached only when the backpack was already in the manager's map, which is
                    // the path where the event's load callback does not add the inspector.
                    preBackpackOpenEvent.getBackpack().addInspector(player.getUniqueId());
                }
            });

            // Shift-right click hands over a clone of the stored stack and leaves the database
            // entry alone.
            page.addButton(new Button(page, currentSlot, CLICK_TO_GIVE, backpackStack, databaseBackpack, ClickType.SHIFT_RIGHT) {
                @Override
                public void onButtonClick(Page page, Player player, Event event) {
                    PlayerBackpacksGUI.this.updateLastUse();

                    getOnClickSound().setPitch(1.0F);
                    getOnClickSound().playSound(player);

                    // addItem returns the stacks that did not fit; a non-empty result means the
                    // inventory was full, so no message is sent.
                    if (!player.getInventory().addItem(databaseBackpack.getBackpackStack().clone()).isEmpty()) return;

                    String message = LanguageManager.getInstance().getString("backpack-added-inventory");
                    // Uses the owner's UUID string in place of %player% when no owner name is
                    // stored.
                    message = message.replace("%player%",
                            databaseBackpack.getOwnerName() == null ? databaseBackpack.getBackpackOwnerUniqueId().toString() : databaseBackpack.getOwnerName());

                    TextComponent textComponent = new TextComponent(Text.setColour(message));

                    // The hover text shows the owner and the last update time, formatted with the
                    // plugin's DATE_FORMAT.
                    textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, (Content) new net.md_5.bungee.api.chat.hover.content.Text(Text.setColour(String.format("&fBackpack Owner&f: &6%s\n&fLast Update&f: &a%s",
                            databaseBackpack.getOwnerName() == null ? databaseBackpack.getBackpackOwnerUniqueId().toString() : databaseBackpack.getOwnerName(),
                            BackpackPlus.DATE_FORMAT.format(databaseBackpack.getLastUpdated())
                            )))));

                    player.spigot().sendMessage(textComponent);
                }
            });

            currentSlot++;
        }
    }

    private void loadBackpacks() {
        // A blocking database call on the caller's thread, made before any async work starts.
        playerBackpacks = DatabaseManager.getInstance().getDatabase().loadPlayerBackpacks(playerUniqueId);
    }

    /**
     * Gets player backpacks.
     *
     * @return the player backpacks
     */
    public List<DatabaseBackpack> getPlayerBackpacks() {
        return playerBackpacks;
    }

    /**
     * Gets player unique id.
     *
     * @return the player unique id
     */
    public UUID getPlayerUniqueId() {
        return playerUniqueId;
    }

    /**
     * Gets the currently state of the GUI.
     *
     * @return the creation state
     */
    public State getCreationState() {
        return creationState;
    }

    /**
     * Returns the last updated time in milliseconds.
     *
     * @return the last use
     */
    public long getLastUse() {
        return lastUse;
    }
}
