/*
 * Starts the plug-in on its default config, then checks the usage text, a tier 1 give and a clean
 * shutdown through console output. A second test checks that a language file holding broken YAML
 * keeps its bytes after the plug-in has used its messages.
 */
package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The plug-in starts on the stand-in server with SQLite, answers /backpack, gives a tier, stops. */
class StartTest extends ServerTest {

    @Test
    void startsGivesAndStops() throws Exception {
        assertTrue(start().contains("Plugin initialized successfully."), startLog);
        run("join Steve", "op Steve");

        String usage = run("Steve /backpack");
        assertTrue(usage.contains("/backpack give <tier>"), usage);

        run("Steve /backpack give 1");
        String inv = run("Steve inv");
        assertTrue(inv.contains("BROWN_DYE x1 \"Small Backpack\""), inv);

        assertTrue(stop().contains("Plugin shutdown completed."));
    }

    @Test
    void aLanguageFileThatFailsToLoadIsNotSavedOver() throws Exception {
        Path eng = DATA.resolve("localization").resolve("eng.yml");
        Files.createDirectories(eng.getParent());
        // An unclosed YAML list makes the file fail to load, and the give below makes the plug-in
        // reach its messages.
        Files.writeString(eng, "broken: [\n");
        start();
        run("join Steve", "op Steve", "Steve /backpack give 1");
        assertEquals("broken: [\n", Files.readString(eng));
    }
}
