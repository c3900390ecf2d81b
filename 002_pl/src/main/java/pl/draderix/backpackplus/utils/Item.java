/*
 * An immutable value pairing a material with a custom-item flag and an optional display name. The
 * two-argument constructor leaves the name empty.
 */
package pl.draderix.backpackplus.Utils;

import java.util.Optional;

import org.bukkit.Material;

public class Item {

    private final boolean isCustomItem;
    private final Material material;
    /**
     * Never null when built through the two-argument constructor; the three-argument one stores
     * whatever it is given.
     */
    private final Optional<String> displayName;

    public Item(boolean isCustomItem, Material material) {
        this.isCustomItem = isCustomItem;
        this.material = material;
        this.displayName = Optional.empty();
    }

    public Item(boolean isCustomItem, Material material, Optional<String> displayName) {
        this.isCustomItem = isCustomItem;
        this.material = material;
        this.displayName = displayName;
    }


    public boolean isCustomItem() {
        return isCustomItem;
    }

    public Material getMaterial() {
        return material;
    }

    public Optional<String> getDisplayName() {
        return displayName;
    }
}
