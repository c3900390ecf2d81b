package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** /reload, from the console or a player, is marked and the disable warns about it. */
class ReloadWarningTest extends ServerTest {
    private static final String WARNING = "[SEVERE] [BackpackPlus] WARNING: /reload detected!";

    @Test
    void consoleReloadWarnsOnDisable() throws Exception {
        start();
        run("join Steve", "op Steve", "/reload");

        String stop = stop();
        assertTrue(stop.contains(WARNING), stop);
        assertTrue(stop.contains("Steve: [BackpackPlus] /reload detected! Some data may not be saved!"), stop);
    }

    /** Only the command's label counts: /backpack reload is not a server reload, /bukkit:rl is. */
    @Test
    void playerReloadIsMarkedByItsLabel() throws Exception {
        start();
        run("join Steve", "op Steve", "Steve /backpack reload");
        assertFalse(BackpackPlus.getInstance().isReload());

        run("Steve /bukkit:rl");
        assertTrue(stop().contains(WARNING));
    }
}
