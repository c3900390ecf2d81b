/*
 * A small plug-in that uses the BackpackPlus API from outside. It builds its BackpackPlusAPI once
 * in onEnable. onCommand then passes the item in the sender's main hand to getBackpack and answers
 * inside the callback, with "Not a backpack." when the callback gets null.
 */
package example;

import me.draderix.api.backpackplus.BackpackPlusAPI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Example of another plug-in using the API: /backpackowner tells who owns the held backpack.
 */
public class BackpackOwnerPlugin extends JavaPlugin implements CommandExecutor {
    private BackpackPlusAPI api;

    @Override
    public void onEnable() {
        api = new BackpackPlusAPI(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only a player has a main hand to check; any other sender gets false.
        if (!(sender instanceof Player player)) return false;
        // The reply is sent from the callback, because the backpack may be loaded from storage
        // after onCommand has already returned.
        api.getBackpack(player.getInventory().getItemInMainHand(), backpack -> player.sendMessage(backpack == null
                ? "Not a backpack."
                : "Backpack " + backpack.getBackpackUniqueId() + ": tier " + backpack.getTier()
                        + ", owner " + backpack.getOwnerName()));
        return true;
    }
}
