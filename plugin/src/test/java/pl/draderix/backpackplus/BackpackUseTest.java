/*
 * Plays a player's backpack use on a simulated server, with each step a scripted command passed to
 * run, and checks the text it returns, mostly the "inv" dump, plus the rows in the plug-in's
 * SQLite file. Each test first calls start, some with a map of config keys to override. Some tests
 * call stop and then start again on the same data folder, so only what was written to disk reaches
 * the second run. Clicks use raw slot numbers, so the top view's size decides which number reaches
 * a hotbar slot.
 */
package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import pl.draderix.backpackplus.events.BackpackOpenEvent;

/**
 * A player creates, opens, fills, pages, closes and loads again a backpack on SQLite.
 * Raw slots of the player's hotbar slot k are (top size + 27 + k): 36+k, 54+k and 81+k for tiers 1, 2 and 3.
 */
class BackpackUseTest extends ServerTest {
    /**
     * Config override that sets backpack-cooldown to 0, for tests that open a backpack again soon
     * after closing one.
     */
    private static final Map<String, String> NO_COOLDOWN = Map.of("backpack-cooldown", "0");

    /** Joins Steve and has him use a fresh backpack of the tier, held in hotbar slot 0. */
    private void useNewBackpack(int tier) {
        // The trailing wait gives the open, which may first load from the database, time to finish
        // before the view is read.
        run("join Steve", "op Steve", "Steve /backpack give " + tier, "Steve use", "wait 5");
    }

    /** What the player's open view shows, or "" when none is open. */
    private String view(String player) {
        // The player's own inventory is printed before the view, so cutting at the marker leaves
        // only the view's lines.
        String inv = run(player + " inv");
        int at = inv.indexOf(player + " view: ");
        return at < 0 ? "" : inv.substring(at);
    }

    /** The first column of the first row the plug-in's SQLite file gives for the query. */
    private static String query(String sql) throws Exception {
        // Each call opens its own connection to backpack.db in the data folder and closes it with
        // the result set; no row gives null.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + DATA.resolve("backpack.db"));
             ResultSet r = c.createStatement().executeQuery(sql)) {
            return r.next() ? r.getString(1) : null;
        }
    }

    @Test
    void firstUseCreatesTheRowAndOpensTheTiersTitledPage() throws Exception {
        start();
        // From a stack of two, one backpack is split off and made; the other stays unused.
        run("join Steve", "op Steve", "Steve /backpack give 1", "Steve /backpack give 1", "Steve use", "wait 5");

        String inv = run("Steve inv");
        // A tier 1 backpack opens as a 9-slot chest titled with the owner's name.
        assertTrue(inv.contains("view: CHEST \"Steve's small backpack\" (9 slots"), inv);
        assertTrue(inv.contains("0: BROWN_DYE x1 \"Small Backpack\"\n"), inv);
        // Only the used item gains the owner line in its lore.
        assertTrue(inv.contains("1: BROWN_DYE x1 \"Small Backpack\" lore: One row of storage. | Owner Steve"), inv);
        // Count and highest tier are joined into one column, so "1 1" means one row, of tier 1.
        assertEquals("1 1", query("SELECT COUNT(*) || ' ' || MAX(tier) FROM backpacks"));
    }

    @Test
    void pickUpThenPlaceAndShiftClickStoreItems() throws Exception {
        start();
        useNewBackpack(1);
        run("Steve give DIAMOND 5", "Steve give STONE 10");

        // Tier 1 puts hotbar k at raw 36+k: 37 picks up the diamonds in hotbar 1 and 4 drops them
        // in backpack slot 4; shift-clicking 38 moves the stone from hotbar 2 to the first free
        // slot, 0.
        run("Steve click 37", "Steve click 4", "Steve click 38 shift_left");

        String inv = run("Steve inv");
        String view = inv.substring(inv.indexOf("Steve view: "));
        assertTrue(view.contains("4: DIAMOND x5") && view.contains("0: STONE x10"), inv);
        // Neither item is left in the player's part of the dump, so both were moved, not copied.
        assertFalse(inv.substring(0, inv.indexOf("Steve view: ")).matches("(?s).*(DIAMOND|STONE).*"), inv);
    }

    @Test
    void pageButtonsTurnPagesAndFillerAndOverfillSlotsTakeNothing() throws Exception {
        start(NO_COOLDOWN);
        useNewBackpack(3);
        run("Steve give DIAMOND 5");
        // Tier 3 spreads its 60 slots over two pages, shown in the title as page/total.
        assertTrue(view("Steve").contains("\"Steve's large backpack 1/2\""));

        // Raw 53 is the last slot of the 54-slot top and turns to the next page.
        run("Steve click 53");
        assertTrue(view("Steve").contains("\"Steve's large backpack 2/2\""));

        // Page 2 holds slots 45-59 of 60: 15-44 are overfill, 46-53 filler, 45 the previous button.
        run("Steve click 82", "Steve click 20", "Steve click 46");
        String inv = run("Steve inv");
        // The diamonds stay on the cursor and slot 20 still shows a MAP named " ", so neither the
        // overfill slot nor the filler took them.
        assertTrue(inv.contains("Steve cursor: DIAMOND x5") && inv.contains("20: MAP x1 \" \""), inv);

        // Raw 0 on page 2 is backpack slot 45, so the diamonds land there; 45 then turns back to
        // page 1, which must not show them.
        run("Steve click 0", "Steve click 45");
        String first = view("Steve");
        assertTrue(first.contains("\"Steve's large backpack 1/2\"") && !first.contains("DIAMOND"), first);
        run("Steve click 53");
        assertTrue(view("Steve").contains("0: DIAMOND x5"));

        // keep-player-last-backpack-page: the next use opens the page last turned to.
        run("Steve close", "wait 5", "Steve use", "wait 5");
        assertTrue(view("Steve").contains("\"Steve's large backpack 2/2\""));
    }

    @Test
    void closingSavesTheContentAndShowContentListsItInTheLore() throws Exception {
        start(NO_COOLDOWN);
        useNewBackpack(2);
        // Tier 2 puts hotbar k at raw 54+k, so 55 picks up the diamonds in hotbar 1 for slot 0.
        run("Steve give DIAMOND 5", "Steve click 55", "Steve click 0", "Steve close", "wait 5");

        String inv = run("Steve inv");
        // Tier 2 adds a lore line per stored stack, here the count and the item's translation key.
        assertTrue(inv.contains("0: BROWN_DYE x1 \"Medium Backpack\" lore: Twenty slots of storage. | Owner Steve | 5x item.minecraft.diamond"), inv);
        // The content column stores each stack under its slot number.
        assertTrue(query("SELECT content FROM backpacks").contains("\"slot\":0"));

        // Tier 1 does not show its content.
        run("Steve /backpack give 1", "Steve hold 1", "Steve use", "wait 5",
                "Steve give STONE 3", "Steve click 38", "Steve click 0", "Steve close", "wait 5");
        inv = run("Steve inv");
        // The line ends right after the owner, so tier 1 lists no content.
        assertTrue(inv.contains("1: BROWN_DYE x1 \"Small Backpack\" lore: One row of storage. | Owner Steve\n"), inv);
        // Both rows now hold a stack in slot 0.
        assertEquals("2", query("SELECT COUNT(*) FROM backpacks WHERE content LIKE '%\"slot\":0%'"));
    }

    @Test
    void quitAndJoinOpensTheSameContent() throws Exception {
        start(NO_COOLDOWN);
        useNewBackpack(2);
        // The player quits with the backpack still open and the diamonds in slot 3.
        run("Steve give DIAMOND 5", "Steve click 55", "Steve click 3", "quit Steve", "wait 5");

        run("join Steve", "Steve use", "wait 5");
        String view = view("Steve");
        assertTrue(view.contains("\"Steve's medium backpack\"") && view.contains("3: DIAMOND x5"), view);
    }

    @Test
    void aFreshStartOnTheSameFolderOpensTheSameContentOnEveryPage() throws Exception {
        // In the tier 3 view, 82 is hotbar 1 (diamonds to slot 7 on page 1); on page 2,
        // shift-clicking 83 (hotbar 2) puts the dirt in raw 0, slot 45.
        start();
        useNewBackpack(3);
        run("Steve give DIAMOND 5", "Steve give DIRT 3", "Steve click 82", "Steve click 7",
                "Steve click 53", "Steve click 83 shift_left", "Steve click 45", "Steve close", "wait 5");
        stop();
        // SQLite keeps the date in the pattern the load parses back.
        assertTrue(query("SELECT last_updated FROM backpacks").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        start();
        String loading = run("join Steve", "Steve use", "wait 5");
        // After a fresh start the backpack is not in memory, so using it first shows the loading
        // message.
        assertTrue(loading.contains("Steve: Loading the backpack..."), loading);
        String first = view("Steve");
        assertTrue(first.contains("\"Steve's large backpack 1/2\"") && first.contains("7: DIAMOND x5"), first);
        run("Steve click 53");
        assertTrue(view("Steve").contains("0: DIRT x3"));
    }

    @Test
    void aTierMadeSmallerStillLoadsTheItemsThatFit() throws Exception {
        start();
        useNewBackpack(2);
        // The diamonds go to slot 3 and the stone, from raw 56 = hotbar 2, to slot 15.
        run("Steve give DIAMOND 5", "Steve give STONE 3", "Steve click 55", "Steve click 3",
                "Steve click 56", "Steve click 15", "Steve close", "wait 5");
        stop();
        // Every "size: 20" in the default config becomes "size: 9", so slot 15 is now past the end
        // and slot 3 still fits.
        Files.writeString(DATA.resolve("config.yml"), defaultConfig().replace("size: 20", "size: 9"));

        start();
        String loading = run("join Steve", "Steve use", "wait 5");
        assertFalse(loading.contains("Exception"), loading);
        String view = view("Steve");
        // The view has the new size and the fitting stack; nothing is asserted about slot 15.
        assertTrue(view.contains("\"Steve's medium backpack\" (9 slots") && view.contains("3: DIAMOND x5"), view);
    }

    @Test
    void anItemThatCannotBeReadIsKeptWhenTheBackpackIsSaved() throws Exception {
        start();
        useNewBackpack(2);
        run("Steve give DIAMOND 5", "Steve click 55", "Steve click 3", "Steve close", "wait 5");
        stop();
        // The stored diamond's data no longer reads, as after a game version change.
        String unreadable = "{\"slot\":3,\"content\":\"AAAA\"}";
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + DATA.resolve("backpack.db"));
             PreparedStatement update = c.prepareStatement("UPDATE backpacks SET content = ?")) {
            // The regex swaps the whole slot 3 entry, from its opening brace to the first closing
            // one, for the unreadable entry.
            update.setString(1, query("SELECT content FROM backpacks").replaceAll("\\{\"slot\":3,[^}]*}", unreadable));
            update.executeUpdate();
        }

        start();
        // Opening and closing saves the backpack again after it loaded the unreadable entry.
        run("join Steve", "Steve use", "wait 5", "Steve close", "wait 5");
        // The entry is written back unchanged.
        assertTrue(query("SELECT content FROM backpacks").contains(unreadable));
    }

    @Test
    void aSecondPlayerGetsTheInUseAnswerUntilTheFirstCloses() throws Exception {
        start(NO_COOLDOWN);
        useNewBackpack(2);
        // An admin's copy of Steve's backpack from the screen of his backpacks (shift + right click).
        run("join Alex", "op Alex", "Alex /backpack backpacks Steve", "wait 5", "Alex click 0 shift_right", "Alex close");

        // The copy is the same backpack, which Steve still has open.
        String answer = run("Alex use", "wait 5");
        assertTrue(answer.contains("Alex: Someone else is using this backpack right now."), answer);
        // The refused use leaves Alex with no view open.
        assertEquals("", view("Alex"));

        // Once Steve has closed it, the same copy opens.
        run("Steve close", "wait 5", "Alex use", "wait 5");
        assertTrue(view("Alex").contains("\"Steve's medium backpack\""));
    }

    @Test
    void theOpenEventCarriesTheUsedItemOnEveryOpenAndAfterARestart() throws Exception {
        // Every BackpackOpenEvent's stack is collected here, across both server runs.
        List<ItemStack> opened = new ArrayList<>();
        Listener recorder = new Listener() {
            @EventHandler
            public void onOpen(BackpackOpenEvent event) { opened.add(event.getBackpackStack()); }
        };
        start(NO_COOLDOWN);
        // Registered again after the restart, against the instance getInstance gives then.
        Bukkit.getPluginManager().registerEvents(recorder, BackpackPlus.getInstance());
        useNewBackpack(1);
        // Two opens before the restart and one after make three events.
        run("Steve close", "wait 5", "Steve use", "wait 5", "Steve close", "wait 5");
        stop();
        start(NO_COOLDOWN);
        Bukkit.getPluginManager().registerEvents(recorder, BackpackPlus.getInstance());
        run("join Steve", "Steve use", "wait 5");

        assertEquals(3, opened.size());
        // A null stack maps to null, so a missing item fails the assert instead of throwing.
        for (ItemStack item : opened) assertEquals(Material.BROWN_DYE, item == null ? null : item.getType());
    }
}
