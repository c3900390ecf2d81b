/*
 * A cancellable Bukkit event for a backpack moving to a new state. It pairs the target state with
 * the state the backpack held when the event was built.
 */
package pl.draderix.backpackplus.events;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.enums.BackpackState;

/**
 * This event is called then backpack change state.
 */
public class BackpackStateChangeEvent extends Event implements Cancellable {

    private static final HandlerList handlers = new HandlerList();

    private boolean cancelled;
    private final Backpack backpack;
    private final BackpackState state;
    private final BackpackState previousState;

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    public BackpackStateChangeEvent(Backpack backpack, BackpackState state) {
        this.backpack = backpack;
        // The previous state is read at construction, so the event must be built before the
        // backpack's state changes; built afterwards, it would equal the new state.
        this.previousState = backpack.getBackpackState();
        this.state = state;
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
     * Gets new backpack state.
     *
     * @return the state
     */
    public BackpackState getState() {
        return state;
    }

    /**
     * Gets previous backpack state.
     *
     * @return the previous state
     */
    public BackpackState getPreviousState() {
        return previousState;
    }
}
