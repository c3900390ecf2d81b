/*
 * Holds the plugin's text, cooldown and backpack tier settings as mutable static fields whose
 * defaults are set in code until load() replaces them with values from the plugin's config. load()
 * reads fixed config paths and then walks the "backpack-tiers" section, sending each tier's
 * display name, size and crafting entries to the nested class for tier "1", "2" or "3". Other
 * code, such as the backpack item builders, reads these statics directly, so values loaded later
 * are used by items built after the call. The nested Database class is a separate holder for
 * connection details that shares only its enclosing class.
 */
package pl.draderix.backpackplus.Settings;

import java.util.HashMap;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import pl.draderix.backpackplus.Backpack;
import pl.draderix.backpackplus.Utils.Utils;

public class Settings {

    public static String CHOSE_CRAFTING_GUI = "#fcb900Choose which backpack you want to change crafting";
    public static String CRAFTING_EDIT_GUI = "#194d33You are changing the crafting %crafting%";

    public static String NO_PERMISSIONS = "&4You do not have the permissions to use this command";

    public static String MESSAGE_COOLDOWN = "#eb0000You must wait before using it again";
    /**
     * Kept as a boxed Long, so load() auto-boxes the long read from "backpack-cooldown" into it.
     */
    public static Long BACKPACK_COOLDOWN = 2000L;

    /**
     * Each tier class keeps its own name, inventory size and crafting map, and load() addresses
     * them by tier key, so a fourth tier would need both a new class and a new switch case.
     */
    public static class Backpack_Tier_1 {
        public static String BACKPACK_NAME = "#E3680EBasic Backpack";
        public static int BACKPACK_SIZE = 9;
        public static HashMap<Character, String> crafting = new HashMap<>();
    }
    public static class Backpack_Tier_2 {
        public static String BACKPACK_NAME = "#E0B715Golden Backpack";
        public static int BACKPACK_SIZE = 27;
        public static HashMap<Character, String> crafting = new HashMap<>();
    }
    public static class Backpack_Tier_3 {
        public static String BACKPACK_NAME = "#00C2C6Diamond Backpack";
        public static int BACKPACK_SIZE = 54;
        public static HashMap<Character, String> crafting = new HashMap<>();
    }

    /**
     * Needs the plugin instance to exist and its config to be loaded, and must run before these
     * values are read. The crafting maps are never cleared here, so calling it again only adds or
     * overwrites entries.
     */
    public static void load() {
        FileConfiguration fileConfiguration = Backpack.getInstance().getConfig();

        CHOSE_CRAFTING_GUI = fileConfiguration.getString("Gui.chose-crafting.title");
        CRAFTING_EDIT_GUI = fileConfiguration.getString("Gui.edit-crafting.title");

        NO_PERMISSIONS = fileConfiguration.getString("Command.no-permissions");

        MESSAGE_COOLDOWN = fileConfiguration.getString("Messages.cooldown");

        BACKPACK_COOLDOWN = fileConfiguration.getLong("backpack-cooldown");

        // Throws NullPointerException if the config has no "backpack-tiers" section. Only the
        // direct children are read (getKeys(false)), and each child key is one tier.
        for(String tierKeys : ((ConfigurationSection) Objects.requireNonNull(fileConfiguration.getConfigurationSection("backpack-tiers"))).getKeys(false)) {
            String name = fileConfiguration.getString("backpack-tiers." + tierKeys + ".displayName");
            int size = fileConfiguration.getInt("backpack-tiers." + tierKeys + ".size");
            // A tier with no crafting path is skipped with a warning, so its name and size keep
            // their previous values.
            if(!fileConfiguration.contains("backpack-tiers." + tierKeys + ".crafting")) {
                Backpack.getInstance().getLogger().warning(Utils.setColour("Backpack " + name + " has no crafting slots!"));
                continue;
            }
            // Name and size are assigned inside this loop, so they are stored only when the
            // crafting section has at least one key. For example, a tier "2" with an empty
            // crafting section keeps "Golden Backpack" and 27.
            for (String craftKeys : ((ConfigurationSection) Objects.requireNonNull(fileConfiguration.getConfigurationSection("backpack-tiers." + tierKeys + ".crafting"))).getKeys(false)) {
                String mat = fileConfiguration.getString("backpack-tiers." + tierKeys + ".crafting." + craftKeys);
                // Only the first character of each crafting key is used. Keys "A" and "Apple"
                // would both map to 'A', and the later one wins.
                char key = craftKeys.charAt(0);
                // Tier keys other than "1", "2" and "3" match no case, so their entries are read
                // but silently dropped.
                switch (tierKeys) {
                    case "1" -> {
                        Backpack_Tier_1.crafting.put(key, mat);
                        Backpack_Tier_1.BACKPACK_NAME = name;
                        Backpack_Tier_1.BACKPACK_SIZE = size;
                    }
                    case "2" -> {
                        Backpack_Tier_2.crafting.put(key, mat);
                        Backpack_Tier_2.BACKPACK_NAME = name;
                        Backpack_Tier_2.BACKPACK_SIZE = size;
                    }
                    case "3" -> {
                        Backpack_Tier_3.crafting.put(key, mat);
                        Backpack_Tier_3.BACKPACK_NAME = name;
                        Backpack_Tier_3.BACKPACK_SIZE = size;
                    }
                }
            }
        }
    }

    public static class Database {

        public enum Type {
            MySQL, SQLite
        }

        private final String host;
        private final int port;
        private final String database;
        private final String username;
        private final String password;
        private final Type type;
        private static Database instance;

        /**
         * Each construction overwrites the static instance, so getInstance() returns the most
         * recently built Database, or null before any is built.
         */
        public Database(String _host, int _port, String _database, String _username, String _password, Type _type) {
            instance = this;
            host = _host;
            port = _port;
            database = _database;
            username = _username;
            password = _password;
            type = _type;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getDatabase() {
            return database;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public Type getType() {
            return type;
        }

        public static Database getInstance() {
            return instance;
        }
    }
}
