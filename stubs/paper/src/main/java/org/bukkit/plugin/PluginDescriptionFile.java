// Stand-in for the Paper API (not the real Paper): a plug-in's plugin.yml.
package org.bukkit.plugin;

import org.yaml.snakeyaml.Yaml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml().load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        // Bukkit also rejects names with characters outside letters, digits, space, underscore,
        // dot and hyphen; here only presence is checked.
        if (!(loaded instanceof Map<?, ?> m) || m.get("name") == null || m.get("main") == null || m.get("version") == null)
            throw new InvalidDescriptionException("plugin.yml needs name, main and version");
        this.map = (Map<String, Object>) m;
    }

    /**
     * Bukkit turns spaces in the name into underscores; this keeps them.
     */
    public String getName() { return String.valueOf(map.get("name")); }

    public String getMain() { return String.valueOf(map.get("main")); }

    public String getVersion() { return String.valueOf(map.get("version")); }

    public String getFullName() { return getName() + " v" + getVersion(); }

    public List<String> getDepend() { return list("depend"); }

    public List<String> getSoftDepend() { return list("softdepend"); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = map.get("commands");
        return c instanceof Map<?, ?> m ? (Map<String, Map<String, Object>>) m : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        Object c = map.get("permissions");
        return c instanceof Map<?, ?> m ? (Map<String, Map<String, Object>>) m : new LinkedHashMap<>();
    }

    private List<String> list(String key) {
        Object v = map.get(key);
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) l.forEach(o -> out.add(String.valueOf(o)));
        else if (v != null) out.add(String.valueOf(v));
        return out;
    }
}
