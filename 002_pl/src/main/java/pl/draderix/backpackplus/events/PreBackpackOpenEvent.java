/*
 * Carries a request to open a backpack, given by UUID and tier, and starts fetching that backpack
 * as soon as it is built. If the manager already holds the backpack, it is taken from the map and
 * counts as loaded only when its state is NORMAL. Otherwise a database load starts and finishes on
 * the main thread, where it caches the backpack, records the used stack and fires
 * BackpackOpenEvent unless this event has been cancelled by then. The getters expose what was
 * gathered, and getBackpack may stay null.
 */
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
import pl.draderix.backpackplus.utils.Utils;

public class PreBackpackOpenEvent extends Event implements Cancellable {

    private static final HandlerList handlers = new HandlerList();

    private boolean cancelled;

    private final UUID backpackUniqueId;
    private Player player;

    /**
     * Null until the backpack is found in the map or set by the load callback; it stays null when
     * the database returns nothing.
     */
    @Nullable private Backpack backpack;

    private final int backpackTier;
    private final ItemStack backpackStack;
    private boolean force = false;

    /**
     * True only when a backpack is present and its state is NORMAL. On the load path it stays
     * false until the callback runs, so reading it right after construction gives false.
     */
    private boolean backpackLoaded = false;

    public PreBackpackOpenEvent(UUID backpackUniqueId, int backpackTier, ItemStack backpackStack, Player player, boolean force) {
        //Before we loading backpack we check if is already loaded.
        this.backpackUniqueId = backpackUniqueId;
        this.backpackTier = backpackTier;
        this.player = player;
        this.backpackStack = backpackStack;
        this.force = force;

        // A mapped backpack that is null or in LOADING, ERROR or UPDATING state is kept as it is
        // and only reported as not loaded; no reload is started for it.
        if (BackpackManager.getInstance().backpackIsLoaded(backpackUniqueId)) {
            backpack = BackpackManager.getInstance().getBackpackFromMap(backpackUniqueId);
            if (backpack == null || backpack.getBackpackState() != BackpackState.NORMAL)
                backpackLoaded = false;
            else backpackLoaded = true;
        } else loadBackpack();
    }

    private void loadBackpack() {
        // The result arrives through a callback, and runTask moves the handling to the server main
        // thread on a later tick. The map update and the event firing therefore happen there,
        // after the listeners of this event have run if it was called on the main thread.
        DatabaseManager.getInstance().getDatabase().loadBackpackFromDatabaseAsync(backpackUniqueId, backpackTier, (result) -> Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> {
            // With no result the player gets the loading error message, nothing is cached,
            // backpack stays null and no open event follows.
            if (result == null) {
                BackpackPlus.getInstance().getLogger().warning("Failed to find backpack in database. UUID: " + backpackUniqueId + ", Tier: " + backpackTier + ", Player: " + player.getName() + " (" + player.getUniqueId() +")");
                LanguageManager.sendMessage(player, "backpack-loading-error");
                Utils.debugLogToConsole("Loaded backpack from database is null");
                return;
            }

            backpack = result;
            backpack.updateUse();
            // The backpack is cached even when its state is not NORMAL; only backpackLoaded
            // reflects that state.
            backpackLoaded = backpack.getBackpackState() == BackpackState.NORMAL;
            BackpackManager.getInstance().addBackpackToMap(backpack);

            BackpackManager.getInstance().sendMessage(player, "backpack-loaded");
            Utils.debugLogToConsole("[PreBackpackOpenEvent] [loadBackpack] Backpack Loaded");

            // Cancellation is read at callback time. A cancelled event stops the open, but the
            // caching above has already happened.
            if (cancelled) return;
            // A forced open is an inspection, so the player becomes an inspector here, where the
            // loaded backpack first exists.
            if (force) backpack.addInspector(player.getUniqueId());

            // The stack is recorded as given, so a caller that passes no stack records null.
            BackpackManager.getInstance().addPlayerBackpackUsedStack(player.getUniqueId(), backpackStack);

            // The open event is fired only on this load path; the constructor's already-loaded
            // branch fires nothing itself.
            BackpackOpenEvent openEvent = new BackpackOpenEvent(backpack, player, backpackStack, force);
            Bukkit.getPluginManager().callEvent(openEvent);
        }));
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(boolean b) {
        this.cancelled = b;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlers;
    }

    public UUID getBackpackUniqueId() {
        return backpackUniqueId;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    @Nullable
    public Backpack getBackpack() {
        return backpack;
    }

    public int getBackpackTier() {
        return backpackTier;
    }

    public ItemStack getBackpackStack() {
        return backpackStack;
    }

    public boolean isForce() {
        return force;
    }

    public boolean isBackpackLoaded() {
        return backpackLoaded;
    }
}
