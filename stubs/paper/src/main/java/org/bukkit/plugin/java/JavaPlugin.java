// Stand-in for the Paper API (not the real Paper): base class of a plug-in's main class; the stand-in server sets it up while it constructs it.
package org.bukkit.plugin.java;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import standin.PluginSetup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class JavaPlugin implements Plugin {
    private final PluginSetup setup;
    private final Logger logger;
    private final File configFile;
    private FileConfiguration newConfig;
    private boolean enabled;

    /**
     * Bukkit's constructor requires the plug-in's own class loader; this stub instead needs a
     * PluginSetup set on the current thread and otherwise throws IllegalStateException.
     */
    protected JavaPlugin() {
        this.setup = PluginSetup.current();
        this.logger = setup.logger();
        this.configFile = new File(setup.dataFolder(), "config.yml");
    }

    @Override
    public final File getDataFolder() { return setup.dataFolder(); }

    @Override
    public final PluginDescriptionFile getDescription() { return setup.description(); }

    @Override
    public final Server getServer() { return Bukkit.getServer(); }

    @Override
    public final PluginLoader getPluginLoader() { return setup.loader(); }

    @Override
    public final Logger getLogger() { return logger; }

    @Override
    public final String getName() { return getDescription().getName(); }

    @Override
    public final boolean isEnabled() { return enabled; }

    /** Called by the plug-in loader only. */
    public final void setEnabled(boolean enabled) {
        // Public here, protected in Bukkit.
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + setup.file());
        File outFile = new File(getDataFolder(), resourcePath);
        try (in) {
            Files.createDirectories(outFile.getParentFile().toPath());
            if (!outFile.exists() || replace) Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            return setup.open(filename);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Bukkit retries as pluginname:name when the command is missing or belongs to another plug-in;
     * this stub only looks up the lowercased name.
     */
    public PluginCommand getCommand(String name) { return setup.commands().get(name.toLowerCase()); }

    @Override
    public void onLoad() { }

    @Override
    public void onEnable() { }

    @Override
    public void onDisable() { }

    @Override
    public String toString() { return getDescription().getFullName(); }
}
