// Stand-in for the PvPManager plug-in (not the real PvPManager): a player's combat state, kept by the enabled plug-in.
package me.NoChance.PvPManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PvPlayer {
    private final PvPManager plugin;
    /** The server tick at which this player's combat ends. */
    volatile long combatEnd;

    private PvPlayer(PvPManager plugin) {
        this.plugin = plugin;
    }

    public static PvPlayer get(Player player) {
        PvPManager plugin = (PvPManager) Bukkit.getPluginManager().getPlugin("PvPManager");
        return plugin.players.computeIfAbsent(player.getUniqueId(), id -> new PvPlayer(plugin));
    }

    public boolean isInCombat() {
        return combatEnd > plugin.ticks;
    }
}
