/*
 * Drives a backpack from request to close through a chain of plugin events: a pre-open request
 * becomes a load, a load becomes a loaded event (or a GUI load from the database), and that leads
 * to an open. Creation skips the load and saves a new backpack before opening it. Database calls
 * run on the async scheduler, and their results are applied back on the player's entity thread.
 * The handlers share state kept in BackpackManager: the in-memory backpack map, the set of
 * backpacks still loading, and each player's used stack. A "BackpackPlus" metadata marker on the
 * player links an open to its close.
 */
package pl.draderix.backpackplus.listeners.backpack;

import java.util.Optional;
import java.util.UUID;

import me.draderix.api.cache.Cache;
import me.draderix.api.cache.CacheKeyManager;
import me.draderix.api.logger.BackpackLogger;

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
import pl.draderix.backpackplus.database.BackpackDb;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.database.UpdateResult;
import pl.draderix.backpackplus.events.BackpackCloseEvent;
import pl.draderix.backpackplus.events.BackpackCreateEvent;
import pl.draderix.backpackplus.events.BackpackLoadEvent;
import pl.draderix.backpackplus.events.BackpackLoadedEvent;
import pl.draderix.backpackplus.events.BackpackOpenEvent;
import pl.draderix.backpackplus.events.BackpackStateChangeEvent;
import pl.draderix.backpackplus.events.PreBackpackOpenEvent;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.lib.folialib.impl.PlatformScheduler;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.settings.Settings;
import pl.draderix.backpackplus.utils.Timing;

/**
 * Each handler runs on its event's thread and uses the scheduler to move between async database
 * work and the player's thread.
 */
public class BackpackListener implements Listener {

    /**
     * Only logs the transition. The backpack's state is left untouched.
     */
    @EventHandler
    public void onBackpackStateChange(BackpackStateChangeEvent event) {
        logger.debug("[BackpackListener] (onBackpackStateChange) Backpack state changed to: " + event.getState() + " from: " + event.getPreviousState());
    }

    /**
     * Field initializers call BackpackPlus.getInstance(), so this listener must be built only once
     * the plugin instance is available.
     */
    final BackpackLogger logger = BackpackPlus.getInstance().getBackpackLogger();
    final PlatformScheduler scheduler = BackpackPlus.getInstance().getFoliaLib().getScheduler();

    /**
     * Tags one item as a new backpack, saves it asynchronously, and opens it on success. On
     * failure it undoes the tagging.
     */
    @EventHandler
    public void onBackpackCreate(BackpackCreateEvent event) {
        Player player = event.getPlayer();
        logger.debug("[BackpackListener] (onBackpackCreate) called by player: " + player.getName());

        UUID backpackUniqueId = UUID.randomUUID();
        // Captured before the split lowers the count, and later tells whether backpackStack is a
        // detached clone. Example: with a stack of 3, the clone gets 1, the event stack keeps 2,
        // and this stays 3.
        int originalBackpacksAmount = event.getBackpackStack().getAmount();
        ItemStack backpackStack;

        // Split one backpack off a stack so only that item gets the new backpack keys
        if (event.getBackpackStack().getAmount() > 1) {
            backpackStack = event.getBackpackStack().clone();

            backpackStack.setAmount(1);
            event.getBackpackStack().setAmount((originalBackpacksAmount - 1));
        } else {
            backpackStack = event.getBackpackStack();
        }

        BackpackSettings backpackSettings = event.getBackpackSettings();

        // The keys are written before the save, so a failed save has to remove them again.
        BackpackManager.getInstance().setBackpackUsedKeys(backpackStack, backpackUniqueId, player.getUniqueId(), player.getName(), backpackSettings);

        int backpackTier = backpackSettings.getData().getTier();
        long start = Timing.now();

        // The callback only acts when it receives a Backpack. Any other value ends creation
        // without saving.
        new Backpack(player, backpackUniqueId, player.getUniqueId(), player.getName(), backpackTier, callback -> {
            if (callback instanceof Backpack backpackPlus) {
                // The save runs off the main thread. Its boolean result is then handled on the
                // player's thread.
                scheduler.runAsync(tsave -> {
                    boolean saved = DatabaseManager.getInstance().getDatabase().saveBackpack(backpackPlus);

                    scheduler.runAtEntity(player, tmain -> {
                        if (!saved) {
                            // With a single item, this restores the event's own stack in place.
                            // With a split, the stack was already lowered by one, so the clone has
                            // to be handed back to restore the count.
                            BackpackManager.getInstance().removeBackpackUsedKeys(backpackStack);
                            // A split-off clone goes back to the player, or is dropped when nothing fits.
                            if (originalBackpacksAmount > 1) {
                                Location returnLocation = player.getLocation();
                                // addItem returns what did not fit. Each leftover is dropped at
                                // the location captured before scheduling.
                                player.getInventory().addItem(backpackStack).values().forEach(left -> scheduler.runAtLocation(returnLocation, t -> returnLocation.getWorld().dropItem(returnLocation, left)));
                            }
                            logger.debug("[BackpackListener] (onBackpackCreate) failed to create a new backpack");
                            return;
                        }

                        // The lore goes on before placing: the inventory keeps a copy of the clone.
                        backpackPlus.setLore(backpackStack);

                        // Only a split clone needs placing. A single item is the event's own stack
                        // and was changed in place.
                        if (originalBackpacksAmount > 1) {
                            // firstEmpty() returns -1 when no slot is free, so the clone is
                            // dropped at the player's feet instead.
                            if (player.getInventory().firstEmpty() == -1) {
                                World playerWorld = player.getWorld();
                                Location playerLocation = player.getLocation();

                                logger.debug("[BackpackListener] (onBackpackCreate) Preparing to drop backpack item on X: " + playerLocation.getX() + " Y: " + playerLocation.getY() + " Z: " + playerLocation.getZ());
                                BackpackPlus.getInstance().getFoliaLib().getScheduler().runAtLocation(playerLocation, t -> playerWorld.dropItem(playerLocation, backpackStack));
                            } else {
                                player.getInventory().addItem(backpackStack);
                            }
                        }

                        // Registered before the open, so a later load finds this copy in memory.
                        BackpackManager.getInstance().addBackpackToMap(backpackPlus);

                        long end = Timing.elapsedMs(start);
                        logger.debug("[BackpackListener] (onBackpackCreate) saved new backpack with UUID: " + backpackUniqueId + " Tier: " + backpackTier + ", took=" + end + " ms");
                        logger.debug("[BackpackListener] (onBackpackCreate) calling to [BackpackOpenEvent]");

                        // The open is not forced, so the owner-only and lock checks in
                        // onBackpackOpen apply.
                        BackpackOpenEvent backpackOpenEvent = new BackpackOpenEvent(backpackPlus, player, backpackStack, false);
                        Bukkit.getPluginManager().callEvent(backpackOpenEvent);
                    });
                });
            }
        });
    }

    /**
     * Always cancels the pre-open event. Opening continues only through BackpackLoadEvent.
     */
    @EventHandler
    public void onPreBackpackOpen(PreBackpackOpenEvent event) {
        Player player = event.getPlayer();
        UUID backpackUUID = event.getBackpackUniqueId();
        ItemStack backpackStack = event.getBackpackStack();

        event.setCancelled(true);

        // Set.add returns false when the UUID is already present, so a second request during a
        // pending load is dropped. The mark is cleared in onBackpackLoad's finally block.
        if (!BackpackManager.getInstance().currentlyLoadingBackpacks.add(backpackUUID)) {
            logger.debug("[BackpackListener] (PreBackpackOpenEvent) Backpack already loading: " + backpackUUID);
            return;
        }

        // Remembered for the open event (BackpackLoadedEvent reads it) until the close.
        BackpackManager.getInstance().addPlayerBackpackUsedStack(player.getUniqueId(), backpackStack);
        // The force flag is carried through so the load can mark the player as an inspector.
        BackpackLoadEvent loadEvent = new BackpackLoadEvent(player, backpackUUID, backpackStack, event.isForce());
        Bukkit.getPluginManager().callEvent(loadEvent);
    }

    /**
     * Chooses between the in-memory copy and the database copy. The database read runs async and
     * the decision runs on the player's thread.
     */
    @EventHandler
    public void onBackpackLoad(BackpackLoadEvent event) {
        Player player = event.getPlayer();
        UUID backpackUUID = event.getBackpackUniqueId();
        // Read before the async hop, so the comparison below uses the map entry as it was when the
        // load began.
        final Backpack memory = BackpackManager.getInstance().getBackpackFromMap(backpackUUID);

        scheduler.runAsync(t -> {
            Optional<BackpackDb> dbOpt = DatabaseManager.getInstance().getDatabase().getBackpack(backpackUUID);

            scheduler.runAtEntity(player, main -> {
                try {
                    // A missing row ends the load with a message. The finally block still clears
                    // the loading mark.
                    if (dbOpt.isEmpty()) {
                        LanguageManager.sendMessage(player, "backpack-loading-error");
                        logger.debug(
                                "[BackpackListener] (onBackpackLoad) Backpack: "
                                        + backpackUUID
                                        + " was not loaded or could not be found in the database, caller: "
                                        + player.getName());
                        return;
                    }

                    BackpackDb db = dbOpt.get();

                    // The cached copy is used unless the database holds a newer version
                    if (memory != null && !db.lastUpdate().after(memory.getLastUpdated())) {
                        // onBackpackLoaded turns this inspector mark into a forced open.
                        if (event.isForce()) memory.addInspector(player.getUniqueId());
                        BackpackLoadedEvent loadedEvent = new BackpackLoadedEvent(player, memory);

                        logger.debug("[BackpackListener] (onBackpackLoad) called BackpackLoadedEvent for backpack (memory): " + backpackUUID + " by player: " + player.getName());
                        Bukkit.getPluginManager().callEvent(loadedEvent);
                        return;
                    }

                    BackpackManager.getInstance().sendMessage(player, "backpack-loading");

                    // This branch fires no BackpackLoadedEvent itself. It builds the backpack,
                    // initializes its GUI for the player, and stores it in the map.
                    Backpack loaded = Backpack.fromDb(db);
                    // A forced load is an inspection: the inspector mark carries it to the open.
                    if (event.isForce()) loaded.addInspector(player.getUniqueId());
                    loaded.initializeGui(player);
                    BackpackManager.getInstance().addBackpackToMap(loaded);
                } finally {
                    // Runs even on an early return or an exception; without it the UUID would stay
                    // in the loading set and block every later open.
                    BackpackManager.getInstance().currentlyLoadingBackpacks.remove(backpackUUID);
                }
            });
        });
    }

    /**
     * Forwards the loaded backpack to the open step.
     */
    @EventHandler
    public void onBackpackLoaded(BackpackLoadedEvent event) {
        Player player = event.getPlayer();
        Backpack backpack = event.getBackpack();

        logger.debug("[BackpackListener] (onBackpackLoaded) loaded backpack: " + backpack.getBackpackUniqueId() + " by player: " + player.getName());

        // forceOpen comes from the inspector mark set during a forced load. The stack is the one
        // recorded in onPreBackpackOpen.
        BackpackOpenEvent openEvent = new BackpackOpenEvent(backpack, player, event.getBackpackStack(), backpack.hasInspector(player.getUniqueId()));

        logger.debug("[BackpackListener] (onBackpackLoaded) called BackpackOpenEvent for backpack: " + backpack.getBackpackUniqueId() + " by player: " + player.getName());
        Bukkit.getPluginManager().callEvent(openEvent);
    }

    /**
     * Decides whether the player may open the backpack, takes the lock for normal opens, and shows
     * a page.
     */
    @EventHandler
    public void onBackpackOpen(BackpackOpenEvent event) {
        Player player = event.getPlayer();
        Backpack backpack = event.getBackpack();

        // An owner-only tier opens for its owner alone, unless the open is forced.
        if (!event.isForceOpen() && backpack.getBackpackSettings().getData().isOwnerOnly() && !player.getUniqueId().equals(backpack.getBackpackOwnerUniqueId())) {
            LanguageManager.sendMessage(player, "not-owner");
            event.setCancelled(true);
            return;
        }

        // Allowed when forced, unlocked, locked with no last player, or locked by this same
        // player. Example: locked by A, a normal open by B falls through to the "in use" message
        // and is cancelled.
        if (event.isForceOpen() || !backpack.isLocked() || (backpack.getLastPlayerUniqueId() == null || player.getUniqueId().equals(backpack.getLastPlayerUniqueId()))) {
            // Forced opens neither take the lock nor replace the last player. This matches the
            // inspector case in onBackpackClose.
            if (!event.isForceOpen()) {
                backpack.setLocked(true);
                backpack.setLastPlayerUniqueId(player.getUniqueId());

                // Fire-and-forget: the open-state write result is not checked.
                scheduler.runAsync(t -> {
                    DatabaseManager.getInstance().getDatabase().updateBackpackOpenState(backpack.getBackpackUniqueId(), true);
                });
            }

            // The page the player last turned to in this backpack, when that setting is on.
            Integer lastPage = Settings.KEEP_PLAYER_LAST_BACKPACK_PAGE ? Cache.get(CacheKeyManager.getPlayerLastBPPage(player.getUniqueId(), backpack.getBackpackUniqueId())) : null;
            // With no stored page, or the setting off, the first page (0) opens.
            backpack.openPage(player, lastPage == null ? 0 : lastPage);
            backpack.updateUse();

            // onBackpackClose acts only while this marker is present.
            player.setMetadata("BackpackPlus", new FixedMetadataValue(BackpackPlus.getInstance(), backpack));
            logger.debug("[BackpackListener] (onBackpackOpen) Backpack: " + backpack.getBackpackUniqueId() + " opened for player: " + player.getName());
            return;
        }

        // Reached when another player holds the lock.
        BackpackManager.getInstance().sendMessage(player, "backpack-is-used-by-another-player");
        logger.debug("[BackpackListener] (BackpackOpenEvent) Backpack: " + event.getBackpack().getBackpackUniqueId() + " already open by player: " + event.getBackpack().getLastPlayerUniqueId());
        event.setCancelled(true);
    }

    /**
     * Ends an open session: refreshes the lore, releases the lock for non-inspectors, and saves
     * the contents asynchronously.
     */
    @EventHandler
    public void onBackpackClose(BackpackCloseEvent event) {
        Player player = event.getPlayer();
        Backpack backpack = event.getBackpack();

        if (backpack != null) {
            // The marker is removed below, so a second close for the same session does nothing.
            if (player.hasMetadata("BackpackPlus")) {
                if (event.getBackpackStack() != null) {
                    backpack.setLore(event.getBackpackStack());
                }

                player.removeMetadata("BackpackPlus", BackpackPlus.getInstance());
                BackpackManager.getInstance().removePlayerUsedBackpackStack(player.getUniqueId());
                // An inspector's close leaves the lock and the last player to whoever holds it.
                if (!backpack.getInspectors().remove(player.getUniqueId())) {
                    backpack.setLocked(false);
                    backpack.setLastPlayerUniqueId(player.getUniqueId());
                }
                backpack.updateUse();

                // During shutdown neither the async save nor the cooldown is scheduled here.
                if (!BackpackPlus.getInstance().isShuttingDown()) {
                    scheduler.runAsync(t -> {
                        backpack.getContent();
                        // The pages are serialized on the async thread and written with the open
                        // state false.
                        String newContent = backpack.getBackpackGUI().convertPagesToJson();
                        UpdateResult updateResult = DatabaseManager.getInstance().getDatabase().updateBackpack(backpack.getBackpackUniqueId(), backpack.getContent().equals(newContent) ? backpack.getContent() : newContent, backpack.getLastPlayerUniqueId(), false);

                        scheduler.runAtEntity(player, main -> {
                            // The in-memory content and timestamp advance only on a successful
                            // update. That timestamp is what onBackpackLoad compares against the
                            // database to keep this copy as current.
                            if (updateResult.updated()) {
                                backpack.setContent(newContent);
                                backpack.setLastUpdated(updateResult.updatedAt());
                            }
                        });
                    });

                    // The cooldown starts as soon as the save is scheduled, not when it finishes.
                    BackpackManager.getInstance().addPlayerCooldown(player.getUniqueId());
                }

                logger.debug("[BackpackListener] (onBackpackClose) Backpack closed: " + backpack.getBackpackUniqueId() + " by player: " + player.getName());
            }
        }
    }
}
