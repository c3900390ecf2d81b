// Stand-in for the Paper server (not the real Paper): the PersistentDataContainer of an item's meta.
package standin.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInDataContainer implements PersistentDataContainer {
    /** Primitive values by key. */
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public StandInDataContainer() {
    }

    /** A copy of the stored values of another container. */
    public StandInDataContainer(StandInDataContainer other) {
        values.putAll(other.values);
    }

    /** Reads the "namespace:key" → value map written by {@link #serialize()}. */
    public StandInDataContainer(Map<String, ?> serialized) {
        serialized.forEach((key, value) -> values.put(NamespacedKey.fromString(key), value));
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Unlike Paper, this stub checks neither the key, the type nor the value for null before
        // storing; Paper rejects each of them with an IllegalArgumentException.
        values.put(key, type.toPrimitive(value));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value));
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** "namespace:key" → primitive value. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key.asString(), value));
        return map;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
