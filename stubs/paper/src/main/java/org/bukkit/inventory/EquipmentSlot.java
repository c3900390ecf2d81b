// Stand-in for the Paper API (not the real Paper): equipment slots; a player's hands.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
