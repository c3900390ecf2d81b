/*
 * Reads settings from a Bukkit configuration, writing in a default value and optional comment
 * lines whenever a path is absent. Each constructor binds the instance to one backing file for its
 * life: either the plugin's own config from Plugin.getConfig, or a Config wrapper. isPluginConfig
 * then routes every save to Plugin.saveConfig or Config.save. After reading its keys, a subclass
 * can call getMissingFields to learn how many defaults were written.
 */
package pl.draderix.backpackplus.utils.config;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class ConfigValues {

    private Plugin plugin;

    private final boolean isPluginConfig;

    private Config config;

    /**
     * Only ever incremented, once per default written; for example, reading three absent paths
     * leaves it at 3.
     */
    int missingFields = 0;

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
     * For an absent path, the default is stored and the file is saved at once, so each missing key
     * costs its own save. A present path returns the stored value and leaves comments untouched.
     */
    public String getAndSaveIfNotExists(String path, String defaultValue, String... comments) {
        if (fileConfiguration.isSet(path)) {
            return fileConfiguration.getString(path);
        } else {
            fileConfiguration.set(path, defaultValue);
            if (comments.length > 0) {
                // Existing comments are replaced only when there are fewer of them than supplied:
                // one existing line against two supplied is overwritten, while two against two is
                // kept.
                if (fileConfiguration.getComments(path).size() < comments.length) {
                    fileConfiguration.setComments(path, List.of(comments));
                }
            }
            if (isPluginConfig) plugin.saveConfig();
            else config.save();
            missingFields++;
            return defaultValue;
        }
    }

    /**
     * A List default passed with comments resolves here, since the List overload takes no
     * comments, so the value comes back as a plain Object.
     */
    public Object getAndSaveIfNotExists(String path, Object defaultValue, String... comments) {
        if (fileConfiguration.isSet(path)) {
            return fileConfiguration.get(path);
        } else {
            fileConfiguration.set(path, defaultValue);
            if (comments.length > 0) {
                if (fileConfiguration.getComments(path).size() < comments.length)
                    fileConfiguration.setComments(path, List.of(comments));
            }
            if (isPluginConfig) plugin.saveConfig();
            else config.save();
            missingFields++;
            return defaultValue;
        }
    }

    public String getAndSaveIfNotExists(String path, String defaultValue) {
        if (fileConfiguration.isSet(path)) {
            return fileConfiguration.getString(path);
        } else {
            fileConfiguration.set(path, defaultValue);
            if (isPluginConfig) plugin.saveConfig();
            else config.save();
            missingFields++;
            return defaultValue;
        }
    }

    public Object getAndSaveIfNotExists(String path, Object defaultValue) {
        if (fileConfiguration.isSet(path)) {
            return fileConfiguration.get(path);
        } else {
            fileConfiguration.set(path, defaultValue);
            if (isPluginConfig) plugin.saveConfig();
            else config.save();
            missingFields++;
            return defaultValue;
        }
    }

    /**
     * An existing value is read through getStringList, so callers receive a List<String> rather
     * than an Object.
     */
    public List<String> getAndSaveIfNotExists(String path, List<String> defaultValue) {
        if (fileConfiguration.isSet(path)) {
            return fileConfiguration.getStringList(path);
        } else {
            fileConfiguration.set(path, defaultValue);
            if (isPluginConfig) plugin.saveConfig();
            else config.save();
            missingFields++;
            return defaultValue;
        }
    }

    /**
     * Follows the same fewer-than-supplied rule and saves only when it replaced the comments; it
     * never counts toward missingFields.
     */
    public void addComments(String path, String... comments) {
        if (comments.length == 0) return;
        if (fileConfiguration.getComments(path).size() < comments.length) {
            fileConfiguration.setComments(path, List.of(comments));
            if (isPluginConfig) plugin.saveConfig();
            else config.save();
        }
    }

    public int getMissingFields() {
        return missingFields;
    }

}
