/*
 * Handles the backpack command (its usage lines read /backpack) and its tab completion. onCommand
 * dispatches first on the number of arguments and then on the first, and sometimes the second,
 * word, case-insensitively. Each action checks a permission node and then calls shared singletons
 * such as BackpackManager, LanguageManager, DatabaseManager, ResourcepackProvider and the GUI
 * classes. onTabComplete covers the same argument positions, offers only words whose permission
 * the sender holds, and filters them by the prefix being typed. sendUsage builds a help message
 * from only the lines the sender may use, and sendNoPerms is the shared denial reply.
 */
package pl.draderix.backpackplus.command;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import me.draderix.api.gui.Page;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pl.draderix.backpackplus.BackpackManager;
import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.backpackcontent.Backpack;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.database.UpdateResult;
import pl.draderix.backpackplus.gui.backpack.BackpackRecipesGUI;
import pl.draderix.backpackplus.gui.backpack.BackpacksChoseGUI;
import pl.draderix.backpackplus.gui.backpack.backpacksgui.AllBackpacksGUI;
import pl.draderix.backpackplus.hooks.ResourcePackManagerHook;
import pl.draderix.backpackplus.init.Initialize;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.resourcepack.ResourcepackProvider;
import pl.draderix.backpackplus.resourcepack.ResourcepackSettings;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;
import pl.draderix.backpackplus.utils.offlineplayersapi.OfflinePlayersDataAPI;

/**
 * Represents a command that allows to execute more frequent actions on backpacks
 */
public class BackpackCommand implements CommandExecutor, TabCompleter {

    /**
     * Bukkit calls this for each execution of the command. Returning false makes Bukkit also print
     * the command's registered usage, so most successful or denied requests return true. Malformed
     * input and several failure paths return false, as does any branch that ends without its own
     * return.
     */
    @Override
    public boolean onCommand(final @NotNull("CommandSender can't be a null") CommandSender sender, final @NotNull("Command can't be a null") Command command, final @NotNull("Label can't be a null") String label, final @NotNull("String[] can't be a null") String[] args) {

        // With no arguments the permission-filtered help is sent, and returning false adds
        // Bukkit's own usage line on top of it.
        if (args.length == 0) {
            sendUsage(sender);
            return false;
        }
        // One-word subcommands. The GUI ones need a Player because only a Player can have an
        // inventory opened for it; any other sender gets the command-only-player text.
        if (args.length == 1) {
            if ("crafting".equalsIgnoreCase(args[0])) {
                // The pattern variable binds only when the sender is a Player. Otherwise the else
                // branch sends the reply and control continues to the method's final return.
                if (sender instanceof Player player) {

                    if (!player.hasPermission("backpackplus.admin.crafting")) {
                        sendNoPerms(player);
                        return true;
                    }
                    // getFirstPage may yield null, and then a generic unexpected-error message is
                    // sent instead of opening an inventory.
                    final Page backpackChoseGUI = BackpacksChoseGUI.getInstance().getFirstPage();
                    if (backpackChoseGUI == null) {
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("unexpected-error"));
                        return true;
                    }

                    player.openInventory(backpackChoseGUI.getInventory());
                    return true;
                } else
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
            } else if ("recipes".equalsIgnoreCase(args[0])) {
                if (sender instanceof Player player) {

                    if (!player.hasPermission("backpackplus.view.recipes")) {
                        sendNoPerms(player);
                        return true;
                    }

                    // Same sequence as crafting (first page, null check, openInventory), but for
                    // the recipe browser and under the backpackplus.view.recipes node.
                    final Page backpackRecipeGUI = BackpackRecipesGUI.getInstance().getFirstPage();
                    if (backpackRecipeGUI == null) {
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("unexpected-error"));
                        return true;
                    }

                    player.openInventory(backpackRecipeGUI.getInventory());
                    return true;
                } else
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
            } else if ("resourcepack".equalsIgnoreCase(args[0])) {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.command.resourcepack")) {
                        sendNoPerms(player);
                        return true;
                    }
                    try {
                        // The lambda is a callback handed to ResourcepackProvider. The
                        // resourcepack-loaded text is sent only when the provider invokes it, not
                        // by this method directly. Exceptions thrown by the call itself are caught
                        // below.
                        ResourcepackProvider.getInstance().setPlayerResourcePack(player, plugin -> {
                            Utils.sendMessage(player, LanguageManager.getInstance().getString("resourcepack-loaded"));
                        });
                    } catch (Exception ex) {
                        // Only the exception message is logged here, without the stack trace; the
                        // resourcepack reload branch passes the exception itself. Returning false
                        // also makes Bukkit print usage after the failure text.
                        BackpackPlus.getInstance().getLogger().log(Level.WARNING, ex.getMessage());
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("resourcepack-failed-load"));
                        return false;
                    }
                    return true;
                }
                // Reached only by non-player senders, because every Player path above returns.
                Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
            } else if ("players".equalsIgnoreCase(args[0])) {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.admin.view.backpacks")) {
                        sendNoPerms(player);
                        return true;
                    }
                    // Constructing AllBackpacksGUI with the viewer is the whole action of this
                    // branch; the instance is not kept here.
                    new AllBackpacksGUI(player);
                    return true;
                } else {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
                    return true;
                }
            } else if ("reload".equalsIgnoreCase(args[0])) {
                if (!sender.hasPermission("backpackplus.admin.reload")) {
                    sendNoPerms(sender);
                    return true;
                }
                // The current language is reloaded before anything else, so the plugin-reloaded
                // text fetched at the end comes from the re-read language data. The warning in
                // between is a hard-coded MiniMessage-style string and does not depend on any
                // language key.
                LanguageManager.getInstance().getCurrentLanguage().reload();
                sender.sendMessage(Text.toComponent("<dark_gray>[<yellow>BackpackPlus<dark_gray>] <red>Reloading the plugin with this command is not recommended; you should restart the server to avoid plugin issues and to fully load all changed features."));
                Initialize.getInstance().reload();
                Utils.sendMessage(sender, LanguageManager.getInstance().getString("plugin-reloaded"));
            } else
                sendUsage(sender);
        } else if (args.length == 2) {


            // Two-word forms. give <tier> without a player name gives the backpack to the sender,
            // so it requires a Player; the three-argument form further down also works from the
            // console.
            if ("give".equalsIgnoreCase(args[0])) {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.admin.give.backpacks")) {
                        sendNoPerms(player);
                        return true;
                    }
                    try {
                        // parseInt rejects text such as "abc" or "2.5" with NumberFormatException,
                        // and the catch echoes the raw argument in invalid-backpack-tier. A number
                        // with no settings, for example 99 when no tier 99 is configured, gets
                        // backpack-tier-not-found instead.
                        final int tier = Integer.parseInt(args[1]);
                        final BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
                        if (backpackSettings == null) {
                            Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-tier-not-found").replace("%tier%", String.valueOf(tier)));
                            return false;
                        }
                        // The clone means the stack placed in the inventory is never the same
                        // object that getBackpackStack returned.
                        player.getInventory().addItem(backpackSettings.getBackpackStack().clone());
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-added").replace("%tier%", String.valueOf(tier)));
                        return true;
                    } catch (NumberFormatException ex) {
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("invalid-backpack-tier").replace("%tier%", args[1]));
                        return false;
                    }
                } else
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
            } else if ("remove".equalsIgnoreCase(args[0]) && "owner".equalsIgnoreCase(args[1])) {
                if (sender instanceof Player player) {
                    if (!sender.hasPermission("backpackplus.remove.owner")) {
                        sendNoPerms(player);
                        return true;
                    }
                    final ItemStack item = player.getInventory().getItemInMainHand();
                    // isBackpackStack is checked first, so the owner, id and map lookups below run
                    // only on backpack items. Anything else gets not-backpack-in-main-hand, and a
                    // non-owner gets not-owner.
                    if (BackpackManager.getInstance().isBackpackStack(item)) {
                        if (BackpackManager.getInstance().isBackpackOwner(item, player.getUniqueId())) {
                            final UUID backpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(item);
                            // Order matters on the same stack: the id is read first, then the
                            // transfer key is written onto the item, and then the cached Backpack
                            // for that id rewrites the item's lore.
                            BackpackManager.getInstance().addBackpackOwnerTransferKey(item);
                            player.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("prepare-transfer")));
                            final Backpack backpack = BackpackManager.getInstance().getBackpackFromMap(backpackUniqueId);
                            backpack.setLore(item);
                            return true;
                        } else
                            player.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("not-owner")));
                        return false;
                    } else
                        player.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("not-backpack-in-main-hand")));
                    return false;
                }
            } else if ("block".equalsIgnoreCase(args[0]) && "hand".equalsIgnoreCase(args[1])) {

                if (sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.admin.block")) {
                        sendNoPerms(player);
                        return true;
                    }


                    // The main hand wins whenever it is not air, and the off hand is used only
                    // when the main hand is empty. For example, a sword in the main hand and a
                    // shield in the off hand selects the sword; both empty gives empty-hand.
                    final ItemStack mainHandStack = player.getInventory().getItemInMainHand(), offHandStack = player.getInventory().getItemInOffHand();
                    final ItemStack playerUsedStack = !mainHandStack.getType().isAir() ? mainHandStack : !offHandStack.getType().isAir() ? offHandStack : null;
                    if (playerUsedStack == null) {
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("empty-hand"));
                        return true;
                    }


                    // Firework rockets are blocked by Material, which covers every rocket whatever
                    // its meta, using the same material list as block name. Every other item is
                    // blocked as an exact stack.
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
                    final ItemStack stack = playerUsedStack.clone();
                    // Cloning and setting the amount to 1 makes stack size irrelevant: holding 64
                    // dirt or 1 dirt stores and compares the same one-item stack. The stack in the
                    // player's hand is left untouched.
                    stack.setAmount(1);
                    if (BackpackManager.getInstance().isBlocked(stack)) {

                        // Replies name the item by its lowercased material, for example
                        // DIAMOND_SWORD becomes diamond_sword, even though the check compares the
                        // whole stack.
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("item-already-blocked").replace("%item%", playerUsedStack.getType().name().toLowerCase()));
                        return true;
                    }
                    // As in the rocket path, the reply is sent first, then the stack is added and
                    // the blocked list is saved, in that order.
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("item-has-blocked").replace("%item%", playerUsedStack.getType().name().toLowerCase()));
                    BackpackManager.getInstance().addBlockedItem(stack);
                    BackpackManager.getInstance().saveBlockedItems();
                    return true;
                } else
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
            }
            else if ("backpacks".equalsIgnoreCase(args[0])) {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.admin.view.backpacks")) {
                        sendNoPerms(player);
                        return true;
                    }
                    // An argument that isValidUUID accepts is opened by id directly. The catch
                    // covers UUID.fromString rejecting a string that passed that check, and
                    // replies invalid-uuid.
                    if (Utils.isValidUUID(args[1])) {
                        try {
                            final UUID playerUniqueId = UUID.fromString(args[1]);
                            BackpackManager.getInstance().openPlayerBackpackByUniqueId(player, playerUniqueId);
                        } catch (IllegalArgumentException ex) {

                            Utils.sendMessage(player, LanguageManager.getInstance().getString("invalid-uuid"));
                        }
                    } else {
                        // A non-UUID argument is treated as a player name. It is resolved through
                        // OfflinePlayersDataAPI, and the name-based open is used only when no id
                        // is found.
                        final UUID offlinePlayerUniqueId = OfflinePlayersDataAPI.getInstance().getPlayerUniqueId(args[1]);

                        if (offlinePlayerUniqueId == null)
                            BackpackManager.getInstance().openPlayerBackpackByName(player, args[1]);
                        else
                            BackpackManager.getInstance().openPlayerBackpackByUniqueId(player, offlinePlayerUniqueId);
                    }
                } else
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
            } else if ("resourcepack".equalsIgnoreCase(args[0]) && "reload".equalsIgnoreCase(args[1])) {
                // Re-reads the plugin config and then the resource pack settings, in that order.
                // If the ResourcePackManager hook reports itself enabled, only a console warning
                // is logged and the sender gets no reply; otherwise the pack is applied to all
                // players.
                if (!sender.hasPermission("backpackplus.admin.resourcepack.reload")) {
                    sendNoPerms(sender);
                    return true;
                }
                BackpackPlus.getInstance().reloadConfig();
                ResourcepackSettings.getInstance().load();
                if (ResourcePackManagerHook.checkIfEnabled()) {
                    BackpackPlus.getInstance().getLogger().warning("ResourcePackManager is enabled you should use the command: /resourcepackmanager reload.");
                    return true;
                }
                try {
                    ResourcepackProvider.getInstance().applyResourcePackToAllPlayers();
                } catch (Exception ex) {
                    // Unlike the single-player resourcepack branch, the full exception, including
                    // its stack trace, is logged here.
                    BackpackPlus.getInstance().getLogger().log(Level.WARNING, ex.getMessage(), ex);
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("resourcepack-failed-load"));
                    return true;
                }
                Utils.sendMessage(sender, LanguageManager.getInstance().getString("resourcepack-reloaded"));
            } else if ("settings".equalsIgnoreCase(args[0])) {
                if (sender instanceof Player player) {
                     if (!player.hasPermission("backpackplus.admin.settings")) {
                         sendNoPerms(player);
                         return true;
                     }
                     // An empty second argument returns false before parseInt runs, so no
                     // invalid-backpack-tier text is sent for it.
                     if (args[1].isEmpty()) {
                         return false;
                     }
                     try {
                         final int backpackTier = Integer.parseInt(args[1]);
                         final BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);
                         if (backpackSettings == null) {
                             Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-tier-not-found").replace("%tier%", String.valueOf(backpackTier)));
                             return false;
                         }

                         // Each tier's BackpackSettings owns its own main settings GUI, so the
                         // parsed tier number decides which GUI opens.
                         backpackSettings.getBackpackSettingsMainGUI().openGUI(player);

                         return true;
                     } catch (NumberFormatException ex) {
                         Utils.sendMessage(sender, LanguageManager.getInstance().getString("invalid-backpack-tier").replace("%tier%", args[1]));
                         return false;
                     }
                }
            }
            else if ("delete".equalsIgnoreCase(args[0])) {
                // delete accepts any sender type, console included, and identifies the backpack
                // only by its UUID. The boolean returned by the database removal picks between
                // removed-backpack and backpack-not-removed.
                if (!sender.hasPermission("backpackplus.admin.backpack.delete")) {
                    sendNoPerms(sender);
                    return false;
                }

                final String rawUUID = args[1];

                try {
                    // UUID.fromString throws IllegalArgumentException for malformed text such as
                    // "abc", which the catch reports as invalid-uuid.
                    final UUID uuid = UUID.fromString(rawUUID);
                    final boolean removed = DatabaseManager.getInstance().getDatabase().removeBackpack(uuid);
                    if (removed) {
                        final String message = LanguageManager.getInstance().getString("removed-backpack");
                        // The UUID is inserted through a backpack_uuid placeholder component
                        // rather than a %...% string replace, so the language entry must use that
                        // tag.
                        sender.sendMessage(Text.toComponent(message, Placeholder.component("backpack_uuid", Component.text(uuid.toString()))));
                        return true;
                    } else
                        sender.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("backpack-not-removed")));
                    return false;
                } catch (IllegalArgumentException ex) {

                    sender.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("invalid-uuid")));
                    return false;
                }
            }
            else
                sendUsage(sender);
        } else if (args.length == 3) {
            // give <tier> <player> checks only the permission, so the console can use it. The
            // target is checked before the tier is parsed, so an unknown name is reported even
            // when the tier is also invalid.
            if ("give".equalsIgnoreCase(args[0])) {
                if (!sender.hasPermission("backpackplus.admin.give.backpacks")) {
                    sendNoPerms(sender);
                    return true;
                }

                // Bukkit.getPlayer looks only at online players; null means the name matched no
                // one online and gets player-is-offline.
                final Player argPlayer = Bukkit.getPlayer(args[2]);
                if (argPlayer == null) {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("player-is-offline").replace("%player%", args[2]));
                    return true;
                }
                try {
                    final int tier = Integer.parseInt(args[1]);
                    final BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
                    if (backpackSettings == null) {
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-tier-not-found").replace("%tier%", String.valueOf(tier)));
                        return false;
                    }
                    argPlayer.getInventory().addItem(backpackSettings.getBackpackStack().clone());
                    // %player% is filled with the text the sender typed, not with
                    // argPlayer.getName().
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-added-player").replace("%tier%", String.valueOf(tier)).replace("%player%", args[2]));
                    return true;
                } catch (NumberFormatException ex) {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("invalid-backpack-tier").replace("%tier%", args[1]));
                    return false;
                }
            } else if ("block".equalsIgnoreCase(args[0]) && "name".equalsIgnoreCase(args[1])) {
                if (!sender.hasPermission("backpackplus.admin.block")) {
                    sendNoPerms(sender);
                    return true;
                }
                // Names are upper-cased before lookup, so "diamond_sword" and "Diamond_Sword" both
                // resolve to DIAMOND_SWORD. An unknown name gives invalid-material and returns
                // false.
                final Material material = Material.getMaterial(args[2].toUpperCase());
                if (material == null) {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("invalid-material").replace("%material%", args[2]));
                    return false;
                }
                // This shares isBlocked and addBlockedMaterial with the firework path of block
                // hand, so either command reports a material already blocked by the other.
                if (BackpackManager.getInstance().isBlocked(material)) {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("material-already-blocked").replace("%material%", material.name().toLowerCase()));
                    return true;
                }

                Utils.sendMessage(sender, LanguageManager.getInstance().getString("material-has-blocked").replace("%material%", material.name().toLowerCase()));
                BackpackManager.getInstance().addBlockedMaterial(material);
                BackpackManager.getInstance().saveBlockedItems();
                return true;
            } else {
                sendUsage(sender);
            }
        } else if (args.length == 5 && "force".equalsIgnoreCase(args[0]) && "transfer".equalsIgnoreCase(args[1]) && "owner".equalsIgnoreCase(args[2])) {
            if (!sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
                sendNoPerms(sender);
                return false;
            }

            try {
                // args[3] is the backpack id and args[4] the new owner's name, after the three
                // fixed words. The id is parsed before the name lookup, so a malformed id ends the
                // command with invalid-uuid before any lookup.
                final UUID backpackUniqueId = UUID.fromString(args[3]);
                final String playerName = args[4];
                final UUID playerUniqueId = OfflinePlayersDataAPI.getInstance().getPlayerUniqueId(playerName);

                if (playerUniqueId == null) {
                    // The name is supplied both ways: %player% is replaced in the string and a
                    // player placeholder component is passed, so the language entry may use either
                    // form.
                    sender.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("player-is-offline").replace("%player%", playerName), Placeholder.component("player", Component.text(playerName))));
                    return false;
                }

                // The owner change goes straight to the database with the two ids. An UpdateResult
                // whose updated() is false returns false without a message of its own.
                final UpdateResult updateResult = DatabaseManager.getInstance().getDatabase().updateBackpackOwner(backpackUniqueId, playerUniqueId);
                if (!updateResult.updated()) {
                    return false;
                }
                // One resolver carries both placeholders, so the success text can show the
                // backpack id and the new owner's name together.
                final TagResolver resolver = TagResolver.resolver(
                        Placeholder.component("backpack_uuid", Component.text(backpackUniqueId.toString())),
                        Placeholder.component("player", Component.text(playerName))
                );

                sender.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("admin-force-transfer-owner-success"), resolver));
                return true;

            } catch (IllegalArgumentException ex) {
                // Any IllegalArgumentException thrown inside the try, including from
                // UUID.fromString on args[3], is answered with invalid-uuid.
                sender.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("invalid-uuid")));
                return false;
            }
        }
        else {
            // Four arguments, more than five, or a five-argument line that is not force transfer
            // owner all end here with false.
            return false;
        }
        return false;
    }

    /**
     * Candidates are gathered for the position being typed, which is args.length, mostly behind
     * the same permission node the matching subcommand checks. They are then filtered by prefix at
     * the end. For example, for "backpack gi" args is ["gi"], so a sender holding the give
     * permission sees only "give".
     */
    @Nullable
    @Override
    public List<String> onTabComplete(final @NotNull("CommandSender can't be a null") CommandSender sender, final @NotNull("Command can't be a null") Command command, final @NotNull("Label can't be a null") String label, final @NotNull("String[] can't be a null") String[] args) {
        // list collects the unfiltered candidates and completer, built at the end, holds the
        // result.
        final ArrayList<String> list = new ArrayList<>();
        if(args.length == 1) {
            // Entries in this block are offered only to Player senders. The entries after it
            // depend only on the sender's permissions.
            if(sender instanceof Player player) {
                if (player.hasPermission("backpackplus.admin.crafting")) {
                    list.add("crafting");
                }
                if (player.hasPermission("backpackplus.admin.backpack.delete")) {
                    list.add("delete");
                }
                if (player.hasPermission("backpackplus.view.recipes")) {
                    list.add("recipes");
                }
                if (player.hasPermission("backpackplus.command.resourcepack")) {
                    list.add("resourcepack");
                }
                if (player.hasPermission("backpackplus.admin.view.backpacks")) {
                    list.add("players");
                    list.add("backpacks");
                }

                if(player.hasPermission("backpackplus.admin.settings")) {
                    list.add("settings");
                }

                if (player.hasPermission("backpackplus.admin.reload")) {
                    list.add("reload");
                }

            }
            if(sender.hasPermission("backpackplus.remove.owner")) {
                list.add("remove");
            }
            if (sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
                list.add("force");
            }

            if (sender instanceof ConsoleCommandSender) {
                list.add("mysql");
            }

            if (sender.hasPermission("backpackplus.admin.give.backpacks")) {
                list.add("give");
            }
            if (sender.hasPermission("backpackplus.admin.block")) {
                list.add("block");
            }
        } else if(args.length == 2) {
            // At the second position the suggestions depend on the first word. Several independent
            // ifs can add to the same list.
            if(args[0].equalsIgnoreCase("backpacks") && sender.hasPermission("backpackplus.admin.view.backpacks")) {
                Bukkit.getOnlinePlayers().forEach(player -> list.add(player.getName()));
            }
            if(args[0].equalsIgnoreCase("give") && sender.hasPermission("backpackplus.admin.give.backpacks")) {
                // Tiers are turned into strings, so each suggestion is a number that parseInt
                // later accepts in give.
                BackpackManager.getInstance().getBackpacksTiers().forEach(tier -> list.add(String.valueOf(tier)));
            }

            if (args[0].equalsIgnoreCase("block") && sender.hasPermission("backpackplus.admin.block")) {
                list.add("name");
                list.add("hand");
            }

            if(args[0].equalsIgnoreCase("resourcepack") && sender.hasPermission("backpackplus.admin.resourcepack.reload")) {
                list.add("reload");
            }

            // Returning here skips the prefix filter below, so the <backpack uuid> hint stays
            // visible whatever has been typed, and the later console entry is not added.
            if(args[0].equalsIgnoreCase("delete") && sender.hasPermission("backpackplus.admin.backpack.delete")) {
                list.add("<backpack uuid>");
                return list;
            }

            if(sender instanceof ConsoleCommandSender) {
                list.add("pool");
            }
            if(args[0].equalsIgnoreCase("settings") && sender.hasPermission("backpackplus.admin.settings")) {
                BackpackManager.getInstance().getBackpacksTiers().forEach(tier -> list.add(String.valueOf(tier)));
            }
            if(args[0].equalsIgnoreCase("remove") && sender.hasPermission("backpackplus.remove.owner")) {
                list.add("owner");
            }
            if ("force".equalsIgnoreCase(args[0]) && sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
                list.add("transfer");
            }
        }else if(args.length == 3) {
            if (args[0].equalsIgnoreCase("give") && sender.hasPermission("backpackplus.admin.give.backpacks")) {
                Bukkit.getOnlinePlayers().forEach(player -> list.add(player.getName()));
            } else if (args[0].equalsIgnoreCase("block") && args[1].equalsIgnoreCase("name") && sender.hasPermission("backpackplus.admin.block")) {
                // Every Material name is offered in upper case. The final filter lowercases both
                // sides, so typing "dia" still matches DIAMOND_SWORD.
                for (final Material material : Material.values()) {
                    list.add(material.name());
                }
            }

            if (sender instanceof ConsoleCommandSender) {
                list.add("stats");
            }

            if ("force".equalsIgnoreCase(args[0]) && "transfer".equalsIgnoreCase(args[1]) && sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
                list.add("owner");
            }
        } else if (args.length == 4) {
            // As with delete, this placeholder hint is returned without the prefix filter.
            if ("force".equalsIgnoreCase(args[0]) && "transfer".equalsIgnoreCase(args[1]) && "owner".equalsIgnoreCase(args[2]) && sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
                list.add("<backpack uuid>");
                return list;
            }
        } else if (args.length == 5 && "force".equalsIgnoreCase(args[0]) && "transfer".equalsIgnoreCase(args[1]) && "owner".equalsIgnoreCase(args[2]) && sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
            // The fifth position suggests the names of online players.
            Bukkit.getOnlinePlayers().forEach(player -> list.add(player.getName()));
        }
        // The last element is the word being typed. Both it and each candidate are lowercased for
        // the comparison, while the results keep their original case. An empty current word
        // matches every candidate.
        final String curArg = args[args.length - 1].toLowerCase();
        final ArrayList<String> completer = new ArrayList<>();

        for (final String s : list) {
            if (s.toLowerCase().startsWith(curArg)) {
                completer.add(s);
            }
        }
        return completer;
    }

    /**
     *@see Utils#sendMessage(CommandSender, String)
     */
    private void sendNoPerms(final @NotNull("CommandSender can't be a null") CommandSender sender) {
        // The shared reply for every permission denial in this class, and for sendUsage when the
        // sender may use no listed command.
        Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-no-permissions"));
    }

    /**
     * Generates the usage message dynamically based on the
     * permissions the sender has.
     *
     * Checks permissions for:
     * - /backpack crafting
     * - /backpack backpacks <player>
     * - /backpack players
     * - /backpack resourcepack
     * - /backpack resourcepack reload
     * - /backpack reload
     * - /backpack give <tier> [player]
     * - /backpack settings <tier>
     * - /backpack block
     * - /backpack recipes
     * - /backpack delete <uuid>
     * - /backpack remove owner
     * - /backpack force transfer owner <uuid> <player>
     *
     * If no commands are available for the sender, a Utils message will be sent instead.
     */
    private void sendUsage(@NotNull CommandSender sender) {

        // The header and footer are looked up by key with these MiniMessage-style defaults. Both
        // share the same default bar.
        final Component header = Text.toComponent(LanguageManager.getInstance()
                .getAndSaveIfNotExistsString("command-usage.header",
                        "<dark_blue><strikethrough>--------------------<reset><yellow><bold>Backpack<gray><bold>Plus<reset><dark_blue><strikethrough>--------------------"));
        final Component footer = Text.toComponent(LanguageManager.getInstance()
                .getAndSaveIfNotExistsString("command-usage.footer",
                        "<dark_blue><strikethrough>--------------------<reset><yellow><bold>Backpack<gray><bold>Plus<reset><dark_blue><strikethrough>--------------------"));
        // msg starts as the header, and each permitted block below appends a newline and its line.
        // The order of the blocks is therefore the order shown.
        Component msg = header;

        // linesAdded counts the appended usage lines. The view.backpacks block adds 2 because that
        // one node unlocks both the backpacks line and the players line.
        int linesAdded = 0;

        if (sender.hasPermission("backpackplus.admin.crafting")) {
            final String raw = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-crafting",
                    "<dark_gray>/<white>backpack <aqua>crafting <dark_gray>- <blue>Opens GUI with crafting backpacks.",
                    "/backpack crafting | permission: backpackplus.admin.crafting");
            msg = msg.appendNewline().append(Text.toComponent(raw));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.view.backpacks")) {
            final String backpackBackpacks = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-backpacks",
                    "<dark_gray>/<white>backpack <aqua>backpacks <gray><<white>online player <gray>| <white>player uuid<gray>> <dark_gray>- <blue>Displays all backpacks created by a given player.",
                    "/backpack backpacks <player> | permission: backpackplus.admin.view.backpacks");
            msg = msg.appendNewline().append(Text.toComponent(backpackBackpacks));
            final String backpackPlayers = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-players",
                    "<dark_gray>/<white>backpack <aqua>players <dark_gray>- <blue>Displays all players who have created backpacks.",
                    "/backpack players | permission: backpackplus.admin.view.backpacks");
            msg = msg.appendNewline().append(Text.toComponent(backpackPlayers));
            linesAdded += 2;
        }

        // The two resourcepack lines depend on different nodes, backpackplus.command.resourcepack
        // and backpackplus.admin.resourcepack.reload. A sender can be shown one without the other.
        if (sender.hasPermission("backpackplus.command.resourcepack")) {
            final String backpackResourcepack = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-resourcepack",
                    "<dark_gray>/<white>backpack <aqua>resourcepack <dark_gray>- <blue>Reloads resourcepack for client.",
                    "/backpack resourcepack | permission: backpackplus.command.resourcepack");
            msg = msg.appendNewline().append(Text.toComponent(backpackResourcepack));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.resourcepack.reload")) {
            final String backpackResourcepackReload = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-resourcepack-reload",
                    "<dark_gray>/<white>backpack <aqua>resourcepack reload <dark_gray>- <blue>Reloads resourcepack on the server.",
                    "/backpack resourcepack reload | permission: backpackplus.admin.resourcepack.reload");
            msg = msg.appendNewline().append(Text.toComponent(backpackResourcepackReload));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.reload")) {
            final String backpackReload = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-reload",
                    "<dark_gray>/<white>backpack <aqua>reload <dark_gray>- <blue>Reloads configs", "/backpack reload | permission: backpackplus.admin.reload");
            msg = msg.appendNewline().append(Text.toComponent(backpackReload));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.give.backpacks")) {
            final String backpackGive = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-give",
                    "<dark_gray>/<white>backpack <aqua>give <gray><<aqua>tier<gray>> <gray>[<<white>player<gray>>] <dark_gray>- <blue>Adds a backpack to you or the specified player",
                    "/backpack give | permission: backpackplus.admin.give.backpacks");
            msg = msg.appendNewline().append(Text.toComponent(backpackGive));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.settings")) {
            final String backpackSettings = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-settings",
                    "<dark_gray>/<white>backpack <aqua>settings <gray><<aqua>tier<gray>> <dark_gray>- <blue>Opens backpack settings",
                    "/backpack settings | permission: backpackplus.admin.settings");
            msg = msg.appendNewline().append(Text.toComponent(backpackSettings));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.block")) {
            final String backpackBlock = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-block",
                    "<dark_gray>/<white>backpack <aqua>block <gray><<white>hand <gray>| <white>name<gray>> <gray>[<<white>material name<gray>>] <dark_gray>- <blue>Adds item to list of blocked items",
                    "/backpack block | permission: backpackplus.admin.block");
            msg = msg.appendNewline().append(Text.toComponent(backpackBlock));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.view.recipes")) {
            final String backpackBlock = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-recipes",
                    "<dark_gray>/<white>backpack <aqua>recipes <dark_gray>- <blue>Shows backpack recipes",
                    "/backpack recipes | permission: backpackplus.view.recipes");
            msg = msg.appendNewline().append(Text.toComponent(backpackBlock));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.backpack.delete")) {
            final String backpackDelete = LanguageManager.getInstance().getAndSaveIfNotExistsString("backpack-delete",

                    "<dark_gray>/<white>backpack <aqua>delete <gray><<aqua>backpack uuid<gray>> <dark_gray>- <blue>Delete backpack from database",
                    "/backpack delete <backpack uuid> | permission: backpackplus.admin.backpack.delete");
            msg = msg.appendNewline().append(Text.toComponent(backpackDelete));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.remove.owner")) {
            final String backpackDelete = LanguageManager.getInstance().getAndSaveIfNotExistsString("backpack-remove-owner",
                    "<dark_gray>/<white>backpack <aqua>remove <aqua>owner <dark_gray>- <blue>Prepares the backpack for ownership transfer",
                    "/backpack remove owner | permission: backpackplus.remove.owner");
            msg = msg.appendNewline().append(Text.toComponent(backpackDelete));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
            final String forceTransfer = LanguageManager.getInstance()
                    .getAndSaveIfNotExistsString("command-usage.backpack-force-transfer-owner",
                            "<dark_gray>/<white>backpack <aqua>force transfer owner <gray><<aqua>backpack uuid<gray>> <<aqua>player<gray>> <dark_gray>- <blue>Forcefully transfers backpack ownership",
                            "/backpack force transfer owner <backpack uuid> <player> | permission: backpackplus.admin.force.transfer.owner");
            msg = msg.appendNewline().append(Text.toComponent(forceTransfer));
            linesAdded++;
        }

        // The footer is attached before the count is checked, so the finished component exists
        // even when it is then thrown away.
        msg = msg.appendNewline().append(footer);

        // For example, a sender holding only backpackplus.view.recipes reaches this check with
        // linesAdded 1 and receives the header, the recipes line and the footer. With 0 the
        // component is discarded.
        if (linesAdded == 0) {
            sendNoPerms(sender);
            return;
        }

        sender.sendMessage(msg);
    }


}
