/*
 * Asks the Modrinth API for a project's versions on an async task, takes the first entry of the
 * returned array and reports its version number and mapped channel to the consumer. The request
 * carries a User-Agent built from the plugin name and its declared version. Every failure, from
 * the network to the JSON shape to the consumer itself, is caught and logged, so the consumer runs
 * at most once and only after a complete parse.
 */
package pl.draderix.backpackplus.updatechecker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLConnection;
import java.util.function.Consumer;
import java.util.logging.Level;

import pl.draderix.backpackplus.BackpackPlus;
import pl.draderix.backpackplus.lib.folialib.impl.PlatformScheduler;

public record ModrinthUpdateChecker(String projectId, BackpackPlus plugin) implements UpdateChecker {

    @Override
    public void getLatestVersion(Consumer<Version> consumer) {
        final PlatformScheduler scheduler = plugin.getFoliaLib().getScheduler();

        scheduler.runAsync(task -> {
            try {
                final String url = "https://api.modrinth.com/v2/project/" + projectId + "/version";
                final java.net.URL apiUrl = URI.create(url).toURL();

                URLConnection connection = apiUrl.openConnection();
                // The header value has the form name/version, built from the plugin's own name and
                // its declared version.
                connection.setRequestProperty("User-Agent", plugin.getName() + "/" + plugin.getDescription().getVersion());

                final JsonArray versions;
                try (final InputStream inputStream = connection.getInputStream();
                     final InputStreamReader reader = new InputStreamReader(inputStream)) {
                    // The body must be a top-level JSON array; any other shape throws here and
                    // ends up in the catch below.
                    versions = JsonParser.parseReader(reader).getAsJsonArray();
                }

                // An empty array logs a warning and returns without calling the consumer.
                if (versions.isEmpty()) {
                    plugin.getBackpackLogger().warning("[UpdateChecker] [Modrinth] No versions found for project: " + projectId);
                    return;
                }

                // Modrinth lists the newest version first
                final JsonObject latest = versions.get(0).getAsJsonObject();

                // A missing field makes get return null, so getAsString throws and the catch logs
                // it.
                final String version = latest.get("version_number").getAsString();
                final String versionType = latest.get("version_type").getAsString();

                final VersionChannel channel;
                // Matching ignores case; any other type is logged and treated as RELEASE, so only
                // three channels can come out of this mapping.
                switch (versionType.toLowerCase()) {
                    case "release":
                        channel = VersionChannel.RELEASE;
                        break;
                    case "beta":
                        channel = VersionChannel.BETA;
                        break;
                    case "alpha":
                        channel = VersionChannel.ALPHA;
                        break;
                    default:
                        plugin.getBackpackLogger().warning("[UpdateChecker] [Modrinth] Unknown version type: " + versionType);
                        channel = VersionChannel.RELEASE;
                        break;
                }

                consumer.accept(new Version(version, channel));

            } catch (Exception e) {
                plugin.getBackpackLogger().log(
                        Level.WARNING,
                        "[UpdateChecker] [Modrinth] Could not fetch latest version for projectId: " + projectId,
                        e
                );
            }
        });
    }
}
