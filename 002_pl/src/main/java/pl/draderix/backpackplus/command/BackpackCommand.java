/*
 * Handles the /backpack command and its tab completion, first by argument count and then by the
 * first argument. Subcommands open the crafting, settings or player-backpack GUIs, give backpack
 * items, add items or materials to the blocked list, and send or reload the resource pack. Each
 * subcommand checks its own permission node, and where it needs an inventory or a location it also
 * checks that the sender is a player. The same nodes decide which tab suggestions and usage lines
 * appear. The class has no fields: state lives in the singletons it calls, and all text comes from
 * LanguageManager keys with placeholders such as %tier% filled in.
 */
package pl.draderix.backpackplus.command;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import me.draderix.api.gui.Page;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.enums.State;
import pl.draderix.backpackplus.gui.backpack.BackpacksChoseGUI;
import pl.draderix.backpackplus.gui.backpack.backpacksgui.AllBackpacksGUI;
import pl.draderix.backpackplus.hooks.ResourcePackManagerHook;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.resourcepack.ResourcepackProvider;
import pl.draderix.backpackplus.resourcepack.ResourcepackSettings;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.OfflinePlayersData;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;

/**
 * Registered as both executor and tab completer, so the permission nodes in onCommand,
 * onTabComplete and sendUsage have to be kept in step for suggestions and usage lines to match
 * what a sender may actually run.
 */
public class BackpackCommand implements CommandExecutor, TabCompleter {

    /**
     * Returns true when a subcommand handled the input, including denied permissions. Returns
     * false for no arguments, some invalid tier or material input, and unmatched input, and Bukkit
     * then also sends the usage text configured for the command.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // With no arguments the sender gets the permission-filtered usage listing from sendUsage,
        // and the method returns false.
        if (args.length == 0) {
            sendUsage(sender);
            return false;
        }
        
        // One-argument subcommands are crafting, resourcepack and players; any other single word
        // gets the usage listing.
        if (args.length == 1) {
            if ("crafting".equalsIgnoreCase(args[0])) {
                // Opening an inventory needs a Player. A console sender skips this block, gets the
                // command-only-player message below and ends at the final return false.
                if (sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.admin.crafting")) {
                        sendNoPerms(player);
                        return true;
                    }
                    // A null first page means the crafting GUI has no page to show, so the player
                    // gets the unexpected-error message instead of an inventory.
                    Page backpackChoseGUI = BackpacksChoseGUI.getInstance().getFirstPage();
                    if (backpackChoseGUI == null) {
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("unexpected-error"));
                        return true;
                    }
                    player.openInventory(BackpacksChoseGUI.getInstance().getFirstPage().getInventory());
                    return true;
                }
                Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
            }
            else if ("resourcepack".equalsIgnoreCase(args[0])) {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.command.resourcepack")) {
                        sendNoPerms(player);
                        return true;
                    }
                    try {
                        // The lambda sends resourcepack-loaded only when the provider invokes the
                        // callback. An exception thrown by the call itself is logged at WARNING
                        // with just its message, the player is told loading failed, and the method
                        // returns false.
                        ResourcepackProvider.getInstance().setPlayerResourcePack(player, callback -> {
                            Utils.sendMessage(player, LanguageManager.getInstance().getString("resourcepack-loaded"));
                        });
                    }
                    catch (Exception ex) {
                        BackpackPlus.getInstance().getLogger().log(Level.WARNING, ex.getMessage());
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("resourcepack-failed-load"));
                        return false;
                    }
                    return true;
                }
                Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
            }
            else if ("players".equalsIgnoreCase(args[0])) {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.admin.view.backpacks")) {
                        sendNoPerms(player);
                        return true;
                    }
                    // Reuses the existing AllBackpacksGUI instance when there is one and builds a
                    // new one otherwise; load() runs on it on every use of the subcommand.
                    AllBackpacksGUI allBackpacksGUI = (AllBackpacksGUI.getInstance() != null) ? AllBackpacksGUI.getInstance() : new AllBackpacksGUI();
                    allBackpacksGUI.load();
                    // hasPlayers() is checked before the creation state, so an empty result ends
                    // the command with a message and no polling is started.
                    if (!allBackpacksGUI.hasPlayers()) {
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("players-not-created-backpacks"));
                        return true;
                    }
                    // Any state other than LOADED sends the loading message and starts polling,
                    // which opens page 0 once loading completes. A GUI that is already loaded
                    // opens at once.
                    if (allBackpacksGUI.getCreationState() != State.LOADED) {
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("loading-in-progress"));
                        openAllPlayersGuiIfLoaded(player, allBackpacksGUI);
                    }
                    else {
                        allBackpacksGUI.openGUI(player, 0);
                    }
                    return true;
                }
                Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
            }
            else {
                sendUsage(sender);
            }
        }
        else if (args.length == 2) {
            // Two-argument subcommands. Here give puts the item in the sender's own inventory, so
            // unlike the three-argument form it requires a Player.
            if ("give".equalsIgnoreCase(args[0])) {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.admin.give.backpacks")) {
                        sendNoPerms(player);
                        return true;
                    }
                    try {
                        // parseInt rejects a tier such as "abc" with NumberFormatException,
                        // handled below by echoing the raw argument. A numeric tier with no
                        // settings, e.g. 7 when only tiers 1 to 3 are configured, gets
                        // backpack-tier-not-found and false.
                        int tier = Integer.parseInt(args[1]);
                        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
                        if (backpackSettings == null) {
                            Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-tier-not-found").replace("%tier%", String.valueOf(tier)));
                            return false;
                        }
                        // addItem returns a map of the stacks that did not fit, and each leftover
                        // is dropped at the player's location, so a full inventory still receives
                        // the backpack. The inventory is given a clone of the tier's stack, not
                        // the stack held by the settings.
                        player.getInventory().addItem(backpackSettings.getBackpackStack().clone()).values()
                                .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-added").replace("%tier%", String.valueOf(tier)));
                    }
                    catch (NumberFormatException ex) {
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("invalid-backpack-tier").replace("%tier%", args[1]));
                        return false;
                    }
                    return true;
                }
                Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
            }
            else if ("block".equalsIgnoreCase(args[0]) && "hand".equalsIgnoreCase(args[1])) {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.admin.block")) {
                        sendNoPerms(player);
                        return true;
                    }
                    ItemStack mainHandStack = player.getInventory().getItemInMainHand();
                    ItemStack offHandStack = player.getInventory().getItemInOffHand();
                    // Example: an empty main hand and a stick in the off hand selects the stick,
                    // while two empty hands give null and the empty-hand message.
                    ItemStack playerUsedStack = (!mainHandStack.getType().isAir()) ? mainHandStack
                            : (!offHandStack.getType().isAir()) ? offHandStack
                            : null;
                    
                    if (playerUsedStack == null) {
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("empty-hand"));
                        return true;
                    }
                    
                    // Fireworks are blocked by material rather than by exact item
                    if (playerUsedStack.getType() == Material.FIREWORK_ROCKET) {
                        if (BackpackManager.getInstance().isBlocked(playerUsedStack.getType())) {
                            Utils.sendMessage(sender, LanguageManager.getInstance().getString("material-already-blocked").replace("%material%", playerUsedStack.getType().name().toLowerCase()));
                            return true;
                        }
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("material-has-blocked").replace("%material%", playerUsedStack.getType().name().toLowerCase()));
                        BackpackManager.getInstance().addBlockedMaterial(playerUsedStack.getType());
                        BackpackManager.getInstance().saveBlockedItems();
                        return true;
                    }
                    
                    // The clone lets the amount be changed without altering the stack in the
                    // player's hand.
                    ItemStack stack = playerUsedStack.clone();
                    // With amount 1, the blocked entry and the isBlocked check do not depend on
                    // how many the player held: a stack of 64 and a single item produce the same
                    // entry.
                    stack.setAmount(1);
                    if (BackpackManager.getInstance().isBlocked(stack)) {
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("item-already-blocked").replace("%item%", playerUsedStack.getType().name().toLowerCase()));
                        return true;
                    }
                    // The reply names only the lowercased material, although the stored entry is
                    // the whole cloned stack, including its item meta.
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("item-has-blocked").replace("%item%", playerUsedStack.getType().name().toLowerCase()));
                    BackpackManager.getInstance().addBlockedItem(stack);
                    // Each addition is followed straight away by saveBlockedItems, so the new
                    // entry is written without a separate save step.
                    BackpackManager.getInstance().saveBlockedItems();
                    return true;
                }
                Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
            }
            else if ("backpacks".equalsIgnoreCase(args[0])) {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.admin.view.backpacks")) {
                        sendNoPerms(player);
                        return true;
                    }
                    if (Utils.isValidUUID(args[1])) {
                        // UUID.fromString throws IllegalArgumentException on malformed input,
                        // which is caught and reported as invalid-uuid.
                        try {
                            UUID playerUniqueId = UUID.fromString(args[1]);
                            BackpackManager.getInstance().openPlayerBackpackByUniqueId(player, playerUniqueId);
                        }
                        catch (IllegalArgumentException ex) {
                            Utils.sendMessage(player, LanguageManager.getInstance().getString("invalid-uuid"));
                        }
                    }
                    else {
                        // A name is first looked up in OfflinePlayersData. A name found there
                        // opens by its UUID, and any other name goes to the by-name lookup in
                        // BackpackManager.
                        UUID offlinePlayerUniqueId = OfflinePlayersData.getInstance().getPlayerUniqueId(args[1]);
                        if (offlinePlayerUniqueId == null) {
                            BackpackManager.getInstance().openPlayerBackpackByName(player, args[1]);
                        }
                        else {
                            BackpackManager.getInstance().openPlayerBackpackByUniqueId(player, offlinePlayerUniqueId);
                        }
                    }
                    return true;
                }
                else {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
                }
            }
            else if ("resourcepack".equalsIgnoreCase(args[0]) && "reload".equalsIgnoreCase(args[1])) {
                if (!sender.hasPermission("backpackplus.admin.resourcepack.reload")) {
                    sendNoPerms(sender);
                    return true;
                }
                BackpackPlus.getInstance().reloadConfig();
                ResourcepackSettings.getInstance().load();
                // When the ResourcePackManager hook reports it is enabled, the command only logs a
                // console warning and returns true. It neither pushes the pack to players nor
                // sends the reloaded message.
                if (ResourcePackManagerHook.checkIfEnabled()) {
                    BackpackPlus.getInstance().getLogger().warning("ResourcePackManager is enabled you should use the command: /resourcepackmanager reload.");
                    return true;
                }
                // Otherwise the pack is applied to the online players through the provider before
                // the resourcepack-reloaded message goes to the sender.
                try {
                    ResourcepackProvider.getInstance().applyResourcePackToAllPlayers();
                }
                catch (Exception ignored) {
                }
                Utils.sendMessage(sender, LanguageManager.getInstance().getString("resourcepack-reloaded"));
                return true;
            }
            else if ("settings".equalsIgnoreCase(args[0])) {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.admin.settings")) {
                        sendNoPerms(player);
                        return true;
                    }
                    if (!args[1].isEmpty()) {
                        try {
                            int backpackTier = Integer.parseInt(args[1]);
                            BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);
                            if (backpackSettings == null) {
                                Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-tier-not-found").replace("%tier%", String.valueOf(backpackTier)));
                                return false;
                            }
                            backpackSettings.getBackpackSettingsMainGUI().openGUI(player);
                            return true;
                        }
                        catch (NumberFormatException ex) {
                            Utils.sendMessage(sender, LanguageManager.getInstance().getString("invalid-backpack-tier").replace("%tier%", args[1]));
                        }
                        return false;
                    }
                    return false;
                }
            }
            else {
                sendUsage(sender);
            }
        }
        else if (args.length == 3) {
            // give <tier> <player> needs only the give permission; the target, not the sender,
            // receives the item.
            if ("give".equalsIgnoreCase(args[0])) {
                if (!sender.hasPermission("backpackplus.admin.give.backpacks")) {
                    sendNoPerms(sender);
                    return true;
                }
                // Bukkit.getPlayer finds only online players by name, so an offline target gets
                // player-is-offline and no item.
                Player argPlayer = Bukkit.getPlayer(args[2]);
                if (argPlayer == null) {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("player-is-offline").replace("%player%", args[2]));
                    return true;
                }
                try {
                    int tier = Integer.parseInt(args[1]);
                    BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
                    if (backpackSettings == null) {
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-tier-not-found").replace("%tier%", String.valueOf(tier)));
                        return false;
                    }
                    argPlayer.getInventory().addItem(backpackSettings.getBackpackStack().clone()).values()
                            .forEach(leftover -> argPlayer.getWorld().dropItemNaturally(argPlayer.getLocation(), leftover));
                    // The reply uses the player name as typed in the argument, not the resolved
                    // player's name.
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-added-player").replace("%tier%", String.valueOf(tier)).replace("%player%", args[2]));
                }
                catch (NumberFormatException ex) {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("invalid-backpack-tier").replace("%tier%", args[1]));
                    return false;
                }
                return true;
            }
            else if ("block".equalsIgnoreCase(args[0]) && "name".equalsIgnoreCase(args[1])) {
                if (!sender.hasPermission("backpackplus.admin.block")) {
                    sendNoPerms(sender);
                    return true;
                }
                // The input is uppercased to match Material constant names, so "stone" resolves to
                // STONE, and an unknown name yields null and invalid-material.
                Material material = Material.getMaterial(args[2].toUpperCase());
                if (material == null) {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("invalid-material").replace("%material%", args[2]));
                    return false;
                }
                // An already blocked material is reported and not added again, so repeating the
                // command leaves the list as it is.
                if (BackpackManager.getInstance().isBlocked(material)) {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("material-already-blocked").replace("%material%", material.name().toLowerCase()));
                    return true;
                }
                Utils.sendMessage(sender, LanguageManager.getInstance().getString("material-has-blocked").replace("%material%", material.name().toLowerCase()));
                BackpackManager.getInstance().addBlockedMaterial(material);
                BackpackManager.getInstance().saveBlockedItems();
                return true;
            }
            else {
                sendUsage(sender);
            }
        }
        // Reached by unmatched input, by console senders on player-only subcommands and by more
        // than three arguments; all of these return false.
        return false;
    }

    /**
     * Builds candidates for the argument position being typed, using the same permissions as the
     * subcommands, then keeps only those that start with the partial last argument.
     */
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        ArrayList<String> list = new ArrayList<>();
        if (args.length == 1) {
            // crafting, resourcepack, players, backpacks and settings are offered only to players,
            // matching onCommand's player checks. give and block are offered to any sender holding
            // their permission.
            if (sender instanceof Player player) {
                if (player.hasPermission("backpackplus.admin.crafting")) {
                    list.add("crafting");
                }
                if (player.hasPermission("backpackplus.command.resourcepack")) {
                    list.add("resourcepack");
                }
                if (player.hasPermission("backpackplus.admin.view.backpacks")) {
                    list.add("players");
                    list.add("backpacks");
                }
                if (player.hasPermission("backpackplus.admin.settings")) {
                    list.add("settings");
                }
            }
            if (sender.hasPermission("backpackplus.admin.give.backpacks")) {
                list.add("give");
            }
            if (sender.hasPermission("backpackplus.admin.block")) {
                list.add("block");
            }
        }
        else if (args.length == 2) {
            // Only online player names are suggested, although the command also accepts UUIDs and
            // names known to OfflinePlayersData.
            if (args[0].equalsIgnoreCase("backpacks") && sender.hasPermission("backpackplus.admin.view.backpacks")) {
                Bukkit.getOnlinePlayers().forEach(onlinePlayer -> list.add(onlinePlayer.getName()));
            }
            
            if (args[0].equalsIgnoreCase("give") && sender.hasPermission("backpackplus.admin.give.backpacks")) {
                // Tiers from BackpackManager are suggested as strings, e.g. tiers 1 and 2 give "1"
                // and "2".
                BackpackManager.getInstance().getBackpacksTiers().forEach(tier -> list.add(String.valueOf(tier)));
            }
            
            if (args[0].equalsIgnoreCase("block") && sender.hasPermission("backpackplus.admin.block")) {
                list.add("name");
                list.add("hand");
            }
            
            if (args[0].equalsIgnoreCase("resourcepack") && sender.hasPermission("backpackplus.admin.resourcepack.reload")) {
                list.add("reload");
            }
            if (args[0].equalsIgnoreCase("settings") && sender.hasPermission("backpackplus.admin.settings")) {
                BackpackManager.getInstance().getBackpacksTiers().forEach(tier -> list.add(String.valueOf(tier)));
            }
        }
        else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("give") && sender.hasPermission("backpackplus.admin.give.backpacks")) {
                Bukkit.getOnlinePlayers().forEach(onlinePlayer -> list.add(onlinePlayer.getName()));
            }
            else if (args[0].equalsIgnoreCase("block") && args[1].equalsIgnoreCase("name") && sender.hasPermission("backpackplus.admin.block")) {
                // Every Material constant name is offered in upper case. The prefix filter below
                // lowercases both sides, so typing "dia" still matches DIAMOND.
                for (Material material : Material.values()) {
                    list.add(material.name());
                }
            }
        }
        // The filter is a case-insensitive prefix match on the last argument, e.g. "Gi" keeps
        // "give", and an empty last argument keeps every candidate.
        String curArg = args[args.length - 1].toLowerCase();
        ArrayList<String> completer = new ArrayList<>();
        for (String s : list) {
            if (s.toLowerCase().startsWith(curArg)) {
                completer.add(s);
            }
        }
        
        // When nothing matches, an empty list is returned rather than null, so Bukkit shows no
        // suggestions instead of falling back to its default player-name completion.
        return completer;
    }

    /**
     * Shared reply for every denied permission check, and for a usage request from a sender who
     * may use no subcommand.
     */
    private void sendNoPerms(@NotNull CommandSender sender) {
        Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-no-permissions"));
    }
    
    /**
     * Builds the usage listing from only the lines whose permission node the sender holds, between
     * a fixed header and footer line, each passed through Text.setColour.
     */
    private void sendUsage(@NotNull CommandSender sender) {
        ArrayList<String> messages = new ArrayList<>();
        messages.add(Text.setColour("&1&m--------------------&e&lBackpack&7&lPlus&1&m--------------------"));
        if (sender.hasPermission("backpackplus.admin.crafting")) {
            messages.add(Text.setColour("&8/&fbackpack &bcrafting &8- &9Opens GUI with crafting backpacks."));
        }
        if (sender.hasPermission("backpackplus.admin.view.backpacks")) {
            messages.add(Text.setColour("&8/&fbackpack &bbackpacks &7<&fonline player &7| &fplayer uuid&7> &8- &9Displays all backpacks created by a given player."));
            messages.add(Text.setColour("&8/&fbackpack &bplayers &8- &9Displays all players who have created backpacks."));
        }
        if (sender.hasPermission("backpackplus.command.resourcepack")) {
            messages.add(Text.setColour("&8/&fbackpack &bresourcepack &8- &9Reloads resourcepack for client."));
        }
        if (sender.hasPermission("backpackplus.admin.resourcepack.reload")) {
            messages.add(Text.setColour("&8/&fbackpack &bresourcepack reload &8- &9Reloads resourcepack on the server."));
        }
        if (sender.hasPermission("backpackplus.admin.give.backpacks")) {
            messages.add(Text.setColour("&8/&fbackpack &bgive &7<&btier&7> &7[<&fplayer&7>] &8- &9Adds a backpack to you or the specified player"));
        }
        if (sender.hasPermission("backpackplus.admin.settings")) {
            messages.add(Text.setColour("&8/&fbackpack &bsettings &7<&btier&7> &8- &9Opens backpack settings"));
        }
        if (sender.hasPermission("backpackplus.admin.block")) {
            messages.add(Text.setColour("&8/&fbackpack &bblock &7<&fhand &7| &fname&7> &7[<&fmaterial name&7>] &8- &9Adds item to list of blocked items"));
        }
        messages.add(Text.setColour("&1&m--------------------&e&lBackpack&7&lPlus&1&m--------------------"));
        
        // Only the header and footer lines: the sender may use no subcommand
        if (messages.size() <= 2) {
            sendNoPerms(sender);
            return;
        }
        
        // Each line is sent as a separate chat message.
        messages.forEach(sender::sendMessage);
    }

    /**
     * Checks the GUI's creation state every 2 server ticks. LOADED opens page 0 and calls
     * updateUse, LOADING schedules another check, and any other state stops the checks without
     * opening anything.
     */
    private void openAllPlayersGuiIfLoaded(Player player, AllBackpacksGUI allBackpacksGUI) {
        // Each check is a new one-shot task run 2 ticks later (about 0.1 s at 20 ticks per second)
        // on the main server thread, so openGUI runs on the thread Bukkit uses for inventory
        // changes.
        Bukkit.getScheduler().runTaskLater(BackpackPlus.getInstance(), task -> {
            if (allBackpacksGUI.getCreationState() == State.LOADED) {
                allBackpacksGUI.openGUI(player, 0);
                allBackpacksGUI.updateUse();
            }
            else if (allBackpacksGUI.getCreationState() != State.LOADING) {
                task.cancel();
            }
            else {
                // This recursive call only schedules the next task and returns, so the call stack
                // does not grow while loading continues.
                openAllPlayersGuiIfLoaded(player, allBackpacksGUI);
            }
        }, 2L);
    }
}
