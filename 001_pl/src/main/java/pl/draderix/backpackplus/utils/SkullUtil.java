/*
 * Builds player-head ItemStacks that carry either a base64 texture or a reference to a player
 * profile. The data is written through the NBT API in one of two layouts, chosen once when the
 * class loads: IS_NEW_VERSION selects either the item-component layout (a minecraft:profile
 * compound) or the legacy SkullOwner tag, and every builder branches on it. When
 * Settings.USE_BASIC_PLAYER_HEADS_GUI is set, createSkull and the full createPlayerSkull return a
 * head without profile data and only apply the display name. The convenience overloads all funnel
 * into these builders, and a given display name is applied through ItemMeta after the NBT write.
 */
package pl.draderix.backpackplus.utils;

import java.util.Base64;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.draderix.backpackplus.lib.nbtapi.NBT;
import pl.draderix.backpackplus.lib.nbtapi.iface.ReadWriteNBT;
import pl.draderix.backpackplus.lib.nbtapi.iface.ReadWriteNBTCompoundList;
import pl.draderix.backpackplus.settings.Settings;

public class SkullUtil {

    /**
     * Computed once at class initialisation and read by every builder, so the server version is
     * never checked again.
     */
    private static final boolean IS_NEW_VERSION = isVersion1_20_5Plus();

    /**
     * A null displayName keeps the default head name. Each call stamps a fresh random profile id,
     * so two heads built from the same texture never share an id.
     */
    public static ItemStack createSkull(String base64, String displayName) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);

        // Basic mode skips all texture data and returns as soon as the name is set.
        if (Settings.USE_BASIC_PLAYER_HEADS_GUI) {
            if (displayName != null) {
                ItemMeta meta = skull.getItemMeta();
                meta.displayName(Text.toComponent(displayName));
                skull.setItemMeta(meta);
            }
            return skull;
        }

        if (IS_NEW_VERSION) {
            NBT.modifyComponents(skull, nbt -> {
                // Component layout: a profile id, then one entry in the properties list named
                // textures whose value is the base64 string.
                ReadWriteNBT profileNbt = nbt.getOrCreateCompound("minecraft:profile");
                profileNbt.setUUID("id", java.util.UUID.randomUUID());
                ReadWriteNBTCompoundList propertiesList = profileNbt.getCompoundList("properties");
                ReadWriteNBT property = propertiesList.addCompound();
                property.setString("name", "textures");
                property.setString("value", base64);
            });
        } else {
            // Legacy layout: SkullOwner holds Id and a Properties compound, whose textures list
            // gets one entry with Value set to the base64 string.
            NBT.modify(skull, nbt -> {
                ReadWriteNBT skullOwnerCompound = nbt.getOrCreateCompound("SkullOwner");
                skullOwnerCompound.setUUID("Id", java.util.UUID.randomUUID());
                ReadWriteNBT texturesCompound = skullOwnerCompound.getOrCreateCompound("Properties");
                ReadWriteNBTCompoundList texturesList = texturesCompound.getCompoundList("textures");
                ReadWriteNBT textureCompound = texturesList.addCompound();
                textureCompound.setString("Value", base64);
            });
        }
        // The meta is fetched after the NBT write, so the snapshot handed back to setItemMeta
        // already contains the texture.
        if (displayName != null) {
            ItemMeta meta = skull.getItemMeta();
            meta.displayName(Text.toComponent(displayName));
            skull.setItemMeta(meta);
        }

        return skull;
    }

    /**
     * Produces the same head as createSkull but has no basic-heads check, so the texture is
     * written even when Settings.USE_BASIC_PLAYER_HEADS_GUI is on.
     */
    public static ItemStack createBackpackSkull(String base64, String displayName) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);

        if (IS_NEW_VERSION) {
            NBT.modifyComponents(skull, nbt -> {
                ReadWriteNBT profileNbt = nbt.getOrCreateCompound("minecraft:profile");
                profileNbt.setUUID("id", java.util.UUID.randomUUID());
                ReadWriteNBTCompoundList propertiesList = profileNbt.getCompoundList("properties");
                ReadWriteNBT property = propertiesList.addCompound();
                property.setString("name", "textures");
                property.setString("value", base64);
            });
        } else {
            NBT.modify(skull, nbt -> {
                ReadWriteNBT skullOwnerCompound = nbt.getOrCreateCompound("SkullOwner");
                skullOwnerCompound.setUUID("Id", java.util.UUID.randomUUID());
                ReadWriteNBT texturesCompound = skullOwnerCompound.getOrCreateCompound("Properties");
                ReadWriteNBTCompoundList texturesList = texturesCompound.getCompoundList("textures");
                ReadWriteNBT textureCompound = texturesList.addCompound();
                textureCompound.setString("Value", base64);
            });
        }
        if (displayName != null) {
            ItemMeta meta = skull.getItemMeta();
            meta.displayName(Text.toComponent(displayName));
            skull.setItemMeta(meta);
        }

        return skull;
    }

    public static ItemStack createSkull(String base64) {
        return createSkull(base64, null);
    }

    /**
     * Wraps the URL in a minimal textures JSON: for a URL u this gives
     * {"textures":{"SKIN":{"url":"u"}}}. The URL is inserted as is, and the JSON is base64-encoded
     * with the platform default charset before it goes to createSkull.
     */
    public static ItemStack createSkullFromUrl(String url) {
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}";
        String base64 = Base64.getEncoder().encodeToString(json.getBytes());
        return createSkull(base64);
    }

    /**
     * Writes only a profile id and an optional name, with no texture. In basic mode a blank
     * displayName is skipped, but the full path skips only null, so a blank name is still set
     * there.
     */
    public static ItemStack createPlayerSkull(java.util.UUID playerUuid, String playerName, String displayName) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);

        if (Settings.USE_BASIC_PLAYER_HEADS_GUI) {
            if (displayName != null && !displayName.isBlank()) {
                ItemMeta meta = skull.getItemMeta();
                meta.displayName(Text.toComponent(displayName));
                skull.setItemMeta(meta);
            }
            return skull;
        }

        if (IS_NEW_VERSION) {
            NBT.modifyComponents(skull, nbt -> {
                ReadWriteNBT profileNbt = nbt.getOrCreateCompound("minecraft:profile");
                // Uses the caller's UUID instead of a random one, tying the head to that player.
                profileNbt.setUUID("id", playerUuid);
                if (playerName != null) {
                    profileNbt.setString("name", playerName);
                }
            });
        } else {
            NBT.modify(skull, nbt -> {
                ReadWriteNBT skullOwnerCompound = nbt.getOrCreateCompound("SkullOwner");
                skullOwnerCompound.setUUID("Id", playerUuid);
                if (playerName != null) {
                    skullOwnerCompound.setString("Name", playerName);
                }
            });
        }

        if (displayName != null) {
            ItemMeta meta = skull.getItemMeta();
            meta.displayName(Text.toComponent(displayName));
            skull.setItemMeta(meta);
        }

        return skull;
    }

    /**
     * Passes the stored name only for players who have joined before; otherwise the head carries
     * the UUID alone.
     */
    public static ItemStack createPlayerSkull(java.util.UUID playerUuid) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerUuid);
        if (player.hasPlayedBefore()) {
            return createPlayerSkull(playerUuid, player.getName(), null);
        } else {
            return createPlayerSkull(playerUuid, null, null);
        }
    }

    public static ItemStack createPlayerSkull(Player player) {
        return createPlayerSkull(player.getUniqueId(), player.getName(), null);
    }

    public static ItemStack createPlayerSkull(Player player, String displayName) {
        return createPlayerSkull(player.getUniqueId(), player.getName(), displayName);
    }

    /**
     * Treats the second dot-separated part as major and the third as minor. "1.20.6-R0.1-SNAPSHOT"
     * gives 20 and 6, so the result is true, while "1.20.4-R0.1-SNAPSHOT" gives false. "1.21" has
     * no third part, so minor is 0, and major 21 returns true.
     */
    private static boolean isVersion1_20_5Plus() {
        String version = Bukkit.getBukkitVersion();
        try {
            String cleanVersion = version.split("-")[0];
            String[] parts = cleanVersion.split("\\.");
            int major = Integer.parseInt(parts[1]);
            int minor = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;

            if (major > 20) return true;
            if (major == 20 && minor >= 5) return true;
            return false;
        } catch (Exception e) {
            // Unparseable version string: detect the item component API instead
            try {
                // Any parse failure lands here, including a version with too few parts. Only the
                // presence of the method matters; it is never invoked.
                ItemStack.class.getMethod("getComponents");
                return true;
            } catch (NoSuchMethodException ex) {
                return false;
            }
        }
    }
}
