package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** The /backpack subcommands, each with its permission and its answers to bad input. */
class AdminCommandTest extends ServerTest {
    private static final String NO_PERMISSION = "You do not have permission to do that.";
    private static final String ONLY_PLAYER = "Only a player can use this command.";

    /** Steve uses a new tier 1 backpack, closes it, and the backpack's uuid is read back with info. */
    private String createdBackpack() {
        // Steve is not op here, so he gets only the info permission. The wait lines give the open
        // and the save time to finish before info reads the backpack.
        run("perm Steve backpackplus.admin.backpack.info", "/backpack give 1 Steve", "Steve use", "wait 5", "Steve close", "wait 5");
        // A uuid is 36 characters: 32 hex digits and 4 dashes.
        Matcher m = Pattern.compile("UUID: ([0-9a-f-]{36})").matcher(run("Steve /backpack info"));
        assertTrue(m.find());
        return m.group(1);
    }

    private List<String> complete(CommandSender sender, String... args) {
        // The completer is registered on the command named "backpackplus", but it is passed the
        // label "backpack" that players type.
        PluginCommand command = ((JavaPlugin) server.getPluginManager().getPlugin("BackpackPlus")).getCommand("backpackplus");
        // The tab completer is called directly, so its list can be compared without a client
        // sending a completion request.
        return command.getTabCompleter().onTabComplete(sender, command, "backpack", args);
    }

    @Test
    void usageAndTabCompletionFollowPermissions() throws Exception {
        start();
        run("join Steve", "op Steve", "join Bob");

        String op = run("Steve /backpack");
        // An op's usage lists the admin lines as well as the player ones.
        assertTrue(op.contains("/backpack give <tier>") && op.contains("/backpack force transfer owner"), op);
        String plain = run("Bob /backpack");
        // A plain player is shown remove owner but not give, so the usage is filtered by
        // permission rather than fixed.
        assertTrue(plain.contains("/backpack remove owner") && !plain.contains("/backpack give"), plain);

        assertEquals(List.of("give"), complete(server.player("Steve"), "gi"));
        assertEquals(List.of(), complete(server.player("Bob"), "gi"));
        // Bob gets recipes, remove and resourcepack but not reload, which needs a permission he
        // lacks. The list is sorted first because the assertion should not depend on the
        // completer's order.
        assertEquals(List.of("recipes", "remove", "resourcepack"), complete(server.player("Bob"), "re").stream().sorted().toList());
        assertTrue(complete(server.player("Steve"), "give", "").contains("1"));
        // The console may complete player names. "b" matches Bob but not Steve, so the prefix
        // match ignores case.
        assertEquals(List.of("Bob"), complete(server.getConsoleSender(), "give", "1", "b"));
        // A lower-case prefix still completes to the upper-case material name. Bob, without the
        // block permission, gets nothing.
        assertEquals(List.of("EMERALD_BLOCK"), complete(server.player("Steve"), "block", "name", "emerald_"));
        assertEquals(List.of(), complete(server.player("Bob"), "block", "name", "emerald_"));
    }

    @Test
    void giveHandsATierToTheSenderOrANamedPlayer() throws Exception {
        start();
        run("join Steve", "op Steve", "join Alex");

        // The first give has no player name and goes to its sender, Steve. The second runs from
        // the console and names Alex.
        run("Steve /backpack give 1", "/backpack give 2 Alex");
        assertTrue(run("Steve inv").contains("\"Small Backpack\""));
        assertTrue(run("Alex inv").contains("\"Medium Backpack\""));

        assertTrue(run("Alex /backpack give 1").contains(NO_PERMISSION));
        assertTrue(run("Alex /backpack give 1 Steve").contains(NO_PERMISSION));
        assertTrue(run("/backpack give 1").contains(ONLY_PLAYER));
        assertTrue(run("Steve /backpack give x").contains("x is not a valid tier."));
        assertTrue(run("Steve /backpack give 9").contains("There is no backpack of tier 9."));
        assertTrue(run("/backpack give 1 Nobody").contains("Player Nobody is offline or unknown."));
        // None of the refused gives put a small backpack in Alex's inventory; Alex still has only
        // the medium one from the give above.
        assertFalse(run("Alex inv").contains("Small Backpack"));

        // A full inventory gets the backpack at the player's feet.
        run("Alex give DIRT 2304");
        // 2304 is 36 stacks of 64, one for each of the 36 storage slots, so the backpack has
        // nowhere to go and lands on the ground as a brown dye item.
        assertTrue(run("/backpack give 1 Alex").contains("world: dropped BROWN_DYE x1 \"Small Backpack\""));
    }

    @Test
    void infoShowsTheHeldBackpack() throws Exception {
        start();
        run("join Steve", "op Steve", "join Alex");
        String uuid = createdBackpack();

        String info = run("Steve /backpack info");
        assertTrue(info.contains("Owner: Steve (") && info.contains("Tier: 1") && info.contains("Database: SQLITE")
                && info.contains("UUID: " + uuid), info);
        // A successful info answer does not add the usage text.
        assertFalse(info.contains("Steve: /backpack"), info);

        // Slot 5 holds no backpack, so info refuses before it looks anything up.
        assertTrue(run("Steve hold 5", "Steve /backpack info").contains("Hold a backpack in your main hand."));
        // The new backpack in slot 1 has never been opened, so it has no stored record to show
        // yet.
        assertTrue(run("Steve /backpack give 1", "Steve hold 1", "Steve /backpack info").contains("This backpack has not been used yet."));
        assertTrue(run("/backpack info").contains(ONLY_PLAYER));
        assertTrue(run("Alex /backpack info").contains(NO_PERMISSION));
    }

    /** A copy given from the backpacks screen carries no owner until it is used. */
    @Test
    void infoOnACopyShowsTheOwnerAsNotKnown() throws Exception {
        start();
        run("join Steve", "op Steve");
        String uuid = createdBackpack();

        // Shift-right-clicking slot 0 of Steve's backpacks screen gives him a copy of that
        // backpack, which is then held from slot 1.
        run("Steve /backpack backpacks Steve", "wait 5", "Steve click 0 shift_right", "Steve close", "wait 5", "Steve hold 1");
        String info = run("Steve /backpack info");
        // The copy has the same uuid as the original but shows N/A for both the owner name and the
        // owner id.
        assertTrue(info.contains("Owner: N/A (N/A)") && info.contains("UUID: " + uuid), info);
    }

    @Test
    void deleteRemovesTheBackpackFromStorage() throws Exception {
        // With no cooldown, Steve can reopen the backpack in the last step right after
        // createdBackpack closed it.
        start(Map.of("backpack-cooldown", "0"));
        run("join Steve", "join Alex");
        String uuid = createdBackpack();

        assertTrue(run("Alex /backpack delete " + uuid).contains(NO_PERMISSION));
        assertTrue(run("/backpack delete nope").contains("That is not a valid UUID."));
        assertTrue(run("/backpack delete " + uuid).contains("Backpack " + uuid + " has been deleted."));
        // A second delete of the same uuid finds no row and says so instead of claiming success.
        assertTrue(run("/backpack delete " + uuid).contains("No backpack was deleted."));

        String use = run("Steve use", "wait 5");
        // The item in Steve's hand still carries the uuid, but its storage is gone, so opening it
        // fails.
        assertTrue(use.contains("The backpack could not be loaded."), use);
    }

    @Test
    void removeOwnerMarksTheHeldBackpackForTransfer() throws Exception {
        start();
        run("join Steve", "join Alex");
        createdBackpack();

        assertTrue(run("Steve /backpack remove owner").contains("The backpack is marked for an owner transfer."));
        String inv = run("Steve inv");
        // The item stays a Small Backpack, but its lore no longer has the "Owner Steve" line.
        assertTrue(inv.contains("\"Small Backpack\"") && !inv.contains("Owner Steve"), inv);

        // Alex holds nothing at this point, so the hand check comes before the owner check.
        assertTrue(run("Alex /backpack remove owner").contains("Hold a backpack in your main hand."));
        run("Steve drop", "Alex pickup");
        // Once Alex holds Steve's backpack, the owner check refuses him.
        assertTrue(run("Alex /backpack remove owner").contains("You are not the owner of this backpack."));
    }

    @Test
    void forceTransferMovesTheBackpackToAPlayerInStorage() throws Exception {
        start();
        run("join Steve", "join Alex", "op Alex", "join Bob");
        String uuid = createdBackpack();

        assertTrue(run("Bob /backpack force transfer owner " + uuid + " Bob").contains(NO_PERMISSION));
        assertTrue(run("/backpack force transfer owner nope Alex").contains("That is not a valid UUID."));
        assertTrue(run("/backpack force transfer owner " + uuid + " Nobody").contains("Player Nobody is offline or unknown."));
        // A well-formed uuid that no stored backpack has is refused with a change failure, not
        // with the not-valid-UUID answer.
        assertTrue(run("/backpack force transfer owner 00000000-0000-0000-0000-000000000001 Alex").contains("could not be changed"));
        assertTrue(run("/backpack force transfer owner " + uuid + " Alex").contains("Backpack " + uuid + " now belongs to Alex."));

        String list = run("Alex /backpack backpacks Alex", "wait 5", "Alex inv");
        // Alex's own backpacks screen now lists the moved backpack by its uuid.
        assertTrue(list.contains("UUID: " + uuid), list);
    }

    @Test
    void blockWritesToConfigAndStoringIsRefused() throws Exception {
        start();
        run("join Steve", "op Steve", "join Alex");

        // Slot 8 is empty, so block hand has nothing to block.
        assertTrue(run("Steve hold 8", "Steve /backpack block hand").contains("You are not holding anything."));
        run("Steve give DIAMOND 2", "Steve hold 0", "Steve anvil Shiny");
        // The renamed diamond stack is blocked as that exact item. The config check below shows
        // that DIAMOND is not added to the blocked materials.
        assertTrue(run("Steve /backpack block hand").contains("This diamond can no longer be put into backpacks."));
        assertTrue(run("Steve /backpack block hand").contains("This diamond is already blocked."));
        run("Steve give FIREWORK_ROCKET", "Steve hold 1");
        // A plain firework has no custom name, so its material is blocked instead and the answer
        // names the material.
        assertTrue(run("Steve /backpack block hand").contains("firework_rocket can no longer be put into backpacks."));
        assertTrue(run("/backpack block name emerald").contains("emerald can no longer be put into backpacks."));
        // The material name is matched without regard to case, so EMERALD is the emerald already
        // blocked above.
        assertTrue(run("/backpack block name EMERALD").contains("emerald is already blocked."));
        assertTrue(run("/backpack block name NOTAMAT").contains("NOTAMAT is not a valid material."));
        assertTrue(run("/backpack block hand").contains(ONLY_PLAYER));
        assertTrue(run("Alex /backpack block name STONE").contains(NO_PERMISSION));

        String config = Files.readString(DATA.resolve("config.yml"));
        // Matches lazily across lines, from blocked-materials: up to a blocked-items: line
        // followed by a list entry, so group 1 is the materials list alone. The entry after
        // blocked-items is the Shiny diamond.
        Matcher materials = Pattern.compile("(?s)blocked-materials:(.*?)\\nblocked-items:\\n- \\S").matcher(config);
        assertTrue(materials.find() && materials.group(1).contains("- EMERALD") && materials.group(1).contains("- FIREWORK_ROCKET")
                && !materials.group(1).contains("DIAMOND") && !materials.group(1).contains("STONE"), config);

        // Steve's hotbar now holds the Shiny diamonds in 0, the firework in 1, the emerald in 2, a
        // plain diamond in 3 and the new backpack in 4, which he opens.
        run("Steve give EMERALD", "Steve give DIAMOND", "Steve /backpack give 1", "Steve hold 4", "Steve use", "wait 5");
        // Under the one-row backpack, hotbar slot k is raw slot 36 + k, so these clicks try the
        // Shiny diamonds, the emerald and the plain diamond.
        run("Steve click 36 shift_left", "Steve click 38 shift_left", "Steve click 39 shift_left");
        String inv = run("Steve inv");
        // The Shiny stack and the emerald stay in the hotbar. The plain diamond, whose material is
        // not blocked, moves into backpack slot 0, shown indented under the view.
        assertTrue(inv.contains("0: DIAMOND x2 \"Shiny\"") && inv.contains("2: EMERALD x1") && !inv.contains("3: DIAMOND")
                && inv.contains("  0: DIAMOND x1"), inv);
    }

    @Test
    void blockAfterReloadIsSavedToConfig() throws Exception {
        start();
        // Reload runs before the block command, so the check below shows that the block is still
        // written to the file after a reload.
        run("join Steve", "op Steve", "/backpack reload", "Steve /backpack block name gold_ingot");
        assertTrue(Files.readString(DATA.resolve("config.yml")).contains("blocked-materials:\n- GOLD_INGOT"));
    }

    /** The console's pool figures on MySQL (the machine's MariaDB); on another database it is told so. */
    @Test
    void mysqlPoolStatsOnTheConsole() throws Exception {
        start();
        // The default database is not MySQL, so the console gets this answer instead of pool
        // figures.
        assertTrue(run("/backpack mysql pool stats").contains("The database is not MySQL."));
        stop();

        // The database is dropped and created anew so that each run starts with no tables from
        // earlier runs.
        mariadb("DROP DATABASE IF EXISTS bpp_test_pool_stats", "CREATE DATABASE bpp_test_pool_stats");
        // These keys override the config to point the plug-in at the local MariaDB without SSL.
        start(Map.of("type", "MYSQL", "host", "127.0.0.1", "database", "bpp_test_pool_stats", "use-ssl", "false"));
        run("join Steve", "op Steve");
        String stats = run("/backpack mysql pool stats");
        // Total must start with a digit from 1 to 9, so the pool has at least one connection once
        // the plug-in is running.
        assertTrue(Pattern.compile("Active: \\d+, Idle: \\d+, Total: [1-9]").matcher(stats).find(), stats);
        // From a player the subcommand gives no figures; the reply is a /backpack line, as the
        // usage answer has.
        assertTrue(run("Steve /backpack mysql pool stats").contains("Steve: /backpack"));
        stop();
        mariadb("DROP DATABASE bpp_test_pool_stats");
    }

    private static void mariadb(String... statements) throws SQLException {
        // The URL names no database, so statements that create or drop databases can run before
        // the plug-in's own database exists.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?sslMode=DISABLED", "root", "");
             Statement s = c.createStatement()) {
            for (String sql : statements) s.execute(sql);
        }
    }

    @Test
    void reloadReadsTheConfigAndTexts() throws Exception {
        start();
        run("join Steve", "op Steve", "join Alex");
        assertTrue(run("Alex /backpack reload").contains(NO_PERMISSION));

        Path config = DATA.resolve("config.yml");
        // The tier's display name is changed on disk while the server runs. Only a reload can
        // bring it into the plug-in.
        Files.writeString(config, Files.readString(config).replace("<gold>Small Backpack", "<gold>Tiny Pack"));
        Path texts = DATA.resolve("localization").resolve("eng.yml");
        // The reload message is changed too, so the reload's own answer shows that the texts were
        // read again.
        Files.writeString(texts, Files.readString(texts).replace("BackpackPlus has been reloaded.", "Reloaded anew."));

        String reload = run("/backpack reload");
        // The reload answer contains no usage lines.
        assertTrue(reload.contains("Reloaded anew.") && !reload.contains("\n/backpack"), reload);
        assertTrue(run("Steve /backpack give 1", "Steve inv").contains("\"Tiny Pack\""));
        // The recipes view, opened after a short wait, also shows the new tier name.
        assertTrue(run("wait 2", "Steve /backpack recipes", "Steve inv").contains("\"Recipe 1/4: Tiny Pack\""));
        assertTrue(run("Steve close", "Steve /backpack crafting", "Steve inv").contains("\"Tiny Pack\" lore: Can be crafted"));
    }
}
