/*
 * Bukkit plugin entry point that owns the shared backpack state. On enable it records a static
 * instance, starts metrics, creates the maps and lists, then constructs the resource pack provider
 * and initializer. On disable it saves each open backpack whose contents changed, closes those
 * players' inventories, and then drops the maps.
 */
package pl.draderix.backpackplus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import pl.draderix.backpackplus.BackpackContent.Backpack;
import pl.draderix.backpackplus.Database.Database;
import pl.draderix.backpackplus.Init.Initialize;
import pl.draderix.backpackplus.Player.PlayerOpenedBackpack;
import pl.draderix.backpackplus.Settings.BackpackConfig;
import pl.draderix.backpackplus.metrics.Metrics;
import pl.draderix.backpackplus.resourcepack.ResourcepackProvider;

public final class MainBackpack extends JavaPlugin {

    /**
     * Keyed by backpack UUID, as closeAllBackpacks looks backpacks up by the UUID taken from an
     * open-backpack entry.
     */
    public HashMap<UUID, Backpack> backpacks;
    /**
     * Keyed by player UUID, since closeAllBackpacks passes the key to Bukkit.getPlayer.
     */
    public HashMap<UUID, PlayerOpenedBackpack> currentOpenedBackpack;
    public HashMap<UUID, Long> playersCooldown;
    public HashMap<Integer, BackpackConfig> backpackConfigs;

    public List<ItemStack> backpackList;
    public List<String> backpackInventoriesName;

    private static MainBackpack instance;

    @Override
    public void onEnable() {
        // Set before the constructors below run, so getInstance already returns this plugin while
        // they execute.
        instance = this;

        //Create metrics
        new Metrics(this, 18367);

        backpacks = new HashMap<>();
        currentOpenedBackpack = new HashMap<>();
        playersCooldown = new HashMap<>();
        this.backpackConfigs = new HashMap<>();

        backpackList = new ArrayList<>();
        backpackInventoriesName = new ArrayList<>();

        new ResourcepackProvider();
        new Initialize();
    }

    @Override
    public void onDisable() {
        // Must run before the fields are nulled, because it reads currentOpenedBackpack and
        // backpacks.
        closeAllBackpacks();
        this.backpacks = null;
        this.currentOpenedBackpack = null;
        this.playersCooldown = null;
        this.backpackConfigs = null;
        this.backpackInventoriesName = null;
    }

    private void closeAllBackpacks(){
        if(currentOpenedBackpack.isEmpty()) return;

        currentOpenedBackpack.forEach((uuid, playerOpenedBackpack) -> {
            UUID backpackUUID = playerOpenedBackpack.getBackpackUUID();
            Backpack playerBackpack = backpacks.get(backpackUUID);
            String content = playerBackpack.encodeInventory();
            // The database is written only when the encoded inventory differs from the cached
            // content, and the cache is then updated to match.
            if (!playerBackpack.getContent().equals(content)) {
                Database.getInstance().database.updateBackpack(backpackUUID, content);
                playerBackpack.setContent(content);
            }
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.closeInventory();
            }
        });
    }

    public BackpackConfig getBackpackConfig(int tier){
        // A tier with no config yields null.
        return backpackConfigs.getOrDefault(tier, null);
    }

    public static MainBackpack getInstance() {
        return instance;
    }
}
