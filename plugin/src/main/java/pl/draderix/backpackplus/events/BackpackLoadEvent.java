/*
 * Carries one request to load a backpack: the player, the backpack's UUID, its item stack and a
 * force flag, all fixed at construction and read back through getters. Listeners are held in one
 * static HandlerList, which both getHandlerList and getHandlers return.
 */
package pl.draderix.backpackplus.events;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Called when a backpack that is not open yet has to be loaded for a player.
 */
public class BackpackLoadEvent extends Event {

    /**
     * Shared by every instance, because Bukkit registers listeners per event class through the
     * static getHandlerList.
     */
    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private final UUID backpackUniqueId;
    private final ItemStack backpackStack;
    private final boolean force;

    public BackpackLoadEvent(Player player, UUID backpackUniqueId, ItemStack backpackStack, boolean force) {
        this.player = player;
        this.backpackUniqueId = backpackUniqueId;
        this.backpackStack = backpackStack;
        this.force = force;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    /**
     * Must return the same static list as getHandlerList, so that listeners registered for this
     * class receive each fired instance.
     */
    @Override
    public @NotNull HandlerList getHandlers() {
        return handlers;
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getBackpackUniqueId() {
        return backpackUniqueId;
    }

    public ItemStack getBackpackStack() {
        return backpackStack;
    }

    public boolean isForce() {
        return force;
    }
}
