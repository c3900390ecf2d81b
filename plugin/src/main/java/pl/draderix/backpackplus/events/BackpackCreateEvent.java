/*
 * A cancellable Bukkit event that carries the player, the new backpack stack and the settings of
 * its tier. Listeners can cancel the creation through setCancelled, and every other field is fixed
 * at construction.
 */
package pl.draderix.backpackplus.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.settings.BackpackSettings;

/**
 * The creating a new Backpack event.
 */
public class BackpackCreateEvent extends Event implements Cancellable {
    /**
     * Static so that every instance shares one handler list, which Bukkit looks up through
     * getHandlerList when registering listeners.
     */
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled;
    private final ItemStack backpackStack;
    private final Player player;
    private final BackpackSettings backpackSettings;

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Stores the arguments as given; nothing is checked or copied.
     */
    public BackpackCreateEvent(Player player, ItemStack backpackStack, BackpackSettings backpackSettings) {
        this.player = player;
        this.backpackStack = backpackStack;
        this.backpackSettings = backpackSettings;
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
     * Gets the backpack stack.
     *
     * @return the backpack stack
     */
    public ItemStack getBackpackStack() {
        return backpackStack;
    }

    /**
     * Gets the player.
     *
     * @return the player
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * Gets the settings of the backpack's tier.
     *
     * @return the backpack settings
     */
    public BackpackSettings getBackpackSettings() {
        return backpackSettings;
    }
}
