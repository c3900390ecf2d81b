/*
 * Holds one player's entry in the backpack list GUI: the player's UUID, name, backpack count and a
 * head item used as the entry's icon. The head's display name and lore are rebuilt from
 * language-file strings whenever the count changes. Both the name and the count are passed to
 * those strings as variables. When a button has been attached through the setter, each rebuild
 * also pushes the updated head to that button.
 */
package pl.draderix.backpackplus.gui.backpack.backpacksgui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import me.draderix.api.gui.button.Button;
import me.draderix.api.logger.BackpackLogger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.StringParser;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.utils.Skulls;
import pl.draderix.backpackplus.utils.Text;

public class PlayerBackpackGuiInfo {

    @Getter
    private final UUID playerUniqueId;
    @Getter
    private final String playerName;
    @Getter
    private int backpackAmount;
    @Getter
    private ItemStack playerSkull;
    /**
     * Optional link to the GUI button showing this entry; while it is null, icon refreshes are
     * skipped.
     */
    @Setter
    private Button button;
    private final BackpackLogger logger = BackpackPlus.getInstance().getBackpackLogger();


    public PlayerBackpackGuiInfo(UUID uuid, String name, int amount) {
        this.playerUniqueId = uuid;
        this.playerName = name;
        this.backpackAmount = amount;
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        this.playerSkull = Skulls.getHeadForPlayer(offline);
        updateMeta();
        if (button != null) {
            button.updateButtonIcon(playerSkull);
        }
    }

    /**
     * For example, a count of 3 becomes 4, and the head's name and lore are rebuilt with amount 4
     * before the button is refreshed.
     */
    public void addOneToBackpackAmount() {
        this.backpackAmount++;
        updateMeta();
        if (button != null) {
            button.updateButtonIcon(playerSkull);
        }
    }

    /**
     * Edits playerSkull in place, and setItemMeta is needed at the end to write the changed meta
     * back. If the item has no meta, it keeps its previous name and lore.
     */
    private void updateMeta() {
        ItemMeta meta = playerSkull.getItemMeta();
        if (meta == null) return;

        // Keys used by the language strings: playerName and amount.
        Map<String, Object> vars = new HashMap<>();

        vars.put("playerName", playerName);
        vars.put("amount", backpackAmount);

        meta.displayName(Text.toComponent(StringParser.parseString(LanguageManager.getInstance().getString("gui.player-backpack-gui-info.displayName"), vars)));

        List<Component> lore = new ArrayList<>();
        // Each configured lore line becomes one lore component, in the configured order.
        for (String line : LanguageManager.getInstance().getStringList("gui.player-backpack-gui-info.lore")) {
            lore.add(Text.toComponent(StringParser.parseString(line, vars)));
        }
        meta.lore(lore);
        playerSkull.setItemMeta(meta);
    }
}
