// Stand-in for the Paper API (not the real Paper): a configuration section backed by ordered maps.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Comment lines by key of this section. */
    protected final Map<String, List<String>> comments = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final String name;
    private final String fullPath;

    /** The root section; only a Configuration may call this. */
    protected MemorySection() {
        // Nothing here checks that this object is a Configuration, whereas Bukkit throws
        // IllegalStateException when a root section is not one.
        this.parent = null;
        this.name = "";
        this.fullPath = "";
    }

    /**
     * The parent is not checked for a root here, whereas Bukkit rejects a null parent or path and
     * a parent with no root.
     */
    protected MemorySection(ConfigurationSection parent, String path) {
        this.parent = parent;
        this.name = path;
        this.fullPath = createPath(parent, path);
    }

    /**
     * This always joins with '.', and get and set always split on it, whereas Bukkit uses the path
     * separator from the root's options.
     */
    public static String createPath(ConfigurationSection section, String key) {
        String prefix = section.getCurrentPath();
        return prefix.isEmpty() ? key : prefix + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        Configuration root = getRoot();
        if (root != null && root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) result.putAll(defaults.getValues(deep));
        }
        map.forEach((key, value) -> {
            result.put(key, value);
            if (deep && value instanceof ConfigurationSection section) {
                section.getValues(true).forEach((childKey, childValue) -> result.put(key + "." + childKey, childValue));
            }
        });
        return result;
    }

    private ConfigurationSection getDefaultSection() {
        Configuration root = getRoot();
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults != null && defaults.isConfigurationSection(fullPath) ? defaults.getConfigurationSection(fullPath) : null;
    }

    private Object getDefault(String path) {
        Configuration root = getRoot();
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        Configuration root = getRoot();
        if (root == null) return false;
        if (root.options().copyDefaults()) return contains(path);
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Configuration getRoot() {
        ConfigurationSection section = this;
        while (section.getParent() != null) section = section.getParent();
        return section instanceof Configuration configuration ? configuration : null;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
        return section == null ? def : section.get(path.substring(dot + 1), def);
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is not rejected here and goes into the map as a key, whereas Bukkit throws
        // IllegalArgumentException for it.
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
                comments.remove(path);
            } else {
                map.put(path, value);
            }
            return;
        }
        String key = path.substring(0, dot);
        ConfigurationSection section = getConfigurationSection(key);
        if (section == null) {
            if (value == null) return;
            section = createSection(key);
        }
        section.set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // An empty path is not rejected here, whereas Bukkit throws IllegalArgumentException for
        // it.
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            ConfigurationSection section = getConfigurationSection(key);
            return (section == null ? createSection(key) : section).createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) {
                section.createSection(key.toString(), child);
            } else {
                section.set(key.toString(), value);
            }
        });
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    /** The strings, numbers, booleans and characters of the list, as strings; empty when none. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    /** The section at the path; a new one when only the defaults have it; null when it is not a section. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<String> getComments(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection section = dot < 0 ? this : getConfigurationSection(path.substring(0, dot));
        if (section == this) return new ArrayList<>(comments.getOrDefault(path, List.of()));
        return section == null ? new ArrayList<>() : section.getComments(path.substring(dot + 1));
    }

    @Override
    public void setComments(String path, List<String> lines) {
        // This stores comments even for a key that has no value, whereas Bukkit sets comments only
        // on a path that exists.
        int dot = path.lastIndexOf('.');
        ConfigurationSection section = dot < 0 ? this : getConfigurationSection(path.substring(0, dot));
        if (section == this) {
            if (lines == null) comments.remove(path);
            else comments.put(path, new ArrayList<>(lines));
        } else if (section != null) {
            section.setComments(path.substring(dot + 1), lines);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
