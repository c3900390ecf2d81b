package pl.draderix.backpackplus.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.backpackcontent.Backpack;

/**
 * This event is called after the backpack has been loaded when a player clicking and echo backpack.
 */
public class BackpackOpenEvent extends Event implements Cancellable {

    private static final HandlerList handlers = new HandlerList();

    private boolean cancelled;
    private final Backpack backpack;
    /**
     * Not final, so a listener can redirect the opening to another player through setPlayer.
     */
    private Player player;
    /**
     * Defaults to true; only the five-argument constructor or setLockBackpack can make it false.
     */
    private boolean lockBackpack = true;
    private final ItemStack backpackStack;


    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Set by both constructors, so this initial false is always overwritten.
     */
    private boolean forceOpen = false;

    /**
     * This constructor leaves lockBackpack at its default of true.
     */
    public BackpackOpenEvent(Backpack backpack, Player player, ItemStack backpackStack, boolean forceOpen) {
        this.backpack = backpack;
        this.player = player;
        this.backpackStack = backpackStack;
        this.forceOpen = forceOpen;
    }

    public BackpackOpenEvent(Backpack backpack, Player player, ItemStack backpackStack,boolean lockBackpack, boolean forceOpen) {
        this.backpack = backpack;
        this.player = player;
        this.lockBackpack = lockBackpack;
        this.backpackStack = backpackStack;
        this.forceOpen = forceOpen;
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
     * Gets the backpack.
     *
     * @return the backpack
     */
    public Backpack getBackpack() {
        return backpack;
    }

    /**
     * Gets the player.
     *
     * @return the player
     */
    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    /**
     * Is lock backpack boolean.
     *
     * @return the boolean
     */
    public boolean isLockBackpack() {
        return lockBackpack;
    }

    /**
     * Sets lock backpack.
     *
     * @param lockBackpack the lock backpack
     */
    public void setLockBackpack(boolean lockBackpack) {
        this.lockBackpack = lockBackpack;
    }

    /**
     * Get the backpack ItemStack
     * @return backpack ItemStack
     */
    public ItemStack getBackpackStack() {
        // Can be null when the open started from the player backpacks GUI, which passes no stack.
        return backpackStack;
    }

    /**
     * Get force open value
     * @return force open boolean value
     */
    public boolean isForceOpen() {
        return forceOpen;
    }
}
