/*
 * Builds a paged menu that lists every player who owns backpacks, one head item per player, where
 * a left click on a head opens that player's backpacks through BackpackManager. The constructor
 * stores itself as the static instance and calls load(). load() first reloads the player map from
 * the database on the calling thread and sizes the menu to the player count. It then builds the
 * pages, navigation items, heads and filler asynchronously, and afterwards sets creationState to
 * LOADED. unload() empties both the map and the pages, so load() has to run again before the menu
 * shows anything.
 */
package pl.draderix.backpackplus.gui.backpacksgui;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import me.draderix.api.gui.GUI;
import me.draderix.api.gui.Page;
import me.draderix.api.gui.basic.BasicGuiItems;
import me.draderix.api.gui.button.Button;
import me.draderix.api.gui.button.ButtonActionKey;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.enums.State;
import pl.draderix.backpackplus.inventoryholders.ViewPlayersBackpacksInventoryHolder;
import pl.draderix.backpackplus.items.CustomItems;
import pl.draderix.backpackplus.utils.Text;

public final class AllBackpacksGUI extends GUI  {

    /**
     * Keyed by player UUID. Each load replaces the whole map with the database result rather than
     * merging into it.
     */
    private ConcurrentMap<UUID, PlayerBackpackGuiInfo> playersBackpack;
    private static AllBackpacksGUI instance;
    /**
     * LOADING from the constructor or load() until the asynchronous build finishes, then LOADED.
     */
    private State creationState = State.UNKNOWN;

    private static final ButtonActionKey CLICK_TO_OPEN = new ButtonActionKey("click_to_open");

    /**
     * Milliseconds timestamp, refreshed on construction, when a build finishes and on every head
     * click.
     */
    private long lastUsed;

    /**
     * False only until the first database load, so loadAllPlayersBackpacks passes true on the
     * first call and false on every later one.
     */
    private boolean loaded = false;

    public boolean hasPlayers() {
        return !playersBackpack.isEmpty();
    }

    public void updateUse() {
        lastUsed = System.currentTimeMillis();
    }

    public AllBackpacksGUI() {
        instance = this;
        playersBackpack = new ConcurrentHashMap<>();
        creationState = State.LOADING;
        load();
        updateUse();
    }

    public void unload() {
        playersBackpack.clear();
        pages.clear();
    }

    public void load() {
        pages.clear();
        creationState = State.LOADING;
        loadAllPlayersBackpacks();
        // One slot of capacity per player: 60 players in the database give a capacity of 60.
        setMaxCapacity(playersBackpack.size());

        // Page building runs off the calling thread, so callers should check getCreationState
        // before showing the menu. If this stage throws, the follow-up stage is skipped and the
        // state stays LOADING.
        CompletableFuture.runAsync(() -> {
            // The %page%/%max_pages% indicator is appended to the title only when the capacity
            // needs more than one page.
            createPages(getMaxCapacity(), Text.setColour("&cAll players with backpacks&8: &f" + playersBackpack.size() + (requiredPages(getMaxCapacity()) > 1 ? "&7Page&8: &6%page% &8/ &7%max_pages%" : "")),
                    (pageIndex, requirePageSize, pageTitle) -> {
                // Each page gets its own holder carrying its index and this GUI, so clicks can be
                // traced back to the right page.
                Page page = new Page(new ViewPlayersBackpacksInventoryHolder(pageIndex, this), pageIndex, requirePageSize, pageTitle);
                setPage(page);
            });

            addButtonsIfNeed(CustomItems.getFillingStack(), CustomItems.getPagePreviousStack(), CustomItems.getPageNextStack());

            // Runs after the navigation and filler items are placed, because setContent treats
            // those items as the end of a page.
            setContent();

            fillInTheExcess(CustomItems.getOverfillStack());


        }).thenRunAsync(() -> {
            creationState = State.LOADED;

            updateUse();
        });

    }

    /**
     * Walks the map in its iteration order, writing each head into the next free slot and
     * registering a left-click button there. When the slot it is about to use holds a GUI or
     * page-button item, it moves to slot 0 of the next page. For example, if slot 45 holds a
     * navigation item, players 1–45 fill slots 0–44 and the 46th lands in slot 0 of page 1. A
     * missing page ends placement, and the remaining players get no head.
     */
    private void setContent() {
        if (playersBackpack.isEmpty()) {
            return;
        }

        int currentSlot = 0;
        int currentPageIndex = 0;

        for (PlayerBackpackGuiInfo playerBackpackGuiInfo : playersBackpack.values()) {

            if (currentPageIndex > pages.size()) {
                break;
            }

            Page page = getPage(currentPageIndex);

            if (page == null) {
                return;
            }

            Inventory inventory = page.getInventory();

            ItemStack invSlotStack = inventory.getItem(currentSlot);

            // Reaching a GUI/navigation item means the current page is full, continue on the next one
            if (BasicGuiItems.getInstance().isGuiItem(invSlotStack) || BasicGuiItems.getInstance().isPageButtonItem(invSlotStack)) {
                currentPageIndex++;
                currentSlot = 0;
                page = getPage(currentPageIndex);
                if (page == null) {
                    return;
                }
                inventory = page.getInventory();
            }

            inventory.setItem(currentSlot, playerBackpackGuiInfo.getPlayerSkull());

            page.addButton(currentSlot,
                    new Button(page, CLICK_TO_OPEN, playerBackpackGuiInfo.getPlayerSkull(), new ClickType[]{ClickType.LEFT}) {
                // The click opens the backpacks of the player this head was built for, captured
                // from the loop, and refreshes lastUsed.
                @Override
                public void onButtonClick(Page page, Player player, Event event) {
                    getOnClickSound().playSound(player);
                    BackpackManager.getInstance().openPlayerBackpackByUniqueId(player, playerBackpackGuiInfo.getPlayerUniqueId());
                    AllBackpacksGUI.this.updateUse();
                }
            });

            currentSlot++;

        }


    }

    /**
     * Replaces the whole map. Entries removed from the database disappear from the menu on the
     * next load.
     */
    private void loadAllPlayersBackpacks() {
        playersBackpack = DatabaseManager.getInstance().getDatabase().loadAllPlayersBackpacks(!loaded);
        loaded = true;
    }


    public static AllBackpacksGUI getInstance() {
        return instance;
    }

    public State getCreationState() {
        return creationState;
    }

    public long getLastUsed() {
        return lastUsed;
    }
}
