/*
 * On each join the shared provider sends the pack to the player. Any exception it throws is logged
 * as a warning with only its message, without the stack trace, so the join itself is never
 * interrupted.
 */
package pl.draderix.backpackplus.resourcepack.listener;

import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.resourcepack.ResourcepackProvider;

/**
 * Sends the resource pack to every player who joins.
 */
public class ResourcePackListener implements Listener {

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        try {
            ResourcepackProvider.getInstance().setPlayerResourcePack(e.getPlayer());
        } catch (Exception ex) {
            BackpackPlus.getInstance().getLogger().log(Level.WARNING, ex.getMessage());
        }
    }
}
