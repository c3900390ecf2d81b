package pl.draderix.backpackplus.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.draderix.api.gui.basic.BasicGuiItems;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.interfaces.Callback;

/**
 * Static helpers. Per-player message cooldowns live in a static map for the plugin's lifetime.
 */
public final class Utils {

    /**
     * An entry is removed only when the same player is messaged again after it expires. Otherwise
     * each player keeps one entry.
     */
    private static final HashMap<UUID, Long> messageCooldowns = new HashMap<>();

    public static boolean playerHasBackpackInInventory(Player player) {
        Inventory inv = player.getInventory();
        // An empty inventory returns before its contents are scanned.
        if (inv.isEmpty()) {
            return false;
        }

        ItemStack[] stacks = inv.getContents();
        for (ItemStack stack : stacks) {
            if (stack == null) {
                continue;
            }

            // Only backpacks that backpackIsUsed reports count. An unused backpack item alone
            // gives false.
            if (BackpackManager.getInstance().isBackpackStack(stack)
                    && BackpackManager.getInstance().backpackIsUsed(stack)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The delay is in seconds, counted from the last message actually sent. With delay 5 and a
     * send at 0 ms, a call at 5000 ms is still blocked and one at 5001 ms goes through. Suppressed
     * calls do not extend the cooldown.
     */
    public static void sendPlayerOnceMessage(Player player, String message, int delay) {
        // Early return if message is null or empty
        if (message == null || message.isEmpty()) return;

        // Clear the cooldown if it has expired
        if (messageCooldowns.containsKey(player.getUniqueId())) {
            long timeElapsed = System.currentTimeMillis() - messageCooldowns.get(player.getUniqueId());
            // The 1000L multiplier makes the product a long, so large delays do not overflow int.
            if (timeElapsed > delay * 1000L) {
                messageCooldowns.remove(player.getUniqueId());
            }
        }

        // Send message if player isn't in cooldown
        if (!messageCooldowns.containsKey(player.getUniqueId())) {
            player.sendMessage(Text.setColour(message));
            messageCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    /**
     * Takes a single item off the given stack. If the stack holds more than one item, its amount is
     * reduced by one and a separate clone with amount 1 is returned.
     *
     * @param items ItemStack
     * @return ItemStack with amount one, or the given stack itself if it holds at most one item.
     */
    public static ItemStack getOneItemStack(ItemStack items) {
        // Early return for null items
        if (items == null) return null;

        int originalAmount = items.getAmount();

        // If items count is greater than 1, split one item off as a clone
        if (originalAmount > 1) {
            ItemStack cloned = items.clone();
            cloned.setAmount(1);
            // This mutates the caller's stack, e.g. 64 becomes 63 and a clone of 1 is returned.
            // Amounts of 0 or 1 return the same object unchanged.
            items.setAmount(originalAmount - 1);
            return cloned;
        }

        return items;
    }

    /** Debug logging is disabled; this method does nothing. */
    public static void debugLogToConsole(String message) {
    }

    /** Debug logging is disabled; this method does nothing. */
    public static void debugLogToConsole(Level logLeverLevel, String message) {
    }

    /** Debug logging is disabled; this method does nothing. */
    public static void debugLogToConsole(Level logLeverLevel, String message, Exception ex) {
    }

    /** This method will send message to the target This is system message used in backpack plus */
    public static void sendMessage(Player player, String s) {
        if (s == null || s.isEmpty()) {
            return;
        }

        player.sendMessage(Text.setColour(s));
    }

    /** This method will send message to the target This is system message used in backpack plus */
    public static void sendMessage(CommandSender sender, String s) {
        // Early return if message is null or empty
        if (s == null || s.isEmpty()) return;

        // Send colored message
        sender.sendMessage(Text.setColour(s));
    }

    /**
     * Checks if the provided string is valid Base64 encoded.
     *
     * @param base64 The string to check
     * @return true if the string is valid Base64, false otherwise
     */
    public static boolean isValidBase64(String base64) {
        // Early return if string is null, empty, has invalid length, or contains whitespace
        if (base64 == null || base64.isEmpty() || base64.length() % 4 != 0 || base64.contains(" ")) {
            return false;
        }

        // Check for valid Base64 characters using regex pattern matching
        if (!base64.matches("^[A-Za-z0-9+/]+[=]{0,2}$")) {
            // Together with the length check, input must be whole 4-character groups with at most
            // two trailing '=', e.g. "QQ==" passes and "QQ=" does not.
            return false;
        }

        // Decoding is the final check; a decoder rejection becomes false instead of an exception.
        try {
            // Attempt to decode the string as Base64
            Base64.getDecoder().decode(base64);
            return true;
        } catch (IllegalArgumentException e) {
            // If decoding fails, the string is not valid Base64
            return false;
        }
    }

    /**
     * Example: {a=1, b=3, c=2} becomes {b=3, c=2, a=1}. LinkedHashMap keeps the sorted order, and
     * the merge function never runs because keys are unique.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByDescending(
            Map<K, V> toSort) {
        return toSort.entrySet().stream()
                .sorted(Map.Entry.<K, V>comparingByValue(Comparator.reverseOrder()))
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }

    /**
     * Example: "world_the_end" gives "World The End". Empty input or empty segments, such as a
     * double underscore, throw in substring(0, 1).
     */
    public static String firstWorldsToUpper(String worldName) {
        worldName = worldName.replace("_", " ");

        String[] splitName = worldName.split(" ");
        StringBuilder sb = new StringBuilder();

        for (String split : splitName) {
            sb.append(split.substring(0, 1).toUpperCase()).append(split.substring(1)).append(" ");
        }

        return sb.toString().trim();
    }

    /**
     * Example: "wORLD" gives "World". Empty input throws.
     */
    public static String firstLetterUpper(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * Checks if the given string is likely Base64 encoded.
     *
     * @param str The string to check.
     * @return true if the string is likely Base64 encoded, false otherwise.
     */
    public static boolean isBase64(String str) {
        // Early return if string is null or its length is not a multiple of 4
        if (str == null || str.length() % 4 != 0) {
            return false;
        }

        // Check if the string is Base64 encoded using regex pattern matching
        return str.matches("^[A-Za-z0-9+/=]+$");
    }

    /**
     * Field names must match the JSON keys for Gson, including upper-case SKIN:
     * {"textures":{"SKIN":{"url":...}}}.
     */
    static class Skin {
        String url;
    }

    static class Textures {
        Skin SKIN;
    }

    static class Root {
        Textures textures;
    }

    /**
     * Extracts the texture URL from a Base64-encoded string. If the input string is not valid
     * Base64, it returns the original string.
     *
     * @param base64String The Base64-encoded string to process.
     * @return The extracted texture URL, the original string if no texture URL was found, or null if the decoded JSON can't be parsed.
     */
    public static String extractTextureUrlFromBase64(String base64String) {
        if (!isBase64(base64String)) {
            return base64String; // Return the string as-is if it's not Base64.
        }

        byte[] decodedBytes;

        try {
            decodedBytes = Base64.getDecoder().decode(base64String);
        } catch (IllegalArgumentException e) {
            return base64String;
        }

        // Bytes are decoded with the platform default charset.
        String decodedString = new String(decodedBytes);
        Gson gson = new Gson();
        Root root;

        try {
            root = gson.fromJson(decodedString, Root.class);
        } catch (Exception e) {
            return null;
        }

        if (root.textures != null && root.textures.SKIN != null && root.textures.SKIN.url != null) {
            String url = root.textures.SKIN.url;
            // Only URLs under this exact http prefix are returned. https or other hosts fall
            // through to the input string.
            if (url.startsWith("http://textures.minecraft.net/texture/")) {
                return url;
            }
        }

        // Return the original string if no valid URL was found.
        return base64String;
    }

    /**
     * Validates if a given string is a valid HTTP or HTTPS URL.
     *
     * @param urlString - The URL string to be validated.
     * @return True if the string is a valid HTTP/HTTPS URL; false otherwise.
     */
    public static boolean isValidUrl(String urlString) {
        try {
            // Parse the string into a URI and check if it's absolute (has a scheme)
            URI uri = new URI(urlString);
            if (!uri.isAbsolute()) {
                return false; // Not an absolute URL, missing scheme
            }

            // Convert the URI to a URL for further validation
            URL url = uri.toURL();

            // Check if the protocol is either HTTP or HTTPS
            // Also ensure that the host is not null
            return (url.getProtocol().equals("http") || url.getProtocol().equals("https"))
                    && url.getHost() != null;

        } catch (URISyntaxException | MalformedURLException exception) {
            // Return false if parsing the URI or URL raises an exception
            return false;
        }
    }

    /**
     * Nesting in either direction counts: a backpack into a bundle, or a bundle into a backpack.
     * An IllegalArgumentException from the backpack checks gives false.
     */
    public static boolean isPuttingItemIntoBundle(ItemStack currentItem, ItemStack cursorItem) {
        try {
            // Check if putting backpack inside bundle
            return (currentItem != null
                    && currentItem.getType() == Material.BUNDLE
                    && BackpackManager.getInstance().isBackpackStack(cursorItem))

                    // Check if putting bundle inside backpack
                    || (BackpackManager.getInstance().isBackpackStack(currentItem)
                    && cursorItem != null
                    && cursorItem.getType() == Material.BUNDLE);

        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /** Checks whether the item is blocked by the backpack item restriction system. */
    public static boolean isBlockedItem(ItemStack stack) {
        return BackpackManager.getInstance().isBlocked(stack);
    }

    /**
     * No arguments or a null array give false. A null element is still passed to isBlockedItem.
     */
    public static boolean hasBlockedItem(ItemStack... stack) {
        // if stack is null, return false
        if (stack == null) {
            return false;
        }

        for (ItemStack itemStack : stack) {
            if (isBlockedItem(itemStack)) {
                return true;
            }
        }
        return false;
    }

    /** Check if the item is a backpack item. */
    public static boolean isBackpackStack(ItemStack stack) {
        // If stack is null, return false
        if (stack == null) {
            return false;
        }

        return BackpackManager.getInstance().isBackpackStack(stack);
    }

    public static boolean isGuiOrPageButtonItem(ItemStack item) {
        if (item == null) {
            return false;
        }

        return BasicGuiItems.getInstance().isPageButtonItem(item)
                || BasicGuiItems.getInstance().isGuiItem(item);
    }

    public static boolean stackIsBundle(ItemStack itemStack) {
        return itemStack != null && itemStack.getType() == Material.BUNDLE;
    }

    /**
     * The callback always runs on the main thread one tick later, never synchronously. A null or
     * offline player gives false.
     */
    public static <T extends InventoryHolder> void playerHasOpenInventory(Player player, Class<T> inventoryHolderClass, Callback callback) {
        // Run the check on the next tick to ensure the open inventory has been fully updated
        Bukkit.getScheduler().runTaskLater(BackpackPlus.getInstance(), () -> {
            if (player == null || !player.isOnline()) {
                callback.execute(false);
                return;
            }

            // Check the holder type of the top inventory
            boolean hasOpenedInventory = inventoryHolderClass.isInstance(player.getOpenInventory()
                    .getTopInventory()
                    .getHolder());
            // Execute the callback with the result
            callback.execute(hasOpenedInventory);
        }, 1L);
    }

    /**
     * Example: {"tier":3} gives 3. Bad JSON, a missing "tier" or a non-numeric value is rethrown
     * as IllegalArgumentException carrying the input.
     */
    public static int extractTier(String jsonContent) {
        try {
            // Parse the JSON input
            JsonObject jsonObject = JsonParser.parseString(jsonContent).getAsJsonObject();
            // Extract the "tier" field as an integer
            return jsonObject.get("tier").getAsInt();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid JSON format: " + jsonContent, e);
        }
    }

    // Compile the regex pattern once for efficiency
    private static final Pattern UUID_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /**
     * Validates if the provided string is a properly formatted UUID.
     *
     * @param str The string to validate
     * @return true if the string is a valid UUID, false otherwise
     */
    public static boolean isValidUUID(String str) {
        // Check if the string is null
        if (str == null) return false;

        // Match against the UUID pattern
        Matcher matcher = UUID_PATTERN.matcher(str);
        return matcher.matches();
    }

    /** Gets the current plugin version from plugin.yml */
    public static UpdateChecker.Version getPluginVersion() {
        // Expected format "<version>-<channel>[-<build>]", e.g. "1.2.0-DEV-15" gives ("1.2.0",
        // DEV, 15). The version must contain at least one '-', or splitVersion[1] throws.
        String pluginVersionAll = BackpackPlus.getInstance().getDescription().getVersion();
        String[] splitVersion = pluginVersionAll.split("-");
        String pluginVersionStr = splitVersion[0];
        UpdateChecker.VersionChannel channel;

        try {
            // "Relase" is replaced before upper-casing so that spelling maps to RELEASE. An
            // unknown channel logs a warning and falls back to RELEASE.
            String channelStr = splitVersion[1].replace("Relase", "RELEASE").toUpperCase();
            channel = UpdateChecker.VersionChannel.valueOf(channelStr);
        } catch (IllegalArgumentException e) {
            BackpackPlus.getInstance()
                    .getLogger()
                    .warning("Unknown version channel: " + splitVersion[1]);
            channel = UpdateChecker.VersionChannel.RELEASE;
        }

        int buildNumber = 0;
        try {
            if (splitVersion.length == 3) {
                // The build number is read only for DEV and only with exactly three parts. A
                // non-numeric build leaves 0.
                buildNumber = (channel == UpdateChecker.VersionChannel.DEV) ? Integer.parseInt(splitVersion[2]) : 0;
            }
        } catch (NumberFormatException ignored) {
            // buildNumber stays 0
        }

        return new UpdateChecker.Version(pluginVersionStr, channel, buildNumber);
    }
}
