package me.draderix.api.config;

import java.util.List;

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

    int getMissingFields();

    void resetMissingFieldsCounter();

    void saveIfMissingFields();

    String getStringAndSaveIfNotExists(String path, String defaultValue, String... comments);

    int getIntAndSaveIfNotExists(String path, int defaultValue, String... comments);

    boolean getBooleanAndSaveIfNotExists(String path, boolean defaultValue, String... comments);

    double getDoubleAndSaveIfNotExists(String path, double defaultValue, String... comments);

    List<String> getStringListAndSaveIfNotExists(String path, List<String> defaultValue, String... comments);

    long getLongAndSaveIfNotExists(String path, long defaultValue, String... comments);

    List<Integer> getIntegerListAndSaveIfNotExists(String path, List<Integer> defaultValue, String... comments);

}
