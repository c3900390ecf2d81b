package pl.draderix.backpackplus.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.backpackcontent.Backpack;

/**
 * Called when a backpack is loaded and ready to open for a player.
 */
public class BackpackLoadedEvent extends Event {

    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private final Backpack backpack;

    public BackpackLoadedEvent(Player player, Backpack backpack) {
        this.player = player;
        this.backpack = backpack;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlers;
    }

    public Player getPlayer() {
        return player;
    }

    public Backpack getBackpack() {
        return backpack;
    }

    /**
     * The backpack item the player used, or null when the backpack was opened without one.
     */
    public ItemStack getBackpackStack() {
        return BackpackManager.getInstance().getPlayerUsedBackpackStack(player.getUniqueId());
    }
}
