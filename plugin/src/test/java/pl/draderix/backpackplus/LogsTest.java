/*
 * Starts the plug-in with a logs folder that already holds an aged log and an aged zip, waits,
 * then checks which files exist. With log-debug and log-separate-files on, debug lines go to their
 * own dated file and not the captured start output; the old log becomes a zip of the same name and
 * the old zip is deleted. With log-compress off, the old log stays as it is.
 */
package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The plug-in's log files under its data folder follow the log settings. */
class LogsTest extends ServerTest {
    private static final Path LOGS = DATA.resolve("logs");

    /**
     * Writes a one-line file and sets its modified time two units back, so the plug-in treats it
     * as old.
     */
    private static Path oldFile(String name, ChronoUnit unit) throws Exception {
        Path file = Files.writeString(LOGS.resolve(name), "old\n");
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(2, unit)));
        return file;
    }

    @Test
    void debugGoesToItsLevelFileOldLogsAreZippedAndOldZipsDeleted() throws Exception {
        Files.createDirectories(LOGS);
        // An hour-old log is aged enough to be zipped; a two-day-old zip is aged enough to be
        // deleted.
        Path oldLog = oldFile("plugin-all-2020-01-01_00-00.log", ChronoUnit.HOURS);
        Path oldZip = oldFile("plugin-all-2019-01-01_00-00.zip", ChronoUnit.DAYS);

        start(Map.of("log-debug", "true", "log-separate-files", "true"));
        run("wait 30");

        // The debug line is not in the start output, only in its file.
        assertFalse(startLog.contains("Logs Started..."), startLog);
        List<Path> debug;
        try (Stream<Path> files = Files.list(LOGS)) {
            // Only a debug file named with digits, underscores and dashes counts.
            debug = files.filter(f -> f.getFileName().toString().matches("plugin-debug-[0-9_-]+\\.log")).toList();
        }
        assertEquals(1, debug.size());
        assertTrue(Files.readString(debug.get(0)).contains("] [DEBUG] Logs Started..."));

        // The zip keeps the log's base name with the .zip extension.
        assertTrue(Files.exists(LOGS.resolve("plugin-all-2020-01-01_00-00.zip")));
        assertFalse(Files.exists(oldLog));
        assertFalse(Files.exists(oldZip));
    }

    @Test
    void withLogCompressOffOldLogsStayUnzipped() throws Exception {
        Files.createDirectories(LOGS);
        Path oldLog = oldFile("plugin-all-2020-01-01_00-00.log", ChronoUnit.HOURS);

        start(Map.of("log-compress", "false"));
        run("wait 30");

        assertTrue(Files.exists(oldLog));
        assertFalse(Files.exists(LOGS.resolve("plugin-all-2020-01-01_00-00.zip")));
    }
}
