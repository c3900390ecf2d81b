package pl.draderix.backpackplus.resourcepack;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.interfaces.Callback;
import pl.draderix.backpackplus.resourcepack.listener.ResourcePackListener;

/**
 * Provider for Resourcepack logic, including applying packs to players.
 */
public final class ResourcepackProvider {

    /**
     * Holds the most recently constructed provider. The methods below reach the hex conversion
     * through it.
     */
    @Getter
    private static ResourcepackProvider instance;

    /**
     * Settings must be loaded before the flag is read. The listener is registered only here, so
     * changing use-resource-pack later neither adds nor removes it.
     */
    public ResourcepackProvider() {
        instance = this;

        new ResourcepackSettings(BackpackPlus.getInstance());
        ResourcepackSettings.getInstance().load();

        if(ResourcepackSettings.USE_RESOURCEPACK){
            BackpackPlus.getInstance().getServer().getPluginManager().registerEvents(new ResourcePackListener(), BackpackPlus.getInstance());
        }
    }

    /**
     * Applies the resource pack to a specific player.
     * @param player The player to send the pack to.
     * @throws Exception If the string to byte conversion fails.
     */
    public void setPlayerResourcePack(Player player) throws Exception{
        String url = ResourcepackSettings.URL;
        // A SHA-1 hash is 20 bytes, written as 40 hex characters.
        byte[] hashBytes = getInstance().hexStringToByteArray(ResourcepackSettings.HASH);

        player.setResourcePack(url, hashBytes, ResourcepackSettings.MESSAGE, ResourcepackSettings.FORCE);
    }

    /**
     * Applies the resource pack to ALL currently online players.
     * @throws Exception If the string to byte conversion fails.
     */
    public void applyResourcePackToAllPlayers() throws Exception {
        // Returns before converting the hash when nobody is online.
        if (Bukkit.getOnlinePlayers().isEmpty()) return;

        String url = ResourcepackSettings.URL;
        byte[] hashBytes = getInstance().hexStringToByteArray(ResourcepackSettings.HASH);

        Bukkit.getOnlinePlayers().forEach(player -> player.setResourcePack(url, hashBytes, ResourcepackSettings.MESSAGE, ResourcepackSettings.FORCE));
    }

    /**
     * Applies the resource pack to a player and executes a callback.
     * @param player The player to send the pack to.
     * @param callback Action to execute after sending the pack.
     * @throws Exception If the string to byte conversion fails.
     */
    public void setPlayerResourcePack(Player player, Callback callback) throws Exception {
        String url = ResourcepackSettings.URL;
        byte[] hashBytes = getInstance().hexStringToByteArray(ResourcepackSettings.HASH);

        // The callback runs as soon as the request is sent. The player's accept or decline arrives
        // later.
        player.setResourcePack(url, hashBytes, ResourcepackSettings.MESSAGE, ResourcepackSettings.FORCE);
        callback.execute(player);
    }

    /**
     * Converts an array of bytes into a hexadecimal string representation.
     * @param bytes The array of bytes to convert.
     * @return A String representing the hexadecimal representation of the input byte array.
     */
    public String bytesToHex(byte[] bytes) {
        StringBuilder hexStringBuilder = new StringBuilder();

        for (byte b : bytes) {
            // Each byte becomes exactly two lowercase digits, with negative bytes shown unsigned,
            // for example -1 gives "ff".
            hexStringBuilder.append(String.format("%02x", b));
        }

        return hexStringBuilder.toString();
    }

    /**
     * Converts a hexadecimal string to a byte array.
     * @param hexString The hexadecimal string to be converted.
     * @return A byte array representing the binary representation of the input hexadecimal string.
     */
    public byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        byte[] byteArray = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // High digit shifted four bits plus low digit, for example "af" gives 10 << 4 + 15 =
            // 175, stored as (byte) -81. An odd-length string throws on charAt(i + 1), and an
            // empty one gives an empty array.
            byteArray[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return byteArray;
    }

}
