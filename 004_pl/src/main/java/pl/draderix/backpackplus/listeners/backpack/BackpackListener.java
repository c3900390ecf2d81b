/*
 * Carries a backpack from creation through opening to closing by handling the plugin's own
 * backpack events. A create event splits one item off the held stack and tags it with a fresh id.
 * It then builds the backpack, saves it asynchronously and fires an open event on the main thread.
 * A pre-open event is vetted for an already open view, an unloaded or null backpack and owner-only
 * access before an open event is scheduled. The open handler checks state and lock, records the
 * opener and sets "BackpackPlus" player metadata, which the close handler needs before it saves,
 * refreshes the item's lore, clears per-player tracking and the lock, and starts a cooldown.
 */
package pl.draderix.backpackplus.listeners.backpack;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.enums.BackpackState;
import pl.draderix.backpackplus.events.BackpackCloseEvent;
import pl.draderix.backpackplus.events.BackpackCreateEvent;
import pl.draderix.backpackplus.events.BackpackOpenEvent;
import pl.draderix.backpackplus.events.BackpackStateChangeEvent;
import pl.draderix.backpackplus.events.PreBackpackOpenEvent;
import pl.draderix.backpackplus.inventoryholders.BackpackInventoryHolder;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.Utils;

public class BackpackListener implements Listener {

    @EventHandler
    public void onBackpackStateChange(BackpackStateChangeEvent event) {
        Utils.debugLogToConsole("Backpack state changed to: " + event.getState() + " from: " + event.getPreviousState());
    }

    @EventHandler
    public void onBackpackCreate(BackpackCreateEvent event) {
        Utils.debugLogToConsole("[BackpackListener] [onBackpackCreate] called");

        UUID backpackUniqueId = UUID.randomUUID();
        Player player = event.getPlayer();

        ItemStack backpackStack;
        // Kept from before any split so the save callback can tell whether an item was split off;
        // a stack of 3 becomes 2 held plus 1 new item.
        int originalBackpacksAmount = event.getBackpackStack().getAmount();

        if (event.getBackpackStack().getAmount() > 1) {
            // Split a single backpack off the stack; the rest stays unused
            backpackStack = event.getBackpackStack().clone();
            backpackStack.setAmount(1);

            event.getBackpackStack().setAmount(originalBackpacksAmount - 1);
        } else {
            backpackStack = event.getBackpackStack();
        }

        // Marks the single item with the new id before the backpack exists; the keys are removed
        // again below if the save fails, leaving the item unused.
        BackpackManager.getInstance().setBackpackUsedKeys(backpackStack, backpackUniqueId);

        // The tier is read from the single item, so a split-off clone carries the same tier as the
        // held stack.
        int backpackTier = BackpackManager.getInstance().getBackpackTier(backpackStack);

        // Create the backpack, save it once it is ready and then open it for the player
        new Backpack(backpackUniqueId, player.getUniqueId(), backpackTier, backpackCallback -> {
            // Only a Backpack result continues; any other callback value ends the handler with
            // nothing saved and the item left marked.
            if (backpackCallback instanceof Backpack backpack) {
                // The callback receives false when the save failed, which undoes the marking
                // instead of registering or opening anything.
                DatabaseManager.getInstance().getDatabase().saveBackpackToDatabaseAsync(backpack, value -> {
                    if (!value) {
                        BackpackManager.getInstance().removeBackpackUsedKeys(backpackStack);
                        // Return the split-off item to the held stack so it is not lost.
                        if (originalBackpacksAmount > 1) {
                            // Uses the current amount, not originalBackpacksAmount, because the
                            // held stack was already reduced by one: 3 becomes 2 and goes back to
                            // 3.
                            event.getBackpackStack().setAmount(event.getBackpackStack().getAmount() + 1);
                        }
                        Utils.debugLogToConsole("[BackpackListener] [onBackpackCreate] failed to create a new backpack");
                        return;
                    }

                    // Only a split-off clone has to be handed to the player; a single item is
                    // still the held stack itself.
                    if (originalBackpacksAmount > 1) {
                        // firstEmpty returns -1 when no slot is free, so the new backpack item is
                        // dropped at the player's feet instead.
                        if (player.getInventory().firstEmpty() == -1) {
                            World playerWorld = player.getWorld();
                            Location playerlocation = player.getLocation();

                            Utils.debugLogToConsole("[BackpackListener] [onBackpackCreate] " + "Preparing to drop backpack item on X: " + playerlocation.getX() + " Y: " + playerlocation.getY() + " Z: " + playerlocation.getZ());
                            // runTask performs the world drop on the server's main thread rather
                            // than inside the database callback.
                            Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> playerWorld.dropItem(playerlocation, backpackStack));
                        } else {
                            player.getInventory().addItem(backpackStack);
                        }
                    }

                    // Lore is written only after a successful save, so a failed save leaves no
                    // backpack lore on the item.
                    backpack.setLore(backpackStack, backpack);
                    BackpackManager.getInstance().addBackpackToMap(backpack);

                    // Opening is scheduled on the main thread and fires BackpackOpenEvent
                    // directly, so the pre-open checks in onBackpackPreOpen are not applied to a
                    // freshly created backpack.
                    Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> {
                        Utils.debugLogToConsole("[BackpackListener] [onBackpackCreate] calling to [BackpackOpenEvent]");
                        BackpackOpenEvent backpackOpenEvent = new BackpackOpenEvent(backpack, player, backpackStack, false);
                        Bukkit.getPluginManager().callEvent(backpackOpenEvent);
                    });
                });
            }
        });
    }

    @EventHandler
    public void onBackpackPreOpen(PreBackpackOpenEvent event) {
        Utils.debugLogToConsole("[BackpackListener] [onBackpackPreOpen] called");
        Player player = event.getPlayer();

        // The metadata is set by onBackpackOpen; if a backpack view is still on top, a second open
        // is refused.
        if (player.hasMetadata("BackpackPlus")) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof BackpackInventoryHolder) {
                event.setCancelled(true);
                Utils.debugLogToConsole("[BackpackListener] [onBackpackPreOpen] backpack already opened");
                return;
            }

            // Metadata left behind without a backpack view on top is cleared so it does not block
            // this or later opens.
            player.removeMetadata("BackpackPlus", BackpackPlus.getInstance());
        }

        // An unloaded backpack is refused with the loading message; the player has to click again
        // once it is loaded.
        if (!event.isBackpackLoaded()) {
            event.setCancelled(true);
            BackpackManager.getInstance().sendMessage(player, "backpack-loading");
            Utils.debugLogToConsole("[BackpackListener] [onBackpackPreOpen] Backpack is loading or not loaded");

            return;
        }

        Backpack backpack = event.getBackpack();
        if (backpack == null) {
            event.setCancelled(true);
            Utils.debugLogToConsole("[BackpackListener] [onBackpackPreOpen] Backpack is null");
            return;
        }

        BackpackSettings settings = BackpackManager.getInstance().getBackpackSettingsByTier(event.getBackpackTier());

        // With owner-only settings, only the player whose id matches the stored owner may open;
        // everyone else is refused.
        if (settings.getData().isOwnerOnly() && !backpack.getBackpackOwnerUniqueId().equals(player.getUniqueId())) {
            LanguageManager.sendMessage(player, "not-owner");
            event.setCancelled(true);
            return;
        }

        Utils.debugLogToConsole("[BackpackListener] [onBackpackPreOpen] Event Canceled: " + event.isCancelled());
        // Every cancelling branch above returns, so a cancellation seen here can only come from
        // another handler of this event.
        if (!event.isCancelled()) {
            if (event.getBackpackStack() != null) {
                // The item is remembered per player so onBackpackInventoryClose can refresh its
                // lore after saving.
                BackpackManager.getInstance().addPlayerBackpackUsedStack(player.getUniqueId(), event.getBackpackStack());
            }

            // The open runs in a later main-thread task through BackpackOpenEvent, which repeats
            // the state and lock checks.
            Bukkit.getScheduler().runTask(BackpackPlus.getInstance(), () -> {
                BackpackOpenEvent openEvent = new BackpackOpenEvent(backpack, player, event.getBackpackStack(), event.isForce());
                Bukkit.getPluginManager().callEvent(openEvent);
            });
        }
    }

    @EventHandler
    public void onBackpackOpen(BackpackOpenEvent event) {
        Player player = event.getPlayer();

        // ERROR, UPDATING and LOADING each cancel with their own message; a state not named in the
        // switch falls through and opens.
        if (event.getBackpack().getBackpackState() != BackpackState.NORMAL) {
            switch (event.getBackpack().getBackpackState()) {
                case ERROR -> {
                    BackpackManager.getInstance().sendMessage(player, "backpack-loading-error");
                    event.setCancelled(true);
                    return;
                }
                case UPDATING -> {
                    BackpackManager.getInstance().sendMessage(player, "backpack-updating");
                    event.setCancelled(true);
                    return;
                }
                case LOADING -> {
                    BackpackManager.getInstance().sendMessage(player, "backpack-loading");
                    event.setCancelled(true);
                    return;
                }
            }
        }

        Backpack backpack = event.getBackpack();
        // A forced open skips the lock check and, below, leaves the lock and last player
        // unchanged.
        if (!event.isForceOpen()) {
            // A locked backpack only reopens for the player recorded as its last user; anyone else
            // gets the in-use message.
            if (backpack.isLocked() && !backpack.getLastPlayerUniqueId().equals(event.getPlayer().getUniqueId())) {
                BackpackManager.getInstance().sendMessage(player, "backpack-is-used-by-another-player");

                Utils.debugLogToConsole("Backpack Using by another player, LastPlayerUniqueId: " + backpack.getLastPlayerUniqueId() + " Current Player UniqueId: " + event.getPlayer().getUniqueId());
                event.setCancelled(true);
                return;
            }
        }

        if (!event.isForceOpen()) {
            // The lock follows the event's isLockBackpack flag, and the opener becomes the last
            // player that the close handler compares against.
            backpack.setLocked(event.isLockBackpack());
            backpack.setLastPlayerUniqueId(player.getUniqueId());
        }

        Utils.debugLogToConsole("\nBackpack opened: " + event.getBackpack().getBackpackUniqueId() + " by Player: " + event.getPlayer().getName() + String.format("(%s)", player.getUniqueId()) + " \nState: " + backpack.getBackpackState() + " \nIs locked: " + backpack.isLocked() + " \nIs force open: " + event.isForceOpen() + " \nLock Backpack: " + event.isLockBackpack() + " \nLast Player UniqueId: " + backpack.getLastPlayerUniqueId());

        backpack.openFirstPage(event.getPlayer());
        // The metadata holds the backpack and is what onBackpackPreOpen and
        // onBackpackInventoryClose test for.
        player.setMetadata("BackpackPlus", new FixedMetadataValue(BackpackPlus.getInstance(), event.getBackpack()));
    }

    @EventHandler
    public void onBackpackInventoryClose(BackpackCloseEvent event) {
        // Any exception is only logged with its message; steps after the failing one, such as
        // unlocking or the cooldown, are then skipped.
        try {
            Player player = event.getPlayer();

            // Without the metadata set in onBackpackOpen, the close is ignored and nothing is
            // saved.
            if (!player.hasMetadata("BackpackPlus")) {
                return;
            }

            Backpack backpack = event.getBackpack();
            if (backpack == null) {
                return;
            }

            Utils.debugLogToConsole("Backpack closed: " + backpack.getBackpackUniqueId() + " by player: " + player.getName());

            backpack.closeAndSaveBackpack(false);

            // This is the item remembered in onBackpackPreOpen; it is null for a backpack opened
            // straight after creation.
            ItemStack backpackStack = BackpackManager.getInstance().getPlayerUsedBackpackStack(player.getUniqueId());
            if (backpackStack != null) {
                backpack.setLore(backpackStack, backpack);
            }

            // Per-player tracking is cleared before the inspector check, so inspectors are
            // untracked too.
            BackpackManager.getInstance().removePlayerUsedBackpackStack(player.getUniqueId());
            BackpackManager.getInstance().removeBackpackUsedByPlayer(player.getUniqueId());

            if (player.hasMetadata("BackpackPlus")) {
                player.removeMetadata("BackpackPlus", BackpackPlus.getInstance());
            }

            backpack.updateUse();

            // Inspectors leave the lock, last player and cooldown untouched and return here.
            if (backpack.getInspectors().contains(player.getUniqueId())) {
                // if player was inspect the backpack when he closed it, we don't need to unlock it and cooldown
                backpack.removeInspector(player.getUniqueId());
                return;
            }

            // Only the recorded last player releases the lock; a different closer leaves it
            // locked.
            if (backpack.getLastPlayerUniqueId().equals(player.getUniqueId())) {
                backpack.setLocked(false);
            }

            // The closing player is recorded as last player whether or not the lock was released.
            backpack.setLastPlayerUniqueId(player.getUniqueId());

            // This cooldown is what playerHasCooldown checks in PlayerInteractionListener before
            // the next use.
            BackpackManager.getInstance().addPlayerCooldown(player.getUniqueId());
        } catch (IndexOutOfBoundsException e) {
            BackpackPlus.getInstance().getLogger().severe("An IndexOutOfBoundsException occurred in onBackpackInventoryClose: " + e.getMessage());
        } catch (Exception e) {
            BackpackPlus.getInstance().getLogger().severe("An exception occurred in onBackpackInventoryClose: " + e.getMessage());
        }
    }
}
