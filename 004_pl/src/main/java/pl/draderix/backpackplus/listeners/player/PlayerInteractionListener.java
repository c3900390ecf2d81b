/*
 * Turns right-clicks with a backpack item, in the air, on a block or on an entity, into the
 * plugin's create or pre-open events. Both handlers run the same gates in order: backpack item
 * check, cooldown, two-backpacks guard, use permission, then a branch on whether the item already
 * carries a backpack id. An unused item fires BackpackCreateEvent, subject to the
 * one-per-inventory limit. A used item fires PreBackpackOpenEvent through
 * triggerBackpackPreOpenEvent and starts a cooldown. Every path past the cooldown check cancels
 * the original interaction.
 */
package pl.draderix.backpackplus.listeners.player;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.events.BackpackCreateEvent;
import pl.draderix.backpackplus.events.PreBackpackOpenEvent;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Utils;

public class PlayerInteractionListener implements Listener {

    /**
     * HIGH priority runs this after listeners at lower priorities, so they have already seen the
     * interaction.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent e) {
        // Check if item isn't null
        if (e.getItem() == null) return;

        // Check if item has ItemMeta
        if (!e.getItem().hasItemMeta()) return;

        // Check if item is a backpack
        if (!BackpackManager.getInstance().isBackpackStack(e.getItem())) return;

        // Get BackpackStack (ItemStack of backpack)
        ItemStack backpackStack = e.getItem();

        // Get player
        Player player = e.getPlayer();

        // Check if player hit with action RightClick
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        // Check if player has a cooldown if it has we cancel event
        if (BackpackManager.getInstance().playerHasCooldown(player.getUniqueId(), Settings.BACKPACK_COOLDOWN)) {
            // Refusal during cooldown sends the message and cancels without opening or creating.
            LanguageManager.sendMessage(player, "cooldown-message");
            e.setCancelled(true);
            return;
        }

        // Check if player has 2 backpacks at hand, to prevent glitching with off-hand
        // We cancel to event if the item isn't backpack that we need to use
        if (BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInMainHand()) && BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInOffHand())) {
            // With backpacks in both hands, only the main-hand interaction proceeds; the off-hand
            // one is cancelled so one click does not act twice.
            if (e.getHand() != EquipmentSlot.HAND) {
                e.setCancelled(true);
                return;
            }
        }

        // Cancel event
        e.setCancelled(true);

        // Get backpack tier
        int backpackTier = BackpackManager.getInstance().getBackpackTier(e.getItem());

        // Get backpack settings
        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);

        // The permission is checked only when the setting is on and the tier has a non-empty
        // permission string; otherwise every player may use the tier.
        if (Settings.PERMISSIONS_TO_USE_BACKPACK && !backpackSettings.getData().getUsePermission().isEmpty()) {
            if (!player.hasPermission(backpackSettings.getData().getUsePermission())) {
                LanguageManager.sendMessage(player, "backpack-no-permission-use");
                e.setCancelled(true);
                return;
            }
        }

        // An item without used keys has no backpack yet, so this click creates one instead of
        // opening.
        if (!BackpackManager.getInstance().backpackIsUsed(backpackStack)) {
            e.setCancelled(true);

            // The limit is checked before the create event, so a refused click leaves the item
            // untouched.
            if (Settings.LIMIT_BACKPACK_PER_INVENTORY && Utils.playerHasBackpackInInventory(player)) {
                LanguageManager.sendMessage(player, "one-backpack-per-inventory");
                return;
            }

            // Backpack not used - create new backpack
            BackpackCreateEvent backpackCreateEvent = new BackpackCreateEvent(player, backpackStack);
            // The create handler may shrink the held stack by one and add the new backpack item to
            // the inventory or drop it.
            Bukkit.getPluginManager().callEvent(backpackCreateEvent);

            return;
        }

        // Use backpack
        UUID backpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(e.getItem());
        // A used item whose id cannot be read is cancelled and only logged, with no message to the
        // player.
        if (backpackUniqueId == null) {
            e.setCancelled(true);

            Utils.debugLogToConsole("[PlayerInteractionListener] [onPlayerInteract] BackpackUniqueId is null");
            return;
        }

        triggerBackpackPreOpenEvent(backpackUniqueId, backpackTier, e.getItem(), player);

        // The cooldown starts even when the pre-open event is later cancelled, for example while
        // the backpack is still loading.
        BackpackManager.getInstance().addPlayerCooldown(player.getUniqueId());
    }

    @EventHandler
    public void onClickEntity(PlayerInteractEntityEvent e) {
        // The item is read from the hand that triggered the event, so an off-hand click checks the
        // off-hand item.
        ItemStack item = e.getPlayer().getInventory().getItem(e.getHand());
        if (item == null) return;
        if (!item.hasItemMeta()) return;
        if (!BackpackManager.getInstance().isBackpackStack(item)) return;

        Player player = e.getPlayer();
        Entity entity = e.getRightClicked();

        // Sneaking players interact with item frames normally
        if (player.isSneaking() && (entity.getType().equals(EntityType.ITEM_FRAME) || entity.getType().equals(EntityType.GLOW_ITEM_FRAME))) return;

        if (BackpackManager.getInstance().playerHasCooldown(player.getUniqueId(), Settings.BACKPACK_COOLDOWN)) {
            // The cooldown message is fetched and sent through Utils here, unlike the block and
            // air path.
            Utils.sendMessage(player, LanguageManager.getInstance().getString("cooldown-message"));
            e.setCancelled(true);
            return;
        }

        // Check if player has 2 backpacks at hand, to prevent glitching with off-hand
        // We cancel to event if the item isn't backpack that we need to use
        if (BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInMainHand()) && BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInOffHand())) {
            if (e.getHand() != EquipmentSlot.HAND) {
                e.setCancelled(true);
                return;
            }
        }

        // Get backpack tier
        int backpackTier = BackpackManager.getInstance().getBackpackTier(item);

        // Get backpack settings
        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);

        if (Settings.PERMISSIONS_TO_USE_BACKPACK && !backpackSettings.getData().getUsePermission().isEmpty()) {
            if (!player.hasPermission(backpackSettings.getData().getUsePermission())) {
                LanguageManager.sendMessage(player, "backpack-no-permission-use");
                e.setCancelled(true);
                return;
            }
        }

        // Same create branch as onPlayerInteract; the entity interaction was already cancelled
        // above.
        if (!BackpackManager.getInstance().backpackIsUsed(item)) {
            e.setCancelled(true);

            if (Settings.LIMIT_BACKPACK_PER_INVENTORY && Utils.playerHasBackpackInInventory(e.getPlayer())) {
                LanguageManager.sendMessage(player, "one-backpack-per-inventory");
                return;
            }

            // Backpack not used - create new backpack
            BackpackCreateEvent backpackCreateEvent = new BackpackCreateEvent(player, item);
            Bukkit.getPluginManager().callEvent(backpackCreateEvent);

            return;
        }


        // Reached only for an item that already carries backpack keys.
        UUID backpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(item);
        if (backpackUniqueId == null) {
            e.setCancelled(true);

            Utils.debugLogToConsole("[PlayerInteractionListener] [onClickEntity] BackpackUniqueId is null");
            return;
        }

        // Cancelling keeps the click from also acting on the entity, such as an item frame when
        // not sneaking.
        e.setCancelled(true);

        triggerBackpackPreOpenEvent(backpackUniqueId, backpackTier, item, player);

        // Matches onPlayerInteract: the cooldown starts right after the pre-open event, whatever
        // its outcome.
        BackpackManager.getInstance().addPlayerCooldown(player.getUniqueId());
    }

    /**
     * Fires the event synchronously; onBackpackPreOpen in BackpackListener vets it and schedules
     * the actual open.
     */
    private void triggerBackpackPreOpenEvent(UUID backpackUniqueId, int backpackTier, ItemStack backpackStack, Player player) {
        PreBackpackOpenEvent event = new PreBackpackOpenEvent(
                backpackUniqueId,
                backpackTier,
                backpackStack,
                player,
                false
        );

        Bukkit.getPluginManager().callEvent(event);
    }
}
