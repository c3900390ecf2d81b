/*
 * Holds the per-inventory backpack limit settings and works out a player's limit as the largest
 * value among the permission nodes that player has, never lower than the default. A static helper
 * writes the default limit section, with its comments, into a config and saves it.
 */
package pl.draderix.backpackplus.settings;

import java.util.Map;

import lombok.Getter;

import me.draderix.api.config.Config;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

@Getter
public class BackpackLimits {
    private final boolean enabled;
    private final int defaultLimit;
    private final Map<String, Integer> permissionLimits;

    public BackpackLimits(boolean enabled, int defaultLimit, Map<String, Integer> permissionLimits) {
        this.enabled = enabled;
        this.defaultLimit = defaultLimit;
        this.permissionLimits = permissionLimits;
    }

    /**
     * Calculates the highest allowed backpack limit for a player based on their permissions.
     * If the player doesn't have any specific permission from the map, returns the default limit.
     * @param player The player to check.
     * @return The numeric limit allowed.
     */
    public int getPlayerLimit(Player player) {
        // Starting from the default means a permission mapped below the default cannot lower the
        // result; for example, a default of 2 with a held node worth 1 still gives 2.
        int maxLimit = defaultLimit;

        // Order does not matter because only the maximum is kept; an empty map returns the default
        // unchanged.
        for (Map.Entry<String, Integer> entry : permissionLimits.entrySet()) {
            if (player.hasPermission(entry.getKey()))
                if (entry.getValue() > maxLimit)
                    maxLimit = entry.getValue();
        }

        return maxLimit;
    }

    public static void saveDefaultLimits (Config config) {
        final String path = "limit-backpack-per-inventory";

        config.set(path + ".enable", false);

        config.setComments(path,
                "Block the possibility of having more than the set number of backpacks in the inventory"
        );

        config.set(path + ".default-limit", 1);

        config.setComments(path + ".default-limit",
                "The default limit for players who do not have any specific permission from the list below"
        );

        // Reuses the permissions section if it already exists and otherwise creates it, so the
        // three entries below are written into that section.
        ConfigurationSection permSection = config.getConfigurationSection(path + ".permissions");

        if(permSection == null)
            permSection = config.createSection(path + ".permissions");

        config.setComments(path + ".permissions",
                "Custom limits based on permissions.",
                "If a player has multiple permissions, the highest value will be granted.",
                "Format: \"permission.node\": limit_amount"
        );

        permSection.set("backpack-limit-1", 1);
        permSection.set("backpack-limit-2", 2);
        permSection.set("backpack-limit-3", 3);

        // Saves every value and comment set above in a single call.
        config.save();
    }
}
