/*
 * Holds one player's entry in the all-backpacks menu: UUID, name, backpack count and a head item
 * built from the name. The constructor and both count setters call updateMeta. updateMeta rewrites
 * the head's display name and two-line lore, so the item returned by getPlayerSkull always shows
 * the current count.
 */
package pl.draderix.backpackplus.gui.backpacksgui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;

public class PlayerBackpackGuiInfo {

    private final UUID playerUniqueId;
    private final String playerName;
    /**
     * Not final, because the count can change. Both setters refresh the head's lore right away.
     */
    private int backpackAmount;
    private final ItemStack playerSkull;

    public PlayerBackpackGuiInfo(UUID playerUniqueId, String playerName, int backpackAmount) {
        this.playerUniqueId = playerUniqueId;
        this.playerName = playerName;
        this.backpackAmount = backpackAmount;
        this.playerSkull = Utils.getPlayerHead(playerName);
        updateMeta();
    }

    public void setBackpackAmount(int amount) {
        backpackAmount = amount;
        updateMeta();
    }

    public void addOneToBackpackAmount() {
        ++backpackAmount;
        updateMeta();
    }

    /**
     * Writes the rebuilt meta back onto the head. If the item has no meta, the head is left
     * unchanged.
     */
    private void updateMeta() {
        SkullMeta meta = getSkullMeta();
        if (meta == null) {
            return;
        }
        playerSkull.setItemMeta(meta);
    }

    /**
     * Builds a gold player-name title and a lore naming the count. For example, a count of 3 gives
     * the line "Owned Backpacks: 3", followed by the left-click hint.
     */
    private SkullMeta getSkullMeta() {
        SkullMeta skullMeta = (SkullMeta) playerSkull.getItemMeta();

        if (skullMeta == null) {
            return null;
        }

        skullMeta.setDisplayName(Text.setColour(String.format("&6%s", playerName)));
        List<String> lore = new ArrayList<>();
        lore.add(Text.setColour("&fOwned Backpacks&8: &6" + backpackAmount));
        lore.add(Text.setColour("&7Click &f&lLMB &7To open the player backpacks menu"));
        skullMeta.setLore(lore);

        return skullMeta;
    }

    public UUID getPlayerUniqueId() {
        return playerUniqueId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public int getBackpackAmount() {
        return backpackAmount;
    }

    public ItemStack getPlayerSkull() {
        return playerSkull;
    }
}
