// Stand-in for the Paper API (not the real Paper): an object that turns into a map of plain values and back.
package org.bukkit.configuration.serialization;

import java.util.Map;

/** Implementations also give a static deserialize(Map) or valueOf(Map), or a constructor taking the Map. */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
