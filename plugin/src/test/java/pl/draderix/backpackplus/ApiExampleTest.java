/*
 * Starts a server that loads BackpackPlus together with the compiled example.BackpackOwnerPlugin,
 * and runs /backpackowner as Steve. The first test checks an opened backpack, a non-backpack item
 * and, after stop() and a second start, the same backpack read back from storage by its uuid. The
 * second test checks that a backpack never opened answers as no backpack, both through the command
 * and through getBackpackAsync.
 */
package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import me.draderix.api.backpackplus.BackpackPlusAPI;
import standin.StandInServer;

/**
 * Another plug-in (example.BackpackOwnerPlugin, the README's example) loaded beside BackpackPlus
 * asks the API about the held backpack, loaded in memory or, after a restart, from storage.
 */
class ApiExampleTest extends ServerTest {
    /**
     * The example's compiled classes are found from the working directory, in test-classes/example
     * one level up.
     */
    private static final Path EXAMPLE = Path.of("..", "test-classes", "example").toAbsolutePath().normalize();

    /**
     * Unlike start(), this passes both plug-in locations and captures the start log into startLog.
     */
    private void startWithExample() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        server = StandInServer.start(Path.of(""), List.of(PLUGIN, EXAMPLE), new PrintStream(log, true, StandardCharsets.UTF_8));
        startLog = log.toString(StandardCharsets.UTF_8);
    }

    @Test
    void exampleCallerGetsTheHeldBackpack() throws Exception {
        startWithExample();
        // The log shows that the example plug-in was enabled beside BackpackPlus.
        assertTrue(startLog.contains("Enabling BackpackOwner"), startLog);
        run("join Steve", "op Steve", "Steve /backpack give 1", "Steve use", "wait 5", "Steve close");

        String loaded = run("Steve /backpackowner");
        assertTrue(loaded.matches("(?s).*Steve: Backpack [0-9a-f-]{36}: tier 1, owner Steve\\n.*"), loaded);
        // "Backpack " is 9 characters long, so the substring is the 36-character uuid up to ":
        // tier".
        String uuid = loaded.substring(loaded.indexOf("Backpack ") + 9, loaded.indexOf(": tier"));

        run("Steve give DIRT", "Steve hold 1");
        assertTrue(run("Steve /backpackowner").contains("Steve: Not a backpack."));

        stop();
        startWithExample();
        // After the restart the backpack is no longer in memory, so the answer comes from storage.
        // The wait gives it time to arrive before the output is read.
        String stored = run("join Steve", "Steve hold 0", "Steve /backpackowner", "wait 10");
        assertTrue(stored.contains("Steve: Backpack " + uuid + ": tier 1, owner Steve"), stored);
    }

    @Test
    void anUnusedBackpackIsNotABackpackToTheApi() throws Exception {
        startWithExample();
        String answer = run("join Steve", "op Steve", "Steve /backpack give 1", "Steve /backpackowner");
        assertTrue(answer.contains("Steve: Not a backpack.") && !answer.contains("internal error"), answer);
        // The API is asked directly as well. join() waits for the future, and null means the
        // unused backpack is not a backpack.
        assertNull(new BackpackPlusAPI(BackpackPlus.getInstance())
                .getBackpackAsync(Bukkit.getPlayerExact("Steve").getInventory().getItemInMainHand()).join());
    }
}
