/*
 * Turns chat text with hex and ampersand colour codes into formatted strings, and gives the
 * current time as day/month/year with 24-hour hours and minutes.
 */
package pl.draderix.backpackplus.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

public class Utils {

    public static String setColour(String message) {
        Pattern pattern = Pattern.compile("#[a-fA-F0-9]{6}");

        if (message.matches(".*#[a-fA-F0-9]{6}.*")) {
            Matcher match = pattern.matcher(message);
            // Each hex code is swapped for its colour sequence, so the text shrinks as the loop
            // runs.
            while (match.find()) {
                String color = message.substring(match.start(), match.end());
                message = message.replace(color, ChatColor.of(color) + "");
                // The loop rebuilds the matcher because the string has changed. Each pass restarts
                // the search on the new text.
                match = pattern.matcher(message);
            }
        }

        // Ampersand codes such as "&a" are translated after the hex codes.
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', message);
    }

    public static SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public static Date CurrentDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        return cal.getTime();
    }

    public static String CurrentDateString() {
        // Formats with the shared static pattern.
        return format.format(CurrentDate());
    }

}
