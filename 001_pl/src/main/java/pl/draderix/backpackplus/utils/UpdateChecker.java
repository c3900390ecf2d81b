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
    private final int resourceId;
    private final Plugin plugin;

    public UpdateChecker(Plugin plugin, int resourceId) {
        this.resourceId = resourceId;
        this.plugin = plugin;
    }

    /**
     * Runs on an async task, so the consumer is called off the main thread. It is not called at
     * all on an I/O error, on an empty response or on a malformed first line.
     */
    public void getLatestVersion(Consumer<Version> consumer) {
        BackpackPlus.getInstance().getFoliaLib().getScheduler().runAsync(task -> {
            try (InputStream inputStream = URI.create("https://api.spigotmc.org/legacy/update.php?resource=" + resourceId).toURL().openStream()) {
                Scanner scanner = new Scanner(inputStream);
                if (scanner.hasNext()) {
                    String firstLine = scanner.nextLine();
                    // Only the first line is read, as "<channel> <version>", e.g. "BETA 2.1.0".
                    String[] split = firstLine.split(" ");
                    if (!firstLine.isEmpty() && split.length >= 2) {
                        VersionChannel channel;
                        try {
                            // "Relase" is accepted as RELEASE; any other unknown channel falls
                            // back to RELEASE with a warning.
                            channel = VersionChannel.valueOf(split[0].replace("Relase", "RELEASE").toUpperCase());
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("Unknown version channel: " + split[0]);
                            channel = VersionChannel.RELEASE;
                        }
                        String version = split[1];
                        // The version must be exactly major.minor.patch, or the VersionData
                        // constructor throws.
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

    @Getter
    public static class Version {

        private final VersionData versionData;
        private final VersionChannel channel;
        private final int buildNumber;

        /**
         * Build number defaults to 0.
         */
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
         * When the versions are equal, a release beats any non-release. Two non-releases compare
         * only by build number, so BETA build 2 is newer than ALPHA build 1, and the reverse also
         * holds for those numbers.
         */
        public boolean isNewer(Version other) {
            int versionComparison = this.versionData.compareTo(other.versionData);
            if (versionComparison != 0) {
                return versionComparison > 0;
            } else {
                if (channel != VersionChannel.RELEASE && other.channel == VersionChannel.RELEASE) {
                    return false;
                }
                if (channel == VersionChannel.RELEASE && other.channel != VersionChannel.RELEASE) {
                    return true;
                }
                return buildNumber > other.buildNumber;
            }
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
        private final int major;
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
         * Only the sign of the result matters: positive when this version is higher, e.g. 1.3.0
         * against 1.2.9 gives 1.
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
