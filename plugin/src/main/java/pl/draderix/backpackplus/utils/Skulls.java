/*
 * Builds textured player heads through Paper's PlayerProfile API rather than raw NBT. Skin data is
 * read as the first textures property already present on a player's profile. It is then copied
 * onto a fresh profile attached to a new head's SkullMeta, keeping the signature when there is
 * one. Heads built from a bare texture get a UUID derived from the texture bytes, so equal
 * textures yield equal ids. debugProfileState logs a profile's local state, calls complete() and
 * reports what changed.
 */
package pl.draderix.backpackplus.utils;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import pl.draderix.backpackplus.BackpackPlus;

public final class Skulls {

    private Skulls() {}

    /**
     * Pairs a texture value, which must not be null, with a signature that may be null.
     */
    public static class SkinValue {
        @Nonnull
        public String texture;
        @Nullable
        public String signature;

        public SkinValue(@Nonnull String texture, @Nullable String signature) {
            this.texture = texture;
            this.signature = signature;
        }
    }

    /**
     * Inspects only properties already on the profile and never calls complete(), so it returns
     * empty when no textures entry is present locally.
     */
    public static Optional<ProfileProperty> getOfflinePlayerSkin(OfflinePlayer offline) {
        PlayerProfile profile = offline.getPlayerProfile();
        return profile.getProperties().stream()
                .filter(p -> p.getName().equals("textures"))
                .findFirst();
    }

    public static Optional<ProfileProperty> getPlayerSkin(Player player) {
        return getOfflinePlayerSkin(player);
    }

    /**
     * A null or empty signature adds an unsigned property; otherwise the signed form is kept. The
     * texture goes onto a new profile, never onto the player's own.
     */
    public static ItemStack createHeadFromTexture(UUID uuid, String textureValue, @Nullable String textureSignature) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        PlayerProfile profile = Bukkit.createProfile(uuid);

        if (textureSignature != null && !textureSignature.isEmpty()) {
            profile.getProperties().add(new ProfileProperty("textures", textureValue, textureSignature));
        } else {
            profile.getProperties().add(new ProfileProperty("textures", textureValue));
        }

        meta.setPlayerProfile(profile);
        head.setItemMeta(meta);
        return head;
    }

    public static ItemStack createHeadFromTexture(String textureValue) {
        // Name-based (version 3) UUID from the UTF-8 bytes, so repeated calls with the same
        // texture produce the same profile id.
        UUID uuid = UUID.nameUUIDFromBytes(textureValue.getBytes(StandardCharsets.UTF_8));
        return createHeadFromTexture(uuid, textureValue, null);
    }

    public static ItemStack createHeadFromTexture(String textureValue, String textureSignature) {
        UUID uuid = UUID.nameUUIDFromBytes(textureValue.getBytes(StandardCharsets.UTF_8));
        return createHeadFromTexture(uuid, textureValue, textureSignature);
    }

    /**
     * Without a local textures property the result is a plain head with no profile. A signature is
     * passed on only when the property reports itself signed.
     */
    public static ItemStack getHeadForPlayer(@Nonnull OfflinePlayer offline) {
        Optional<ProfileProperty> skinOpt = getOfflinePlayerSkin(offline);
        if (skinOpt.isPresent()) {
            ProfileProperty prop = skinOpt.get();
            String value = prop.getValue();
            String signature = prop.isSigned() ? prop.getSignature() : null;
            return createHeadFromTexture(value, signature);
        }
        return new ItemStack(Material.PLAYER_HEAD);
    }

    public static ItemStack getHeadForPlayer(@Nonnull Player player) {
        return getHeadForPlayer((OfflinePlayer) player);
    }

    public static void debugProfileState(UUID uuid) {
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        debugProfileState(offlinePlayer);
    }

    public static void debugProfileState(OfflinePlayer offlinePlayer) {
        PlayerProfile profile = offlinePlayer.getPlayerProfile();

        BackpackPlus.getInstance().getBackpackLogger().info("----- PROFILE DEBUG -----");
        BackpackPlus.getInstance().getBackpackLogger().info("UUID: " + offlinePlayer.getUniqueId());
        BackpackPlus.getInstance().getBackpackLogger().info("Name: " + offlinePlayer.getName());
        BackpackPlus.getInstance().getBackpackLogger().info("Is online: " + offlinePlayer.isOnline());
        BackpackPlus.getInstance().getBackpackLogger().info("Has textures locally: " + profile.getProperties().stream()
                .anyMatch(p -> p.getName().equals("textures")));
        BackpackPlus.getInstance().getBackpackLogger().info("Is complete(): " + profile.isComplete());

        // complete() runs on the calling thread, so the measured time is how long this caller
        // waited.
        long start = System.currentTimeMillis();
        boolean completed = profile.complete();
        long time = System.currentTimeMillis() - start;

        BackpackPlus.getInstance().getBackpackLogger().info("complete() returned: " + completed);
        BackpackPlus.getInstance().getBackpackLogger().info("complete() took: " + time + " ms");
        // Checked again after complete() to show whether the call added textures.
        boolean hasTexturesAfter = profile.getProperties().stream().anyMatch(p -> p.getName().equals("textures"));
        BackpackPlus.getInstance().getBackpackLogger().info("Has textures after complete(): " + hasTexturesAfter);
        BackpackPlus.getInstance().getBackpackLogger().info("--------------------------");
    }

}
