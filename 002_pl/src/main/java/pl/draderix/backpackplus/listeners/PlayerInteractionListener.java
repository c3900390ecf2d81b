/*
 * Turns a right click made while holding a backpack item into plugin events, whether the click
 * hits air, a block or an entity. Both handlers run the same checks in the same order. First they
 * confirm a backpack item is present. Next, with backpacks in both hands, they handle only the
 * main-hand call. Then they check the per-tier use permission. A backpack not yet in use leads to
 * BackpackCreateEvent. A used backpack with a stored UUID leads to PreBackpackOpenEvent carrying
 * that UUID and the item's tier. Opening itself is left to the listeners of those events.
 */
package pl.draderix.backpackplus.listeners;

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
     * HIGH priority, so this runs after lower-priority listeners and can override their
     * cancellation decision.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent e) {
        // The item and meta checks come first, so non-backpack items never reach the
        // BackpackManager lookups.
        if (e.getItem() == null) {
            return;
        }
        if (!e.getItem().hasItemMeta()) {
            return;
        }

        if (!BackpackManager.getInstance().isBackpackStack(e.getItem())) {
            return;
        }

        ItemStack backpackStack = e.getItem();

        // Only right clicks are handled. Left clicks with a backpack pass through without being
        // cancelled.
        if (e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // With a backpack in both hands only the main hand interaction is handled
            if (BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInMainHand())
                    && BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInOffHand())
                    && e.getHand() != EquipmentSlot.HAND) {
                e.setCancelled(true);
                return;
            }


            // Cancelled before the permission and state checks, so the vanilla use of the item is
            // suppressed on every path below, including a denied permission.
            e.setCancelled(true);

            Player player = e.getPlayer();
            // The tier stored on the item selects the BackpackSettings whose use permission is
            // checked next.
            int backpackTier = BackpackManager.getInstance().getBackpackTier(e.getItem());
            BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);

            // Permission is enforced only when the global setting is on and the tier's permission
            // string is non-empty. An empty string lets anyone use that tier.
            if (Settings.PERMISSIONS_TO_USE_BACKPACK && !backpackSettings.getUsePermission().isEmpty() && !player.hasPermission(backpackSettings.getUsePermission())) {
                Utils.sendMessage(player, LanguageManager.getInstance().getString("backpack-no-permission-use"));
                e.setCancelled(true);
                return;
            }

            // A backpack that is not yet in use is never opened here. Instead BackpackCreateEvent
            // is fired, unless the per-inventory limit is on and Utils reports a backpack already
            // in the player's inventory. In that case the player gets a message and no event
            // fires.
            if (!BackpackManager.getInstance().backpackIsUsed(backpackStack)) {
                e.setCancelled(true);

                if (Settings.LIMIT_BACKPACK_PER_INVENTORY) {
                    if (Utils.playerHasBackpackInInventory(player)) {
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("one-backpack-per-inventory"));
                        return;
                    }
                }

                BackpackCreateEvent backpackCreateEvent = new BackpackCreateEvent(player, backpackStack);
                Bukkit.getPluginManager().callEvent(backpackCreateEvent);
                return;
            }

            UUID backpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(e.getItem());

            // A used backpack whose UUID cannot be read is only logged, and nothing opens.
            if (backpackUniqueId == null) {
                e.setCancelled(true);
                Utils.debugLogToConsole("[PlayerInteractionListener] [onPlayerInteract] BackpackUniqueId is null");
                return;
            }

            triggerBackpackPreOpenEvent(backpackUniqueId, backpackTier, e.getItem(), player);
        }
    }

    @EventHandler
    public void onClickEntity(PlayerInteractEntityEvent e) {
        // This event carries no item, so the item is read from the hand that triggered it.
        ItemStack item = e.getPlayer().getInventory().getItem(e.getHand());

        if (item == null) {
            return;
        }

        if (!item.hasItemMeta()) {
            return;
        }

        if (!BackpackManager.getInstance().isBackpackStack(item)) {
            return;
        }

        Player player = e.getPlayer();

        Entity entity = e.getRightClicked();

        // Sneaking at an item frame or glow item frame returns without cancelling, so the normal
        // frame interaction goes ahead.
        if (player.isSneaking() && (entity.getType().equals(EntityType.ITEM_FRAME) || entity.getType().equals(EntityType.GLOW_ITEM_FRAME))) {
            return;
        }

        // Same both-hands rule as for block and air clicks: the off-hand call is cancelled and
        // dropped.
        if (BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInMainHand())
                && BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInOffHand())
                && e.getHand() != EquipmentSlot.HAND) {
            e.setCancelled(true);
            return;
        }

        int backpackTier = BackpackManager.getInstance().getBackpackTier(item);
        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);

        if (Settings.PERMISSIONS_TO_USE_BACKPACK && !backpackSettings.getUsePermission().isEmpty() && !player.hasPermission(backpackSettings.getUsePermission())) {
            Utils.sendMessage(player, LanguageManager.getInstance().getString("backpack-no-permission-use"));
            e.setCancelled(true);
            return;
        }

        if (!BackpackManager.getInstance().backpackIsUsed(item)) {
            e.setCancelled(true);

            if (Settings.LIMIT_BACKPACK_PER_INVENTORY) {
                if (Utils.playerHasBackpackInInventory(e.getPlayer())) {
                    Utils.sendMessage(player, LanguageManager.getInstance().getString("one-backpack-per-inventory"));
                    return;
                }
            }

            BackpackCreateEvent backpackCreateEvent = new BackpackCreateEvent(player, item);
            Bukkit.getPluginManager().callEvent(backpackCreateEvent);
            return;
        }

        UUID backpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(item);

        if (backpackUniqueId == null) {
            e.setCancelled(true);
            Utils.debugLogToConsole("[PlayerInteractionListener] [onClickEntity] BackpackUniqueId is null");
            return;
        }
        // Unlike the block handler, this handler has no early blanket cancel, so each path that
        // goes on to a plugin event cancels separately.
        e.setCancelled(true);
        triggerBackpackPreOpenEvent(backpackUniqueId, backpackTier, item, player);

    }


    /**
     * Builds the event and fires it through the plugin manager. Bukkit calls its listeners
     * synchronously before this method returns.
     */
    private void triggerBackpackPreOpenEvent(UUID backpackUniqueId, int backpackTier, ItemStack backpackStack, Player player) {
        PreBackpackOpenEvent event = new PreBackpackOpenEvent(backpackUniqueId, backpackTier, backpackStack, player, false);
        Bukkit.getPluginManager().callEvent(event);
    }

}
