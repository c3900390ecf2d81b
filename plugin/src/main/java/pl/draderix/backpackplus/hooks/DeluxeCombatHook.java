package pl.draderix.backpackplus.hooks;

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

    /**
     * Without DeluxeCombat nobody is in combat. Its API is not part of this build, so a player is
     * not reported in combat while it is present either.
     */
    public static boolean isInCombat(Player player) {
        return false;
    }
}
