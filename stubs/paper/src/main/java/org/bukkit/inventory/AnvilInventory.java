// Stand-in for the Paper API (not the real Paper): an anvil's two input slots and result.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
}
