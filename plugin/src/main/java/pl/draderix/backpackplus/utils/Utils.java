package pl.draderix.backpackplus.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.draderix.api.cache.Cache;
import me.draderix.api.cache.CacheKeyManager;
import me.draderix.api.gui.basic.BasicGuiItems;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.interfaces.Callback;
import pl.draderix.backpackplus.settings.Settings;

/**
 * A utility class containing various methods used many times in the plugin.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * Holds the time of the last message sent to each player. An entry is only removed when the
     * same player triggers another message after the delay, so players who never trigger one again
     * stay in the map.
     */
    private static final HashMap<UUID, Long> messageCooldowns = new HashMap<>();

    /**
     * Determines if the specified player has a backpack in their inventory.
     * This method checks if the player's inventory contains any items and if any of those items are recognized as used backpacks.
     *
     * @param player The player whose inventory is to be checked for backpacks.
     * @return true if the player has at least one backpack in their inventory, false otherwise.
     */
    public static boolean playerHasBackpackInInventory(Player player) {
        Inventory inv = player.getInventory();
        // This shortcut avoids the slot loop for an empty inventory. Only backpacks marked as used
        // count.
        if (inv.isEmpty()) {
            return false;
        }
        for (ItemStack stack : inv.getContents()) {
            if (stack == null) {
                continue;
            }
            if (BackpackManager.getInstance().isBackpackStack(stack) && BackpackManager.getInstance().backpackIsUsed(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the player carries at least the given number of used backpacks
     * (inventory, armor slots and the player's crafting grid).
     *
     * @param player       The player to check.
     * @param maxBackpacks The maximum number of backpacks allowed.
     * @return True if the player's backpack count reaches maxBackpacks, false otherwise.
     */
    public static boolean playerHasBackpackInInventory(Player player, int maxBackpacks) {
        PlayerInventory inv = player.getInventory();
        int backpackCount = 0;


        backpackCount += countBackpacks(inv.getStorageContents());

        backpackCount += countBackpacks(inv.getExtraContents());

        backpackCount += countBackpacks(inv.getArmorContents());

        InventoryView view = player.getOpenInventory();
        // A CRAFTING top inventory held by a Player is the player's own crafting grid. Backpacks
        // left there are counted too.
        if (view.getTopInventory().getType() == InventoryType.CRAFTING && view.getTopInventory().getHolder() instanceof Player) {
            backpackCount += countBackpacks(view.getTopInventory().getContents());
        }

        // Each matching stack counts once regardless of its amount. A maxBackpacks of 0 or less
        // always returns true.
        return backpackCount >= maxBackpacks;
    }

    private static int countBackpacks(ItemStack[] stacks) {
        int count = 0;
        for (ItemStack stack : stacks) {
            if (isBackpack(stack)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only stacks that are non-null, not AIR and recognized as a used backpack count.
     */
    private static boolean isBackpack(ItemStack stack) {
        return stack != null && stack.getType() != Material.AIR && BackpackManager.getInstance().isBackpackStack(stack) && BackpackManager.getInstance().backpackIsUsed(stack);
    }

    /**
     * Checks if a player can see a message and if they can, sends it and updates the cooldown timestamp for them.
     *
     * @param player  The player to check.
     * @param message The message to send to the player.
     * @param delay   The number of seconds before the message can be sent again.
     */
    public static void sendPlayerOnceMessage(Player player, String message, int delay) {
        if (message == null || message.isEmpty()) {
            return;
        }

        if (messageCooldowns.containsKey(player.getUniqueId())) {
            long timeElapsed = System.currentTimeMillis() - messageCooldowns.get(player.getUniqueId());
            // Multiplying by 1000L keeps the product in long and avoids int overflow for large
            // delays. With delay 5, a message at time t suppresses every further message until
            // more than 5000 ms have passed.
            if (timeElapsed > delay * 1000L) {
                messageCooldowns.remove(player.getUniqueId());
            }
        }

        // The cooldown is per player, not per message text, so any different message during the
        // cooldown is dropped as well.
        if (!messageCooldowns.containsKey(player.getUniqueId())) {
            player.sendMessage(Text.toComponent(message));
            messageCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    /**
     * Takes a single item from an ItemStack.
     *
     * @param items the ItemStack to take from
     * @return a clone with an amount of exactly 1 (the original is decreased by one),
     * or the given stack itself if its amount is 1 or less
     */
    public static ItemStack getOneItemStack(ItemStack items) {
        if (items == null) {
            return null;
        }
        int originalAmount = items.getAmount();
        // Amount 5 returns a clone with amount 1 and leaves 4 in the original. For amount 1 or
        // less, the same instance is returned, so changes to it affect the caller's stack.
        if (originalAmount > 1) {
            ItemStack cloned = items.clone();
            cloned.setAmount(1);
            items.setAmount(originalAmount - 1);
            return cloned;
        }
        return items;
    }

    /**
     * Logs a debug message to the console.
     *
     * @param level   The level of importance of the message.
     * @param message The message to log.
     */
    public static void debugLogToConsole(Level level, String message) {
        if (!Settings.DEBUG) {
            return;
        }
        BackpackPlus.getInstance().getLogger().log(level, message);
    }

    public static void debugLogToConsole(String message) {
        if (!Settings.DEBUG) {
            return;
        }
        BackpackPlus.getInstance().getLogger().log(Level.INFO, message);
    }

    /**
     * Logs a debug message to the console.
     *
     * @param level   The level of importance of the message.
     * @param message The message to log.
     * @param ex      The exception that caused the message to be logged.
     */
    public static void debugLogToConsole(Level level, String message, Exception ex) {
        if (!Settings.DEBUG) {
            return;
        }
        BackpackPlus.getInstance().getLogger().log(level, message, ex);
    }

    /**
     * Sends a message to a player.
     *
     * @param player  The player to send the message to.
     * @param message The message to send.
     */
    public static void sendMessage(Player player, String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        player.sendMessage(Text.toComponent(message));
    }

    /**
     * Sends a message to a command sender.
     * This method checks if the message is not null or empty before sending it to the command sender.
     *
     * @param sender  The command sender to send the message to.
     * @param message The message to send.
     */
    public static void sendMessage(CommandSender sender, String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        sender.sendMessage(Text.toComponent(message));
    }

    /**
     * Checks if a given base64 string  is a valid base64-encoded texture.
     *
     * @param base64 The base64 string to check.
     * @return true if the base64 string is valid, false otherwise.
     */
    public static boolean isValidBase64(String base64) {
        final Pattern BASE64_PATTERN = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");
        // Strings under 50 characters or not a multiple of 4 long are rejected before the regex
        // runs. The decode below is a final check after the pattern match.
        if (base64 == null || base64.isEmpty() || base64.length() < 50 || base64.length() % 4 != 0 || base64.contains(" ")) {
            return false;
        }

        if (!BASE64_PATTERN.matcher(base64).matches()) {
            return false;
        }

        try {
            Base64.getDecoder().decode(base64);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }


    /**
     * Sorts a map by its values in descending order.
     *
     * @param toSort The original map.
     * @param <K>    The type of the keys in the map.
     * @param <V>    The type of the values in the map.
     * @return The sorted map.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByDescending(Map<K, V> toSort) {
        // Keys from a map are unique, so the merge function never picks between entries.
        // LinkedHashMap keeps the sorted order, and equal values keep the source map's iteration
        // order.
        return toSort.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }

    /**
     * Converts the first letter of each word in a string to uppercase.
     *
     * @param worldName The string to be formatted.
     * @return The formatted string.
     */
    public static String firstWorldsToUpper(String worldName) {
        worldName = worldName.replace("_", " ");
        String[] splitName = worldName.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String split : splitName) {
            // Every word must be non-empty, or substring throws. For example, "the_end" becomes
            // "The End". The rest of each word keeps its case.
            sb.append(split.substring(0, 1).toUpperCase()).append(split.substring(1)).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Converts the first letter of a string to uppercase.
     *
     * @param text The string to be formatted.
     * @return The formatted string where the first letter is uppercase and the rest are lowercase.
     */
    public static String firstLetterUpper(String text) {
        // The input must be non-empty. "nETHER" becomes "Nether".
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * Checks if a string is a Base64 encoded string.
     *
     * @param str The string to check.
     * @return true if the string is a Base64 encoded string, false otherwise.
     */
    public static boolean isBase64(String str) {
        if (str != null && str.length() % 4 == 0) {
            // An empty string fails the + quantifier. Because '=' is accepted anywhere here, a
            // string can pass and still fail decoding, which is handled below.
            return str.matches("^[A-Za-z0-9+/=]+$");
        }
        return false;
    }

    /**
     * Gson maps these fields by name, so the field names, including the upper-case SKIN, must
     * match the JSON keys exactly; renaming one silently leaves it null.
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
     * Extracts a texture URL from a Base64 string.
     *
     * @param base64String The Base64 string.
     * @return The extracted texture URL. Returns the given string if it is not valid Base64 or no texture URL is found,
     * and null if the decoded content cannot be parsed.
     */
    public static String extractTextureUrlFromBase64(String base64String) {
        if (!isBase64(base64String)) {
            return base64String;
        }
        byte[] decodedBytes;
        try {
            decodedBytes = Base64.getDecoder().decode(base64String);
        } catch (IllegalArgumentException e) {
            return base64String;
        }
        // Decoding uses the platform default charset.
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
            // Only a URL under the http textures.minecraft.net texture path is returned. Any other
            // URL, including https, falls through to the original string.
            if (url.startsWith("http://textures.minecraft.net/texture/")) {
                return url;
            }
        }
        return base64String;
    }


    /**
     * Checks if a string is a valid HTTP or HTTPS URL.
     *
     * @param urlString The string to check.
     * @return true if the string is a valid HTTP or HTTPS URL, false otherwise.
     */
    public static boolean isValidUrl(String urlString) {
        try {
            URI uri = new URI(urlString);

            if (!uri.isAbsolute()) {
                return false;
            }

            // URI.toURL throws IllegalArgumentException for a relative URI, which the catch below
            // does not handle; the isAbsolute check above keeps that case on the false path.
            URL url = uri.toURL();

            // Only http and https schemes pass. A string with no scheme, such as "example.com", is
            // not absolute and returns false above.
            return (url.getProtocol().equals("http") || url.getProtocol().equals("https")) &&
                    url.getHost() != null;
        } catch (URISyntaxException | MalformedURLException e) {
            return false;
        }
    }

    /**
     * Checks if a player is putting a backpack item into a bundle or a bundle item into a backpack.
     *
     * @param currentItem The item currently in the player's slot.
     * @param cursorItem  The item currently on the player's cursor.
     * @return true if the player is putting a bundle item into a backpack or a backpack item into a bundle, false otherwise.
     */
    public static boolean isPuttingItemIntoBundle(ItemStack currentItem, ItemStack cursorItem) {
        try {
            // && binds tighter than ||, so this reads as (bundle in slot and backpack on cursor)
            // or (backpack in slot and bundle on cursor).
            return (currentItem != null
                    && currentItem.getType() == Material.BUNDLE
                    && BackpackManager.getInstance().isBackpackStack(cursorItem)
                    || BackpackManager.getInstance().isBackpackStack(currentItem)
                    && cursorItem != null
                    && cursorItem.getType() == Material.BUNDLE);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Checks if an item is blocked.
     *
     * @param stack The item stack to check.
     * @return true if the item is blocked, false otherwise.
     */
    public static boolean isBlockedItem(ItemStack stack) {
        return BackpackManager.getInstance().isBlocked(stack);
    }

    /**
     * Checks if any of the provided item stacks is blocked.
     *
     * @param stacks The item stacks to check.
     * @return true if any of the item stacks is blocked, false otherwise.
     */
    public static boolean hasBlockedItem(ItemStack... stacks) {
        // A null array returns false. Null elements are passed to isBlocked as they are.
        if (stacks == null) {
            return false;
        }
        for (ItemStack stack : stacks) {
            if (isBlockedItem(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the given item stack is a backpack stack.
     *
     * @param stack The item stack to check.
     * @return true if the item stack is a backpack stack, false otherwise.
     */
    public static boolean isBackpackStack(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        return BackpackManager.getInstance().isBackpackStack(stack);
    }

    public static boolean isGuiOrPageButtonItem(ItemStack item) {
        if (item == null) return false;

        return BasicGuiItems.getInstance().isPageButtonItem(item) || BasicGuiItems.getInstance().isGuiItem(item);
    }

    public static boolean stackIsBundle(ItemStack itemStack) {
        return itemStack != null && itemStack.getType() == Material.BUNDLE;
    }

    /**
     * Checks one tick later if a player has an open inventory matching the specified class type.
     * <p>
     * Note: This method requires you to provide your own {@link Callback} instance to handle the result.
     *
     * @param player               The player to check.
     * @param inventoryHolderClass The class type of the inventory holder to check for.
     * @param callback             The {@link Callback} to handle the result of whether an open inventory of the specified class type exists.
     * @param <T>                  The type of the inventory holder.
     */
    public static <T extends InventoryHolder> void playerHasOpenInventory(Player player, Class<T> inventoryHolderClass, Callback callback) {
        // The check runs one tick later on the player's scheduler, so it sees the inventory state
        // after the current tick. A player who went offline in the meantime gets false.
        BackpackPlus.getInstance().getFoliaLib().getScheduler().runAtEntityLater(player, (task) -> {
            if (!player.isOnline()) {
                callback.execute(false);
                return;
            }
            boolean hasOpenedInventory = inventoryHolderClass.isInstance(player.getOpenInventory().getTopInventory().getHolder());
            callback.execute(hasOpenedInventory);
        }, 1L);
    }

    public static int extractTier(String jsonContent) {
        try {
            JsonObject jsonObject = JsonParser.parseString(jsonContent).getAsJsonObject();
            // A missing "tier" key, a non-numeric value or non-object JSON all end up as
            // IllegalArgumentException carrying the input text.
            return jsonObject.get("tier").getAsInt();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid JSON format: " + jsonContent, e);
        }
    }

    /**
     * This checks the 8-4-4-4-12 hex layout only. It does not check version or variant digits.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");


    /**
     * Checks if a given string is a valid UUID.
     *
     * @param str The string to check.
     * @return `true` if the string is a valid UUID, `false` otherwise.
     */
    public static boolean isValidUUID(String str) {
        if (str == null) {
            return false;
        }
        Matcher matcher = UUID_PATTERN.matcher(str);
        return matcher.matches();
    }

    /**
     * Parses the plugin version from the plugin description.
     * The version string is expected to be in the format "version" or "version-channel" or "version-channel-build".
     *
     * @return A {@link UpdateChecker.Version} object representing the parsed version.
     * If the version string is not in the expected format, defaults to {@link UpdateChecker.VersionChannel#RELEASE} and build number 0.
     */
    public static UpdateChecker.Version getPluginVersion() {
        String pluginVersionAll = BackpackPlus.getInstance().getDescription().getVersion();
        // For "2.1.0-DEV-15" this gives version "2.1.0", channel DEV and build 15. For
        // "2.1.0-Release" it gives channel RELEASE. The channel text is upper-cased before the
        // enum lookup.
        String[] splitVersion = pluginVersionAll.split("-");
        String pluginVersionStr = splitVersion[0];

        UpdateChecker.VersionChannel channel;
        try {
            if (splitVersion.length == 1) {
                channel = UpdateChecker.VersionChannel.RELEASE;
            } else {
                channel = UpdateChecker.VersionChannel.valueOf(splitVersion[1].replace("Release", "RELEASE").toUpperCase());
            }
        } catch (IllegalArgumentException e) {
            // An unknown channel is logged and treated as RELEASE rather than failing plugin
            // startup.
            BackpackPlus.getInstance().getLogger().warning("Unknown version channel: " + splitVersion[1]);
            channel = UpdateChecker.VersionChannel.RELEASE;
        }

        int buildNumber = 0;
        try {
            // A build number is read only when there are exactly three parts and the channel is
            // DEV. Other channels, more parts or a non-numeric build leave it at 0.
            if (splitVersion.length == 3) {
                buildNumber = channel == UpdateChecker.VersionChannel.DEV ? Integer.parseInt(splitVersion[2]) : 0;
            }
        } catch (NumberFormatException ignored) {
        }

        return new UpdateChecker.Version(pluginVersionStr, channel, buildNumber);
    }

    /**
     * Gets the head item of the given player, cached by the player's UUID.
     *
     * @param player the player whose head is created
     * @return the player's head item
     */
    public static ItemStack getPlayerHead(Player player) {
        String cacheKey = CacheKeyManager.skullByUUID(player.getUniqueId());
        if (Cache.containsKey(cacheKey)) {
            // The cache holds its own copy, and callers get a clone, so changes to the returned
            // item never reach the cached one. A cached null is returned as null.
            ItemStack cached = (ItemStack) Cache.get(cacheKey);
            return cached != null ? cached.clone() : null;
        }

        PlayerProfile profile = player.getPlayerProfile();
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta != null) {
            meta.setOwnerProfile(profile);
            head.setItemMeta(meta);
        }
        // The cached copy and the returned item are separate. The entry is never refreshed here,
        // so later profile changes are not picked up.
        Cache.put(cacheKey, head.clone());
        return head;
    }

    /**
     * This uses the same cache key as the online variant, so a head built by either one is served
     * to both.
     */
    public static ItemStack getPlayerHead(OfflinePlayer offlinePlayer) {
        String cacheKey = CacheKeyManager.skullByUUID(offlinePlayer.getUniqueId());
        if (Cache.containsKey(cacheKey)) {
            ItemStack cached = (ItemStack) Cache.get(cacheKey);
            return cached != null ? cached.clone() : null;
        }

        PlayerProfile profile = offlinePlayer.getPlayerProfile();
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta != null) {
            meta.setOwnerProfile(profile);
            head.setItemMeta(meta);
        }
        Cache.put(cacheKey, head.clone());
        return head;
    }

    public static Timestamp toTimestamp(Date date) {
        return new Timestamp(date.getTime());
    }
}
