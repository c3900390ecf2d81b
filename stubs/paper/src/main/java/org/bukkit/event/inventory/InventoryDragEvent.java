// Stand-in for the Paper API (not the real Paper): fired when a player spreads the cursor stack over several slots.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList handlers = new HandlerList();
    private final DragType type;
    private final Map<Integer, ItemStack> addedItems;
    private final Set<Integer> containerSlots;
    private final ItemStack oldCursor;
    private ItemStack newCursor;

    /**
     * Bukkit rejects a null old cursor when the event is built, but this stub accepts it, and
     * getOldCursor then throws.
     */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.type = right ? DragType.SINGLE : DragType.EVEN;
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.addedItems = Collections.unmodifiableMap(slots);
        Set<Integer> converted = new HashSet<>();
        for (int raw : slots.keySet()) converted.add(what.convertSlot(raw));
        this.containerSlots = Collections.unmodifiableSet(converted);
    }

    /** The items put in, by raw slot. */
    public Map<Integer, ItemStack> getNewItems() { return addedItems; }

    public Set<Integer> getRawSlots() { return addedItems.keySet(); }

    public Set<Integer> getInventorySlots() { return containerSlots; }

    public ItemStack getCursor() { return newCursor; }

    public void setCursor(ItemStack newCursor) { this.newCursor = newCursor; }

    public ItemStack getOldCursor() { return oldCursor.clone(); }

    public DragType getType() { return type; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
