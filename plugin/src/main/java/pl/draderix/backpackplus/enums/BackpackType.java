package pl.draderix.backpackplus.enums;

/**
 * The backpack type.
 */
public enum BackpackType {
    /**
     * The default backpack type - can store all items.
     */
    DEFAULT,

    /**
     * The filtered type - can store only selected items.
     */
    FILTERED
}
