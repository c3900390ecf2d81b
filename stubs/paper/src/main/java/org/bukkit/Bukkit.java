// Stand-in for the Paper API (not the real Paper): the static view of the one running server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }

    /** Sets the server; the stand-in clears it (null) on stop, so another server may start in the same JVM. */
    public static void setServer(Server server) {
        // Unlike Bukkit, which throws on any second call, this only throws when both servers are
        // non-null, so passing null clears the server without a check.
        if (server != null && Bukkit.server != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        Bukkit.server = server;
    }

    public static String getName() { return server.getName(); }

    public static String getVersion() { return server.getVersion(); }

    public static boolean getOnlineMode() { return server.getOnlineMode(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(String name) { return server.getPlayer(name); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }

    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static Logger getLogger() { return server.getLogger(); }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return server.createInventory(owner, size, title); }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }

    public static Inventory createInventory(InventoryHolder owner, int size) { return server.createInventory(owner, size); }

    public static Inventory createInventory(InventoryHolder owner, InventoryType type) { return server.createInventory(owner, type); }

    public static boolean addRecipe(Recipe recipe) { return server.addRecipe(recipe); }

    public static Recipe getRecipe(NamespacedKey recipeKey) { return server.getRecipe(recipeKey); }

    public static boolean removeRecipe(NamespacedKey key) { return server.removeRecipe(key); }

    public static PlayerProfile createProfile(UUID uuid) { return server.createProfile(uuid); }

    public static PlayerProfile createProfile(UUID uuid, String name) { return server.createProfile(uuid, name); }

    public static org.bukkit.profile.PlayerProfile createPlayerProfile(UUID uniqueId, String name) { return server.createPlayerProfile(uniqueId, name); }
}
