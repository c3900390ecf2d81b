package me.draderix.api;

import me.draderix.utils.DecodingResult;
import me.draderix.utils.EncodingResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class ItemUtil {
    /**
     * Decodes an ItemStack from a Base64 encoded string.
     *
     * @param encodedString The Base64 encoded string representing an ItemStack.
     *
     * @return A DecodingResult containing either the decoded ItemStack or an error message.
     */
    public static DecodingResult decodeItemStack(String encodedString) {
        try {
            if (encodedString == null) {
                return new DecodingResult(null, "Encoded string is null.");
            }

            // Input shorter than 20 characters is turned away before the decoder runs, with its
            // own error message.
            if (encodedString.length() < 20) {
                return new DecodingResult(null, "Encoded string is too short.");
            }


            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
            // an error result.
            byte[] serializedObject = Base64.getDecoder().decode(encodedString);

            // Deserialize the byte array back into an ItemStack object
            ByteArrayInputStream in = new ByteArrayInputStream(serializedObject);
            BukkitObjectInputStream is = new BukkitObjectInputStream(in);
            // Only the exceptions listed in the catch become error results; a failed cast
            // propagates as ClassCastException.
            ItemStack stack = (ItemStack) is.readObject();

            is.close();

            return new DecodingResult(stack, null);
        }
        catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            // The error text is the exception's own message, which may itself be null.
            return new DecodingResult(null, e.getMessage());
        }
    }

    /**
     * Converts an ItemStack object to a base64 encoded string representation
     * using the Bukkit object output streams.
     *
     * @throws IllegalStateException if the conversion fails.
     */
    public static String itemToBase64(ItemStack stack) throws IllegalStateException {
        // Both streams close automatically, and any failure is rethrown unchecked with the cause
        // attached.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream)) {
            dataOutput.writeObject(stack);
            // Flush before reading the buffer so bytes still held by the object stream reach it.
            dataOutput.flush();
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to convert item to base64: ", ex);
        }
    }

    /**
     * Converts a base64 encoded string to an ItemStack object using the
     * Bukkit object input streams.
     *
     * @param encoded base64 encoded string representing an ItemStack.
     */
    public static ItemStack itemFromBase64(String encoded) throws IOException {
        // Null or malformed input returns null instead of throwing.
        if (!isValidBase64(encoded)) {
            return null;
        }

        try {
            byte[] decodedData = Base64.getDecoder().decode(encoded);

            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(decodedData);
                 BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream)) {
                return (ItemStack) dataInput.readObject();
            }
        } catch (ClassNotFoundException ex) {
            throw new IOException("Unable to decode class type.", ex);
        }
        catch (IllegalArgumentException | StreamCorruptedException ex) {
            // The message embeds the whole input string.
            throw new IOException("Failed to decode Base64 string: " + encoded, ex);
        }
    }


    /**
     * Encodes an ItemStack into a Base64 encoded string.
     *
     * @param itemStack The ItemStack to be encoded.
     *
     * @return EncodingResult containing the encoded string or an error message.
     */
    public static EncodingResult encodeItemStack(ItemStack itemStack) {
        // Unlike itemToBase64, failures here come back as an error result rather than an
        // exception.
        try {
            ByteArrayOutputStream io = new ByteArrayOutputStream();
            BukkitObjectOutputStream os = new BukkitObjectOutputStream(io);

            os.writeObject(itemStack);
            os.flush();
            byte[] serializedObject = io.toByteArray();

            return new EncodingResult(
                    Base64.getEncoder().encodeToString(serializedObject), null
            );
        }
        catch (IOException | IllegalArgumentException e) {
            return new EncodingResult(null, e.getLocalizedMessage());
        }
    }

    /**
     * Checks if the provided string is a valid Base64 encoded string.
     *
     * @param base64 The string to check.
     * @return {@code true} if the string is Base64 encoded, {@code false} otherwise.
     */
    public static boolean isValidBase64(String base64) {
        // Cheap checks run before a full decode. For example, a 22-character string fails the
        // length rule here even if the decoder would accept it unpadded.
        if (base64 == null || base64.length() % 4 != 0 || base64.contains(" ")) {
            return false;
        }

        try {
            // The decoded bytes are discarded; only whether decoding throws matters.
            Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return false;
        }

        return true;
    }
}
