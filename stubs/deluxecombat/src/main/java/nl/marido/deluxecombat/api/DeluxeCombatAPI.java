// Stand-in for the DeluxeCombat plug-in (not the real DeluxeCombat): asks the enabled plug-in about a player's combat tag.
package nl.marido.deluxecombat.api;

import nl.marido.deluxecombat.DeluxeCombat;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class DeluxeCombatAPI {
    public boolean isInCombat(Player player) {
        return ((DeluxeCombat) Bukkit.getPluginManager().getPlugin("DeluxeCombat")).isTagged(player);
    }
}
