/*
 * Shows a config with one-unit idle times and clear frequency, and with cache logs on, drops a
 * backpack and the backpacks screen only after they are closed. The test reads the "[Cache]" log
 * lines from run's output, then uses the backpack again to show that dropping it lost nothing.
 */
package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The cache clearing task drops idle backpacks and backpacks screens and keeps the open ones. */
class CacheClearTest extends ServerTest {

    @Test
    void idleBackpacksAndScreensAreDroppedOpenOnesStay() throws Exception {
        // debug and cache-logs turn on the "[Cache]" lines the assertions look for.
        start(Map.of("backpacks-idle-cache-clear", "1", "player-backpacks-gui-idle-cache-clear", "1",
                "cache-clear-frequency", "1", "debug", "true", "cache-logs", "true"));
        run("join Steve", "op Steve", "Steve /backpack give 1", "Steve use", "wait 5",
                "Steve give DIRT 5", "Steve click 37 shift_left");

        // While the view is open the backpack stays cached even after waiting.
        assertFalse(run("wait 50").contains("removed from cache"));
        String closed = run("Steve close", "wait 50");
        assertTrue(closed.contains("[Cache] Backpack ") && closed.contains(" removed from cache"), closed);

        assertFalse(run("Steve /backpack backpacks Steve", "wait 50").contains("removed from cache"));
        String screen = run("Steve close", "wait 50");
        assertTrue(screen.contains("[Cache] Backpacks GUI of player "), screen);

        // The dropped backpack loads again with the dirt stored before.
        String again = run("Steve use", "wait 10", "Steve inv");
        assertTrue(again.contains("Steve: Loading the backpack...") && again.contains("0: DIRT x5"), again);
    }
}
