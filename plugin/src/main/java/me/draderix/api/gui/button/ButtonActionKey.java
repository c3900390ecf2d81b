package me.draderix.api.gui.button;

/**
 * Names the action of a button; two keys with the same name are equal.
 */
public record ButtonActionKey(String key) {
    public static final ButtonActionKey PAGE_PREVIOUS_KEY = new ButtonActionKey("page_previous");
    public static final ButtonActionKey PAGE_NEXT_KEY = new ButtonActionKey("page_next");
}
