/*
 * Represents one backpack owner in the list GUI: the owner's UUID, name and backpack count, and a
 * player-head ItemStack whose display name and lore are built from language templates with those
 * values. The constructor starts from a cached skull, and an async skull lookup may later replace
 * it, redo the meta and refresh the attached button. Counting another backpack redraws the meta
 * the same way, so the icon stays in step with the count.
 */
package pl.draderix.backpackplus.gui.backpack.backpacksgui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import me.draderix.api.gui.button.Button;
import me.draderix.api.logger.BackpackLogger;
import me.draderix.api.skull.SkullAPI;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.StringParser;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.utils.Text;

/**
 * No fields get setters except button, which gets a public setter below.
 */
@Setter(AccessLevel.NONE)
public class PlayerBackpackGuiInfo {

  @Getter
  private final UUID playerUniqueId;

  @Getter
  private final String playerName;

  @Getter
  private int backpackAmount;

  @Getter
  private ItemStack playerSkull;
  private final BackpackLogger logger = BackpackPlus.getInstance().getBackpackLogger();

  @Setter(AccessLevel.PUBLIC)
  private Button button;

  public PlayerBackpackGuiInfo(final UUID uuid, final String name, final int amount) {

    this.playerUniqueId = uuid;
    this.playerName = name;
    this.backpackAmount = amount;

    // The cached skull is used at once so the meta can be applied right away, without waiting for
    // the lookup.
    this.playerSkull = SkullAPI.fromNameCached(playerName);
    // The callback may run after construction; a null result keeps the cached skull.
    SkullAPI.fromNameAsync(name, skull -> {
      if(skull == null) return;
      this.playerSkull = skull;
      updateMeta();

      if(button != null) {
        button.updateButtonIcon(playerSkull);
      }
    });

    updateMeta();
    if(button != null) {
      button.updateButtonIcon(playerSkull);
    }
  }

  /**
   * Raises the count by one, then rebuilds the name and lore so the icon shows the new amount.
   */
  public void addOneToBackpackAmount() {

    this.backpackAmount++;
    updateMeta();

    if(button != null) {
      button.updateButtonIcon(playerSkull);
    }
  }

  /**
   * Fills the templates with playerName and amount and writes the meta back with setItemMeta,
   * because Bukkit's getItemMeta returns a copy; a stack without meta is left unchanged.
   */
  private void updateMeta() {

    final ItemMeta meta = playerSkull.getItemMeta();
    if(meta == null) return;

    final Map<String, Object> vars = new HashMap<>();
    vars.put("playerName", playerName);
    vars.put("amount", backpackAmount);

    meta.displayName(Text.toComponent(StringParser.parseString(LanguageManager.getInstance().getString("gui.player-backpack-gui-info.displayName"), vars)));

    final List<Component> lore = new ArrayList<>();
    for(final String line : LanguageManager.getInstance().getStringList("gui.player-backpack-gui-info.lore")) {
      lore.add(Text.toComponent(StringParser.parseString(line, vars))
      );
    }
    meta.lore(lore);
    playerSkull.setItemMeta(meta);
  }
}
