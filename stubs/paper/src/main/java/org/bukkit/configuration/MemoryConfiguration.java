// Stand-in for the Paper API (not the real Paper): a configuration held in memory.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(Configuration defaults) {
        // Accepts null, which clears the defaults; Bukkit rejects null with
        // IllegalArgumentException.
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationOptions options() {
        if (options == null) options = new ConfigurationOptions();
        return options;
    }
}
