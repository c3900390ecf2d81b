package pl.draderix.backpackplus.tasks;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.gui.backpack.PlayerBackpacksGUI;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Utils;

/**
 * Drops from memory the backpacks and the players' backpacks GUIs that nobody has used for their
 * idle time. A dropped backpack is loaded from the database again on its next use.
 */
public class CacheClearRunnable implements Runnable {

    @Override
    public void run() {
        BackpackManager manager = BackpackManager.getInstance();
        long now = System.currentTimeMillis();

        // Both collections are views of concurrent maps, so entries can be removed while iterating.
        for (Backpack backpack : manager.getBackpacks()) {
            if (now - backpack.getLastUsed() < Settings.BACKPACK_IDLE_CACHE_CLEAR * 1000L) continue;
            // A backpack still open by a player or an inspector stays.
            if (backpack.hasInspectors() || backpack.getBackpackGUI().hasViewers()) continue;

            manager.removeBackpackFromMap(backpack.getBackpackUniqueId());
            log("Backpack " + backpack.getBackpackUniqueId() + " removed from cache");
        }

        for (PlayerBackpacksGUI gui : manager.getPlayersBackpacksGUI()) {
            if (now - gui.getLastUse() < Settings.PLAYER_BACKPACKS_GUI_IDLE_CACHE_CLEAR * 1000L) continue;
            if (gui.hasViewers()) continue;

            manager.removePlayerBackpackGUI(gui.getPlayerUniqueId());
            log("Backpacks GUI of player " + gui.getPlayerUniqueId() + " removed from cache");
        }
    }

    private void log(String message) {
        if (Settings.CACHE_LOGS) Utils.debugLogToConsole("[Cache] " + message);
    }
}
