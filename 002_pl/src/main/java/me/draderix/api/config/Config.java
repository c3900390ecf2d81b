/*
 * Wraps a Bukkit YAML configuration so callers can save, reload, set values and set comments. It
 * can use either the plugin's own config.yml or a separate file under the plugin's data folder.
 * The one-argument constructor hands storage to the plugin's built-in config. The three-argument
 * one finds the file, copies the bundled resource out if the file is missing, and loads it into a
 * new YamlConfiguration. Failures while loading, saving or reloading are logged as warnings
 * instead of being thrown.
 */
package me.draderix.api.config;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class Config implements IConfig {

    private FileConfiguration configuration;
    private final JavaPlugin plugin;
    private File configFile;
    /**
     * Stays null when built with the one-argument constructor, so getPath returns null in that
     * case.
     */
    private String path;
    private final String fileName;

    /**
     * Set once in the constructor; decides whether save and reload go through the plugin's config
     * methods or direct file I/O.
     */
    private final boolean isPluginConfig;

    /**
     * Use to easy search default config.yml
     * @param plugin a main class of plugin
     */
    public Config(JavaPlugin plugin) {
        this.plugin = plugin;
        this.configuration = plugin.getConfig();
        this.isPluginConfig = true;
        this.fileName = "config.yml";
    }

    /**
     * Use to easy load config.
     *
     * @param plugin   a main class of plugin
     * @param path     the path where the file is located, if empty then search in plugin's data folder
     * @param fileName the name of the file
     */
    public Config(JavaPlugin plugin, String path, String fileName) {
        this.isPluginConfig = false;
        this.plugin = plugin;
        this.fileName = fileName;
        if (path.isEmpty()) {
            this.configFile = new File(plugin.getDataFolder(), fileName);
            this.path = plugin.getDataFolder() + File.separator + fileName;
            if (!configFile.exists()) {
                // With replace set to false, the bundled resource is copied only when no file
                // exists yet, so edits on disk are kept.
                plugin.saveResource(fileName, false);
            }
        } else {
            // For example, path "lang" and fileName "en.yml" give the data folder followed by lang
            // and en.yml, joined with the platform separator.
            this.path = plugin.getDataFolder() + File.separator + path + File.separator + fileName;
            this.configFile = new File(plugin.getDataFolder() + File.separator + path, fileName);
            if (!configFile.exists()) {
                plugin.saveResource(path + File.separator + fileName, false);
            }
        }
        this.configuration = new YamlConfiguration();
        this.configuration.options().copyDefaults(true);
        // Keeps the comments found in the file, so they are still there when the file is saved
        // again.
        this.configuration.options().parseComments(true);
        try {
            this.configuration.load(configFile);
        } catch (Exception ex) {
            // If loading fails, the configuration stays an empty YamlConfiguration.
            plugin.getLogger().warning("Failed to load config: " + fileName + " Error: " + ex.getMessage());
        }
    }

    @Override
    public void save() {
        if (this.isPluginConfig) {
            this.plugin.saveConfig();
        } else {
            try {
                this.configuration.save(configFile);
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to save config: " + fileName + " Error: " + ex.getMessage());
            }
        }
    }

    @Override
    public void reload() {
        if (this.isPluginConfig) {
            this.plugin.reloadConfig();
            // reloadConfig gives the plugin a new configuration object, so the cached reference
            // must be fetched again or it would be stale.
            this.configuration = this.plugin.getConfig();
        } else {
            try {
                // Loads into the same object, so references already returned by getConfig stay
                // valid.
                this.configuration.load(configFile);
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to reload config: " + fileName + " Error: " + ex.getMessage());
            }
        }
    }

    @Override
    public void set(String path, Object value) {
        this.configuration.set(path, value);
    }

    @Override
    public void setComments(String path, String... comments) {
        this.configuration.setComments(path, List.of(comments));
    }

    @Override
    public FileConfiguration getConfig() {
        return this.configuration;
    }

    public String getPath() {
        return this.path;
    }

    public String getFileName() {
        return this.fileName;
    }
}
