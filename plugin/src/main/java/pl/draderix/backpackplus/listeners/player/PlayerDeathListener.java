/*
 * Keeps backpacks out of death drops and gives them back on respawn. On death, if the feature is
 * enabled and the player qualifies, backpack stacks are moved from the drop list into a
 * PlayerDeathItems. That object is put in the cache and also saved to the database in serialized
 * form. On respawn the cache is tried first; when it holds nothing, the database copy is read and
 * deleted. Either path clears both stores so the items are returned only once.
 */
package pl.draderix.backpackplus.listeners.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.draderix.api.cache.Cache;
import me.draderix.api.cache.CacheKeyManager;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.objects.PlayerDeathItems;
import pl.draderix.backpackplus.settings.Settings;

public class PlayerDeathListener implements Listener {

    private final BackpackManager backpackManager;

    public PlayerDeathListener() {
        this.backpackManager = BackpackManager.getInstance();
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player player = e.getEntity();

        if (!Settings.KEEP_BACKPACK_AFTER_DEATH)
            return;

        if (e.getKeepInventory())
            return;

        if (player.getGameMode() != GameMode.SURVIVAL)
            return;

        // A null or empty permission means every survival player qualifies.
        if (Settings.KEEP_BACKPACK_AFTER_DEATH_PERMISSION != null && !Settings.KEEP_BACKPACK_AFTER_DEATH_PERMISSION.isEmpty()) {
            if (!player.hasPermission(Settings.KEEP_BACKPACK_AFTER_DEATH_PERMISSION))
                return;
        }

        if (e.getDrops().isEmpty())
            return;

        // The copy is taken before filtering so both lists come from the same drops. For example,
        // drops [dirt, backpack, sword] leave [dirt, sword] on the ground and save [backpack].
        // With no backpacks among the drops, an empty list is still cached and saved.
        List<ItemStack> dropContent = new ArrayList<>(e.getDrops());
        e.getDrops().removeIf(backpackManager::isBackpackStack);
        dropContent.removeIf(item -> !backpackManager.isBackpackStack(item));

        PlayerDeathItems deathItems = new PlayerDeathItems(player.getUniqueId(), dropContent);
        Cache.put(CacheKeyManager.deathItems(player.getUniqueId()), deathItems);

        String content = deathItems.getContent();
        DatabaseManager.getInstance().getDatabase().savePlayerDeathItems(player.getUniqueId(), content);
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent e) {
        Player player = e.getPlayer();

        PlayerDeathItems cachedDeathItems = (PlayerDeathItems) Cache.get(CacheKeyManager.deathItems(player.getUniqueId()));

        // On a cache hit the database row is deleted too, so a later respawn cannot restore the
        // same items again.
        if (cachedDeathItems != null) {
            restoreItemsToPlayer(player, cachedDeathItems);
            Cache.remove(CacheKeyManager.deathItems(player.getUniqueId()));
            DatabaseManager.getInstance().getDatabase().deletePlayerDeathItems(player.getUniqueId());
            return;
        }

        // Reading and deleting happen in one call, so a second respawn finds nothing.
        Optional<String> serializedDeathItems = DatabaseManager.getInstance().getDatabase().getPlayerDeathItemsAndDelete(player.getUniqueId());
        if (serializedDeathItems.isEmpty()) {
            return;
        }

        // If parsing the stored content yields null, nothing is restored.
        PlayerDeathItems deathItems = PlayerDeathItems.fromContent(player.getUniqueId(), serializedDeathItems.get());
        if (deathItems != null) {
            restoreItemsToPlayer(player, deathItems);
            Cache.remove(CacheKeyManager.deathItems(player.getUniqueId()));
        }
    }

    private void restoreItemsToPlayer(Player player, PlayerDeathItems deathItems) {
        // All items are added in a single call; Bukkit fills matching partial stacks before empty
        // slots.
        player.getInventory().addItem(deathItems.getItems().toArray(new ItemStack[0]));
    }

}
