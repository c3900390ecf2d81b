/*
 * Turns right-clicks made while holding a backpack item, on air, on blocks or on entities, into
 * either a BackpackCreateEvent or a PreBackpackOpenEvent, which are fired through the Bukkit
 * plugin manager. Both handlers pass through the same ordered gates: shutdown, the player's
 * metadata flag, cooldown, the hand choice when both hands hold backpacks, combat, use permission,
 * and then the per-inventory limit for unused backpacks. From the dual-hand check onward the
 * vanilla interaction is cancelled, so later exits only decide whether an event fires. The
 * player's cooldown is recorded in BackpackManager only when a pre-open event is about to fire,
 * never on creation.
 */
package pl.draderix.backpackplus.listeners.player;

import java.util.UUID;

import me.draderix.api.logger.BackpackLogger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.Bed;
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
import org.bukkit.inventory.InventoryHolder;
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

@SuppressWarnings("unused")
public class PlayerInteractionListener implements Listener {

    /**
     * Resolved once, when the listener is constructed, so the plugin instance and its logger must
     * already exist at that point.
     */
    final BackpackLogger logger = BackpackPlus.getInstance().getBackpackLogger();

    /**
     * HIGH priority runs after LOW and NORMAL handlers. Because ignoreCancelled is not set, this
     * handler still runs when an earlier handler has cancelled the event.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent e) {
        // Cheap checks come first. The item is null when the hand is empty, and items without meta
        // are rejected before the BackpackManager lookup.
        if (e.getItem() == null) return;
        if (!e.getItem().hasItemMeta()) return;
        if (!BackpackManager.getInstance().isBackpackStack(e.getItem())) return;
        // During shutdown every interaction with a backpack is cancelled, left clicks included,
        // because this runs before the action filter.
        if (BackpackPlus.getInstance().isShuttingDown()) {
            e.setCancelled(true);
            return;
        }
        // Only right clicks go on. Left clicks and physical actions return without cancelling, so
        // they behave as vanilla.
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;
        ItemStack backpackStack = e.getItem();
        Player player = e.getPlayer();
        // Read before any gate. It later chooses between the creation path and the opening path.
        boolean backpackIsUsed = BackpackManager.getInstance().backpackIsUsed(backpackStack);

        // A backpack used on any block whose material name contains SIGN is always cancelled, even
        // when the interactive-block setting below is off. The inner backpack check repeats the
        // earlier one.
        if (e.getAction() == Action.RIGHT_CLICK_BLOCK) {
            if (BackpackManager.getInstance().isBackpackStack(backpackStack)) {
                Block block = e.getClickedBlock();
                if (block != null && block.getType().name().contains("SIGN")) {
                    e.setCancelled(true);
                    return;
                }
            }
        }

        // When enabled, a right-click on an interactive block returns without cancelling. The
        // block's own use, such as a chest, door or crafting table, then goes ahead and no
        // backpack opens.
        if (Settings.BLOCK_INTERACTION_BLOCKS_PREVENT_BACKPACK_OPEN && e.getAction() == Action.RIGHT_CLICK_BLOCK) {
            Block block = e.getClickedBlock();
            if (block != null && isBlockInteractive(block)) return;
        }

        // A player who carries the plugin's metadata key gets neither a new open nor a creation.
        if (player.hasMetadata("BackpackPlus")) {
            e.setCancelled(true);
            logger.debug("[PlayerInteractionListener] (onPlayerInteract) player: " + e.getPlayer().getName() + " already has metadata");
            return;
        }
        // The cooldown is checked with the configured duration, but it is only started right
        // before a pre-open event fires.
        if (BackpackManager.getInstance().playerHasCooldown(player.getUniqueId(), Settings.BACKPACK_COOLDOWN)) {
            LanguageManager.sendMessage(player, "cooldown-message");
            e.setCancelled(true);
            return;
        }
        // Bukkit fires one interact event per hand. With backpacks in both hands, only the
        // main-hand event may continue, so one click cannot act on two backpacks.
        if (BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInMainHand()) && BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInOffHand())) {
            if (e.getHand() != EquipmentSlot.HAND) {
                e.setCancelled(true);
                return;
            }
        }
        // Every exit after this point leaves the event cancelled, so the held item's vanilla use
        // never happens. The later setCancelled(true) calls repeat this.
        e.setCancelled(true);

        // If either combat hook reports the player as in combat, the backpack is blocked, unless
        // the configuration allows opening in combat.
        if (!Settings.ALLOW_OPEN_BACKPACKS_IN_COMBAT &&
                (DeluxeCombatHook.isInCombat(player) || PvPManagerHook.isInCombat(player))) {
            LanguageManager.sendMessage(player, "cannot-use-in-combat");
            e.setCancelled(true);
            return;
        }
        // The tier read from the clicked stack selects the settings. The same settings object goes
        // to whichever event is fired.
        int backpackTier = BackpackManager.getInstance().getBackpackTier(e.getItem());
        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);
        // An empty use-permission string means this tier needs no permission.
        if (Settings.PERMISSIONS_TO_USE_BACKPACK && !backpackSettings.getData().getUsePermission().isEmpty()
                && !player.hasPermission(backpackSettings.getData().getUsePermission())) {
            LanguageManager.sendMessage(player, "backpack-no-permission-use");
            e.setCancelled(true);
            return;
        }
        // An unused backpack is not opened. After the limit check, a BackpackCreateEvent is fired
        // and creation is left to its listeners.
        if (!backpackIsUsed) {
            e.setCancelled(true);
            int maxBackpackAmount = Settings.LIMIT_BACKPACK_PER_INVENTORY_AMOUNT;
            // Creative players skip the limit. With a limit of 3 the plural message is sent with
            // %amount% replaced by "3". With a limit of 1 or less, the single-backpack message is
            // used.
            if (Settings.LIMIT_BACKPACK_PER_INVENTORY &&
                    Utils.playerHasBackpackInInventory(player, maxBackpackAmount)
                    && player.getGameMode() != GameMode.CREATIVE) {
                if (maxBackpackAmount > 1) {
                    String message = LanguageManager.getInstance().getString("multiple-backpack-per-inventory").replace("%amount%", String.valueOf(maxBackpackAmount));
                    player.sendMessage(Text.toComponent(message));
                } else {
                    LanguageManager.sendMessage(player, "one-backpack-per-inventory");
                }
                return;
            }
            BackpackCreateEvent backpackCreateEvent = new BackpackCreateEvent(player, backpackStack, backpackSettings);
            Bukkit.getPluginManager().callEvent(backpackCreateEvent);
            return;
        }
        // A used backpack without a readable unique id is dropped here with only a debug log, and
        // no cooldown is started.
        UUID backpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(e.getItem());
        if (backpackUniqueId == null) {
            e.setCancelled(true);
            logger.debug("[PlayerInteractionListener] [onPlayerInteract] BackpackUniqueId is null");
            return;
        }

        // The cooldown starts before the event is fired. It therefore still applies if a listener
        // cancels the PreBackpackOpenEvent.
        BackpackManager.getInstance().addPlayerCooldown(player.getUniqueId());
        PreBackpackOpenEvent event = new PreBackpackOpenEvent(backpackUniqueId, backpackSettings, backpackStack, player, false);
        logger.debug("[PlayerInteractionListener] new PreBackpackOpenEvent called for backpack: " + backpackUniqueId + " by player: " + player.getName());
        Bukkit.getPluginManager().callEvent(event);
    }

    /**
     * Returns true when a block has its own right-click use. The checks run from cheapest to most
     * costly: a fixed list of utility materials first, then any block state that holds an
     * inventory (chests, furnaces, hoppers), then openable, bed or powerable block data, and
     * finally a material-name match.
     */
    public boolean isBlockInteractive(Block block) {
        Material type = block.getType();

        switch (type) {
            case CARTOGRAPHY_TABLE:
            case SMITHING_TABLE:
            case CRAFTING_TABLE:
            case ENCHANTING_TABLE:
            case GRINDSTONE:
            case LECTERN:
            case STONECUTTER:
            case LOOM:
            case BEACON:
            case ENDER_CHEST:
                return true;
            default:
                break;
        }

        // getState builds a block state snapshot, which is why the material switch above runs
        // first.
        BlockState state = block.getState();
        if (state instanceof InventoryHolder) {
            return true;
        }

        BlockData blockData = block.getBlockData();
        if (blockData instanceof Openable ||
                blockData instanceof Bed ||
                blockData instanceof Powerable) {
            return true;
        }

        // Matching is by substring, so every variant whose name contains the word also matches.
        // For example, CHIPPED_ANVIL and OAK_WALL_SIGN both count.
        String name = type.name();
        return name.contains("TRAPDOOR") ||
                name.contains("BUTTON") ||
                name.contains("ANVIL") ||
                name.contains("SIGN");
    }

    /**
     * Runs at the default NORMAL priority, unlike the block handler, and follows the same gate
     * order for right-clicks on entities.
     */
    @EventHandler
    public void onClickEntity(PlayerInteractEntityEvent e) {
        // Entity interact events carry only the hand, so the item is read from that hand's slot in
        // the inventory.
        ItemStack item = e.getPlayer().getInventory().getItem(e.getHand());
        if(item == null || item.getType().isAir()) return;
        if (!item.hasItemMeta()) return;
        if (!BackpackManager.getInstance().isBackpackStack(item))
            return;

        if (BackpackPlus.getInstance().isShuttingDown()) {
            e.setCancelled(true);
            return;
        }

        Player player = e.getPlayer();
        boolean backpackIsUsed = BackpackManager.getInstance().backpackIsUsed(item);
        Entity entity = e.getRightClicked();

        // A sneaking click on an item frame or glow item frame returns without cancelling. The
        // frame interaction goes ahead and no backpack opens.
        if (player.isSneaking()) {
            if (entity.getType().equals(EntityType.ITEM_FRAME) || entity.getType().equals(EntityType.GLOW_ITEM_FRAME)) {
                return;
            }
        }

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
        if (BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInMainHand()) && BackpackManager.getInstance().isBackpackStack(e.getPlayer().getInventory().getItemInOffHand())) {
            if (e.getHand() != EquipmentSlot.HAND) {
                e.setCancelled(true);
                return;
            }
        }
        // From here on the event stays cancelled on every exit, just as in the block handler.
        e.setCancelled(true);

        if (!Settings.ALLOW_OPEN_BACKPACKS_IN_COMBAT &&
                (DeluxeCombatHook.isInCombat(player) || PvPManagerHook.isInCombat(player))) {
            LanguageManager.sendMessage(player, "cannot-use-in-combat");
            e.setCancelled(true);
            return;
        }

        int backpackTier = BackpackManager.getInstance().getBackpackTier(item);
        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);

        if (Settings.PERMISSIONS_TO_USE_BACKPACK && !backpackSettings.getData().getUsePermission().isEmpty()
                && !player.hasPermission(backpackSettings.getData().getUsePermission())) {
            LanguageManager.sendMessage(player, "backpack-no-permission-use");
            e.setCancelled(true);
            return;
        }

        // Same limit check and creation event as in the block handler, using the stack from the
        // interacting hand.
        if (!backpackIsUsed) {
            e.setCancelled(true);
            int maxBackpackAmount = Settings.LIMIT_BACKPACK_PER_INVENTORY_AMOUNT;
            if (Settings.LIMIT_BACKPACK_PER_INVENTORY &&
                    Utils.playerHasBackpackInInventory(player, maxBackpackAmount)
                    && player.getGameMode() != GameMode.CREATIVE) {
                if (maxBackpackAmount > 1) {
                    String message = LanguageManager.getInstance().getString("multiple-backpack-per-inventory").replace("%amount%", String.valueOf(maxBackpackAmount));
                    player.sendMessage(Text.toComponent(message));
                } else {
                    LanguageManager.sendMessage(player, "one-backpack-per-inventory");
                }
                return;
            }
            BackpackCreateEvent backpackCreateEvent = new BackpackCreateEvent(player, item, backpackSettings);
            Bukkit.getPluginManager().callEvent(backpackCreateEvent);
            return;
        }

        UUID backpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(item);
        if (backpackUniqueId == null) {
            e.setCancelled(true);
            logger.debug("[PlayerInteractionListener] [onClickEntity] BackpackUniqueId is null");
            return;
        }

        // The cooldown is started before firing, so it holds even if the open event is cancelled.
        BackpackManager.getInstance().addPlayerCooldown(player.getUniqueId());
        PreBackpackOpenEvent event = new PreBackpackOpenEvent(backpackUniqueId, backpackSettings, item, player, false);
        logger.debug("[PlayerInteractionListener] new PreBackpackOpenEvent called for backpack: " + backpackUniqueId + " by player: " + player.getName());
        Bukkit.getPluginManager().callEvent(event);
    }


    private void triggerBackpackPreOpenEvent(UUID backpackUniqueId, BackpackSettings settings, ItemStack backpackStack, Player player) {
        logger.debug("[PlayerInteractionListener] (triggerBackpackPreOpenEvent) called");
        PreBackpackOpenEvent event = new PreBackpackOpenEvent(backpackUniqueId, settings, backpackStack, player, false);
        Bukkit.getPluginManager().callEvent(event);
    }

    private boolean isSign(Material material) {
        return material.name().contains("SIGN");
    }

}
