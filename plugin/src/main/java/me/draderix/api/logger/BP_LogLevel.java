package me.draderix.api.logger;

import lombok.Getter;

import org.bukkit.ChatColor;

/**
 * Levels of BackpackLogger: the prefix names the level in log entries and files, the colour
 * marks it in the console.
 */
@Getter
public enum BP_LogLevel {
    DEBUG("DEBUG", ChatColor.GRAY),
    INFO("INFO", ChatColor.WHITE),
    WARNING("WARNING", ChatColor.YELLOW),
    ERROR("ERROR", ChatColor.RED);

    private final String prefix;
    private final ChatColor color;

    BP_LogLevel(String prefix, ChatColor color) {
        this.prefix = prefix;
        this.color = color;
    }
}
