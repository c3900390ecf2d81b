/*
 * Opens a backpack when a player right-clicks with a backpack item, whether into the air, at a
 * block or at an entity. Both handlers follow the same steps. They enforce the per-player cooldown
 * that starts when a backpack is closed, and mark a never-used backpack on its first click without
 * opening it. Otherwise they load the backpack from the database into the shared cache if needed,
 * open its first page and record the open page for the inventory listener.
 */
package pl.draderix.backpackplus.Listeners;

import java.util.UUID;

import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.Database.Database;
import pl.draderix.backpackplus.Player.PlayerOpenedBackpack;
import pl.draderix.backpackplus.Settings.Settings;
import pl.draderix.backpackplus.Utils.Backpacks;
import pl.draderix.backpackplus.Utils.Utils;

public class InteractionListener implements Listener {

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        // Backpack items always carry item meta, so plain items and empty hands are filtered out
        // before any backpack lookup.
        if (e.getItem() == null) return;
        if (!e.getItem().hasItemMeta()) return;


            // Left clicks and physical actions fall through, so a backpack can still be used for
            // normal left-click actions.
            if (e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK) {
                if (Backpacks.isBackpackItemStack(e.getItem())) {
                    // check cooldown
                    if (BackpackPlus.getInstance().playersCooldown.containsKey(e.getPlayer().getUniqueId())) {
                        long timeElapsed = System.currentTimeMillis() - BackpackPlus.getInstance().playersCooldown.get(e.getPlayer().getUniqueId());
                        if (timeElapsed < Settings.BACKPACK_COOLDOWN) {
                            e.getPlayer().sendMessage(Utils.setColour(Settings.MESSAGE_COOLDOWN));
                            e.setCancelled(true);
                            return;
                        }
                    }

                    // The first right-click only assigns the backpack to the player; a second
                    // click is needed to open it.
                    if (!Backpacks.backpackIsUsed(e.getItem())) {
                        Backpacks.setBackpackUsed(e.getItem(), e.getPlayer());
                        e.setCancelled(true);
                        return;
                    }
                    UUID backpackUUID = Backpacks.getBackpackUUID(e.getItem());
                    // Contents are fetched from the database only when the backpack is not already
                    // cached, so repeated openings reuse the cached pages.
                    if (!BackpackPlus.getInstance().backpacks.containsKey(backpackUUID)) {
                        BackpackPlus.getInstance().backpacks.put(backpackUUID, Database.getInstance().database.getBackpack(backpackUUID));
                    }

                    // Page 0 is always opened first, and the matching PlayerOpenedBackpack entry
                    // lets page navigation and closing find this backpack.
                    e.getPlayer().openInventory(BackpackPlus.getInstance().backpacks.get(backpackUUID).getPages().get(0));
                    PlayerOpenedBackpack playerOpenedBackpack = new PlayerOpenedBackpack(backpackUUID, 0);
                    BackpackPlus.getInstance().currentOpenedBackpack.put(e.getPlayer().getUniqueId(), playerOpenedBackpack);
                    // Cancelling keeps the held item from doing its normal right-click action
                    // while the backpack opens.
                    e.setCancelled(true);
                }
            }

    }

    // handle right click on entities
    @EventHandler
    public void onClickEntity(PlayerInteractEntityEvent event) {
        // The item is taken from the hand that triggered the event, which may be the off hand.
        ItemStack item = event.getPlayer().getInventory().getItem(event.getHand());
        if (item == null) return;
        if (!item.hasItemMeta()) return;

        if (Backpacks.isBackpackItemStack(item)) {
            // if player is sneaking check if the entity is item frame or glow item frame
            if (event.getPlayer().isSneaking() && (event.getRightClicked().getType().equals(EntityType.ITEM_FRAME) || event.getRightClicked().getType().equals(EntityType.GLOW_ITEM_FRAME))) {
                return;
            }


            if (BackpackPlus.getInstance().playersCooldown.containsKey(event.getPlayer().getUniqueId())) {
                long timeElapsed = System.currentTimeMillis() - BackpackPlus.getInstance().playersCooldown.get(event.getPlayer().getUniqueId());
                if (timeElapsed < Settings.BACKPACK_COOLDOWN) {
                    event.getPlayer().sendMessage(Utils.setColour(Settings.MESSAGE_COOLDOWN));
                    event.setCancelled(true);
                    return;
                }
            }

            if (!Backpacks.backpackIsUsed(item)) {
                Backpacks.setBackpackUsed(item, event.getPlayer());
                event.setCancelled(true);
                return;
            }
            UUID backpackUUID = Backpacks.getBackpackUUID(item);
            if (!BackpackPlus.getInstance().backpacks.containsKey(backpackUUID)) {
                BackpackPlus.getInstance().backpacks.put(backpackUUID, Database.getInstance().database.getBackpack(backpackUUID));
            }

            event.getPlayer().openInventory(BackpackPlus.getInstance().backpacks.get(backpackUUID).getPages().get(0));
            PlayerOpenedBackpack playerOpenedBackpack = new PlayerOpenedBackpack(backpackUUID, 0);
            BackpackPlus.getInstance().currentOpenedBackpack.put(event.getPlayer().getUniqueId(), playerOpenedBackpack);
            event.setCancelled(true);
        }
    }

}
