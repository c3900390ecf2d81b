// Stand-in for the MMOItems plug-in (not the real MMOItems): item types, one instance per id.
package net.Indyuce.mmoitems.api;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Type {
    private static final Map<String, Type> TYPES = new ConcurrentHashMap<>();
    private Type() {
    }

    /** The type with this id, ignoring case; the same instance for the same id. */
    public static Type get(String id) {
        return id == null ? null : TYPES.computeIfAbsent(id.toUpperCase(Locale.ROOT), k -> new Type());
    }
}
