/*
 * On quit, releases backpacks tied to the leaving player in three steps: the backpack stored in
 * their BackpackPlus metadata, the backpack whose inventory they have open, and backpacks the
 * manager still records them as last user of. Each release saves and closes the backpack for the
 * player, then removes it from the manager's map by its backpack UUID.
 */
package pl.draderix.backpackplus.listeners.player;

import java.util.List;
import java.util.UUID;

import me.draderix.api.logger.BackpackLogger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.metadata.MetadataValue;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.inventoryholders.BackpackInventoryHolder;

public class PlayerLeaveListener implements Listener {

    private final BackpackLogger logger;

    public PlayerLeaveListener() {
        this.logger = BackpackPlus.getInstance().getBackpackLogger();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();

        // Once a metadata value is found, the metadata step removes the BackpackPlus metadata
        // whether or not a backpack gets closed.
        handleMetadataBackpack(player);
        handleOpenBackpackInventory(player);
        handleLastUsedBackpack(player);
    }

    private void handleMetadataBackpack(Player player) {
        if (!player.hasMetadata("BackpackPlus")) return;

        List<MetadataValue> meta = player.getMetadata("BackpackPlus");
        if (meta.isEmpty()) return;

        Object value = meta.getFirst().value();
        // A metadata value that is not a Backpack is discarded without closing anything.
        if (!(value instanceof Backpack backpack)) {
            player.removeMetadata("BackpackPlus", BackpackPlus.getInstance());
            return;
        }

        // Only a backpack whose last user is this player is closed; otherwise the metadata is just
        // removed.
        if (player.getUniqueId().equals(backpack.getLastPlayerUniqueId()))
            closeAndUnlockBackpack(backpack, player, true);

        player.removeMetadata("BackpackPlus", BackpackPlus.getInstance());
        logger.debug("[PlayerLeaveListener] (onPlayerQuit) removed BackpackPlus metadata from player: " + player.getName());
    }

    private void handleOpenBackpackInventory(Player player) {
        Inventory topInv = player.getOpenInventory().getTopInventory();
        if (topInv == null) return;
        if (!(topInv.getHolder() instanceof BackpackInventoryHolder holder)) return;

        Backpack backpack = holder.backpack();
        if (backpack == null) return;

        // If the player is registered as an inspector of this backpack, it is neither closed nor
        // removed from the map here.
        if (backpack.hasInspector(player.getUniqueId())) return;

        closeAndUnlockBackpack(backpack, player, true);
    }

    private void handleLastUsedBackpack(Player player) {
        UUID playerUniqueId = player.getUniqueId();
        List<Backpack> lastUsed = BackpackManager.getInstance().findBackpacksByLastPlayer(playerUniqueId);

        if (lastUsed.isEmpty()) {
            logger.debug("[PlayerLeaveListener] (onPlayerQuit) player last used backpacks is empty");
            return;
        }

        // Each returned backpack is closed only if its last user still equals this player's UUID
        // when the filter runs.
        lastUsed.stream()
                .filter(backpack -> playerUniqueId.equals(backpack.getLastPlayerUniqueId()))
                .forEach(backpack -> closeAndUnlockBackpack(backpack, player, false));
    }

    private void closeAndUnlockBackpack(Backpack backpack, Player player, boolean updateOpenState) {
        backpack.closeAndSaveBackpack(player);
        BackpackManager.getInstance().removeBackpackFromMap(backpack.getBackpackUniqueId());
    }
}
