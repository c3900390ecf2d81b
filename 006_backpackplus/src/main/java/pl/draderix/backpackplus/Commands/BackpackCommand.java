/*
 * Handles the plugin's command: a player who sends exactly the argument crafting and holds
 * backpackplus.admin.crafting gets the shared recipe-choice menu from ChoseCraftingGUI opened.
 * Every other sender or argument list falls through to false. Tab completion offers only that one
 * word.
 */
package pl.draderix.backpackplus.Commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import pl.draderix.backpackplus.Crafting.Gui.ChoseCraftingGUI;
import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.Utils;

public class BackpackCommand implements CommandExecutor, TabCompleter{
    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String s, String[] args) {
        if(commandSender instanceof Player player) {
            // Matching ignores case, so CRAFTING works too, while any extra argument makes the
            // length check fail.
            if (args.length == 1 && args[0].equalsIgnoreCase("crafting")) {
                if(!player.hasPermission("backpackplus.admin.crafting")){
                    player.sendMessage(Utils.setColour(Settings.NO_PERMISSIONS));
                    return false;
                }
                player.openInventory(ChoseCraftingGUI.getInstance().getFirstPage().getInventory());
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender commandSender, Command command, String s, String[] args) {
        List<String> arguments = new ArrayList<>();
        if(args.length == 1){
            arguments.add("crafting");
            return arguments;
        }
        // Returning null for later arguments leaves completion to the server's default.
        return null;
    }
}
