/*
 * Plugin entry point that keeps a static reference to itself and maps a backpack tier number to
 * its configured inventory size, title and item. On enable it stores the instance first, then
 * constructs Initialize and Metrics. Each tier lookup handles tiers 1 to 3 and falls back to the
 * tier 1 value for any other number, so callers such as PlayerBackpack get a size, name or item
 * for every tier.
 */
package pl.draderix.backpackplus;

import java.util.HashMap;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import pl.draderix.backpackplus.Init.Initialize;
import pl.draderix.backpackplus.Player.PlayerBackpack;
import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.Backpacks;
import pl.draderix.backpackplus.metrics.Metrics;

/**
 * Main class of the BackpackPlus handling plugin
 */
public final class Backpack extends JavaPlugin {

    public HashMap<UUID, PlayerBackpack> backpacks = new HashMap<>();
    public HashMap<UUID, UUID> currentOpenedBackpack = new HashMap<>();

    private static Backpack instance;
    @Override
    public void onEnable() {
        // This must come before Initialize is constructed, so that getInstance returns this object
        // rather than null from then on. The assignment writes the static field through this.
        this.instance = this; // Plugin instance
        new Initialize(); // Initiate plugin
        new Metrics(this, 18367); // Send stats
    }

    @Override
    public void onDisable() {
    }

    public int getSizeFromTier(int backpackTier) {
        switch (backpackTier) {
            case 1: {
                return Settings.Backpack_Tier_1.BACKPACK_SIZE;
            }
            case 2: {
                return Settings.Backpack_Tier_2.BACKPACK_SIZE;
            }
            case 3: {
                return Settings.Backpack_Tier_3.BACKPACK_SIZE;
            }
        }
        // Any tier outside 1 to 3, such as 0 or 4, gets the tier 1 size, which keeps the inventory
        // size valid.
        return Settings.Backpack_Tier_1.BACKPACK_SIZE;
    }

    public String getNameFromTier(int backpackTier) {
        switch (backpackTier) {
            case 1: {
                return Settings.Backpack_Tier_1.BACKPACK_NAME;
            }
            case 2: {
                return Settings.Backpack_Tier_2.BACKPACK_NAME;
            }
            case 3: {
                return Settings.Backpack_Tier_3.BACKPACK_NAME;
            }
        }
        return Settings.Backpack_Tier_1.BACKPACK_NAME;
    }

    public ItemStack getBackpackByTier(int tier) {
        switch (tier) {
            case 1: {
                return Backpacks.backpackTierBasic();
            }
            case 2: {
                return Backpacks.backpackTierGolden();
            }
            case 3: {
                return Backpacks.backpackTierDiamond();
            }
        }
        return Backpacks.backpackTierBasic();
    }

    public static Backpack getInstance() {
        return instance;
    }
}
