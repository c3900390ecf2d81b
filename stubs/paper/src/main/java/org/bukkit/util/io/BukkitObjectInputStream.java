// Stand-in for the Paper API (not the real Paper): reads back what BukkitObjectOutputStream wrote.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof Wrapper wrapper) {
            // Bukkit wraps any Throwable from deserialisation in an IOException; this stub wraps
            // only IllegalArgumentException.
            try {
                obj = ConfigurationSerialization.deserializeObject(wrapper.map);
                if (obj == null) {
                    throw new IOException("Failed to deserialize object");
                }
            } catch (IllegalArgumentException e) {
                throw new IOException("Failed to deserialize object", e);
            }
        }
        return super.resolveObject(obj);
    }
}
