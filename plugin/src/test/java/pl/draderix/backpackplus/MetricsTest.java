package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** bStats starts with the plug-in and writes its config beside the plug-ins' data folders. */
class MetricsTest extends ServerTest {

    @Test
    void bStatsWritesItsConfig() throws Exception {
        start();
        String config = Files.readString(Path.of("plugins", "bStats", "config.yml"));
        assertTrue(config.contains("enabled: true") && config.matches("(?s).*serverUuid: [0-9a-f-]{36}\\n.*"), config);
    }
}
