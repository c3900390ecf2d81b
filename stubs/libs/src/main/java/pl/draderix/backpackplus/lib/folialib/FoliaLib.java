// Replacement for the relocated FoliaLib (not served): server detection and a scheduler handing on to the Bukkit scheduler.
package pl.draderix.backpackplus.lib.folialib;

import org.bukkit.plugin.java.JavaPlugin;

import pl.draderix.backpackplus.lib.folialib.impl.PlatformScheduler;

public class FoliaLib {
    private final boolean paper;
    private final boolean bukkit;
    private final PlatformScheduler scheduler;

    public FoliaLib(JavaPlugin plugin) {
        this.paper = classExists("com.destroystokyo.paper.profile.PlayerProfile");
        this.bukkit = classExists("org.bukkit.Bukkit");
        this.scheduler = new PlatformScheduler(plugin);
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Bukkit without Paper's classes. */
    public boolean isSpigot() {
        return !this.paper && this.bukkit;
    }

    /** Neither Paper nor a Bukkit server. */
    public boolean isUnsupported() {
        return !this.paper && !this.bukkit;
    }

    public PlatformScheduler getScheduler() {
        return this.scheduler;
    }
}
