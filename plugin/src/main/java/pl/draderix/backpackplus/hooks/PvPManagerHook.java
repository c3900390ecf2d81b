package pl.draderix.backpackplus.hooks;

import me.NoChance.PvPManager.PvPlayer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Link to the PvPManager plugin, which marks players who are in combat.
 */
public final class PvPManagerHook {

    private PvPManagerHook() {}

    public static boolean checkIfEnabled() {
        return Bukkit.getPluginManager().isPluginEnabled("PvPManager");
    }

    /** Without PvPManager nobody is in combat; while it is enabled, it tells. */
    public static boolean isInCombat(Player player) {
        return checkIfEnabled() && PvPlayer.get(player).isInCombat();
    }
}
