/*
 * Asks the Spigot legacy update endpoint for a resource's latest version on an async task from the
 * plugin's FoliaLib scheduler, then hands the result to a callback. The first line of the response
 * is expected to be a channel token and a version separated by a space. The consumer is called
 * only when that line parses, and it runs on the async task. Malformed data and I/O errors are
 * logged as warnings.
 */
package pl.draderix.backpackplus.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Scanner;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import pl.draderix.backpackplus.BackpackPlus;

public class UpdateChecker implements pl.draderix.backpackplus.updatechecker.UpdateChecker {
    private final int resourceId;
    private final Plugin plugin;

    public UpdateChecker(Plugin plugin, int resourceId) {
        this.resourceId = resourceId;
        this.plugin = plugin;
    }

    /**
     * Returns at once. For example, a first line of "RELEASE 2.1.0" calls the consumer with
     * version 2.1.0 on channel RELEASE. An empty response calls nothing and logs nothing.
     */
    @Override
    public void getLatestVersion(Consumer<Version> consumer) {
        BackpackPlus.getInstance().getFoliaLib().getScheduler().runAsync(task -> {
            try (InputStream inputStream = URI.create("https://api.spigotmc.org/legacy/update.php?resource=" + resourceId).toURL().openStream()) {
                Scanner scanner = new Scanner(inputStream);
                if (scanner.hasNext()) {
                    String firstLine = scanner.nextLine();
                    String[] split = firstLine.split(" ");
                    if (!firstLine.isEmpty() && split.length >= 2) {
                        VersionChannel channel;
                        try {
                            // The spelling Relase is rewritten before upper-casing. An
                            // unrecognised token logs a warning and falls back to RELEASE rather
                            // than dropping the result.
                            channel = VersionChannel.valueOf(split[0].replace("Relase", "RELEASE").toUpperCase());
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("Unknown version channel: " + split[0]);
                            channel = VersionChannel.RELEASE;
                        }
                        String version = split[1];
                        consumer.accept(new Version(version, channel));
                    } else {
                        plugin.getLogger().warning("Invalid update data received from API.");
                    }
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Could not find the latest version: " + e.getMessage());
            }
        });
    }
}
