// Stand-in for the Paper API (not the real Paper): the running server.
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

/**
 * Declares only a subset of the server interface, with Paper's createProfile and
 * getOfflinePlayerIfCached beside Bukkit's methods; none has a body or default here.
 */
public interface Server {
    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayerIfCached(String name);

    OfflinePlayer[] getOfflinePlayers();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    Logger getLogger();

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    Inventory createInventory(InventoryHolder owner, int size);

    Inventory createInventory(InventoryHolder owner, InventoryType type);

    boolean addRecipe(Recipe recipe);

    Recipe getRecipe(NamespacedKey recipeKey);

    boolean removeRecipe(NamespacedKey key);

    PlayerProfile createProfile(UUID uuid);

    PlayerProfile createProfile(UUID uuid, String name);

    org.bukkit.profile.PlayerProfile createPlayerProfile(UUID uniqueId, String name);
}
