// Stand-in for the PvPManager plug-in (not the real PvPManager): the stand-in server has no fighting, so
// `/pvpmanager tag NAME` puts a player in combat for 200 server ticks.
package me.NoChance.PvPManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PvPManager extends JavaPlugin implements CommandExecutor {
    final Map<UUID, PvPlayer> players = new ConcurrentHashMap<>();
    volatile long ticks;

    @Override
    public void onEnable() {
        Bukkit.getScheduler().runTaskTimer(this, () -> ticks++, 1, 1);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Player player = args.length == 2 && args[0].equalsIgnoreCase("tag") ? Bukkit.getPlayerExact(args[1]) : null;
        if (player == null) return false;
        PvPlayer.get(player).combatEnd = ticks + 200;
        sender.sendMessage(player.getName() + " is in combat for 200 ticks.");
        return true;
    }
}
