/*
 * Drives /backpack players and /backpack backpacks from an op's view: permission and console
 * answers, 45 entries to a page with raw 53 to turn it, and opening a listed backpack. A plain
 * click on a backpack only inspects it, without taking the lock the owner holds, while shift +
 * right click gives a copy that does share the lock. The last test restarts the server and views a
 * player's backpacks by uuid, loading a backpack that was not in memory.
 */
package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** /backpack players and /backpack backpacks, their pages and buttons, and the inspect path. */
class PlayersBackpacksScreenTest extends ServerTest {

    /**
     * One PLAYER_HEAD line in the dump stands for one owner.
     */
    private static long heads(String inv) {
        return inv.lines().filter(l -> l.contains("PLAYER_HEAD")).count();
    }

    @Test
    void playersScreenShowsOwnersWithCountsOnPagesAndOpensTheirBackpacks() throws Exception {
        start(Map.of("backpack-cooldown", "0"));
        run("join Alex", "op Alex", "join Bob");
        // Each of the 46 players gets one backpack from the console and uses it, so each is an
        // owner.
        for (int i = 0; i < 46; i++) run("join P" + i, "/backpack give 1 P" + i, "P" + i + " use");
        // P0 closes, gets a second backpack in hotbar 1 and uses it, so P0 counts 2.
        run("wait 5", "P0 close", "wait 2", "/backpack give 1 P0", "P0 hold 1", "P0 use", "wait 5");

        assertTrue(run("Bob /backpack players").contains("You do not have permission to do that."));
        assertTrue(run("/backpack players").contains("Only a player can use this command."));

        String first = run("Alex /backpack players", "wait 5", "Alex inv");
        // The first page holds 45 heads; the title's number is the page.
        assertEquals(45, heads(first), first);
        assertTrue(first.contains("\"Players with backpacks (1)\"") && first.contains("\"P0\" lore: Backpacks: 2"), first);

        String second = run("Alex click 53", "wait 5", "Alex inv");
        assertTrue(second.contains("\"Players with backpacks (2)\""), second);
        // 46 owners leave one head for page 2.
        assertEquals(1, heads(second), second);
        // Captures whichever owner lands on page 2, since the test does not fix their order.
        Matcher owner = Pattern.compile("0: PLAYER_HEAD x1 \"(P\\d+)\"").matcher(second);
        assertTrue(owner.find(), second);

        String list = run("Alex click 0", "wait 5", "Alex inv");
        assertTrue(list.contains("\"Backpacks of " + owner.group(1) + " (1/1)\"") && list.contains("Owner: " + owner.group(1)), list);
    }

    /** 55 backpacks: 45 on the first page, the other 10 on the second. */
    @Test
    void backpacksScreenShows45BackpacksAPage() throws Exception {
        start(Map.of("backpack-cooldown", "0"));
        run("join Herobrine", "join Alex", "op Alex");
        // Dropping the held backpack each round leaves the hotbar slot free, so every gift is a
        // new backpack: 55 in all.
        for (int i = 0; i < 55; i++) run("/backpack give 1 Herobrine", "Herobrine use", "wait 1", "Herobrine close", "wait 1", "Herobrine drop");

        String first = run("Alex /backpack backpacks Herobrine", "wait 5", "Alex inv");
        String second = run("Alex click 53", "wait 5", "Alex inv");
        assertTrue(second.contains("\"Backpacks of Herobrine (2/2)\""), second);
        assertEquals(45, first.lines().filter(l -> l.contains("Owner: Herobrine")).count(), first);
        assertEquals(10, second.lines().filter(l -> l.contains("Owner: Herobrine")).count(), second);
    }

    /** Steve holds his backpack open: Alex inspects it without taking the lock, then takes a copy of it. */
    @Test
    void backpacksScreenInspectsAHeldBackpackAndGivesACopy() throws Exception {
        start(Map.of("backpack-cooldown", "0"));
        run("join Steve", "join Alex", "op Alex", "join Bob");
        // Raw 37 is hotbar 1 in a tier 1 view, so the diamonds go to slot 0 and stay there while
        // Steve keeps it open.
        run("/backpack give 1 Steve", "Steve use", "wait 5", "Steve give DIAMOND 5", "Steve click 37", "Steve click 0");

        assertTrue(run("Bob /backpack backpacks Steve").contains("You do not have permission to do that."));
        assertTrue(run("/backpack backpacks Steve").contains("Only a player can use this command."));
        assertTrue(run("Alex /backpack backpacks Nobody").contains("Player Nobody is offline or unknown."));
        // A known player with no backpacks gets the answer instead of an empty screen.
        assertTrue(run("Alex /backpack backpacks Bob", "wait 5").contains("This player has no backpacks."));

        String list = run("Alex /backpack backpacks Steve", "wait 5", "Alex inv");
        // No message starting with /backpack is sent to Alex.
        assertFalse(list.contains("Alex: /backpack"), list);
        assertTrue(list.contains("\"Backpacks of Steve (1/1)\""), list);

        // A plain click opens the backpack Steve holds open, showing its content.
        String view = run("Alex click 0", "wait 5", "Alex inv");
        assertTrue(view.contains("\"Steve's small backpack\"") && view.contains("  0: DIAMOND x5"), view);
        run("Alex close", "wait 5");

        String copy = run("Alex /backpack backpacks Steve", "wait 5", "Alex click 0 shift_right");
        assertTrue(copy.contains("A copy of Steve's backpack is now in your inventory."), copy);
        run("Alex close", "wait 5");
        // The copy is the same backpack, so its use is refused while Steve's view is open.
        assertTrue(run("Alex use", "wait 5").contains("Someone else is using this backpack right now."));

        run("Steve close", "wait 5");
        // After Steve closes, the copy opens with the same diamonds.
        assertTrue(run("Alex use", "wait 5", "Alex inv").contains("  0: DIAMOND x5"));
    }

    /** After a restart the backpack is not loaded: viewing it by its owner's uuid loads it for inspection only. */
    @Test
    void backpacksScreenByUuidInspectsABackpackNotLoaded() throws Exception {
        start(Map.of("backpack-cooldown", "0"));
        run("join Steve", "/backpack give 1 Steve", "Steve use", "wait 5", "Steve give DIAMOND 5", "Steve click 37", "Steve click 0",
                "Steve close", "wait 5");
        stop();
        start(Map.of("backpack-cooldown", "0"));
        run("join Steve", "join Alex", "op Alex");
        // The uuid is read after the restart so the screen is opened by id, not name.
        String steve = server.player("Steve").getUniqueId().toString();

        String view = run("Alex /backpack backpacks " + steve, "wait 5", "Alex click 0", "wait 5", "Alex inv");
        assertTrue(view.contains("\"Steve's small backpack\"") && view.contains("  0: DIAMOND x5"), view);

        String use = run("Steve use", "wait 5", "Steve inv");
        // Inspecting left no lock behind, so the owner opens the backpack normally.
        assertFalse(use.contains("Someone else is using this backpack"), use);
        assertTrue(use.contains("Steve view: CHEST \"Steve's small backpack\""), use);
    }
}
