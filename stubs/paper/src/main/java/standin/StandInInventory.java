// Stand-in server (not the real Paper): a real inventory: slots, stacking, viewers.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class StandInInventory implements Inventory {
    protected final ItemStack[] items;
    private final InventoryType type;
    private final InventoryHolder holder;
    final Component title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        if (type == InventoryType.CHEST && (size < 9 || size > 54 || size % 9 != 0))
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title;
    }

    static boolean empty(ItemStack stack) { return stack == null || stack.getType().isAir() || stack.getAmount() <= 0; }

    @Override
    public int getSize() { return items.length; }

    @Override
    public int getMaxStackSize() { return 99; }

    @Override
    public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) { items[index] = empty(item) ? null : item; }

    /** The slots addItem and shift-clicks fill, in order. */
    protected int[] storageOrder() {
        int[] order = new int[items.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        return order;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            // Bukkit rejects a null stack with IllegalArgumentException and may lower the amount
            // of the stack passed in; this stub clones each one, so the caller's stacks stay
            // unchanged, and a null gives NullPointerException.
            ItemStack rest = add(stacks[i].clone(), storageOrder());
            if (rest != null) leftover.put(i, rest);
        }
        return leftover;
    }

    /** Merges into similar stacks, then fills empty slots; returns what did not fit. */
    ItemStack add(ItemStack stack, int[] order) {
        int max = Math.min(stack.getMaxStackSize(), getMaxStackSize());
        for (int slot : order) {
            ItemStack here = items[slot];
            if (!empty(here) && here.isSimilar(stack) && here.getAmount() < max) {
                int move = Math.min(max - here.getAmount(), stack.getAmount());
                here.setAmount(here.getAmount() + move);
                stack.setAmount(stack.getAmount() - move);
                if (stack.getAmount() == 0) return null;
            }
        }
        for (int slot : order) {
            if (empty(items[slot])) {
                ItemStack part = stack.clone();
                part.setAmount(Math.min(max, stack.getAmount()));
                items[slot] = part;
                stack.setAmount(stack.getAmount() - part.getAmount());
                if (stack.getAmount() == 0) return null;
            }
        }
        return stack;
    }


    @Override
    public ItemStack[] getContents() { return Arrays.copyOf(items, items.length); }

    @Override
    public void setContents(ItemStack[] stacks) {
        if (stacks.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + stacks.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < stacks.length ? stacks[i] : null);
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (empty(items[i])) return i;
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!empty(s)) return false;
        return true;
    }

    @Override
    public void clear(int index) { items[index] = null; }

    @Override
    public void clear() { Arrays.fill(items, null); }

    @Override
    public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

    void addViewer(HumanEntity viewer) { if (!viewers.contains(viewer)) viewers.add(viewer); }

    void removeViewer(HumanEntity viewer) { viewers.remove(viewer); }

    @Override
    public InventoryType getType() { return type; }

    @Override
    public InventoryHolder getHolder() { return holder; }

    /**
     * Iterates over a snapshot that ignores later changes and rejects remove; Paper's iterator
     * reads the live slots and can set them.
     */
    @Override
    public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }

    /** A crafting grid: slot 0 is the result, then the matrix (4 for a player's own grid, 9 for a workbench). */
    static final class Crafting extends StandInInventory implements CraftingInventory {
        private Recipe recipe;

        Crafting(InventoryHolder holder, InventoryType type) {
            super(holder, type, type.getDefaultSize(), Component.text("Crafting"));
        }

        @Override
        public ItemStack getResult() { return items[0]; }

        @Override
        public void setResult(ItemStack newResult) { setItem(0, newResult); }

        @Override
        public ItemStack[] getMatrix() { return Arrays.copyOfRange(items, 1, items.length); }

        /**
         * Entries past the end of the matrix are ignored here; Paper throws
         * IllegalArgumentException for a longer array.
         */
        @Override
        public void setMatrix(ItemStack[] contents) { for (int i = 1; i < items.length; i++) setItem(i, i - 1 < contents.length ? contents[i - 1] : null); }

        @Override
        public Recipe getRecipe() { return recipe; }

        void setRecipe(Recipe recipe) { this.recipe = recipe; }

        @Override
        protected int[] storageOrder() { return new int[0]; }
    }

    /** An anvil: two inputs and the result. */
    static final class Anvil extends StandInInventory implements AnvilInventory {
        Anvil() { super(null, InventoryType.ANVIL, 3, Component.text("Repair & Name")); }

    }
}
