/*
 * Describes a checker that hands the latest published version to a callback, along with the
 * version model used to compare versions. A Version joins a major.minor.patch number, a release
 * channel and a build number. isNewer orders versions by number first, then by whether the channel
 * is RELEASE, then by build, while VersionData parses and compares the numeric part.
 */
package pl.draderix.backpackplus.updatechecker;

import java.util.function.Consumer;

import lombok.Getter;

/**
 * Asks a download site for the plugin's latest version. The version model is shared by every
 * checker.
 */
public interface UpdateChecker {

    /**
     * The result goes to the consumer instead of being returned, so callers act on it inside the
     * callback.
     */
    void getLatestVersion(Consumer<Version> consumer);

    @Getter
    public static class Version {

        private final VersionData versionData;
        private final VersionChannel channel;
        private final int buildNumber;

        /**
         * Without a build number the build counts as 0 in isNewer.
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
         * Equal numbers fall to the channel: a release beats any non-release, and between two
         * releases or two non-releases the higher build wins. Non-release channels are not ranked
         * against each other. Example: 1.4.0 BETA build 7 against 1.4.0 RELEASE gives false, and
         * against 1.4.0 ALPHA build 3 gives true; fully equal versions give false.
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

        /**
         * Needs exactly three dot-separated integers: "1.2" throws IllegalArgumentException, and
         * "1.2.3-beta" throws NumberFormatException from parseInt.
         */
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
         * Only the sign counts: major decides, then minor, then patch, so 2.0.0 ranks above 1.9.9.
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
