/*
 * Keeps backpack items through death. On death, when the feature is enabled, the inventory isn't
 * kept, the player is in survival and any configured permission is held, backpack stacks are taken
 * out of the drops, cached under the player's death-items key and saved to the database as
 * serialized content. On respawn the cached entry wins and both copies are cleared; only when the
 * cache returns null is the database copy read, deleted, parsed and restored.
 */
package pl.draderix.backpackplus.listeners.player;

import java.util.ArrayList;
import java.util.List;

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

    private final BackpackManager backpackManager = BackpackManager.getInstance();

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player player = e.getEntity();

        if (!Settings.KEEP_BACKPACK_AFTER_DEATH) return;
        if (e.getKeepInventory()) return;
        if (player.getGameMode() != GameMode.SURVIVAL) return;

        // A null or empty permission setting means no permission check; any other value must be
        // held by the dying player.
        if (Settings.KEEP_BACKPACK_AFTER_DEATH_PERMISSION != null && !Settings.KEEP_BACKPACK_AFTER_DEATH_PERMISSION.isEmpty()) {
            if (!player.hasPermission(Settings.KEEP_BACKPACK_AFTER_DEATH_PERMISSION)) return;
        }

        if (e.getDrops().isEmpty()) return;

        // The copy is taken before the drops are edited, so the two removeIf calls split one list
        // into two disjoint sets. For example, drops [sword, backpack, dirt] leave [sword, dirt]
        // to fall in the world and [backpack] to be saved.
        List<ItemStack> dropContent = new ArrayList<>(e.getDrops());

        e.getDrops().removeIf(backpackManager::isBackpackStack);
        dropContent.removeIf(item -> !backpackManager.isBackpackStack(item));

        PlayerDeathItems deathItems = new PlayerDeathItems(player.getUniqueId(), dropContent);
        Cache.put(CacheKeyManager.getPlayerDeathItemsKey(player.getUniqueId()), deathItems);

        String content = deathItems.getContent();

        DatabaseManager.getInstance().getDatabase().savePlayerDeathItems(player.getUniqueId(), content);

    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent e) {
        Player player = e.getPlayer();

        // The cache is checked before the database. After restoring from it, both copies are
        // removed so a later respawn can't hand the same items out again.
        PlayerDeathItems cachedDeathItems = Cache.get(CacheKeyManager.getPlayerDeathItemsKey(player.getUniqueId()));

        if (cachedDeathItems != null) {
            restoreItemsToPlayer(player, cachedDeathItems);
            Cache.remove(CacheKeyManager.getPlayerDeathItemsKey(player.getUniqueId()));
            DatabaseManager.getInstance().getDatabase().deletePlayerDeathItems(player.getUniqueId());
            return;
        }

        // This database call reads and deletes in one step, so the stored row is gone whichever
        // way the parse below turns out.
        String serializedDeathItems = DatabaseManager.getInstance().getDatabase().getPlayerAndDeleteDeathItems(player.getUniqueId());

        if (serializedDeathItems == null) return;

        PlayerDeathItems deathItems = PlayerDeathItems.fromContent(player.getUniqueId(), serializedDeathItems);

        if (deathItems != null) {
            restoreItemsToPlayer(player, deathItems);
            Cache.remove(CacheKeyManager.getPlayerDeathItemsKey(player.getUniqueId()));
        }

    }

    private void restoreItemsToPlayer(Player player, PlayerDeathItems deathItems) {
        // All saved stacks go in through one addItem call, which fills matching stacks and then
        // empty slots.
        player.getInventory().addItem(deathItems.getItems().toArray(new ItemStack[0]));
    }

}
