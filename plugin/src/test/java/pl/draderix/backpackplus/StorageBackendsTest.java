/*
 * Runs the plug-in's storage work against real database servers, each test on a database dropped
 * and created afresh by Backend.fresh. The sql helper opens its own JDBC connection to read and
 * change rows directly, next to what the plug-in does through its commands. createBackpack is the
 * shared setup that makes one stored backpack and returns its UUID. Most tests cover MySQL and
 * PostgreSQL only, and the inactive-backpack test adds SQLite, which needs no server. Tests that
 * restart the server reuse the same config map, so both starts see the same database.
 */
package pl.draderix.backpackplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.draderix.api.cache.Cache;
import me.draderix.api.cache.CacheKeyManager;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

import pl.draderix.backpackplus.database.DatabaseManager;

/**
 * The storage jobs on MySQL (the machine's MariaDB) and PostgreSQL, bad database settings,
 * removing inactive backpacks and the tier column migration. Each test makes its database afresh.
 */
class StorageBackendsTest extends ServerTest {

    /**
     * Each backend knows how to connect to its test database and which config keys point the
     * plug-in at it.
     */
    enum Backend {
        MYSQL("bpp_test_mysql"), POSTGRESQL("bpp_test_pg"), SQLITE("bpp_test_sqlite");

        final String db;

        /** Named after the build folder too, so that builds in other folders of the same checkout use other databases. */
        Backend(String db) {
            // Appends the name of the working directory's parent, lower-cased, with each non-word
            // character made an underscore. For example, a parent named my-build gives
            // bpp_test_pg_my_build.
            this.db = db + "_" + Path.of("").toAbsolutePath().getParent().getFileName().toString().replaceAll("\\W", "_").toLowerCase();
        }

        /** A connection to the database db, or to the server itself when db is empty. */
        Connection connect(String db) throws SQLException {
            // With an empty db, MySQL connects without picking a database, and PostgreSQL falls
            // back to its postgres database, because a connection needs one. SQLite always opens
            // backpack.db in the data folder.
            return switch (this) {
                case MYSQL -> DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + db + "?sslMode=DISABLED", "root", "");
                case POSTGRESQL -> DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + (db.isEmpty() ? "postgres" : db), "postgres", "");
                case SQLITE -> DriverManager.getConnection("jdbc:sqlite:" + DATA.resolve("backpack.db"));
            };
        }

        /** Drops and creates the database db (nothing to do for SQLite's new file), and gives the config that uses it. */
        Map<String, String> fresh(String db) throws SQLException {
            if (this != SQLITE) {
                try (Connection c = connect(""); Statement s = c.createStatement()) {
                    // WITH (FORCE) lets PostgreSQL drop the database while other sessions are
                    // still connected. MySQL gets the plain statement.
                    s.execute("DROP DATABASE IF EXISTS " + db + (this == POSTGRESQL ? " WITH (FORCE)" : ""));
                    s.execute("CREATE DATABASE " + db);
                }
            }
            // fresh returns a mutable HashMap, so tests can add or replace keys before start.
            // start() throws if a key has no line in the default config.
            Map<String, String> config = new HashMap<>(Map.of("backpack-cooldown", "0"));
            // MySQL gives no port or username, so the defaults in config.yml stay. PostgreSQL sets
            // both, and SQLite adds nothing beyond the cooldown.
            if (this == MYSQL) config.putAll(Map.of("type", "MYSQL", "host", "127.0.0.1", "database", db, "use-ssl", "false"));
            if (this == POSTGRESQL) config.putAll(Map.of("type", "POSTGRESQL", "host", "127.0.0.1", "port", "5432", "username", "postgres", "database", db));
            return config;
        }
    }

    /** Runs sql with its parameters on the test's database and returns the first column of the rows it gives. */
    private static List<String> sql(Backend b, String sql, Object... params) throws SQLException {
        // Each call opens a fresh connection. execute() is true only when the statement gives
        // rows, so an UPDATE returns an empty list.
        try (Connection c = b.connect(b.db); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            List<String> rows = new ArrayList<>();
            if (st.execute()) {
                try (ResultSet rs = st.getResultSet()) {
                    while (rs.next()) rows.add(rs.getString(1));
                }
            }
            return rows;
        }
    }

    private UUID uuid(String player) {
        return server.player(player).getUniqueId();
    }

    /** Steve, an operator, makes a tier 1 backpack by using it once; returns its uuid as stored. */
    private String createBackpack(Backend b) throws SQLException {
        // A backpack is stored only once it has been used and closed. The waits give the server
        // ticks before the table is read, and exactly one row is expected.
        run("join Steve", "op Steve", "Steve /backpack give 1", "Steve use", "wait 5", "Steve close", "wait 5");
        List<String> ids = sql(b, "SELECT backpackUUID FROM backpacks");
        assertEquals(1, ids.size(), ids::toString);
        return ids.get(0);
    }

    @ParameterizedTest
    @EnumSource(value = Backend.class, names = {"MYSQL", "POSTGRESQL"})
    void tablesAreCreated(Backend b) throws Exception {
        // All three tables must exist and be empty. COUNT(*) comes back through getString as "0".
        assertTrue(start(b.fresh(b.db)).contains("Tables and indexes created successfully."), startLog);
        for (String table : List.of("backpacks", "players", "deaths_items")) {
            assertEquals(List.of("0"), sql(b, "SELECT COUNT(*) FROM " + table));
        }
    }

    @ParameterizedTest
    @EnumSource(value = Backend.class, names = {"MYSQL", "POSTGRESQL"})
    void backpackIsStoredAndLoadedAfterRestart(Backend b) throws Exception {
        Map<String, String> config = b.fresh(b.db);
        start(config);
        // The shift-click moves the three diamonds into the open backpack. Stopping and starting
        // again with the same config then shows they were written to the database.
        run("join Steve", "op Steve", "Steve /backpack give 1", "Steve use", "wait 5",
                "Steve give DIAMOND 3", "Steve click 37 shift_left", "Steve close", "wait 5");
        stop();

        start(config);
        run("join Steve", "Steve use", "wait 5");
        String inv = run("Steve inv");
        // Only the text from "Steve view:" on is searched, so the diamonds must be in the backpack
        // view, not the player's own slots.
        assertTrue(inv.substring(inv.indexOf("Steve view:")).contains("0: DIAMOND x3"), inv);
    }

    @ParameterizedTest
    @EnumSource(value = Backend.class, names = {"MYSQL", "POSTGRESQL"})
    void ownersAndTheirBackpacksAreListed(Backend b) throws Exception {
        start(b.fresh(b.db));
        String id = createBackpack(b);

        run("Steve /backpack players", "wait 10");
        String owners = run("Steve inv");
        // The owners list must count Steve once, with one backpack in his lore line.
        assertTrue(owners.contains("Players with backpacks (1)") && owners.contains("\"Steve\" lore: Backpacks: 1"), owners);

        run("Steve close", "Steve /backpack backpacks Steve", "wait 10");
        String backpacks = run("Steve inv");
        // The per-owner list must show the same UUID that the database holds.
        assertTrue(backpacks.contains("Backpacks of Steve") && backpacks.contains("UUID: " + id), backpacks);
    }

    @ParameterizedTest
    @EnumSource(value = Backend.class, names = {"MYSQL", "POSTGRESQL"})
    void backpackIsDeleted(Backend b) throws Exception {
        start(b.fresh(b.db));
        String id = createBackpack(b);

        assertTrue(run("/backpack delete " + id).contains("Backpack " + id + " has been deleted."));
        assertEquals(List.of(), sql(b, "SELECT backpackUUID FROM backpacks"));
    }

    @ParameterizedTest
    @EnumSource(value = Backend.class, names = {"MYSQL", "POSTGRESQL"})
    void ownerIsTransferred(Backend b) throws Exception {
        start(b.fresh(b.db));
        String id = createBackpack(b);
        run("join Alex");

        assertTrue(run("/backpack force transfer owner " + id + " Alex").contains("now belongs to Alex"));
        // The stored owner column must now hold Alex's UUID, read from the running server.
        assertEquals(List.of(uuid("Alex").toString()), sql(b, "SELECT backpackOwnerUUID FROM backpacks"));
    }

    @ParameterizedTest
    @EnumSource(value = Backend.class, names = {"MYSQL", "POSTGRESQL"})
    void deathItemsAreStoredAndGivenBack(Backend b) throws Exception {
        Map<String, String> config = b.fresh(b.db);
        // The permission below and this key together make the backpack stay out of the death
        // drops.
        config.put("keep-backpacks-after-death", "true");
        start(config);
        run("join Steve", "op Steve", "perm Steve backpackplus.keep.backpacks", "Steve /backpack give 1", "Steve give DIRT");

        String death = run("Steve die");
        // The dirt drops, but the backpack (BROWN_DYE) does not, and one row is written to
        // deaths_items instead.
        assertTrue(death.contains("dropped DIRT") && !death.contains("BROWN_DYE"), death);
        assertEquals(1, sql(b, "SELECT content FROM deaths_items").size());

        // A restarted server has no cached death items; respawning then reads them from the database.
        Cache.remove(CacheKeyManager.deathItems(uuid("Steve")));
        run("Steve respawn", "wait 2");
        assertTrue(run("Steve inv").contains("BROWN_DYE x1 \"Small Backpack\""));
        // Giving the items back also deletes the row.
        assertEquals(List.of(), sql(b, "SELECT content FROM deaths_items"));
    }

    @ParameterizedTest
    @EnumSource(value = Backend.class, names = {"MYSQL", "POSTGRESQL"})
    void playerNameIsSavedOnJoin(Backend b) throws Exception {
        start(b.fresh(b.db));
        run("join Steve", "wait 2");

        // The join must write the name under the player's UUID string.
        assertEquals(List.of("Steve"), sql(b, "SELECT playerName FROM players WHERE playerUniqueId = ?", uuid("Steve").toString()));
    }

    @ParameterizedTest
    @CsvSource({
            "MYSQL, host, 127.0.0.1:3306, Invalid host: 127.0.0.1:3306",
            "MYSQL, database, '\"\"', Database name not specified.",
            "MYSQL, port, 1, Failed to initialize plugin",
            "POSTGRESQL, host, 127.0.0.1:5432, Invalid host: 127.0.0.1:5432",
            "POSTGRESQL, database, '\"\"', Database name not specified.",
            "POSTGRESQL, port, 1, Failed to initialize plugin",
    })
    void badSettingsDisableThePlugin(Backend b, String key, String value, String said) throws Exception {
        // Only one key is made bad, so everything else would connect. Port 1 keeps a valid host
        // and name, so only the connection itself fails.
        Map<String, String> config = b.fresh(b.db);
        config.put(key, value);

        // start() returns the log even when the plug-in disables itself, so the reason can be
        // matched and the enabled state checked afterwards.
        assertTrue(start(config).contains(said), startLog);
        assertFalse(server.getPluginManager().isPluginEnabled("BackpackPlus"));
    }

    @ParameterizedTest
    @EnumSource(Backend.class)
    void inactiveBackpacksAreRemoved(Backend b) throws Exception {
        start(b.fresh(b.db));
        run("join Steve", "op Steve", "Steve /backpack give 1", "Steve use", "wait 5", "Steve close", "wait 5",
                "Steve /backpack give 1", "Steve hold 1", "Steve use", "wait 5", "Steve close", "wait 5");
        // ORDER BY id gives a fixed order, so ids.get(0) names one row to age and the other row is
        // the one expected to remain.
        List<String> ids = sql(b, "SELECT backpackUUID FROM backpacks ORDER BY id");
        assertEquals(2, ids.size(), ids::toString);
        String longAgo = "2020-01-01 00:00:00";
        // The first backpack is dated well over 30 days back. SQLite is given the moment as a
        // string, and the other two get a Timestamp.
        sql(b, "UPDATE backpacks SET last_updated = ? WHERE backpackUUID = ?", b == Backend.SQLITE ? longAgo : Timestamp.valueOf(longAgo), ids.get(0));

        // What the daily cleanup task runs (BackpackPlus.startBackpackCleanupTask).
        assertEquals(1, DatabaseManager.getInstance().getDatabase().removeOldBackpacks(30));
        // subList(1, 2) is a one-element list holding only the untouched backpack.
        assertEquals(ids.subList(1, 2), sql(b, "SELECT backpackUUID FROM backpacks"));
    }

    /** A backpacks table from before the tier column gets it, and its rows their tiers from their content. */
    @ParameterizedTest
    @EnumSource(value = Backend.class, names = {"MYSQL", "POSTGRESQL"})
    void tierColumnIsAddedAndFilled(Backend b) throws Exception {
        // Another database on the same server already holds a current backpacks table.
        b.fresh(b.db);
        // This table has a tier column and sits in the usual test database on the same server, so
        // the migration must check the configured database to find tier missing.
        sql(b, "CREATE TABLE backpacks (id INT, tier INT)");

        // The old-schema table goes into a second database, and fresh returns the config that
        // points the plug-in there.
        String old = b.db + "_old";
        Map<String, String> config = b.fresh(old);
        try (Connection c = b.connect(old); Statement s = c.createStatement()) {
            // Every column except tier, with an auto-numbered id in each dialect's own syntax.
            s.execute("CREATE TABLE backpacks (id " + (b == Backend.MYSQL ? "INT PRIMARY KEY AUTO_INCREMENT" : "SERIAL PRIMARY KEY")
                    + ", backpackUUID VARCHAR(36), backpackOwnerUUID VARCHAR(36), content TEXT,"
                    + " last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, last_player_uuid VARCHAR(36), is_open BOOLEAN DEFAULT FALSE)");
            try (PreparedStatement st = c.prepareStatement("INSERT INTO backpacks (backpackUUID, backpackOwnerUUID, content) VALUES (?, ?, ?)")) {
                st.setString(1, UUID.randomUUID().toString());
                st.setString(2, UUID.randomUUID().toString());
                // The content JSON says tier 2, and the migration must copy that into the new
                // column.
                st.setString(3, "{\"tier\":2,\"size\":18,\"pages\":[]}");
                st.executeUpdate();
            }
        }

        start(config);
        // The wait gives the migration time to run before the tier is read from the old database.
        run("wait 5");
        try (Connection c = b.connect(old); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT tier FROM backpacks")) {
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
    }
}
