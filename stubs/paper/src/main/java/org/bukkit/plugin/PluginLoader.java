// Stand-in for the Paper API (not the real Paper): enables and disables plug-ins.
package org.bukkit.plugin;

public interface PluginLoader {
    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);
}
