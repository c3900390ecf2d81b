/*
 * Lazily created singleton whose sendMessage passes each given line, in order, to the console
 * sender as a separate message; passing no lines sends nothing.
 */
package pl.draderix.backpackplus.utils;

import org.bukkit.Bukkit;

/**
 * Sends § coloured lines to the server console.
 */
public final class BukkitConsole {

    private static BukkitConsole instance;

    private BukkitConsole() {
    }

    public static synchronized BukkitConsole getInstance() {
        if (instance == null) instance = new BukkitConsole();
        return instance;
    }

    public void sendMessage(String... lines) {
        for (String line : lines) {
            Bukkit.getConsoleSender().sendMessage(line);
        }
    }
}
