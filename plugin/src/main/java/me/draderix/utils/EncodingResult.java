/*
 * Holds the outcome of encoding an item. encodeItemStack fills it with either a Base64 string and
 * a null message, or null and the exception's message.
 */
package me.draderix.utils;

public final class EncodingResult {
    private final String encodedString;
    private final String errorMessage;

    public EncodingResult(String encodedString, String errorMessage) {
        this.encodedString = encodedString;
        this.errorMessage = errorMessage;
    }

    public String getEncodedString() {
        return encodedString;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
