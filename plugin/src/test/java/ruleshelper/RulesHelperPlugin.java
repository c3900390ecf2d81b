package ruleshelper;

import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plug-in of the tests that marks items for a tier's nbt rule: /ruleshelper KIND stores KIND under
 * ruleshelper:kind on the held item.
 */
public class RulesHelperPlugin extends JavaPlugin implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player) || args.length != 1) return false;
        ItemStack held = player.getInventory().getItemInMainHand();
        ItemMeta meta = held.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey(this, "kind"), PersistentDataType.STRING, args[0]);
        held.setItemMeta(meta);
        return true;
    }
}
