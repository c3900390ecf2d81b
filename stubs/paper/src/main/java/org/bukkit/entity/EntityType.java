// Stand-in for the Paper API (not the real Paper): kinds of entity.
package org.bukkit.entity;

public enum EntityType { PLAYER, ITEM, ITEM_FRAME, GLOW_ITEM_FRAME, VILLAGER }
