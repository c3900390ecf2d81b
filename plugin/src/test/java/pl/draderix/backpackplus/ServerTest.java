package pl.draderix.backpackplus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.StandInServer;

/**
 * Runs the plug-in as the stand-in server loads it (plugin.yml from the built classes) in the test's
 * working directory, and drives it with the server's console verbs.
 */
public abstract class ServerTest {
    protected static final Path PLUGIN = Path.of("..", "classes").toAbsolutePath().normalize();
    protected static final Path DATA = Path.of("plugins", "BackpackPlus");

    protected StandInServer server;
    protected String startLog;

    /** Every test begins on an empty server folder. */
    @BeforeEach
    void emptyServerFolder() throws IOException {
        delete(Path.of("plugins"));
        delete(Path.of("bStats"));
        Files.deleteIfExists(Path.of("players.dat"));
    }

    @AfterEach
    void stopServer() {
        if (server != null && !server.isStopped()) server.stop();
    }

    /**
     * Starts the server with the plug-in's own config.yml, first changing the given "key: value" lines,
     * and with the other plug-ins given.
     */
    protected String start(Map<String, String> configChanges, Path... otherPlugins) throws Exception {
        if (!configChanges.isEmpty()) {
            String config = defaultConfig();
            for (Map.Entry<String, String> e : configChanges.entrySet()) {
                String changed = config.replaceFirst("(?m)^(\\s*)" + java.util.regex.Pattern.quote(e.getKey()) + ":.*$",
                        "$1" + java.util.regex.Matcher.quoteReplacement(e.getKey() + ": " + e.getValue()));
                if (changed.equals(config)) throw new IllegalArgumentException("no config line " + e.getKey());
                config = changed;
            }
            Files.createDirectories(DATA);
            Files.writeString(DATA.resolve("config.yml"), config);
        }
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(log, true, StandardCharsets.UTF_8);
        server = StandInServer.start(Path.of(""), Stream.concat(Stream.of(PLUGIN), Stream.of(otherPlugins)).toList(), out);
        startLog = log.toString(StandardCharsets.UTF_8);
        return startLog;
    }

    /** The plug-in's own config.yml. */
    protected String defaultConfig() throws IOException {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected String start() throws Exception {
        return start(Map.of());
    }

    /** Runs console lines in order and returns all they printed. */
    protected String run(String... lines) {
        StringBuilder all = new StringBuilder();
        for (String line : lines) all.append(server.run(line));
        return all.toString();
    }

    /** Stops the server and returns what the stop printed. */
    protected String stop() {
        return server.run("stop");
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
