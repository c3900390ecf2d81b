package me.draderix.api.config;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wraps either the plugin's main config.yml or a separate YAML file below the data folder.
 */
public class Config implements IConfig {
    private FileConfiguration configuration;
    private final JavaPlugin plugin;
    private File configFile;
    private String path; // Path to config file
    private final String fileName;
    private final boolean isPluginConfig; // Determine if this config is plugins main config
    private boolean loadFailed; // Set when the file could not be loaded, so save leaves it untouched

    /**
     * path and configFile stay null here, so getPath returns null; save and reload go through the
     * plugin's own methods.
     */
    public Config(JavaPlugin plugin) {
        this.plugin = plugin;
        this.configuration = plugin.getConfig();
        this.isPluginConfig = true;
        this.fileName = "config.yml";
    }

    public Config(JavaPlugin plugin, String path, String fileName) {
        this.isPluginConfig = false;
        this.plugin = plugin;
        // Setting fileName
        this.fileName = fileName;

        // Resolve the config file path, saving the default resource if the file is missing
        if (path.isEmpty()) {
            this.configFile = new File(plugin.getDataFolder(), fileName);
            this.path = plugin.getDataFolder() + File.separator + fileName;
            // With false, an existing file is never overwritten; only a missing one is copied.
            if (!this.configFile.exists()) plugin.saveResource(fileName, false);
        } else {
            this.path = plugin.getDataFolder() + File.separator + path + File.separator + fileName;
            this.configFile = new File(plugin.getDataFolder() + File.separator + path, fileName);
            if (!configFile.exists()) plugin.saveResource(path + File.separator + fileName, false);
        }

        // Load config
        this.configuration = new YamlConfiguration();
        // parseComments keeps the file's comments so a later save writes them back.
        this.configuration.options().copyDefaults(true);
        this.configuration.options().parseComments(true);
        // A load failure is logged and the configuration stays empty; save then leaves the file
        // as it is until a reload succeeds.
        try {
            this.configuration.load(this.configFile);
        } catch (Exception ex) {
            this.loadFailed = true;
            plugin.getLogger().warning("Failed to load config: " + fileName + " Error: " + ex.getMessage());
        }
    }

    @Override
    public void save() {
        if (isPluginConfig) {
            plugin.saveConfig();
        } else {
            if (loadFailed) {
                plugin.getLogger().warning("Not saving config: " + fileName + " because it could not be loaded");
                return;
            }
            try {
                configuration.save(configFile);
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to save config: " + fileName + " Error: " + ex.getMessage());
            }
        }
    }

    @Override
    public void reload() {
        if (isPluginConfig) {
            plugin.reloadConfig();
            // reloadConfig gives the plugin a new configuration object, so the reference must be
            // fetched again or the old one stays in use.
            this.configuration = plugin.getConfig();
        } else {
            try {
                configuration.load(configFile);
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
        return configuration;
    }

    // Get the path of the config file
    public String getPath() {
        return path;
    }

    // Get the file name
    public String getFileName() {
        return fileName;
    }
}
