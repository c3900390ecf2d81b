/*
 * Covers the update check at start, which fails here because there is no network, and
 * Version.isNewer. A failed request must only log a warning and leave commands working. The
 * comparison checks the three numbers first, then the channel, then the build number of DEV
 * versions.
 */
package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.draderix.backpackplus.updatechecker.UpdateChecker.VersionChannel.BETA;
import static pl.draderix.backpackplus.updatechecker.UpdateChecker.VersionChannel.DEV;
import static pl.draderix.backpackplus.updatechecker.UpdateChecker.VersionChannel.RELEASE;

import org.junit.jupiter.api.Test;

import pl.draderix.backpackplus.updatechecker.UpdateChecker.Version;

/** The update check, which has no network here, and the comparison that picks its console banner. */
class UpdateCheckTest extends ServerTest {

    @Test
    void failedRequestIsLoggedAndThePluginGoesOn() throws Exception {
        start();
        // The check finishes after start, so the start log and what 20 waited ticks print are
        // searched together.
        String log = startLog + run("wait 20");
        assertTrue(log.contains("[WARNING] [BackpackPlus] Could not find the latest version: "), log);

        run("join Steve", "op Steve");
        // The plug-in still answers commands after the failed check.
        assertTrue(run("Steve /backpack give 1").contains("You got a backpack of tier 1."));
    }

    /** Newer than the running version gives the update banner; otherwise a DEV build or up to date. */
    @Test
    void isNewerComparesNumbersThenChannelThenBuild() {
        Version current = new Version("1.2.3", RELEASE);
        // The numbers compare as integers, so 10 beats 3 even though "10" sorts before "3" as
        // text.
        assertTrue(new Version("1.2.10", RELEASE).isNewer(current));
        assertTrue(new Version("2.0.0", RELEASE).isNewer(new Version("1.9.9", RELEASE)));
        assertFalse(new Version("1.2.3", RELEASE).isNewer(current));
        assertFalse(new Version("1.1.9", RELEASE).isNewer(current));
        // A BETA of the same numbers is not newer than the RELEASE.
        assertFalse(new Version("1.2.3", BETA).isNewer(current));
        // A RELEASE beats a DEV build of the same numbers, and two DEV builds compare by their
        // build number, 8 over 7.
        assertTrue(current.isNewer(new Version("1.2.3", DEV, 7)));
        assertTrue(new Version("1.2.3", DEV, 8).isNewer(new Version("1.2.3", DEV, 7)));
        // A version with only two numbers is rejected.
        assertThrows(IllegalArgumentException.class, () -> new Version("1.2", RELEASE));
    }
}
