// Stand-in for the Paper API (not the real Paper): fired when a player right or left clicks, in the air or on a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Action action;
    private final ItemStack item;
    private final Block blockClicked;
    private final EquipmentSlot hand;
    private Event.Result useClickedBlock;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.blockClicked = clickedBlock;
        this.hand = hand;
        this.useClickedBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
    }

    public Action getAction() { return action; }

    public ItemStack getItem() { return item; }

    public boolean hasItem() { return item != null; }

    public Block getClickedBlock() { return blockClicked; }

    public boolean hasBlock() { return blockClicked != null; }

    public EquipmentSlot getHand() { return hand; }

    /** Deprecated in Bukkit: cancelled when the use of the clicked block is denied, so a click in the air starts cancelled. */
    @Override
    public boolean isCancelled() { return useClickedBlock == Event.Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        useClickedBlock = cancel ? Event.Result.DENY : useClickedBlock == Event.Result.DENY ? Event.Result.DEFAULT : useClickedBlock;
    }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
