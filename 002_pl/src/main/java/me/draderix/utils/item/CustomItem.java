/*
 * Builds a BaseCustomItem by choosing, from the running server version, one of four
 * version-specific implementations, with the same branches whether or not an amount is given. The
 * constructor also records itself in a static field for shared access.
 */
package me.draderix.utils.item;

import me.draderix.api.nms.customitem.CustomItem_1_19;
import me.draderix.api.nms.customitem.CustomItem_1_20_4;
import me.draderix.api.nms.customitem.CustomItem_1_20_6;
import me.draderix.api.nms.customitem.CustomItem_1_21;
import me.draderix.utils.server.MinecraftVersion;

import org.bukkit.Material;

public class CustomItem {

    /**
     * Set by each constructor call, so it holds the CustomItem created most recently, and it stays
     * null until one is made.
     */
    private static CustomItem instance;

    public CustomItem() {
        instance = this;
    }

    public BaseCustomItem createItem(Material material) {
        // Ranges are anything below 1.20, then 1.20 up to but excluding 1.20.5, then 1.21 and
        // later. 1.20.5 and 1.20.6 fall through to the last branch.
        if (MinecraftVersion.olderThan(MinecraftVersion.V.v1_20)) {
            return new CustomItem_1_19(material);
        } else if (MinecraftVersion.atLeast(MinecraftVersion.V.v1_20) &&
                MinecraftVersion.olderThan(MinecraftVersion.V.v1_20_5)) {
            return new CustomItem_1_20_4(material);
        } else if (MinecraftVersion.atLeast(MinecraftVersion.V.v1_21)) {
            return new CustomItem_1_21(material);
        } else {
            return new CustomItem_1_20_6(material);
        }
    }

    /**
     * The version choice matches createItem(Material). For example, on v1_20, olderThan(v1_20) is
     * false and olderThan(v1_20_5) is true, so CustomItem_1_20_4 is built with the given amount.
     */
    public BaseCustomItem createItem(Material material, int amount) {
        if (MinecraftVersion.olderThan(MinecraftVersion.V.v1_20)) {
            return new CustomItem_1_19(material, amount);
        } else if (MinecraftVersion.atLeast(MinecraftVersion.V.v1_20) &&
                MinecraftVersion.olderThan(MinecraftVersion.V.v1_20_5)) {
            return new CustomItem_1_20_4(material, amount);
        } else if (MinecraftVersion.atLeast(MinecraftVersion.V.v1_21)) {
            return new CustomItem_1_21(material, amount);
        } else {
            return new CustomItem_1_20_6(material, amount);
        }
    }

    /**
     * Returns null if no CustomItem has been constructed yet.
     */
    public static CustomItem getInstance() {
        return instance;
    }
}
