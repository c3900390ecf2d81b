// Stand-in for the Paper API (not the real Paper): turns maps with a "==" class alias back into objects.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";

    private ConfigurationSerialization() {
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        return clazz.getName();
    }

    /** The object's map with its alias under "==". */
    public static Map<String, Object> serializeObject(ConfigurationSerializable object) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(SERIALIZED_TYPE_KEY, getAlias(object.getClass()));
        map.putAll(object.serialize());
        return map;
    }

    /** The object named by the map's "==" alias; null when the class is unknown or gives no way to deserialize. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (!(alias instanceof String name)) {
            throw new IllegalArgumentException("Cannot have null alias");
        }
        try {
            Class<? extends ConfigurationSerializable> clazz = Class.forName(name).asSubclass(ConfigurationSerializable.class);
            for (String methodName : new String[]{"deserialize", "valueOf"}) {
                try {
                    Method method = clazz.getMethod(methodName, Map.class);
                    if (Modifier.isStatic(method.getModifiers())) {
                        return (ConfigurationSerializable) method.invoke(null, args);
                    }
                } catch (NoSuchMethodException ignored) {
                    // try the next way
                }
            }
            return clazz.getConstructor(Map.class).newInstance(args);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }
}
