package pl.draderix.backpackplus.hooks;

import nl.marido.deluxecombat.api.DeluxeCombatAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Link to the DeluxeCombat plugin, which marks players who are in combat.
 */
public final class DeluxeCombatHook {

    private DeluxeCombatHook() {}

    public static boolean checkIfEnabled() {
        return Bukkit.getPluginManager().isPluginEnabled("DeluxeCombat");
    }

    /** Without DeluxeCombat nobody is in combat; while it is enabled, it tells. */
    public static boolean isInCombat(Player player) {
        return checkIfEnabled() && new DeluxeCombatAPI().isInCombat(player);
    }
}
