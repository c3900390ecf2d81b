// Stand-in server (not the real Paper): a player's inventory: 0-8 hotbar, 9-35 storage, 36-39 armour (feet to head), 40 off hand.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import java.util.Arrays;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    static final int OFF_HAND = 40;
    private static final int[] STORAGE = java.util.stream.IntStream.range(0, 36).toArray();
    private int heldSlot;

    StandInPlayerInventory(HumanEntity owner) { super(owner, InventoryType.PLAYER, 41, Component.text("Inventory")); }

    @Override
    protected int[] storageOrder() { return STORAGE; }

    @Override
    public ItemStack[] getStorageContents() { return Arrays.copyOfRange(items, 0, 36); }

    @Override
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(items, 36, 40); }

    @Override
    public ItemStack[] getExtraContents() { return Arrays.copyOfRange(items, OFF_HAND, OFF_HAND + 1); }

    @Override
    public ItemStack getItemInMainHand() { return items[heldSlot] == null ? new ItemStack(Material.AIR) : items[heldSlot]; }

    @Override
    public ItemStack getItemInOffHand() { return items[OFF_HAND] == null ? new ItemStack(Material.AIR) : items[OFF_HAND]; }

    @Override
    public int getHeldItemSlot() { return heldSlot; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> OFF_HAND;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack stack = items[index(slot)];
        return stack == null ? new ItemStack(Material.AIR) : stack;
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot), item); }

    @Override
    public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
}
