/*
 * Turns right-clicks made with a backpack item, on air, on blocks or on entities, into backpack
 * actions. Both handlers run the same chain: a cooldown check, a guard for backpacks in both
 * hands, a tier lookup with an optional use permission, and then one of two events.
 * BackpackCreateEvent fires for a backpack not yet in use, subject to the one-per-inventory limit.
 * PreBackpackOpenEvent fires for one already in use, and the player's cooldown is started. The
 * cooldown lives in BackpackManager and is set only on the open path, while creating or opening is
 * left to listeners of the two custom events.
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
     * HIGH priority runs this after LOW and NORMAL listeners, so its cancellation is the one those
     * earlier listeners can't override.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent e) {
        if (e.getItem() == null) return;
        if (!e.getItem().hasItemMeta()) return;

        if (!BackpackManager.getInstance().isBackpackStack(e.getItem())) return;

        ItemStack backpackStack = e.getItem();
        Player player = e.getPlayer();

        // Left-clicks and physical actions return before any cancellation, so hitting with a
        // backpack behaves as with any item.
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        if (BackpackManager.getInstance().playerHasCooldown(player.getUniqueId(), Settings.BACKPACK_COOLDOWN)) {
            Utils.sendMessage(player, LanguageManager.getInstance().getString("cooldown-message"));
            e.setCancelled(true);
            return;
        }

        // The interact event can fire once per hand. With backpacks in both hands, only the
        // main-hand call continues, so one click opens at most one backpack.
        if (BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInMainHand()) && BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInOffHand())) {
            if (e.getHand() != EquipmentSlot.HAND) {
                e.setCancelled(true);
                return;
            }
        }

        // From here on, every outcome cancels the event so the item's vanilla use never happens;
        // the later setCancelled(true) calls repeat it.
        e.setCancelled(true);

        int backpackTier = BackpackManager.getInstance().getBackpackTier(e.getItem());

        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);

        // The permission is checked only when the global flag is on and this tier's use permission
        // is non-empty; an empty permission lets any player use the tier.
        if (Settings.PERMISSIONS_TO_USE_BACKPACK) {
            if (!backpackSettings.getData().getUsePermission().isEmpty()) {
                if (!player.hasPermission(backpackSettings.getData().getUsePermission())) {
                    Utils.sendMessage(player, LanguageManager.getInstance().getString("backpack-no-permission-use"));
                    e.setCancelled(true);
                    return;
                }
            }
        }

        // A backpack that BackpackManager reports as unused goes to creation instead of opening.
        // No cooldown is added on this path, so the next click is not delayed.
        if (!BackpackManager.getInstance().backpackIsUsed(backpackStack)) {
            e.setCancelled(true);

            // With the limit on, creation is refused with a message whenever Utils reports a
            // backpack in the player's inventory.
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

        // A null id means the item carries no readable backpack id. It is logged at debug level
        // and nothing opens.
        UUID backpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(e.getItem());

        if (backpackUniqueId == null) {
            e.setCancelled(true);
            Utils.debugLogToConsole("[PlayerInteractionListener] [onPlayerInteract] BackpackUniqueId is null");
            return;
        }

        // The cooldown is added after the event fires, so a further click within
        // Settings.BACKPACK_COOLDOWN gets the cooldown message instead.
        triggerBackpackPreOpenEvent(backpackUniqueId, backpackTier, e.getItem(), player);
        BackpackManager.getInstance().addPlayerCooldown(player.getUniqueId());

    }

    /**
     * Entity clicks come through a separate event type, so the chain from onPlayerInteract is
     * repeated here. The item is read from the event's hand, because this event carries no item of
     * its own.
     */
    @EventHandler
    public void onClickEntity(PlayerInteractEntityEvent e) {
        ItemStack item = e.getPlayer().getInventory().getItem(e.getHand());

        if(item == null) return;
        if (!item.hasItemMeta()) return;

        if (!BackpackManager.getInstance().isBackpackStack(item)) return;

        Player player = e.getPlayer();

        Entity entity = e.getRightClicked();


        // Sneak-clicking an item frame or glow item frame returns without cancelling, so the
        // backpack can be put into the frame as normal.
        if (player.isSneaking() && (entity.getType().equals(EntityType.ITEM_FRAME) || entity.getType().equals(EntityType.GLOW_ITEM_FRAME))) {
            return;
        }

        if (BackpackManager.getInstance().playerHasCooldown(player.getUniqueId(), Settings.BACKPACK_COOLDOWN)) {
            Utils.sendMessage(player, LanguageManager.getInstance().getString("cooldown-message"));
            e.setCancelled(true);
            return;
        }

        if (BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInMainHand()) && BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInOffHand())) {

            // As with block clicks, only the main-hand call continues when both hands hold
            // backpacks.
            if (e.getHand() != EquipmentSlot.HAND) {
                e.setCancelled(true);
                return;
            }
        }

        int backpackTier = BackpackManager.getInstance().getBackpackTier(item);

        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);

        if (Settings.PERMISSIONS_TO_USE_BACKPACK) {
            if (!backpackSettings.getData().getUsePermission().isEmpty()) {
                if (!player.hasPermission(backpackSettings.getData().getUsePermission())) {
                    Utils.sendMessage(player, LanguageManager.getInstance().getString("backpack-no-permission-use"));
                    e.setCancelled(true);
                    return;
                }
            }
        }

        // An unused backpack goes to creation, as in onPlayerInteract, without starting a
        // cooldown.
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

        // Unlike onPlayerInteract, this handler cancels only once the open path is reached; each
        // earlier exit that acts on the backpack cancels on its own.
        e.setCancelled(true);

        triggerBackpackPreOpenEvent(backpackUniqueId, backpackTier, item, player);
        BackpackManager.getInstance().addPlayerCooldown(player.getUniqueId());

    }

    /**
     * Both handlers open through this one method, so listeners get the same event whether the
     * click hit air, a block or an entity.
     */
    private void triggerBackpackPreOpenEvent(UUID backpackUniqueId, int backpackTier, ItemStack backpackStack, Player player) {
        PreBackpackOpenEvent event = new PreBackpackOpenEvent(backpackUniqueId, backpackTier, backpackStack, player, false);
        Bukkit.getPluginManager().callEvent(event);
    }

}
