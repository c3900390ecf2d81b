// Stand-in for the DeluxeCombat plug-in (not the real DeluxeCombat): the stand-in server has no fighting, so
// `/deluxecombat tag NAME` puts a player in combat for 200 server ticks.
package nl.marido.deluxecombat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class DeluxeCombat extends JavaPlugin implements CommandExecutor {
    /** The server tick at which each tagged player's combat ends. */
    private final Map<UUID, Long> combatEnds = new ConcurrentHashMap<>();
    private volatile long ticks;

    @Override
    public void onEnable() {
        Bukkit.getScheduler().runTaskTimer(this, () -> ticks++, 1, 1);
    }

    /** True while the player's tag lasts. */
    public boolean isTagged(Player player) {
        return combatEnds.getOrDefault(player.getUniqueId(), 0L) > ticks;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Player player = args.length == 2 && args[0].equalsIgnoreCase("tag") ? Bukkit.getPlayerExact(args[1]) : null;
        if (player == null) return false;
        combatEnds.put(player.getUniqueId(), ticks + 200);
        sender.sendMessage(player.getName() + " is in combat for 200 ticks.");
        return true;
    }
}
