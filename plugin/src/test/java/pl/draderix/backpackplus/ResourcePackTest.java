/*
 * Checks when the resource pack is sent and how the plug-in sets up its pack folder. The server
 * prints a line for each player a pack goes to, so the tests can count who got it. The first test
 * edits config.yml on disk between commands, so /backpack resourcepack reload must reread the file
 * and resend the pack to everyone online. A later join must get the new settings too. The second
 * test turns sending on join off and sets a hash the request rejects, and it checks that an
 * existing readme with a newer version is left alone.
 */
package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The resource pack sent on join, on request and to everyone on reload; the pack folder. */
class ResourcePackTest extends ServerTest {
    /**
     * The tail of the line printed after a player's name when a pack is sent. Its URL and hash
     * match the default config.yml, which the first test later rewrites.
     */
    private static final String SENT = " ~ resource pack https://downloads.example/resourcepack.zip sha1 2d56276eb36465a60070dd5a670fc3fbdf1a9d0a";

    @Test
    void sentOnJoinOnRequestAndToEveryoneOnReload() throws Exception {
        start();
        assertTrue(startLog.contains("[Pack] Resource pack not found in resources!"), startLog);
        // The pack folder and its readme are written at start, since no pack is bundled in the
        // resources.
        assertTrue(Files.readString(DATA.resolve("pack/readme.md")).contains("Version: 1"));

        String join = run("join Steve");
        assertTrue(join.contains("Steve" + SENT + " (required) prompt: [To play you must accept the server resourcepack]"), join);
        run("join Alex", "op Steve");

        String asked = run("Steve /backpack resourcepack");
        assertTrue(asked.contains("Steve" + SENT) && !asked.contains("Alex ~"), asked);
        assertTrue(asked.contains("Steve: The resource pack has been sent."), asked);

        // The URL, the first nine characters of the hash and the prompt text all change, and the
        // hash keeps its length. Each part can then be seen in the resent line.
        Files.writeString(DATA.resolve("config.yml"), Files.readString(DATA.resolve("config.yml"))
                .replace("downloads.example/resourcepack", "packs.example/new").replace("2d56276eb", "00000000a").replace("To play", "Now"));
        String sentNew = " ~ resource pack https://packs.example/new.zip sha1 00000000a36465a60070dd5a670fc3fbdf1a9d0a (required) prompt: [Now";
        String reload = run("/backpack resourcepack reload");
        // Both players online get the new pack from one console command.
        assertTrue(reload.contains("Steve" + sentNew) && reload.contains("Alex" + sentNew) && !reload.contains("\n/backpack"), reload);
        assertTrue(reload.contains("The resource pack has been reloaded and sent to all players."), reload);
        assertTrue(run("join Bob").contains("Bob" + sentNew));
    }

    /** use-resource-pack off sends nothing on join; a bad hash fails the request; a newer readme stays. */
    @Test
    void offOnJoinBadHashFailsAndNewerReadmeStays() throws Exception {
        // The readme exists before start with version 2, so the start compares it and logs that no
        // update is needed instead of replacing it.
        Files.createDirectories(DATA.resolve("pack"));
        Files.writeString(DATA.resolve("pack/readme.md"), "Version: 2\nmine\n");
        start(Map.of("use-resource-pack", "false", "resource-pack-hash", "\"abc\""));
        assertTrue(startLog.contains("[Pack] No update needed"), startLog);
        assertEquals("Version: 2\nmine\n", Files.readString(DATA.resolve("pack/readme.md")));

        assertFalse(run("join Steve").contains("resource pack"));
        String asked = run("Steve /backpack resourcepack");
        // With the bad hash, the player is told it failed and no pack line is printed at all.
        assertTrue(asked.contains("Steve: The resource pack could not be sent.") && !asked.contains("~ resource pack"), asked);
    }
}
