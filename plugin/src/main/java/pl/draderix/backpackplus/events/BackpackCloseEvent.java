package pl.draderix.backpackplus.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.backpackcontent.Backpack;

/**
 * This event is called when a player close backpack opened inventory.
 */
public class BackpackCloseEvent extends Event implements Cancellable {

    /**
     * Bukkit finds handlers through the static getHandlerList, so every instance of this event
     * shares this one list.
     */
    private static final HandlerList handlers = new HandlerList();

    /**
     * Starts false; this class only stores the flag, and the code that fires the event decides
     * what cancelling does.
     */
    private boolean cancelled;
    private final Backpack backpack;
    private final Player player;
    private final ItemStack backpackStack;

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Neither argument is checked, so listeners get exactly what the caller passed.
     */
    public BackpackCloseEvent(Backpack backpack, Player player, ItemStack backpackStack) {
        this.backpack = backpack;
        this.player = player;
        this.backpackStack = backpackStack;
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

    /**
     * Gets backpack.
     *
     * @return the backpack
     */
    public Backpack getBackpack() {
        return backpack;
    }

    /**
     * Gets player which close backpack inventory.
     *
     * @return the player
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * Gets the backpack stack the player holds, or null when none is held.
     *
     * @return the backpack stack
     */
    public ItemStack getBackpackStack() {
        return backpackStack;
    }
}
