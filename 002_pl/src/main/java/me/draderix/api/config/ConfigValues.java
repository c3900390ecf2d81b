package me.draderix.api.config;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Automatic configuration value creation.
 * If value doesn't exist in config it will be set.
 * Allows also add comments for values.
 */
public class ConfigValues extends Config implements IConfigValues {

    public ConfigValues(JavaPlugin plugin) {
        super(plugin);
    }

    /**
     * Use to easy load config.
     *
     * @param plugin   a main class of plugin
     * @param path     the path where the file is located, if empty then search in plugin's data folder
     * @param fileName the name of the file
     */
    public ConfigValues(JavaPlugin plugin, String path, String fileName) {
        super(plugin, path, fileName);
    }

    /**
     * Counts defaults written by getAndSaveIfNotExists. Nothing in this class or in reload()
     * resets it.
     */
    int missingFields = 0;

    /**
     * Return value of a posted key or save default value if it does not exists along with comments
     *
     * @param path         - key where value is set
     * @param defaultValue - default value if value does not exists
     * @param comments     - comments for value
     * @return value of a posted key or default value
     */
    @Override
    public <T> T getAndSaveIfNotExists(String path, T defaultValue, String... comments) {
        // isSet ignores default values, so a key present only as a default still counts as missing
        // and is written.
        if (!getConfig().isSet(path)) {
            // The value is only set in memory. It reaches disk when save() is called.
            getConfig().set(path, defaultValue);
            getConfig().setComments(path, List.of(comments));
            missingFields++;
            return defaultValue;
        }
        // This cast is unchecked. If the file holds another type, the ClassCastException appears
        // at the caller's assignment, not here.
        return (T) getConfig().get(path);
    }

    /**
     * Return value of a posted key or save default value if it does not exists.
     *
     * @param path         - key where value is set
     * @param defaultValue - default value if value does not exists
     * @return value of a posted key or default value
     */
    @Override
    public <T> T getAndSaveIfNotExists(String path, T defaultValue) {
        if (!getConfig().isSet(path)) {
            getConfig().set(path, defaultValue);
            missingFields++;
            return defaultValue;
        }
        return (T) getConfig().get(path);
    }

    /**
     * Amount missing fields.
     * @return amount of fields which was missing and are saved
     */
    public int getMissingFields() {
        return missingFields;
    }

}
