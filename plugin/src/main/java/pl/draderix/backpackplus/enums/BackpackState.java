package pl.draderix.backpackplus.enums;

/**
 * The backpack state.
 */
public enum BackpackState {
    /**
     * Normal state - just saved.
     */
    NORMAL,

    /**
     * Loading state.
     */
    LOADING,

    /**
     * Error state.
     */
    ERROR,

    /**
     * Updating state - saving in database.
     */
    UPDATING
}
