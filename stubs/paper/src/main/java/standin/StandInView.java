// Stand-in server (not the real Paper): an open view: the top inventory over the player's own, with raw slots across both.
package standin;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class StandInView implements InventoryView {
    private final StandInInventory top;
    private final StandInPlayer player;

    StandInView(StandInInventory top, StandInPlayer player) {
        this.top = top;
        this.player = player;
    }

    /** An anvil's view, with the text the player typed. */
    static final class Anvil extends StandInView implements AnvilView {
        private final String renameText;

        Anvil(StandInInventory.Anvil top, StandInPlayer player, String renameText) {
            super(top, player);
            this.renameText = renameText;
        }

        @Override
        public AnvilInventory getTopInventory() { return (AnvilInventory) super.getTopInventory(); }

        @Override
        public String getRenameText() { return renameText; }
    }

    /** True for the player's own inventory view (no container open). */
    boolean isDefault() { return top.getType() == InventoryType.CRAFTING && top.getHolder() == player; }

    @Override
    public Inventory getTopInventory() { return top; }

    @Override
    public Inventory getBottomInventory() { return player.getInventory(); }

    @Override
    public HumanEntity getPlayer() { return player; }

    @Override
    public InventoryType getType() { return top.getType(); }

    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inv = getInventory(slot);
        if (inv != null) inv.setItem(convertSlot(slot), item);
        else if (item != null) player.getWorld().dropItem(player.getLocation(), item);
    }

    /** As on Paper, an empty slot of the view and an empty cursor read as air; null only outside the view. */
    @Override
    public ItemStack getItem(int slot) {
        Inventory inv = getInventory(slot);
        return inv == null ? null : orAir(inv.getItem(convertSlot(slot)));
    }

    private static ItemStack orAir(ItemStack stack) { return stack == null ? new ItemStack(Material.AIR) : stack; }

    @Override
    public void setCursor(ItemStack item) { player.cursor = StandInInventory.empty(item) ? null : item; }

    @Override
    public ItemStack getCursor() { return orAir(player.cursor); }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : player.getInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        int n = top.getSize();
        if (rawSlot < n) return rawSlot;
        if (isDefault()) {
            if (rawSlot < 9) return 39 - (rawSlot - 5);
            if (rawSlot < 36) return rawSlot;
            if (rawSlot < 45) return rawSlot - 36;
            return StandInPlayerInventory.OFF_HAND;
        }
        int i = rawSlot - n;
        return i < 27 ? i + 9 : i - 27;
    }

    /** The raw slot that shows a slot of the player's inventory, or -1. */
    int rawSlotOfPlayerSlot(int slot) {
        for (int raw = top.getSize(); raw < countSlots(); raw++) if (convertSlot(raw) == slot) return raw;
        return -1;
    }

    @Override
    public InventoryType.SlotType getSlotType(int slot) {
        if (slot < 0 || slot >= countSlots()) return InventoryType.SlotType.OUTSIDE;
        if (slot < top.getSize()) {
            return switch (top.getType()) {
                case CRAFTING, WORKBENCH -> slot == 0 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
                case ANVIL -> slot == 2 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
                default -> InventoryType.SlotType.CONTAINER;
            };
        }
        int s = convertSlot(slot);
        if (s < 9) return InventoryType.SlotType.QUICKBAR;
        return s >= 36 && s < 40 ? InventoryType.SlotType.ARMOR : InventoryType.SlotType.CONTAINER;
    }

    @Override
    public void close() { player.closeInventory(); }

    @Override
    public int countSlots() { return top.getSize() + (isDefault() ? 41 : 36); }

    @Override
    public String getTitle() { return PlainTextComponentSerializer.plainText().serialize(top.title); }
}
