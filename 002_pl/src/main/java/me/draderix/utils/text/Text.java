/*
 * Turns colour codes in text into coloured text, using a version-specific handler chosen once when
 * the class loads, or Bukkit's ChatColor translation when no handler fits.
 */
package me.draderix.utils.text;

import me.draderix.api.nms.text.Text_1_19;
import me.draderix.api.nms.text.Text_1_20_6;
import me.draderix.api.nms.text.Text_1_21;
import me.draderix.utils.server.MinecraftVersion;

import org.bukkit.ChatColor;

public final class Text {

    /**
     * Fixed in the static block and never reassigned afterwards.
     */
    private static BaseText textHandler;

    static {
        if (MinecraftVersion.atLeast(MinecraftVersion.V.v1_19) &&
                MinecraftVersion.olderThan(MinecraftVersion.V.v1_20)) {
            textHandler = new Text_1_19();
        } else if (MinecraftVersion.atLeast(MinecraftVersion.V.v1_20) &&
                MinecraftVersion.olderThan(MinecraftVersion.V.v1_21)) {
            textHandler = new Text_1_20_6();
        } else if (MinecraftVersion.atLeast(MinecraftVersion.V.v1_21)) {
            textHandler = new Text_1_21();
        } else {
            // Versions below 1.19 get no handler, which sends setColour to the fallback.
            textHandler = null;
        }
    }

    /**
     * @return coloured String. If no NMS handler exists for the server version, the non-NMS method is used.
     */
    public static String setColour(String message) {
        if (textHandler != null) {
            return textHandler.setColour(message);
        }

        // '&' acts as the code marker, so "&aHi" becomes "§aHi".
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
