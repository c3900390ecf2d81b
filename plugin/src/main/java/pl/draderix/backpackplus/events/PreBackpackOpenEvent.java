package pl.draderix.backpackplus.events;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.enums.BackpackState;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.Utils;

/**
 * Cancellable event. The tier constructor already starts the backpack lookup, so creating one that
 * way has side effects even before it is called; the settings constructor loads nothing.
 */
public class PreBackpackOpenEvent extends Event implements Cancellable {

    /**
     * Bukkit needs both a static getHandlerList and getHandlers to return this one shared list.
     */
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled;
    private final UUID backpackUniqueId;
    /**
     * Not final: the async callback reads this field when it runs, so a player set through
     * setPlayer before then is the one messaged and recorded.
     */
    private Player player;
    @Nullable
    private Backpack backpack;
    private final int backpackTier;
    private final ItemStack backpackStack;
    private boolean force = false;
    private boolean backpackLoaded = false;

    /**
     * Creates a new instance of PreBackpackOpenEvent
     *
     * @param backpackUniqueId The unique ID of the backpack
     * @param backpackTier     The tier of the backpack
     * @param backpackStack    The stack of the backpack
     * @param player           The player opening the backpack
     * @param force            Whether the event should be forced
     */
    public PreBackpackOpenEvent(UUID backpackUniqueId, int backpackTier, ItemStack backpackStack, Player player, boolean force) {
        this.backpackUniqueId = backpackUniqueId;
        this.backpackTier = backpackTier;
        this.player = player;
        this.backpackStack = backpackStack;
        this.force = force;

        // If backpack is already loaded, use it
        if (BackpackManager.getInstance().backpackIsLoaded(backpackUniqueId)) {
            backpack = BackpackManager.getInstance().getBackpackFromMap(backpackUniqueId);
            // True only when the map entry exists and is in NORMAL state; a non-null backpack in
            // any other state leaves this false.
            backpackLoaded = backpack != null && backpack.getBackpackState() == BackpackState.NORMAL;
        }
        // Otherwise, load it from the database
        else {
            // Returns at once; until the callback runs, backpack stays null and backpackLoaded
            // false, so listeners of this event see them unset on this path.
            loadBackpack();
        }
    }

    /**
     * Loading is left to BackpackListener; only a backpack already in the map is attached.
     */
    public PreBackpackOpenEvent(UUID backpackUniqueId, BackpackSettings backpackSettings, ItemStack backpackStack, Player player, boolean force) {
        this.backpackUniqueId = backpackUniqueId;
        this.backpackTier = backpackSettings.getData().getTier();
        this.player = player;
        this.backpackStack = backpackStack;
        this.force = force;
        backpack = BackpackManager.getInstance().getBackpackFromMap(backpackUniqueId);
        backpackLoaded = backpack != null && backpack.getBackpackState() == BackpackState.NORMAL;
    }

    /**
     * Loads the backpack data from the database asynchronously.
     */
    private void loadBackpack() {
        DatabaseManager.getInstance()
                .getDatabase()
                .loadBackpackFromDatabaseAsync(backpackUniqueId, backpackTier, result -> {
                    // Synchronize with the main thread
                    Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> {
                        // On a miss nothing is added to the map and no open event fires;
                        // backpackLoaded stays false.
                        if (result == null) {
                            BackpackPlus.getInstance().getLogger().warning("Failed to find backpack in database. UUID: " +
                                    backpackUniqueId + ", Tier: " + backpackTier + ", Player: " + player.getName() + " (" + player.getUniqueId() + ")");
                            LanguageManager.sendMessage(player, "backpack-loading-error");
                            Utils.debugLogToConsole("Loaded backpack from database is null");
                            return;
                        }

                        // Set backpack data
                        backpack = result;
                        backpack.updateUse();
                        // This only records the state; the map entry and the open event below
                        // happen whatever it is.
                        backpackLoaded = backpack.getBackpackState() == BackpackState.NORMAL;

                        // Add backpack to map
                        BackpackManager.getInstance().addBackpackToMap(backpack);
                        // Send message to player
                        BackpackManager.getInstance().sendMessage(player, "backpack-loaded");
                        Utils.debugLogToConsole("[PreBackpackOpenEvent] [loadBackpack] Backpack Loaded");

                        if (cancelled) {
                            return;
                        }

                        // Mark hand stack as used backpack
                        BackpackManager.getInstance().addPlayerBackpackUsedStack(player.getUniqueId(), backpackStack);

                        // If Owner Only is enabled for this tier, check if the player is the owner of the backpack
                        // If not, notify the player and do not open it
                        BackpackSettings settings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);
                        // The owner check runs only on this load path; a backpack already in the
                        // map skips it here.
                        if (settings.getData().isOwnerOnly() && !backpack.getBackpackOwnerUniqueId().equals(player.getUniqueId())) {
                            LanguageManager.sendMessage(player, "not-owner");
                            return;
                        }

                        BackpackOpenEvent openEvent = new BackpackOpenEvent(backpack, player, backpackStack, force);
                        Bukkit.getPluginManager().callEvent(openEvent);
                    });
                });
    }

    /**
     * Check if the event is cancelled
     *
     * @return True if the event is cancelled, false otherwise
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Set if the event is cancelled
     *
     * @param cancelled True to cancel the event, false otherwise
     */
    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Returns the HandlerList for this event
     *
     * @return The HandlerList for this event
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }

    /**
     * Returns the HandlerList for this event
     *
     * @return The HandlerList for this event
     */
    @NotNull
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Returns the unique ID of the backpack
     *
     * @return The unique ID of the backpack
     */
    public UUID getBackpackUniqueId() {
        return backpackUniqueId;
    }

    /**
     * Returns the player who opened the backpack
     *
     * @return The player who opened the backpack
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * Sets the player who opened the backpack
     *
     * @param p The player to set
     */
    public void setPlayer(Player p) {
        this.player = p;
    }

    /**
     * Returns the backpack instance
     *
     * @return The backpack instance
     */
    @Nullable
    public Backpack getBackpack() {
        return backpack;
    }

    /**
     * Returns the tier of the backpack
     *
     * @return The tier of the backpack
     */
    public int getBackpackTier() {
        return backpackTier;
    }

    /**
     * Returns the ItemStack of the backpack
     *
     * @return The ItemStack of the backpack
     */
    public ItemStack getBackpackStack() {
        return backpackStack;
    }

    /**
     * Returns whether the event is forced
     *
     * @return Whether the event is forced
     */
    public boolean isForce() {
        return force;
    }

    /**
     * Returns whether the backpack is loaded
     *
     * @return Whether the backpack is loaded
     */
    public boolean isBackpackLoaded() {
        return backpackLoaded;
    }
}
