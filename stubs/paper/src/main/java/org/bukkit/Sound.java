// Stand-in for the Paper API (not the real Paper): the sounds the plug-in plays (recorded by the stand-in server).
package org.bukkit;

public enum Sound { ENTITY_VILLAGER_NO, ITEM_ARMOR_EQUIP_ELYTRA, ITEM_ARMOR_EQUIP_LEATHER, ITEM_BUNDLE_INSERT, ITEM_BUNDLE_REMOVE_ONE, UI_BUTTON_CLICK }
