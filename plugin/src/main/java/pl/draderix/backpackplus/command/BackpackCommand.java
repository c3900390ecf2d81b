/*
 * Dispatches a backpack command to GUIs, item grants, item and material blocking, config and
 * resource-pack reloads, held-backpack info, database deletion and ownership transfer. onCommand
 * branches first on the argument count (0, 1, 2, 3 or 5) and then on case-insensitive keywords,
 * and each branch checks its own permission string before acting. onTabComplete offers the same
 * keywords, gated by the same permission strings, and filters them by the prefix of the last
 * argument. sendUsage assembles a help message from language entries, adding only the lines the
 * sender is permitted to see, and sendNoPerms is the shared denial reply. The class keeps no
 * fields; all state lives in singletons such as BackpackManager, LanguageManager and
 * DatabaseManager.
 */
package pl.draderix.backpackplus.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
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
import pl.draderix.backpackplus.database.BackpackDb;
import pl.draderix.backpackplus.database.DatabaseManager;
import pl.draderix.backpackplus.database.UpdateResult;
import pl.draderix.backpackplus.database.mysql.MySQL;
import pl.draderix.backpackplus.gui.backpack.BackpackRecipesGUI;
import pl.draderix.backpackplus.gui.backpack.BackpacksChoseGUI;
import pl.draderix.backpackplus.gui.backpack.backpacksgui.AllBackpacksGUI;
import pl.draderix.backpackplus.hooks.ResourcePackManagerHook;
import pl.draderix.backpackplus.init.Initialize;
import pl.draderix.backpackplus.language.LanguageManager;
import pl.draderix.backpackplus.lib.folialib.impl.PlatformScheduler;
import pl.draderix.backpackplus.records.BackpackStackInfo;
import pl.draderix.backpackplus.resourcepack.ResourcepackProvider;
import pl.draderix.backpackplus.resourcepack.ResourcepackSettings;
import pl.draderix.backpackplus.settings.BackpackSettings;
import pl.draderix.backpackplus.utils.Text;
import pl.draderix.backpackplus.utils.Utils;
import pl.draderix.backpackplus.utils.offlineplayersapi.OfflinePlayersDataAPI;

/**
 * The BackpackCommand class implements the CommandExecutor and TabCompleter interfaces to handle in-game commands.
 *
 * This class is responsible for managing the backpack commands in the Minecraft server, including:
 * Opening the backpack crafting and recipe menus for players with the necessary permissions.
 * Reloading the plugin's configuration and resource pack when an admin uses the reload commands.
 * Giving backpack items to players based on specified backpack tiers.
 * Managing the blocking of specific items or materials from being stored in backpacks.
 * Modifying backpack settings and viewing backpacks owned by specific players.
 * Showing backpack info, deleting backpacks and transferring backpack ownership.
 * Providing tab completion for command arguments based on user permissions and context.
 *
 * The class performs checks for sender permissions and command validity, ensuring that actions are only performed
 * by senders with the appropriate permissions. It also gives feedback to users on the success or failure of their
 * commands.
 */
public class BackpackCommand implements CommandExecutor, TabCompleter {

    /**
     * The onCommand function handles the backpacks command, allowing players to open backpack crafting,
     * reload configurations, give backpacks, block items/materials, and modify backpack settings.
     *
     * @param sender Who sent command.
     * @param command Command name.
     * @param label Command label.
     * @param args Command arguments.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String [ ] args){
        // With no arguments the usage is sent and false is returned, which Bukkit treats as a
        // failed command and answers with the usage text from the command's registration as well.
        if (args.length == 0) {
            sendUsage(sender);
            return false;
        }
        // One-word subcommands. A word that matches none of them reaches sendUsage and then the
        // final return false at the end of the method.
        if (args.length == 1) {
            if ("crafting".equalsIgnoreCase(args[0])) {
                // The crafting GUI is an inventory, so it needs a player to open on. A console
                // sender gets command-only-player, and control falls through to the method's final
                // return false.
                if(sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.admin.crafting")) {
                        sendNoPerms(player);
                        return true;
                    }
                    // getFirstPage can yield null. It is checked before getInventory is called,
                    // and the player gets unexpected-error instead of an exception.
                    Page backpackChoseGUI = BackpacksChoseGUI.getInstance().getFirstPage();
                    if (backpackChoseGUI == null) {
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("unexpected-error"));
                        return true;
                    }
                    player.openInventory(backpackChoseGUI.getInventory());
                    return true;
                } else {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
                }
            }
            else if ("info".equalsIgnoreCase(args[0])) {
                // info reads data stored on the held item, so only a player can use it. In this
                // branch the wrong-sender and missing-permission replies both return false, where
                // most other branches return true after a denial.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("command-only-player")));
                    return false;
                }

                if (!player.hasPermission("backpackplus.admin.backpack.info")) {
                    sendNoPerms(player);
                    return false;
                }

                ItemStack heldItem = player.getInventory().getItemInMainHand();

                // The checks run in order: the stack must be a backpack at all, and then it must
                // be in use. Only a stack that passes both is handed to readFromBackpackStack.
                if (!BackpackManager.getInstance().isBackpackStack(heldItem)) {
                    player.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("not-backpack-in-main-hand")));
                    return false;
                }

                // A backpack stack that is not yet in use gets backpack-is-not-used and no info
                // lines.
                if (!BackpackManager.getInstance().backpackIsUsed(heldItem)) {
                    player.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("backpack-is-not-used")));
                    return false;
                }

                // The record read here supplies every placeholder value below, so everything shown
                // comes from data on the item rather than from the database.
                BackpackStackInfo info = BackpackStackInfo.readFromBackpackStack(heldItem);

                List<String> messages = LanguageManager.getInstance().getStringList("messages.backpack-info");

                // Five placeholders fill the configured lines. Owner UUID and database type fall
                // back to the literal "N/A" when null. Owner name, tier and backpack UUID are
                // inserted as read, with the tier converted by String.valueOf.
                TagResolver resolver = TagResolver.resolver(
                        Placeholder.parsed("owner", info.backpackOwnerName()),
                        Placeholder.parsed("owner_uuid", info.backpackOwnerUniqueId() != null ?
                                info.backpackOwnerUniqueId().toString() : "N/A"),
                        Placeholder.parsed("tier", String.valueOf(info.backpackTier())),
                        Placeholder.parsed("database", info.backpackDatabaseType() != null ?
                                info.backpackDatabaseType().name() : "N/A"),
                        Placeholder.parsed("backpack_uuid", info.backpackUniqueId().toString())
                );

                // The configured list is joined with newlines so the whole block is parsed with
                // one resolver and sent as one component. For example, three entries become a
                // single message containing two line breaks.
                String fullMessage = String.join("\n", messages);

                Component component = Text.toComponent(fullMessage, resolver);

                player.sendMessage(component);
                return true;
            }
            else if ("recipes".equalsIgnoreCase(args[0])) {
                // Recipes are gated by a view permission rather than an admin one, so ordinary
                // players can be allowed to browse them.
                if(sender instanceof Player player) {
                    if(!player.hasPermission("backpackplus.view.recipes")) {
                        sendNoPerms(player);
                        return true;
                    }
                    // The same null guard as in the crafting branch applies to the recipes GUI's
                    // first page.
                    Page backpackRecipeGUI = BackpackRecipesGUI.getInstance().getFirstPage();
                    if(backpackRecipeGUI == null) {
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("unexpected-error"));
                        return true;
                    }
                    player.openInventory(backpackRecipeGUI.getInventory());
                    return true;
                } else {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
                }
            }
            else if("resourcepack".equalsIgnoreCase(args[0])) {
                // The resource pack is sent per player, so a console sender only gets
                // command-only-player.
                if(sender instanceof Player player) {
                    if(!player.hasPermission("backpackplus.command.resourcepack")) {
                        sendNoPerms(player);
                        return true;
                    }
                    try {
                        // resourcepack-loaded is sent from the callback, so it reaches the player
                        // only when the provider invokes that callback. The return true right
                        // after means the request was issued, not that the pack has loaded.
                        ResourcepackProvider.getInstance().setPlayerResourcePack(player, callback -> {
                            Utils.sendMessage(player, LanguageManager.getInstance().getString("resourcepack-loaded"));
                        });
                        return true;
                    } catch (Exception ex) {
                        // Only exceptions thrown while issuing the request land here. They are
                        // logged with the message text alone, without the stack trace, and the
                        // player is told the load failed.
                        BackpackPlus.getInstance().getLogger().log(Level.WARNING, ex.getMessage());
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("resourcepack-failed-load"));
                        return false;
                    }
                } else {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
                }
            }
            else if("players".equalsIgnoreCase(args [0])) {
                // The players GUI is built by constructing AllBackpacksGUI with the viewer. No
                // reference is kept here. This branch returns true for both players and console.
                if (sender instanceof Player player) {
                    if (!player.hasPermission("backpackplus.admin.view.backpacks")) {
                        sendNoPerms(player);
                        return true;
                    }
                    new AllBackpacksGUI(player);
                } else {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
                }
                return true;
            }
            else if ("reload".equalsIgnoreCase(args[0])) {
                // reload checks the permission on any sender, so it also works from the console.
                if (!sender.hasPermission("backpackplus.admin.reload")) {
                    sendNoPerms(sender);
                    return true;
                }
                // The current language is reloaded before the plugin-wide reload. The final
                // plugin-reloaded line is then fetched after both reloads have run.
                LanguageManager.getInstance().getCurrentLanguage().reload();
                // This warning is hard-coded MiniMessage text and not a language key, so it is
                // shown in English whatever language is configured.
                sender.sendMessage(Text.toComponent("<dark_gray>[<yellow>BackpackPlus<dark_gray>] " +
                        "<red>Reloading the plugin with this command is not recommended; you should restart the server" +
                        " to avoid plugin issues and to fully load all changed features."));
                // Initialize performs the plugin-wide reload. This class depends only on the call
                // returning before the confirmation is sent.
                Initialize.getInstance().reload();
                Utils.sendMessage(sender, LanguageManager.getInstance().getString("plugin-reloaded"));
                return true;
            }
            else{
                sendUsage(sender);
            }
        }
        else if (args.length == 2) {
            // The two-word form of give puts the backpack into the sender's own inventory, so it
            // needs a player. The three-word form targets another player and works from the
            // console.
            if ("give".equalsIgnoreCase(args[0])) {
                if(sender instanceof Player player){
                    if(!player.hasPermission("backpackplus.admin.give.backpacks")) {
                        sendNoPerms(player);
                        return true;
                    }
                    try {
                        // The tier must parse as an int. For "abc", NumberFormatException leads to
                        // invalid-backpack-tier with %tier% set to the raw "abc". A number with no
                        // settings, such as 99, gets backpack-tier-not-found with "99".
                        int tier = Integer.parseInt(args[1]);
                        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
                        if (backpackSettings == null) {
                            Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-tier-not-found")
                                            .replace("%tier%", String.valueOf(tier)));
                            return false;
                        }
                        // The template stack is cloned so the inventory never receives the object
                        // held by BackpackSettings. addItem returns the stacks that did not fit,
                        // and each is dropped at the player's location, so a player with a full
                        // inventory still gets the backpack on the ground.
                        player.getInventory().addItem(backpackSettings.getBackpackStack().clone()).values()
                                .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-added")
                                        .replace("%tier%", String.valueOf(tier)));
                        return true;
                    } catch (NumberFormatException ex) {
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("invalid-backpack-tier")
                                        .replace("%tier%", args [1]));
                        return false;
                    }
                } else {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
                }
            }
            else if ("remove".equalsIgnoreCase(args[0]) && "owner".equalsIgnoreCase(args[1])) {
                if (sender instanceof Player player) {
                    if (!sender.hasPermission("backpackplus.remove.owner")) {
                        sendNoPerms(player);
                        return true;
                    }

                    ItemStack item = player.getInventory().getItemInMainHand();
                    // The item must be a backpack, and the sender must be its owner by UUID.
                    // Otherwise the player gets not-backpack-in-main-hand or not-owner, and false
                    // is returned.
                    if (BackpackManager.getInstance().isBackpackStack(item)) {
                        if (BackpackManager.getInstance().isBackpackOwner(item, player.getUniqueId())) {
                            UUID backpackUniqueId = BackpackManager.getInstance().getBackpackUniqueId(item);
                            // The transfer key is written to the item and prepare-transfer is sent
                            // before the backpack object is looked up. Both happen even if the
                            // database lookup below finds nothing.
                            BackpackManager.getInstance().addBackpackOwnerTransferKey(item);
                            player.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("prepare-transfer")));
                            // A backpack already in the manager's map has its lore set on the item
                            // straight away. A null result means it must first be loaded from the
                            // database.
                            Backpack backpack = BackpackManager.getInstance().getBackpackFromMap(backpackUniqueId);

                            if (backpack == null) {
                                // The database read runs on an async task so it does not block the
                                // calling thread. Its result is handed back through runAtEntity,
                                // so GUI setup, map registration and the lore change run on the
                                // player's scheduler thread. The lambda keeps the same ItemStack
                                // reference, and the lore is written to that object later.
                                PlatformScheduler scheduler = BackpackPlus.getInstance().getFoliaLib().getScheduler();
                                scheduler.runAsync(task -> {
                                    Optional<BackpackDb> backpackDb = DatabaseManager.getInstance().getDatabase().getBackpack(backpackUniqueId);

                                    scheduler.runAtEntity(player, mainTask -> {
                                        // If the database has no record for this UUID, the task
                                        // ends silently. The transfer key set above stays on the
                                        // item.
                                        if (backpackDb.isEmpty()) return;
                                        // The order matters: build from the database record,
                                        // initialise its GUI for this player, and register it in
                                        // the map so later getBackpackFromMap calls find it. Only
                                        // then is the lore applied to the item.
                                        Backpack loadedBackpack = Backpack.fromDb(backpackDb.get());
                                        loadedBackpack.initializeGui(player);
                                        BackpackManager.getInstance().addBackpackToMap(loadedBackpack);
                                        loadedBackpack.setLore(item);
                                    });
                                });
                            } else {
                                backpack.setLore(item);
                            }
                            return true;
                        } else {
                            player.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("not-owner")));
                            return false;
                        }
                    } else {
                        player.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("not-backpack-in-main-hand")));
                        return false;
                    }
                }
            }
            else if ("block".equalsIgnoreCase(args[0]) && "hand".equalsIgnoreCase(args[1])) {
                // block hand needs a player because it reads the player's hands.
                if(sender instanceof Player player) {
                    if(!player.hasPermission("backpackplus.admin.block")) {
                        sendNoPerms(player);
                        return true;
                    }
                    ItemStack mainHandStack = player.getInventory().getItemInMainHand();
                    ItemStack offHandStack = player.getInventory().getItemInOffHand();

                    // The main hand wins. The off hand is used only when the main hand is air, and
                    // null means both are empty. For example, an empty main hand with a diamond in
                    // the off hand blocks the diamond.
                    ItemStack playerUsedStack = !mainHandStack.getType().isAir() ? mainHandStack : !offHandStack.getType().isAir() ? offHandStack : null;

                    if(playerUsedStack == null) {
                        Utils.sendMessage(player, LanguageManager.getInstance().getString("empty-hand"));
                        return true;
                    }

                    // Firework rockets are blocked by material, not by exact stack, so every
                    // rocket counts once RocketMaterial is listed whatever its item data. They use
                    // the material messages and the material list.
                    if(playerUsedStack.getType() == Material.FIREWORK_ROCKET) {
                        if(BackpackManager.getInstance().isBlocked(playerUsedStack.getType())) {
                            Utils.sendMessage(sender, LanguageManager.getInstance().getString("material-already-blocked")
                                            .replace("%material%", playerUsedStack.getType().name().toLowerCase()));
                            return true;
                        }
                        // The confirmation is sent before addBlockedMaterial and saveBlockedItems.
                        // The list is persisted after every change.
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("material-has-blocked")
                                        .replace("%material%", playerUsedStack.getType().name().toLowerCase()));
                        BackpackManager.getInstance().addBlockedMaterial(playerUsedStack.getType());
                        BackpackManager.getInstance().saveBlockedItems();
                        return true;
                    }

                    // A single-count copy is checked and stored, so the stack size does not
                    // matter. Holding 64 cobblestone checks and blocks one cobblestone, and the
                    // player's own stack is left untouched.
                    ItemStack stack = playerUsedStack.clone();
                    stack.setAmount(1);

                    if(BackpackManager.getInstance().isBlocked(stack)) {
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("item-already-blocked")
                                        .replace("%item%", playerUsedStack.getType().name().toLowerCase()));
                        return true;
                    }

                    // The item messages show only the lowercase material name, although the
                    // blocked entry is the full stack copy.
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("item-has-blocked")
                                    .replace("%item%", playerUsedStack.getType().name().toLowerCase()));
                    BackpackManager.getInstance().addBlockedItem(stack);
                    BackpackManager.getInstance().saveBlockedItems();
                    return true;
                } else {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
                }
            }
            else if ("backpacks".equalsIgnoreCase(args[0])) {
                if(sender instanceof Player player) {
                    if(!player.hasPermission("backpackplus.admin.view.backpacks")) {
                        sendNoPerms(player);
                        return true;
                    }
                    // Text that isValidUUID accepts is parsed with UUID.fromString. If fromString
                    // still rejects it, the player gets invalid-uuid instead of an exception.
                    if(Utils.isValidUUID(args[1])) {
                        try {
                            UUID playerUniqueId = UUID.fromString(args[1]);
                            BackpackManager.getInstance().openPlayerBackpackByUniqueId(player, playerUniqueId);
                        } catch (IllegalArgumentException ex) {
                            Utils.sendMessage(player, LanguageManager.getInstance().getString("invalid-uuid"));
                        }
                    }
                    else {
                        // A name is first resolved through OfflinePlayersDataAPI. Only when that
                        // gives null is the raw name passed to openPlayerBackpackByName. A known
                        // name is opened by its resolved UUID.
                        UUID offlinePlayerUniqueId = OfflinePlayersDataAPI.getInstance().getPlayerUniqueId(args[1]);
                        if(offlinePlayerUniqueId == null){
                            BackpackManager.getInstance().openPlayerBackpackByName(player, args[1]);
                        }
                        else {
                            BackpackManager.getInstance().openPlayerBackpackByUniqueId(player, offlinePlayerUniqueId);
                        }
                    }
                    return true;
                } else {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-only-player"));
                }
            }
            else if("resourcepack".equalsIgnoreCase(args[0]) && "reload".equalsIgnoreCase(args[1])) {
                // resourcepack reload checks the permission on any sender, so it also works from
                // the console.
                if(!sender.hasPermission("backpackplus.admin.resourcepack.reload")) {
                    sendNoPerms(sender);
                    return true;
                }
                // The settings are reloaded and then loaded again, so the push below uses the
                // current resource-pack configuration.
                ResourcepackSettings.getInstance().reload();
                ResourcepackSettings.getInstance().load();
                // When the ResourcePackManager hook is enabled, a warning is written only to the
                // server log, the pack is not pushed, and the sender gets no chat reply while true
                // is returned.
                if(ResourcePackManagerHook.checkIfEnabled()) {
                    BackpackPlus.getInstance().getLogger().warning("ResourcePackManager is enabled you should " +
                            "use the command: /resourcepackmanager reload.");
                    return true;
                }
                // Failures while pushing the pack to online players are logged, and the sender
                // gets the resourcepack-failed-load message instead of resourcepack-reloaded.
                try {
                    ResourcepackProvider.getInstance().applyResourcePackToAllPlayers();
                } catch (Exception ex) {
                    BackpackPlus.getInstance().getLogger().log(Level.WARNING, ex.getMessage(), ex);
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("resourcepack-failed-load"));
                    return false;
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

                    // An empty second argument returns false with no message, before any parse is
                    // tried.
                    if (args[1].isEmpty()) return false;

                    try {
                        // Tier parsing and lookup follow the same rules and messages as the give
                        // branch.
                        int backpackTier = Integer.parseInt(args[1]);
                        BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(backpackTier);

                        if (backpackSettings == null) {
                            Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-tier-not-found")
                                    .replace("%tier%", String.valueOf(backpackTier)));
                            return false;
                        }

                        // Each tier's BackpackSettings owns its own main settings GUI, so the tier
                        // number picks which one opens. A sender that is not a player gets no
                        // message and ends at the final return false.
                        backpackSettings.getBackpackSettingsMainGUI().openGUI(player);
                        return true;
                    } catch (NumberFormatException ex) {
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("invalid-backpack-tier")
                                .replace("%tier%", args[1]));
                        return false;
                    }
                }
            }
            else if ("delete".equalsIgnoreCase(args[0])) {
                // delete checks the permission on any sender, so it also works from the console.
                if (!sender.hasPermission("backpackplus.admin.backpack.delete")) {
                    sendNoPerms(sender);
                    return false;
                }

                String rawUUID = args[1];

                try {
                    // The database removal runs on the calling thread and reports whether anything
                    // was removed. An unknown UUID gives false and backpack-not-removed.
                    UUID uuid = UUID.fromString(rawUUID);
                    boolean removed = DatabaseManager.getInstance().getDatabase().removeBackpack(uuid);

                    if (removed) {
                        String message = LanguageManager.getInstance().getString("removed-backpack");
                        // The UUID is inserted as a text component, not parsed as MiniMessage, so
                        // it appears exactly as its toString.
                        sender.sendMessage(Text.toComponent(message, Placeholder.component("backpack_uuid",
                                Component.text(uuid.toString()))));
                        return true;
                    } else {
                        sender.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("backpack-not-removed")));
                        return false;
                    }
                } catch (IllegalArgumentException ex) {
                    sender.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("invalid-uuid")));
                    return false;
                }
            }
            else {
                sendUsage(sender);
            }
        }
        else if (args.length == 3) {
            // The three-word form of give checks the permission on any sender, so the console can
            // give backpacks to an online player.
            if("give".equalsIgnoreCase(args[0])) {
                if(!sender.hasPermission("backpackplus.admin.give.backpacks")) {
                    sendNoPerms(sender);
                    return true;
                }
                // Bukkit.getPlayer looks only among online players. A name with no match gets
                // player-is-offline and true.
                Player argPlayer = Bukkit.getPlayer(args[2]);
                if(argPlayer == null) {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("player-is-offline")
                                    .replace("%player%", args[2]));
                    return true;
                }
                try {
                    int tier = Integer.parseInt(args[1]);
                    BackpackSettings backpackSettings = BackpackManager.getInstance().getBackpackSettingsByTier(tier);
                    if (backpackSettings == null) {
                        Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-tier-not-found")
                                        .replace("%tier%", String.valueOf(tier)));
                        return false;
                    }
                    // As in the two-word form, the backpack is a clone of the template, and any
                    // overflow is dropped at the target player's feet.
                    argPlayer.getInventory().addItem(backpackSettings.getBackpackStack().clone()).values()
                            .forEach(leftover -> argPlayer.getWorld().dropItemNaturally(argPlayer.getLocation(), leftover));
                    // The confirmation names the player as typed in args[2], not the resolved
                    // player's exact name.
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("backpack-added-player")
                                    .replace("%tier%", String.valueOf(tier))
                                    .replace("%player%", args[2]));
                } catch (NumberFormatException ex) {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("invalid-backpack-tier")
                                    .replace("%tier%", args[1]));
                    return false;
                }
                return true;
            }
            else if("block".equalsIgnoreCase(args[0]) && "name".equalsIgnoreCase(args[1])) {
                if(!sender.hasPermission("backpackplus.admin.block")) {
                    sendNoPerms(sender);
                    return true;
                }
                // The material name is upper-cased before lookup, so "diamond_sword" resolves to
                // DIAMOND_SWORD. An unknown name gives null and invalid-material with the raw
                // text.
                Material material = Material.getMaterial(args[2].toUpperCase());
                if(material == null) {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("invalid-material")
                                    .replace("%material%", args[2]));
                    return false;
                }
                // This uses the same material-level list as the firework case in block hand.
                // Messages show the name in lower case.
                if(BackpackManager.getInstance().isBlocked(material)) {
                    Utils.sendMessage(sender, LanguageManager.getInstance().getString("material-already-blocked")
                                    .replace("%material%", material.name().toLowerCase()));
                    return true;
                }
                Utils.sendMessage(sender, LanguageManager.getInstance().getString("material-has-blocked")
                                .replace("%material%", material.name().toLowerCase()));
                BackpackManager.getInstance().addBlockedMaterial(material);
                BackpackManager.getInstance().saveBlockedItems();
                return true;
            }
            else if (sender instanceof ConsoleCommandSender && "mysql".equalsIgnoreCase(args[0])
                    && "pool".equalsIgnoreCase(args[1]) && "stats".equalsIgnoreCase(args[2])) {
                // Offered to the console only, as in the tab completion; other senders get the usage.
                sender.sendMessage(Text.toComponent("<dark_gray>[<yellow>BackpackPlus<dark_gray>] "
                        + (DatabaseManager.getInstance().getDatabase() instanceof MySQL mySQL
                        ? "<gray>" + mySQL.getPoolStats() : "<red>The database is not MySQL.")));
                // The reply shows pool statistics only when the active database is the MySQL
                // implementation. Any other database gets a red notice and still returns true.
                return true;
            }
            else {
                sendUsage(sender);
            }
        }
        else if (args.length == 5 && "force".equalsIgnoreCase(args[0]) && "transfer".equalsIgnoreCase(args[1])
                && "owner".equalsIgnoreCase(args[2])) {

            // The length and the three keywords are checked before the permission, so other shapes
            // of "force" never reach this check and end at the final return false.
            if (!sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
                sendNoPerms(sender);
                return false;
            }

            try {
                // args[3] must be a backpack UUID. A malformed value is caught below and answered
                // with invalid-uuid.
                UUID backpackUniqueId = UUID.fromString(args[3]);
                String playerName = args[4];

                // The new owner's name is resolved through OfflinePlayersDataAPI, so the player
                // does not need to be online. Null means that API has no entry for the name.
                UUID playerUniqueId = OfflinePlayersDataAPI.getInstance().getPlayerUniqueId(playerName);

                if (playerUniqueId == null) {
                    // The name is supplied both as a %player% text replacement and as a <player>
                    // placeholder, so the message template can use either style.
                    sender.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("player-is-offline")
                            .replace("%player%", playerName), Placeholder.component("player", Component.text(playerName))));
                    return false;
                }

                // The owner is changed directly in the database, on the calling thread.
                // UpdateResult.updated decides between the success and failure messages.
                UpdateResult updateResult = DatabaseManager.getInstance().getDatabase().updateBackpackOwner(backpackUniqueId, playerUniqueId);

                if (updateResult.updated()) {
                    // On success the message gets both the backpack UUID and the player name. On
                    // failure it gets only the backpack UUID.
                    TagResolver resolver = TagResolver.resolver(
                            Placeholder.component("backpack_uuid", Component.text(backpackUniqueId.toString())),
                            Placeholder.component("player", Component.text(playerName))
                    );

                    sender.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("admin-force-transfer-owner-success"), resolver));
                    return true;
                } else {
                    TagResolver resolver = TagResolver.resolver(
                            Placeholder.component("backpack_uuid", Component.text(backpackUniqueId.toString()))
                    );

                    sender.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("admin-force-transfer-owner-failed"), resolver));
                    return false;
                }
            } catch (IllegalArgumentException ex) {
                sender.sendMessage(Text.toComponent(LanguageManager.getInstance().getString("invalid-uuid")));
                return false;
            }
        }
        // This is reached by argument counts with no branch, such as four or six words, by keyword
        // mismatches after sendUsage, and by player-only branches when the sender is not a player.
        return false;
    }

    /**
     * The onTabComplete function is a method that returns a list of strings for the tab completer to display.
     *
     * @param sender Who sent command.
     * @param command Command name.
     * @param label Command label.
     * @param args Command arguments.
     * @return A list of strings.
     */
    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                                      @NotNull String [ ] args){
        // All candidates for the current position are collected first, then narrowed by the prefix
        // filter at the end. The only exceptions are the two placeholder cases, which return
        // early.
        ArrayList<String> list = new ArrayList<>();
        if(args.length == 1) {
            // The first group of words is offered only to players. The checks after this block
            // apply to any sender, and the console additionally gets "mysql".
            if(sender instanceof Player player) {
                if(player.hasPermission("backpackplus.admin.crafting")) {
                    list.add("crafting");
                }
                if(player.hasPermission("backpackplus.admin.backpack.delete")) {
                    list.add("delete");
                }
                if(player.hasPermission("backpackplus.view.recipes")) {
                    list.add("recipes");
                }
                if(player.hasPermission("backpackplus.command.resourcepack")) {
                    list.add("resourcepack");
                }
                if(player.hasPermission("backpackplus.admin.backpack.info")) {
                    list.add("info");
                }
                if(player.hasPermission("backpackplus.admin.view.backpacks")) {
                    list.add("players");
                    list.add("backpacks");
                }
                if(player.hasPermission("backpackplus.admin.settings")) {
                    list.add("settings");
                }
                if(player.hasPermission("backpackplus.admin.reload")) {
                    list.add("reload");
                }
            }
            if(sender.hasPermission("backpackplus.remove.owner")) {
                list.add("remove");
            }
            if(sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
                list.add("force");
            }
            if(sender instanceof ConsoleCommandSender) {
                list.add("mysql");
            }
            if(sender.hasPermission("backpackplus.admin.give.backpacks")) {
                list.add("give");
            }
            if(sender.hasPermission("backpackplus.admin.block")) {
                list.add("block");
            }
        }
        else if (args.length == 2) {
            // These are separate ifs, not an else-if chain, so more than one may add entries for
            // the same first word.
            if (args [0].equalsIgnoreCase("backpacks") && sender.hasPermission("backpackplus.admin.view.backpacks")) {
                Bukkit.getOnlinePlayers().forEach(player -> list.add(player.getName()));
            }
            if (args [0].equalsIgnoreCase("give") && sender.hasPermission("backpackplus.admin.give.backpacks")) {
                BackpackManager.getInstance().getBackpacksTiers().forEach(tier -> list.add(String.valueOf(tier)));
            }
            if (args[0].equalsIgnoreCase("block") && sender.hasPermission("backpackplus.admin.block")) {
                list.add("name");
                list.add("hand");
            }
            if(args[0].equalsIgnoreCase("resourcepack") && sender.hasPermission("backpackplus.admin.resourcepack.reload")) {
                list.add("reload");
            }
            // The delete placeholder returns immediately without the prefix filter, so "<backpack
            // uuid>" is always shown while the second word is typed.
            if (args[0].equalsIgnoreCase("delete") && sender.hasPermission("backpackplus.admin.backpack.delete")) {
                list.add("<backpack uuid>");
                return list;
            }
            // The console gets "pool" whatever the first word is. For example, "give " typed from
            // the console lists the tiers plus "pool".
            if(sender instanceof ConsoleCommandSender) {
                list.add("pool");
            }
            if (args[0].equalsIgnoreCase("settings") && sender.hasPermission("backpackplus.admin.settings")) {
                BackpackManager.getInstance().getBackpacksTiers().forEach(tier -> list.add(String.valueOf(tier)));
            }
            if (args[0].equalsIgnoreCase("remove") && sender.hasPermission("backpackplus.remove.owner")) {
                list.add("owner");
            }
            if ("force".equalsIgnoreCase(args[0]) && sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
                list.add("transfer");
            }
        }
        else if (args.length == 3) {
            // give and block name are exclusive here: online player names for give, or every
            // Material constant for block name.
            if(args[0].equalsIgnoreCase("give") && sender.hasPermission("backpackplus.admin.give.backpacks")) {
                Bukkit.getOnlinePlayers().forEach(player -> list.add(player.getName()));
            }
            else if(args[0].equalsIgnoreCase("block") && args[1].equalsIgnoreCase("name") &&
                    sender.hasPermission("backpackplus.admin.block")) {
                for(Material material : Material.values()) {
                    list.add(material.name());
                }
            }
            // As with "pool", the console gets "stats" at the third position regardless of the
            // earlier words.
            if(sender instanceof ConsoleCommandSender) {
                list.add("stats");
            }
            if ("force".equalsIgnoreCase(args[0]) && "transfer".equalsIgnoreCase(args[1]) &&
                    sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
                list.add("owner");
            }
        }
        else if (args.length == 4) {
            if ("force".equalsIgnoreCase(args[0]) && "transfer".equalsIgnoreCase(args[1]) &&
                    "owner".equalsIgnoreCase(args[2]) && sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
                // The UUID placeholder is returned unfiltered, the same as in the delete case.
                list.add("<backpack uuid>");
                return list;
            }
        }
        else if (args.length == 5) {
            if ("force".equalsIgnoreCase(args[0]) && "transfer".equalsIgnoreCase(args[1]) &&
                    "owner".equalsIgnoreCase(args[2]) && sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
                Bukkit.getOnlinePlayers().forEach(player -> list.add(player.getName()));
            }
        }
        // Matching is case-insensitive on both sides. "Gi" matches "give", and "dia" matches
        // DIAMOND. An empty last argument, right after a space, matches every candidate.
        String curArg = args [args.length - 1].toLowerCase();
        ArrayList<String> completer = new ArrayList<>();
        for(String s : list) {
            if(s.toLowerCase().startsWith(curArg)){
                completer.add(s);
            }
        }
        // A new filtered list is returned. It may be empty but is never null.
        return completer;
    }

    /**
     * The sendNoPerms function sends a message to the sender that they do not have permission to use the command.
     *
     * @param sender The CommandSender that is sending this command.
     */
    private void sendNoPerms(@NotNull CommandSender sender) {
        // This is the shared denial reply for every branch, and sendUsage also uses it when the
        // sender may see no usage lines.
        Utils.sendMessage(sender, LanguageManager.getInstance().getString("command-no-permissions"));
    }

    /**
     * The sendUsage function is used to send the usage of commands to a command sender.
     *
     * @param sender The player who is using the command.
     */
    private void sendUsage(@NotNull CommandSender sender) {
        // The header and the footer use the same default text under separate keys. Each usage
        // entry below passes a key, a default MiniMessage line and a third string naming the
        // command and its permission.
        Component header = Text.toComponent(LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.header",
                "<dark_blue><strikethrough>--------------------<reset><yellow><bold>Backpack<gray><bold>Plus<reset><dark_blue><strikethrough>--------------------"));
        Component footer = Text.toComponent(LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.footer",
                "<dark_blue><strikethrough>--------------------<reset><yellow><bold>Backpack<gray><bold>Plus<reset><dark_blue><strikethrough>--------------------"));

        // msg starts as the header, and each permitted line is appended after a newline.
        // linesAdded counts those lines so the case with no permitted lines can be detected at the
        // end.
        Component msg = header;
        int linesAdded = 0;

        if (sender.hasPermission("backpackplus.admin.crafting")) {
            String raw = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-crafting",
                    "<dark_gray>/<white>backpack <aqua>crafting <dark_gray>- <blue>Opens GUI with crafting backpacks.", "/backpack crafting | permission: backpackplus.admin.crafting");
            msg = msg.appendNewline().append(Text.toComponent(raw));
            linesAdded++;
        }

        // One permission unlocks two lines, backpacks and players, so the counter rises by 2.
        if (sender.hasPermission("backpackplus.admin.view.backpacks")) {
            String backpackBackpacks = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-backpacks",
                    "<dark_gray>/<white>backpack <aqua>backpacks <gray><<white>online player " +
                            "<gray>| <white>player uuid<gray>> <dark_gray>- <blue>Displays all backpacks created by a " +
                            "given player.", "/backpack backpacks <player> | permission: backpackplus.admin.view.backpacks");
            msg = msg.appendNewline().append(Text.toComponent(backpackBackpacks));
            String backpackPlayers = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-players",
                    "<dark_gray>/<white>backpack <aqua>players <dark_gray>- <blue>Displays all players who have created backpacks.",
                    "/backpack players | permission: backpackplus.admin.view.backpacks");
            msg = msg.appendNewline().append(Text.toComponent(backpackPlayers));
            linesAdded += 2;
        }

        if (sender.hasPermission("backpackplus.command.resourcepack")) {
            String backpackResourcepack = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-resourcepack",
                    "<dark_gray>/<white>backpack <aqua>resourcepack <dark_gray>- <blue>Reloads resourcepack for client.",
                    "/backpack resourcepack | permission: backpackplus.command.resourcepack");
            msg = msg.appendNewline().append(Text.toComponent(backpackResourcepack));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.resourcepack.reload")) {
            String backpackResourcepackReload = LanguageManager.getInstance().getAndSaveIfNotExistsString(
                    "command-usage.backpack-resourcepack-reload",
                    "<dark_gray>/<white>backpack <aqua>resourcepack reload <dark_gray>- <blue>Reloads resourcepack on the server.",
                    "/backpack resourcepack reload | permission: backpackplus.admin.resourcepack.reload");
            msg = msg.appendNewline().append(Text.toComponent(backpackResourcepackReload));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.reload")) {
            String backpackReload = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-reload",
                    "<dark_gray>/<white>backpack <aqua>reload <dark_gray>- <blue>Reloads configs", "/backpack reload | permission: backpackplus.admin.reload");
            msg = msg.appendNewline().append(Text.toComponent(backpackReload));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.give.backpacks")) {
            String backpackGive = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-give",
                    "<dark_gray>/<white>backpack <aqua>give <gray><<aqua>tier<gray>> <gray>[<<white>player<gray>>] " +
                            "<dark_gray>- <blue>Adds a backpack to you or the specified player",
                    "/backpack give | permission: backpackplus.admin.give.backpacks");
            msg = msg.appendNewline().append(Text.toComponent(backpackGive));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.settings")) {
            String backpackSettings = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-settings",
                    "<dark_gray>/<white>backpack <aqua>settings <gray><<aqua>tier<gray>> <dark_gray>- <blue>Opens backpack settings",
                    "/backpack settings | permission: backpackplus.admin.settings");
            msg = msg.appendNewline().append(Text.toComponent(backpackSettings));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.block")) {
            String backpackBlock = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-block",
                    "<dark_gray>/<white>backpack <aqua>block <gray><<white>hand <gray>| <white>name<gray>> " +
                            "<gray>[<<white>material name<gray>>] <dark_gray>- <blue>Adds item to list of blocked items",
                    "/backpack block | permission: backpackplus.admin.block");
            msg = msg.appendNewline().append(Text.toComponent(backpackBlock));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.view.recipes")) {
            String backpackBlock = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-recipes",
                    "<dark_gray>/<white>backpack <aqua>recipes <dark_gray>- <blue>Shows backpack recipes",
                    "/backpack recipes | permission: backpackplus.view.recipes");
            msg = msg.appendNewline().append(Text.toComponent(backpackBlock));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.backpack.delete")) {
            String backpackDelete = LanguageManager.getInstance().getAndSaveIfNotExistsString("backpack-delete",
                    "<dark_gray>/<white>backpack <aqua>delete <gray><<aqua>backpack uuid<gray>> <dark_gray>- <blue>Delete backpack from database",
                    "/backpack delete <backpack uuid> | permission: backpackplus.admin.backpack.delete");
            msg = msg.appendNewline().append(Text.toComponent(backpackDelete));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.remove.owner")) {
            String backpackDelete = LanguageManager.getInstance().getAndSaveIfNotExistsString("backpack-remove-owner",
                    "<dark_gray>/<white>backpack <aqua>remove <aqua>owner <dark_gray>- <blue>Prepares the backpack for ownership transfer",
                    "/backpack remove owner | permission: backpackplus.remove.owner");
            msg = msg.appendNewline().append(Text.toComponent(backpackDelete));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.force.transfer.owner")) {
            String forceTransfer = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-force-transfer-owner",
                    "<dark_gray>/<white>backpack <aqua>force transfer owner <gray><<aqua>backpack uuid<gray>> <<aqua>player<gray>> <dark_gray>- <blue>Forcefully transfers backpack ownership",
                    "/backpack force transfer owner <backpack uuid> <player> | permission: backpackplus.admin.force.transfer.owner");
            msg = msg.appendNewline().append(Text.toComponent(forceTransfer));
            linesAdded++;
        }

        if (sender.hasPermission("backpackplus.admin.backpack.info")) {
            String backpackInfo = LanguageManager.getInstance().getAndSaveIfNotExistsString("command-usage.backpack-info",
                    "<dark_gray>/<white>backpack <aqua>info <dark_gray>- <blue>Displays basic info about the held backpack",
                    "/backpack info | permission: backpackplus.admin.backpack.info");
            msg = msg.appendNewline().append(Text.toComponent(backpackInfo));
            linesAdded++;
        }

        // The footer is appended before the count check. If no line was added, the assembled
        // message is dropped and only the no-permission reply is sent. For example, a player
        // without any of these permissions who types an unknown subcommand sees just
        // command-no-permissions.
        msg = msg.appendNewline().append(footer);

        if (linesAdded == 0) {
            sendNoPerms(sender);
            return;
        }

        // Otherwise the header, the permitted lines and the footer go out as one component.
        sender.sendMessage(msg);
    }
}
