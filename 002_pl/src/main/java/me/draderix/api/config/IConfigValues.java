package me.draderix.api.config;

/**
 * In ConfigValues, a missing key gets its default written and counted. The returned type is
 * whatever the caller expects, and it is not checked.
 */
public interface IConfigValues {

    /**
     * Return value of a posted key or save default value if it does not exists along with comments
     *
     * @param path         - key where value is set
     * @param defaultValue - default value if value does not exists
     * @param comments     - comments for value
     * @return value of a posted key or default value
     */
    <T> T getAndSaveIfNotExists(String path, T defaultValue, String... comments);

    /**
     * Return value of a posted key or save default value if it does not exists.
     *
     * @param path         - key where value is set
     * @param defaultValue - default value if value does not exists
     * @return value of a posted key or default value
     */
    <T> T getAndSaveIfNotExists(String path, T defaultValue);

}
