/*
 * Builds player-head ItemStacks, either from a skin texture URL or from a given Player's own
 * profile. The texture builders share one sequence: they parse the string into a URL, attach it as
 * the skin of a new profile, put that profile on the head's SkullMeta, and write the meta back
 * onto the item. getSkullGUI also tags the head in its persistent data under
 * BasicGuiItems.BUTTON_NAMESPACE. Every builder returns null when the item has no meta, and the
 * texture builders also return null after logging a warning for a malformed URL.
 */
package pl.draderix.backpackplus.utils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.UUID;

import me.draderix.api.gui.basic.BasicGuiItems;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

import pl.draderix.backpackplus.BackpackPlus;

public final class SkullItem {

    public static ItemStack getSkull(String texture) {
        try {
            // URI.create throws IllegalArgumentException on bad syntax; that and a well-formed URI
            // that cannot become a URL are both logged and turn into null.
            URL textureURL = URI.create(texture).toURL();
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            // The random UUID gives each call its own profile, even for heads with the same
            // texture.
            PlayerProfile playerProfile = Bukkit.createPlayerProfile(UUID.randomUUID(), "Sku" + System.currentTimeMillis());
            PlayerTextures playerTextures = playerProfile.getTextures();
            playerTextures.setSkin(textureURL);
            playerProfile.setTextures(playerTextures);
            // The future returned by update() is discarded; the head carries this profile object
            // with the textures set above.
            playerProfile.update();
            // getItemMeta hands back a copy, so the edits take effect only through the
            // head.setItemMeta call below.
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta == null) return null;
            meta.setOwnerProfile(playerProfile);
            head.setItemMeta(meta);
            return head;
        } catch (MalformedURLException | IllegalArgumentException e) {
            BackpackPlus.getInstance().getLogger().warning("Skull texture URL is malformed!");
            return null;
        }
    }

    public static ItemStack getPlayerSkull(Player player) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // No URL is parsed here, so the only failure case is an item without meta.
        PlayerProfile playerProfile = player.getPlayerProfile();
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta == null) return null;
        meta.setOwnerProfile(playerProfile);
        head.setItemMeta(meta);
        return head;
    }

    public static ItemStack getSkull(String texture, String displayName) {
        try {
            // Only MalformedURLException is caught, so a string with invalid URI syntax throws
            // IllegalArgumentException from URI.create to the caller instead of returning null.
            URL textureURL = URI.create(texture).toURL();
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            PlayerProfile playerProfile = Bukkit.createPlayerProfile(UUID.randomUUID(), "Sku" + System.currentTimeMillis());
            PlayerTextures playerTextures = playerProfile.getTextures();
            playerTextures.setSkin(textureURL);
            playerProfile.setTextures(playerTextures);
            playerProfile.update();
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta == null) return null;
            meta.setOwnerProfile(playerProfile);
            meta.setDisplayName(displayName);
            head.setItemMeta(meta);
            return head;
        } catch (MalformedURLException e) {
            BackpackPlus.getInstance().getLogger().warning("Skull texture URL is malformed!");
            return null;
        }
    }
    /**
     * Follows getSkull(texture, displayName), including letting IllegalArgumentException through,
     * and adds the "button" string tag before the meta is written back.
     */
    public static ItemStack getSkullGUI(String texture, String displayName) {
        try {
            URL textureURL = URI.create(texture).toURL();
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            PlayerProfile playerProfile = Bukkit.createPlayerProfile(UUID.randomUUID(), "Sku" + System.currentTimeMillis());
            PlayerTextures playerTextures = playerProfile.getTextures();
            playerTextures.setSkin(textureURL);
            playerProfile.setTextures(playerTextures);
            playerProfile.update();
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta == null) return null;
            meta.setOwnerProfile(playerProfile);
            meta.setDisplayName(displayName);
            PersistentDataContainer persistentDataContainer = meta.getPersistentDataContainer();
            persistentDataContainer.set(BasicGuiItems.BUTTON_NAMESPACE, PersistentDataType.STRING, "button");
            head.setItemMeta(meta);
            return head;
        } catch (MalformedURLException e) {
            BackpackPlus.getInstance().getLogger().warning("Skull texture URL is malformed!");
            return null;
        }

    }
}
