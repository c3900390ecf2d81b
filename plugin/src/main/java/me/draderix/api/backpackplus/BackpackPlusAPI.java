package me.draderix.api.backpackplus;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.utils.Utils;

/**
 * Thin entry point over the plugin's singletons; loaded backpacks are answered at once, others are
 * loaded from the database and answered later on the main thread.
 */
public class BackpackPlusAPI {
    private final JavaPlugin plugin;

    /**
     * Creates object instance used to access Backpack+ API
     * @param plugin Main plugin instance
     */
    public BackpackPlusAPI(@NotNull JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin cannot be null");
    }

    /**
     * This method is made to retrieve Backpack object asynchronously.
     * We must collect data from backpack item stack first, then we can load Backpack object.
     * @param stack collect data from this ItemStack
     * @param callback response will be executed in main thread
     */
    public void getBackpack(@NotNull ItemStack stack, @NotNull Consumer<@Nullable Backpack> callback) {
        // Check if passed ItemStack is a Backpack+
        if (!BackpackManager.getInstance().isBackpackStack(stack) || !BackpackManager.getInstance().backpackIsUsed(stack)) {
            // A stack that is not a backpack answers null at once, on the calling thread.
            callback.accept(null);
            return;
        }
        // Get backpack data from item stack
        UUID backpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(stack);
        int tier = BackpackManager.getInstance().getBackpackTier(stack);

        // Load backpack using passed data
        getBackpack(backpackUniqueId, tier, callback);
    }

    /**
     * Returns a CompletableFuture that will be completed with the Backpack object asynchronously.
     * @param stack collect data from this ItemStack
     * @return CompletableFuture with Backpack object
     */
    @NotNull
    public CompletableFuture<@Nullable Backpack> getBackpackAsync(@NotNull ItemStack stack) {
        // Do not block the main thread on this future: when the backpack must be loaded,
        // completion waits for a main-thread task, so join() there would never return.
        CompletableFuture<Backpack> future = new CompletableFuture<>();

        if (!BackpackManager.getInstance().isBackpackStack(stack) || !BackpackManager.getInstance().backpackIsUsed(stack)) {
            future.complete(null);
            return future;
        }

        UUID backpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(stack);
        int tier = BackpackManager.getInstance().getBackpackTier(stack);

        getBackpack(backpackUniqueId, tier, future::complete);

        return future;
    }

    /**
     * This method is made to retrieve Backpack object when we have already collected data from backpack item stack.
     * If the backpack is already loaded, it is returned straight away.
     * In case Backpack is not loaded: We must load backpack from database asynchronously.
     * @param backpackUniqueId to retrieve data from database
     * @param tier backpack tier
     * @param callback response will be executed in main thread
     */
    public void getBackpack(@NotNull UUID backpackUniqueId, int tier, @NotNull Consumer<@Nullable Backpack> callback) {
        // A cached backpack goes to the callback synchronously, on whichever thread called, so the
        // main-thread promise holds only for callers already on it.
        if (BackpackManager.getInstance().backpackIsLoaded(backpackUniqueId)) {
            callback.accept(BackpackManager.getInstance().getBackpackFromMap(backpackUniqueId));
            return;
        }
        
        DatabaseManager.getInstance().getDatabase().loadBackpackFromDatabaseAsync(backpackUniqueId, tier,
                result -> Bukkit.getScheduler().runTask(plugin, () -> { // Execute in main thread
            // A failed load is logged and still answered with null, so the caller gets a call on
            // this path as well.
            if (result == null) {
                Utils.debugLogToConsole("Failed to load backpack (UUID: " + backpackUniqueId + ")");
                callback.accept(null);
                return;
            }
            callback.accept(result);
        }));
    }

    /**
     * Returns a CompletableFuture that will be completed with the Backpack object asynchronously.
     * @param backpackUniqueId to retrieve data from database
     * @param tier backpack tier
     * @return CompletableFuture with Backpack object
     */
    @NotNull
    public CompletableFuture<@Nullable Backpack> getBackpackAsync(@NotNull UUID backpackUniqueId, int tier) {
        // Same rule as the stack variant: never wait on this future from the main thread.
        CompletableFuture<Backpack> future = new CompletableFuture<>();
        getBackpack(backpackUniqueId, tier, future::complete);
        return future;
    }
}
