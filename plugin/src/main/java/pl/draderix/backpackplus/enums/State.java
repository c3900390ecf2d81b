package pl.draderix.backpackplus.enums;

/**
 * Creation state of a GUI that loads its contents.
 */
public enum State {
    UNKNOWN,
    LOADING,
    LOADED
}
