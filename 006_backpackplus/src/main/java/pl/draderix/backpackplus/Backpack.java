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
 * Plugin entry point; holds the shared maps and resolves backpack size, name and item by tier.
 */
public final class Backpack extends JavaPlugin {
    //UUID = backpack ID, PlayerBackpack = PlayerBackpack object containing data of player (uuid) and data of backpack
    public HashMap<UUID, PlayerBackpack> backpacks = new HashMap<>();
    //First UUID = player, second UUID = backpack
    public HashMap<UUID, UUID> currentOpenedBackpack = new HashMap<>();
    public HashMap<UUID, Long> playersCooldown = new HashMap<>();

    private static Backpack instance;



    @Override
    public void onEnable() {
        // Set before Initialize runs, since CraftingManager and other code call getInstance() and
        // would get null otherwise.
        instance = this;
        new Initialize();
        new Metrics(this, 18367);
    }

    @Override
    public void onDisable() {
    }


    /**
     *
     * @param tier tier of backpack
     * @return size of backpack based on a tier
     */
    public int getSizeFromTier(int tier){
        // Any tier other than 1, 2 or 3, including 0 or negatives, falls back to tier 1.
        return switch(tier){
            case 1-> Settings.Backpack_Tier_1.BACKPACK_SIZE;
            case 2-> Settings.Backpack_Tier_2.BACKPACK_SIZE;
            case 3-> Settings.Backpack_Tier_3.BACKPACK_SIZE;
            default -> Settings.Backpack_Tier_1.BACKPACK_SIZE;
        };
    }

    /**
     *
     * @param backpackTier tier of backpack
     * @return name of backpack tier
     */
    public String getNameFromTier(int backpackTier){
        return switch(backpackTier){
            case 1-> Settings.Backpack_Tier_1.BACKPACK_NAME;
            case 2-> Settings.Backpack_Tier_2.BACKPACK_NAME;
            case 3-> Settings.Backpack_Tier_3.BACKPACK_NAME;
            default -> Settings.Backpack_Tier_1.BACKPACK_NAME;
        };
    }

    /**
     *
     * @param tier tier of backpack, which we want to get
     * @return backpack with given tier
     */
    public ItemStack getBackpackByTier(int tier){
        // Same fallback as getSizeFromTier: getBackpackByTier(7) returns the basic backpack.
        return switch (tier) {
            case 1 -> Backpacks.backpackTierBasic();
            case 2 -> Backpacks.backpackTierGolden();
            case 3 -> Backpacks.backpackTierDiamond();
            default -> Backpacks.backpackTierBasic();
        };
    }

    public static Backpack getInstance(){ return instance; }
}
