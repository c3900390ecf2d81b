/*
 * Fetches the latest published version of a resource from the SpigotMC legacy update endpoint and
 * models versions so they can be ordered. getLatestVersion reads one line holding a channel and a
 * version on an async task, builds a Version from a VersionData triple and a VersionChannel, and
 * passes it to the caller's consumer. Version.isNewer compares the numeric triple first, then
 * release status, then build number. The consumer runs on the async task's thread and is skipped
 * entirely when the body is empty or malformed or the request fails.
 */
package pl.draderix.backpackplus.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Scanner;
import java.util.function.Consumer;

import lombok.Getter;

import org.bukkit.plugin.Plugin;

import pl.draderix.backpackplus.BackpackPlus;

public class UpdateChecker {
    /**
     * Numeric resource id appended as the query parameter of the update URL.
     */
    private final int resourceId;
    /**
     * Used only for its logger; scheduling goes through the BackpackPlus singleton instead.
     */
    private final Plugin plugin;

    public UpdateChecker(Plugin plugin, int resourceId) {
        this.resourceId = resourceId;
        this.plugin = plugin;
    }

    public void getLatestVersion(final Consumer<Version> consumer) {
        BackpackPlus.getInstance().getFoliaLib().getScheduler().runAsync(task -> {
            // Try-with-resources closes the stream; an IOException from opening or reading is
            // logged and swallowed, so the consumer never fires.
            try (final InputStream inputStream = URI.create("https://api.spigotmc.org/legacy/update.php?resource=" + this.resourceId).toURL().openStream()){
                final Scanner scanner = new Scanner(inputStream);

                // Only the first line is read, and an empty body skips the callback silently
                // without any warning.
                if (scanner.hasNext()) {
                    final String line = scanner.nextLine();
                    // Expected format: "<channel> <version>"
                    final String[] split = line.split(" ");

                    // Tokens after the second are ignored, so "BETA 1.4.0 x" still yields channel
                    // BETA and version 1.4.0.
                    if (line.isEmpty() || split.length < 2) {
                        plugin.getLogger().warning("Invalid update data received from API.");
                        return;
                    }

                    VersionChannel channel;
                    try {
                        // The first token is uppercased before the enum lookup, so "beta" maps to
                        // BETA; any name outside the four constants falls back to RELEASE with a
                        // warning.
                        channel = VersionChannel.valueOf(split[0].replace("Relase", "RELEASE").toUpperCase());
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Unknown version channel: " + split[0]);
                        channel = VersionChannel.RELEASE;
                    }

                    // VersionData parses this string and throws unless it is exactly three
                    // dot-separated integers; that exception is not an IOException, so the catch
                    // below does not handle it.
                    final String version = split[1];
                    consumer.accept(new Version(version, channel));
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Could not find the latest version: " + e.getMessage());
            }
        });
    }

    @Getter
    public static class Version {
        private final VersionData versionData;
        private final VersionChannel channel;
        /**
         * Tie-breaker used only when both triples and release status match; the two-argument
         * constructor sets it to 0.
         */
        private final int buildNumber;

        public Version(String version, VersionChannel channel) {
            this.versionData = new VersionData(version);
            this.channel = channel;
            this.buildNumber = 0;
        }

        public Version(String version, VersionChannel channel, int buildNumber) {
            this.versionData = new VersionData(version);
            this.channel = channel;
            this.buildNumber = buildNumber;
        }

        /**
         * For example, 1.2.0 against 1.1.9 is true because the minor parts differ, and 1.2.0 BETA
         * against 1.2.0 RELEASE is false. Two prerelease channels such as ALPHA and BETA are not
         * ranked against each other and fall through to the build-number check.
         */
        public boolean isNewer(Version other) {
            int versionComparison = this.versionData.compareTo(other.versionData);

            if (versionComparison != 0) {
                return versionComparison > 0;
            }

            if (this.channel != VersionChannel.RELEASE && other.channel == VersionChannel.RELEASE) {
                return false;
            }
            if (this.channel == VersionChannel.RELEASE && other.channel != VersionChannel.RELEASE) {
                return true;
            }

            // Strictly greater, so two equal versions are never newer than each other.
            return this.buildNumber > other.buildNumber;
        }

        @Override
        public String toString() {
            return "Version{" +
                    "versionData=" + versionData +
                    ", channel=" + channel +
                    ", buildNumber=" + buildNumber +
                    '}';
        }
    }

    public static class VersionData {
        public final int major;
        private final int minor;
        private final int patch;

        public VersionData(String version) {
            String[] parts = version.split("\\.");

            if (parts.length != 3) {
                throw new IllegalArgumentException("Invalid version format. Expected format: 'major.minor.patch'");
            }

            this.major = Integer.parseInt(parts[0]);
            this.minor = Integer.parseInt(parts[1]);
            this.patch = Integer.parseInt(parts[2]);
        }

        public VersionData(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        /**
         * Only the sign of the result matters: it is the difference of the first differing field,
         * so 2.0.5 against 1.9.9 returns 1.
         */
        public int compareTo(VersionData other) {
            if (this.major != other.major) {
                return this.major - other.major;
            }
            if (this.minor != other.minor) {
                return this.minor - other.minor;
            }
            return this.patch - other.patch;
        }

        /**
         * Rebuilds the dotted form from the parsed ints, so an input of "1.02.3" prints as 1.2.3.
         */
        public String getVersionString() {
            return String.format("%s.%s.%s", major, minor, patch);
        }

        @Override
        public String toString() {
            return "VersionData{" +
                    "major=" + major +
                    ", minor=" + minor +
                    ", patch=" + patch +
                    '}';
        }
    }

    public enum VersionChannel {
        RELEASE,
        BETA,
        ALPHA,
        DEV
    }
}
