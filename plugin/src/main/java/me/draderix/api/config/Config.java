/*
 * Wraps a Bukkit YAML configuration, either the plugin's own config.yml or an extra file under the
 * plugin's data folder, depending on the constructor used. For an extra file, the constructor
 * copies the bundled resource when the file is missing, then loads it. A failed load sets a flag
 * that stops save from writing over the file until a reload succeeds. Setters change only the
 * in-memory configuration, which reaches disk through save.
 */
package me.draderix.api.config;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class Config implements IConfig {

    private FileConfiguration configuration;
    private final JavaPlugin plugin;
    private File configFile;
    private String path;
    private final String fileName;
    private final boolean isPluginConfig;
    private boolean loadFailed; // Set when the file could not be loaded, so save leaves it untouched

    // General plugin config
    public Config(JavaPlugin plugin) {
        this.plugin = plugin;
        // In this mode save and reload go to the plugin, and configFile stays null.
        this.configuration = plugin.getConfig();
        this.isPluginConfig = true;
        this.fileName = "config.yml";
    }

    // Additional files config
    public Config(JavaPlugin plugin, String path, String fileName) {
        this.isPluginConfig = false;
        this.plugin = plugin;
        this.fileName = fileName;

        // create new file if not exist
        if (path.isEmpty()) {
            this.configFile = new File(plugin.getDataFolder(), fileName);
            this.path = plugin.getDataFolder() + File.separator + fileName;
            if (!configFile.exists()) {
                // Copies the resource bundled in the plugin jar under the same relative name;
                // false keeps an existing file from being overwritten.
                plugin.saveResource(fileName, false);
            }
        } else {
            this.path = plugin.getDataFolder() + File.separator + path + File.separator + fileName;
            this.configFile = new File(plugin.getDataFolder() + File.separator + path, fileName);
            if (!configFile.exists()) {
                plugin.saveResource(path + File.separator + fileName, false);
            }
        }

        // loading file configuration
        this.configuration = new YamlConfiguration();
        this.configuration.options().copyDefaults(true);
        // Set before load so that comments in the file are read and written back on save.
        this.configuration.options().parseComments(true);
        try {
            configuration.load(configFile);
        } catch (Exception ex) {
            // A failed load is logged, and the object remains usable with whatever was loaded;
            // save then leaves the file as it is until a reload succeeds.
            this.loadFailed = true;
            plugin.getLogger().warning("Failed to load config: " + fileName + " Error: " + ex.getMessage());
        }
    }

    @Override
    public void save() {
        if (isPluginConfig) {
            plugin.saveConfig();
        } else {
            // Writing after a failed load would replace the file with a partial or empty
            // configuration.
            if (loadFailed) {
                plugin.getLogger().warning("Not saving config: " + fileName + " because it could not be loaded");
                return;
            }
            try {
                this.configuration.save(configFile);
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to save config: " + fileName + " Error: " + ex.getMessage());
            }
        }
    }

    @Override
    public void reload() {
        if (isPluginConfig) {
            plugin.reloadConfig();
            // The field is reassigned, so a reference taken from getConfig before the reload may
            // no longer be the one the plugin uses.
            this.configuration = plugin.getConfig();
        } else {
            try {
                this.configuration.load(configFile);
                // Only a successful reload clears the flag; a failed one leaves the flag as it
                // was.
                loadFailed = false;
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to reload config: " + fileName + " Error: " + ex.getMessage());
            }
        }
    }

    @Override
    public void set(String path, Object value) {
        configuration.set(path, value);
    }

    @Override
    public void setComments(String path, String... comments) {
        // List.of rejects null elements, so a null comment throws NullPointerException.
        configuration.setComments(path, List.of(comments));
    }

    @Override
    public FileConfiguration getConfig() {
        return this.configuration;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // Returns null when the value at path is not a section.
        return configuration.getConfigurationSection(path);
    }

    public ConfigurationSection createSection(String path) {
        return configuration.createSection(path);
    }

    public String getFileName() {
        return fileName;
    }
}
