/*
 * Turns a right-click with a backpack item into either creating or opening a backpack, whether the
 * click is at air, at a block or at an entity. Both handlers run the same chain of gates:
 * shutdown, sign and configured-block exceptions or item-frame sneaking, the player's BackpackPlus
 * metadata, cooldown, the two-handed duplicate, combat and the tier permission. A stack not yet
 * used fires BackpackCreateEvent after the inventory limit check. A used stack starts the player's
 * cooldown and fires PreBackpackOpenEvent with its unique id. Listeners of those events do the
 * actual work.
 */
package pl.draderix.backpackplus.listeners.player;

import java.util.UUID;

import me.draderix.api.logger.BackpackLogger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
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
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.events.BackpackCreateEvent;
import pl.draderix.backpackplus.events.PreBackpackOpenEvent;
import pl.draderix.backpackplus.hooks.DeluxeCombatHook;
import pl.draderix.backpackplus.hooks.PvPManagerHook;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;

public class PlayerInteractionListener implements Listener {
    /**
     * Fetched when the listener is constructed, so the plugin instance and its logger must exist
     * before this listener is created.
     */
    final BackpackLogger logger = BackpackPlus.getInstance().getBackpackLogger();

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent e) {

        if (e.getItem() == null)
            return;

        // An item without meta is ignored before the more costly backpack check runs.
        if (!e.getItem().hasItemMeta())
            return;

        if (!BackpackManager.getInstance().isBackpackStack(e.getItem()))
            return;

        // During shutdown, backpack use is cancelled outright instead of being opened.
        if (BackpackPlus.getInstance().isShuttingDown()) {
            e.setCancelled(true);
            return;
        }

        // Left clicks and physical actions pass through uncancelled, so the backpack item behaves
        // normally for them.
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        ItemStack backpackStack = e.getItem();
        Player player = e.getPlayer();

        // Whether the stack is already bound decides, at the end, between creating and opening.
        boolean backpackIsUsed = BackpackManager.getInstance().backpackIsUsed(backpackStack);

        if (e.getAction() == Action.RIGHT_CLICK_BLOCK && BackpackManager.getInstance().isBackpackStack(backpackStack)) {
            Block block = e.getClickedBlock();
            // Matches every material whose name contains SIGN, such as OAK_WALL_SIGN or
            // OAK_HANGING_SIGN. The click is cancelled and the backpack does not open.
            if (block != null && block.getType().name().contains("SIGN")) {
                e.setCancelled(true);
                return;
            }

        }

        // Returns without cancelling, so a configured block gets its normal use and the backpack
        // stays closed.
        if (Settings.BLOCK_INTERACTION_BLOCKS_PREVENT_BACKPACK_OPEN) {
            if (e.getAction() == Action.RIGHT_CLICK_BLOCK) {
                Block block = e.getClickedBlock();
                if (block != null && Settings.BLOCKED_BACKPACK_INTERACTION_BLOCKS.contains(block.getType()))
                    return;
            }
        }

        if (player.hasMetadata("BackpackPlus")) {
            e.setCancelled(true);
            logger.debug("[PlayerInteractionListener] (onPlayerInteract) player: " + e.getPlayer().getName() + " already has metadata");
            return;
        }

        // The cooldown is only started further down when an existing backpack is opened, so
        // creating a backpack does not start it.
        if (BackpackManager.getInstance().playerHasCooldown(player.getUniqueId(), Settings.BACKPACK_COOLDOWN)) {
            LanguageManager.sendMessage(player, "cooldown-message");
            e.setCancelled(true);
            return;
        }

        // Bukkit fires this event once per hand. With backpacks in both hands only the main-hand
        // call continues, so one click cannot open two backpacks.
        if (BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInMainHand()) &&
                BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInOffHand())) {
            if (e.getHand() != EquipmentSlot.HAND) {
                e.setCancelled(true);
                return;
            }

        }

        // From here on the vanilla use is cancelled, even when a later check returns early.
        e.setCancelled(true);

        // Check for PvP
        if (!Settings.ALLOW_OPEN_BACKPACKS_IN_COMBAT &&
                (DeluxeCombatHook.isInCombat(player) || PvPManagerHook.isInCombat(player))) {
            // Either combat hook reporting combat is enough to block use when the setting
            // disallows it.
            LanguageManager.sendMessage(player, "cannot-use-in-combat");
            e.setCancelled(true);
            return;
        }

        // The tier read from the stack selects the settings whose use permission and data drive
        // the remaining steps.
        int backpackTier = BackpackManager.getInstance().getBackpackTier(backpackStack);

        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);

        if (Settings.PERMISSIONS_TO_USE_BACKPACK) {
            // An empty use permission leaves the tier open to everyone, even when permissions are
            // enforced.
            if (!backpackSettings.getData().getUsePermission().isEmpty()) {
                if (!player.hasPermission(backpackSettings.getData().getUsePermission())) {
                    LanguageManager.sendMessage(player, "backpack-no-permission-use");
                    e.setCancelled(true);
                    return;
                }
            }
        }

        if (!backpackIsUsed) {
            e.setCancelled(true);

            // Check backpack limits here.

            int maxBackpackAmount = Settings.BACKPACK_LIMITS.getPlayerLimit(player);

            // When limits are on and the inventory check against the player's limit succeeds,
            // creation stops here. Creative players skip this limit.
            if (Settings.BACKPACK_LIMITS.isEnabled() && Utils.playerHasBackpackInInventory(player, maxBackpackAmount)) {
                if (!(player.getGameMode() == GameMode.CREATIVE)) {
                    // The message depends on the limit. With a limit of 3, %amount% in the
                    // multiple-backpack text becomes 3; a limit of 1 or less uses the one-backpack
                    // text.
                    if (maxBackpackAmount > 1) {
                        String message = LanguageManager.getInstance().getString("multiple-backpack-per-inventory").replace("%amount%", String.valueOf(maxBackpackAmount));
                        player.sendMessage(Text.toComponent(message));
                    }
                    else {
                        LanguageManager.sendMessage(player, "one-backpack-per-inventory");
                    }
                    // The event was already cancelled above, so the unused backpack item simply
                    // does nothing.
                    return;
                }
            }

            // Creation is left to whatever handles BackpackCreateEvent, and no cooldown is set on
            // this path.
            BackpackCreateEvent backpackCreateEvent = new BackpackCreateEvent(player, backpackStack, backpackSettings);
            Bukkit.getPluginManager().callEvent(backpackCreateEvent);
        }
        else {
            UUID backpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(e.getItem());

            // A used stack without a readable id cannot be opened; the click stays cancelled.
            if (backpackUniqueId == null) {
                e.setCancelled(true);
                logger.debug("[PlayerInteractionListener] [onPlayerInteract] BackpackUniqueId is null");
                return;
            }

            // The cooldown starts before the open event is fired, so it applies even if a handler
            // cancels the opening.
            BackpackManager.getInstance().addPlayerCooldown(player.getUniqueId());

            PreBackpackOpenEvent event = new PreBackpackOpenEvent(backpackUniqueId, backpackSettings, backpackStack, player, false);
            logger.debug("[PlayerInteractionListener] new PreBackpackOpenEvent called for backpack: " + backpackUniqueId + " by player: " + player.getName());
            Bukkit.getPluginManager().callEvent(event);
        }

    }

    /**
     * Delegates to Bukkit's Material.isInteractable for the block's type.
     */
    public boolean isBlockInteractive(Block block) {
        return block.getType().isInteractable();
    }

    @EventHandler
    public void onClickEntity(PlayerInteractEntityEvent e) {

        // The stack is read from the hand that fired the event, so an off-hand click checks the
        // off-hand item.
        ItemStack item = e.getPlayer().getInventory().getItem(e.getHand());

        if (item == null || item.getType().isAir())
            return;

        if (!item.hasItemMeta())
            return;

        if (!BackpackManager.getInstance().isBackpackStack(item))
            return;

        if (BackpackPlus.getInstance().isShuttingDown()) {
            e.setCancelled(true);
            return;
        }

        Player player = e.getPlayer();

        boolean backpackIsUsed = BackpackManager.getInstance().backpackIsUsed(item);

        Entity entity = e.getRightClicked();

        // Sneaking at an item frame or glow item frame returns before any cancel, so the frame
        // interaction goes ahead and no backpack opens.
        if (player.isSneaking() && (entity.getType().equals(EntityType.ITEM_FRAME) || entity.getType().equals(EntityType.GLOW_ITEM_FRAME)))
            return;

        // From here the checks mirror the block handler. The only difference is that the cooldown
        // text is looked up and sent through Utils.sendMessage.
        if (player.hasMetadata("BackpackPlus")) {
            logger.debug("[PlayerInteractionListener] (onClickEntity) player: " + e.getPlayer().getName() + " already has metadata");
            e.setCancelled(true);
            return;
        }

        if (BackpackManager.getInstance().playerHasCooldown(player.getUniqueId(), Settings.BACKPACK_COOLDOWN)) {
            Utils.sendMessage(player, LanguageManager.getInstance().getString("cooldown-message"));
            e.setCancelled(true);
            return;
        }

        // This handler also fires once per hand, so the same main-hand rule keeps a single click
        // from acting on two backpacks.
        if (BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInMainHand()) &&
                BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInOffHand())) {
            if (e.getHand() != EquipmentSlot.HAND) {
                e.setCancelled(true);
                return;
            }

        }

        e.setCancelled(true);

        // Check for PvP
        if (!Settings.ALLOW_OPEN_BACKPACKS_IN_COMBAT &&
                (DeluxeCombatHook.isInCombat(player) || PvPManagerHook.isInCombat(player))) {
            LanguageManager.sendMessage(player, "cannot-use-in-combat");
            e.setCancelled(true);
            return;
        }

        int backpackTier = BackpackManager.getInstance().getBackpackTier(item);

        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);

        if (Settings.PERMISSIONS_TO_USE_BACKPACK) {
            if (!backpackSettings.getData().getUsePermission().isEmpty()) {
                if (!player.hasPermission(backpackSettings.getData().getUsePermission())) {
                    LanguageManager.sendMessage(player, "backpack-no-permission-use");
                    e.setCancelled(true);
                    return;
                }
            }
        }

        if (!backpackIsUsed) {
            e.setCancelled(true);

            // Check backpack limits here.

            int maxBackpackAmount = Settings.BACKPACK_LIMITS.getPlayerLimit(player);

            // The same limit rule as the block path applies: creative players pass, and others get
            // the limit-dependent message with the click left cancelled.
            if (Settings.BACKPACK_LIMITS.isEnabled() && Utils.playerHasBackpackInInventory(player, maxBackpackAmount)) {
                if (!(player.getGameMode() == GameMode.CREATIVE)) {
                    if (maxBackpackAmount > 1) {
                        String message = LanguageManager.getInstance().getString("multiple-backpack-per-inventory").replace("%amount%", String.valueOf(maxBackpackAmount));
                        player.sendMessage(Text.toComponent(message));
                    }
                    else {
                        LanguageManager.sendMessage(player, "one-backpack-per-inventory");
                    }
                    return;
                }

            }

            BackpackCreateEvent backpackCreateEvent = new BackpackCreateEvent(player, item, backpackSettings);
            Bukkit.getPluginManager().callEvent(backpackCreateEvent);
        }
        else {
            UUID backpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(item);

            if (backpackUniqueId == null) {
                e.setCancelled(true);
                logger.debug("[PlayerInteractionListener] [onClickEntity] BackpackUniqueId is null");
                return;
            }

            // As in the block handler, the cooldown is started before PreBackpackOpenEvent is
            // fired.
            BackpackManager.getInstance().addPlayerCooldown(player.getUniqueId());

            PreBackpackOpenEvent event = new PreBackpackOpenEvent(backpackUniqueId, backpackSettings, item, player, false);
            logger.debug("[PlayerInteractionListener] new PreBackpackOpenEvent called for backpack: " + backpackUniqueId + " by player: " + player.getName());
            Bukkit.getPluginManager().callEvent(event);
        }
    }

    /**
     * Builds the same PreBackpackOpenEvent as the handlers do, with false as the last argument,
     * and fires it synchronously through the plugin manager.
     */
    private void triggerBackpackPreOpenEvent(UUID backpackUniqueId, BackpackSettings settings, ItemStack backpackStack, Player player) {
        logger.debug("[PlayerInteractionListener] (triggerBackpackPreOpenEvent) called");
        PreBackpackOpenEvent event = new PreBackpackOpenEvent(backpackUniqueId, settings, backpackStack, player, false);
        Bukkit.getPluginManager().callEvent(event);
    }

    /**
     * True for any material name containing SIGN, the same test used inline for clicked blocks.
     */
    private boolean isSign(Material material) {
        return material.name().contains("SIGN");
    }

}
