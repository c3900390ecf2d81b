package me.draderix.api.config;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Values set through this interface stay in memory until save() writes them.
 */
public interface IConfig {

    /**
     * Save the file.
     */
    void save();

    /**
     * Reload file.
     */
    void reload();

    /**
     * Set value.
     *
     * @param path  - path to field.
     * @param value - value to set.
     */
    void set(String path, Object value);

    /**
     * Set comment of value.
     *
     * @param path     - path to field.
     * @param comments - all comments to set at once, in one string comments will overlap.
     */
    void setComments(String path, String... comments);

    /**
     * Get YamlConfiguration for customizing it.
     *
     * @return YamlConfiguration for customizing
     */
    FileConfiguration getConfig();

}
