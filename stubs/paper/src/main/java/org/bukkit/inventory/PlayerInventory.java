// Stand-in for the Paper API (not the real Paper): a player's inventory: 0-8 hotbar, 9-35 storage, 36-39 armour (feet to head), 40 off hand.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    ItemStack[] getStorageContents();

    ItemStack[] getArmorContents();

    ItemStack[] getExtraContents();

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    @Override
    HumanEntity getHolder();
}
