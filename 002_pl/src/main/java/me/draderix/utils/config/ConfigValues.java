/*
 * Reads values from either the plugin's own config or a separate Config, and when a path is unset
 * it writes the given default back, saves at once and returns that default. The constructor used
 * fixes both the FileConfiguration read from and whether saving goes to the plugin or to the
 * Config. missingFields counts how many defaults this instance has had to write.
 */
package me.draderix.utils.config;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class ConfigValues {

    private Plugin plugin;
    private final boolean isPluginConfig;
    private Config config;
    /**
     * Goes up by one for each call that found its path unset and wrote a default, and is never
     * reset, so it covers the whole life of the instance.
     */
    int missingFields = 0;
    /**
     * Taken once at construction, and every read, write and comment change goes through this same
     * object.
     */
    private final FileConfiguration fileConfiguration;

    protected ConfigValues(Plugin plugin) {
        this.plugin = plugin;
        isPluginConfig = true;
        fileConfiguration = plugin.getConfig();
    }

    protected ConfigValues(Config config) {
        this.config = config;
        isPluginConfig = false;
        fileConfiguration = config.getConfig();
    }

    /**
     * When the path is set, the stored string is returned and nothing is written or counted. For
     * example, with "a.b" unset, a default of "x" and two comments, the file gains a.b with two
     * comment lines, missingFields goes from 0 to 1, and "x" is returned.
     */
    public String getAndSaveIfNotExists(String path, String defaultValue, String... comments) {
        if (fileConfiguration.isSet(path))
            return fileConfiguration.getString(path);

        fileConfiguration.set(path, defaultValue);

        // Comments are replaced only when the path has fewer comment lines than were passed: one
        // existing line and two passed are replaced by the two, while two or more existing lines
        // are kept.
        if (comments.length > 0 && fileConfiguration.getComments(path).size() < comments.length)
            fileConfiguration.setComments(path, List.of(comments));

        // Each missing field is saved on its own, so three unset paths mean three saves.
        if (isPluginConfig) plugin.saveConfig();
        else config.save();

        missingFields++;
        return defaultValue;
    }

    /**
     * Returns the raw stored object, so the caller must cast it; otherwise it works like the
     * String version.
     */
    public Object getAndSaveIfNotExists(String path, Object defaultValue, String... comments) {
        if (fileConfiguration.isSet(path))
            return fileConfiguration.get(path);

        fileConfiguration.set(path, defaultValue);

        if (comments.length > 0 && fileConfiguration.getComments(path).size() < comments.length)
            fileConfiguration.setComments(path, List.of(comments));

        if (isPluginConfig) plugin.saveConfig();
        else config.save();

        missingFields++;
        return defaultValue;
    }

    /**
     * This is the same flow without the comment step.
     */
    public String getAndSaveIfNotExists(String path, String defaultValue) {
        if (fileConfiguration.isSet(path))
            return fileConfiguration.getString(path);

        fileConfiguration.set(path, defaultValue);

        if (isPluginConfig) plugin.saveConfig();
        else config.save();

        missingFields++;
        return defaultValue;
    }

    public Object getAndSaveIfNotExists(String path, Object defaultValue) {
        if (fileConfiguration.isSet(path))
            return fileConfiguration.get(path);

        fileConfiguration.set(path, defaultValue);

        if (isPluginConfig) plugin.saveConfig();
        else config.save();

        missingFields++;
        return defaultValue;
    }

    /**
     * A set path is read back through getStringList, and an unset one stores and returns the given
     * list.
     */
    public List<String> getAndSaveIfNotExists(String path, List<String> defaultValue) {
        if (fileConfiguration.isSet(path))
            return fileConfiguration.getStringList(path);

        fileConfiguration.set(path, defaultValue);

        if (isPluginConfig) plugin.saveConfig();
        else config.save();

        missingFields++;
        return defaultValue;
    }

    /**
     * This only changes comments: it does not write a value and does not change missingFields.
     */
    public void addComments(
            String path,
            String... comments) {

        if (comments.length == 0) return;

        // Saves only when the comments were actually replaced, using the same fewer-lines rule as
        // the getters.
        if (fileConfiguration.getComments(path).size() < comments.length) {
            fileConfiguration.setComments(path, List.of(comments));

            if (isPluginConfig) plugin.saveConfig();
            else config.save();
        }
    }

    /**
     * Zero means that every path asked for already existed.
     */
    public int getMissingFields() {
        return missingFields;
    }
}
