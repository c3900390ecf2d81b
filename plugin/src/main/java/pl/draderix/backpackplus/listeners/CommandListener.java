package pl.draderix.backpackplus.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

import pl.draderix.backpackplus.BackpackPlus;

/**
 * Marks a server /reload, typed by a player or the console, so the plugin can warn about it when
 * it is disabled.
 */
public class CommandListener implements Listener {

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        markReload(e.getMessage());
    }

    @EventHandler
    public void onServerCommand(ServerCommandEvent e) {
        markReload(e.getCommand());
    }

    /**
     * Only the label counts, without its slash or namespace: "/reload confirm" and "bukkit:rl"
     * both mark a reload, "/backpack reload" does not.
     */
    private void markReload(String command) {
        String label = command.trim().split(" ")[0].toLowerCase();
        if (label.startsWith("/")) label = label.substring(1);
        label = label.substring(label.indexOf(':') + 1);

        if (label.equals("reload") || label.equals("rl")) {
            BackpackPlus.getInstance().setDetectedReload(true);
        }
    }
}
