/*
 * Reads values from a Bukkit configuration and fills in any that are missing. Each
 * getAndSaveIfNotExists call returns the stored value; when the path is unset, it writes the
 * default, with any comments, into the in-memory config and counts it in missingFields. Nothing
 * reaches disk until saveIfMissingFields, which saves once, logs how many fields were added and
 * resets the counter, so callers read all their values first and call it last. The typed
 * getXAndSaveIfNotExists methods all route through the generic method, and autoboxing of their
 * defaults picks the matching getter.
 */
package me.draderix.api.config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class ConfigValues extends Config implements IConfigValues {

    public ConfigValues(JavaPlugin plugin) {
        super(plugin);
    }

    public ConfigValues(JavaPlugin plugin, String path, String fileName) {
        super(plugin, path, fileName);
    }

    /**
     * Counts the defaults written since the last reset; only saveIfMissingFields and
     * resetMissingFieldsCounter set it back to 0.
     */
    private int missingFields = 0;

    /**
     * Generic method - does not require specifying type
     */
    @Override
    public <T> T getAndSaveIfNotExists(String path, T defaultValue, String... comments) {
        // A path that is already present keeps its value even when its type differs from the
        // default's.
        if (!getConfig().isSet(path)) {
            getConfig().set(path, defaultValue);
            if (comments.length > 0) {
                // Comments are set only together with a newly written default, never on a path
                // that was already present.
                getConfig().setComments(path, Arrays.asList(comments));
            }
            missingFields++;
            return defaultValue;
        }

        Object val;
        // The getter is chosen by the default's runtime type: an int default arrives boxed as
        // Integer and is read with getInt, any List default is read with getList, and any other
        // type falls back to get.
        if (defaultValue instanceof String) {
            val = getConfig().getString(path);
        } else if (defaultValue instanceof Integer) {
            val = getConfig().getInt(path);
        } else if (defaultValue instanceof Long) {
            val = getConfig().getLong(path);
        } else if (defaultValue instanceof Boolean) {
            val = getConfig().getBoolean(path);
        } else if (defaultValue instanceof Double) {
            val = getConfig().getDouble(path);
        } else if (defaultValue instanceof List) {
            val = getConfig().getList(path);
        } else {
            val = getConfig().get(path);
        }

        // The cast is unchecked, so the caller receives whatever object the chosen getter
        // produced.
        return (T) val;
    }

    @Override
    public <T> T getAndSaveIfNotExists(String path, T defaultValue) {
        // Same as the overload above, but no comments are attached.
        if (!getConfig().isSet(path)) {
            getConfig().set(path, defaultValue);
            missingFields++;
            return defaultValue;
        }

        Object val;
        if (defaultValue instanceof String) {
            val = getConfig().getString(path);
        } else if (defaultValue instanceof Integer) {
            val = getConfig().getInt(path);
        } else if (defaultValue instanceof Long) {
            val = getConfig().getLong(path);
        } else if (defaultValue instanceof Boolean) {
            val = getConfig().getBoolean(path);
        } else if (defaultValue instanceof Double) {
            val = getConfig().getDouble(path);
        } else if (defaultValue instanceof List) {
            val = getConfig().getList(path);
        } else {
            val = getConfig().get(path);
        }

        return (T) val;
    }
    
    @Override
    public int getMissingFields() {
        return missingFields;
    }

    /**
     * For callers that write a missing entry themselves, so that entry is counted and triggers the
     * next save.
     */
    public void addMissingField() {
        missingFields++;
    }

    public boolean isSet(String path) {
        return getConfig().isSet(path);
    }

    public String getString(String path) {
        return getConfig().getString(path);
    }

    public int getInt(String path) {
        return getConfig().getInt(path);
    }

    public boolean getBoolean(String path) {
        return getConfig().getBoolean(path);
    }

    public List<String> getStringList(String path) {
        return getConfig().getStringList(path);
    }

    @Override
    public void resetMissingFieldsCounter() {
        missingFields = 0;
    }

    @Override
    public void saveIfMissingFields() {
        // Nothing is saved or logged when no default was written since the last reset.
        if (missingFields > 0) {
            save();
            JavaPlugin plugin = getPlugin();
            // When the plugin cannot be read, the save still happens and only the log line is
            // skipped.
            if (plugin != null) {
                plugin.getLogger().info("Added " + missingFields + " missing fields to " + this.getFileName());
            }
            resetMissingFieldsCounter();
        }
    }
    
    @Override
    public String getStringAndSaveIfNotExists(String path, String defaultValue, String... comments) {
        return getAndSaveIfNotExists(path, defaultValue, comments);
    }

    @Override
    public int getIntAndSaveIfNotExists(String path, int defaultValue, String... comments) {
        // The int is boxed to Integer, so the generic method reads it with getInt.
        return getAndSaveIfNotExists(path, defaultValue, comments);
    }

    @Override
    public boolean getBooleanAndSaveIfNotExists(String path, boolean defaultValue, String... comments) {
        return getAndSaveIfNotExists(path, defaultValue, comments);
    }

    @Override
    public double getDoubleAndSaveIfNotExists(String path, double defaultValue, String... comments) {
        return getAndSaveIfNotExists(path, defaultValue, comments);
    }

    @Override
    public List<String> getStringListAndSaveIfNotExists(String path, List<String> defaultValue, String... comments) {
        return getAndSaveIfNotExists(path, defaultValue, comments);
    }

    @Override
    public long getLongAndSaveIfNotExists(String path, long defaultValue, String... comments) {
        return getAndSaveIfNotExists(path, defaultValue, comments);
    }

    @Override
    public List<Integer> getIntegerListAndSaveIfNotExists(String path, List<Integer> defaultValue, String... comments) {
        // Takes the List branch, so the elements come back as getList read them, with no check
        // that they are Integers.
        return getAndSaveIfNotExists(path, defaultValue, comments);
    }

    /**
     * Reads the plugin reference held by Config through reflection on a field named plugin; any
     * failure, such as that field not existing, gives null.
     */
    private JavaPlugin getPlugin() {
        try {
            // Access the private plugin field from Config
            Field field = Config.class.getDeclaredField("plugin");
            field.setAccessible(true);
            return (JavaPlugin) field.get(this);
        } catch (Exception e) {
            // If reflection fails, return null
            return null;
        }
    }
}
