// Stand-in for the Paper API (not the real Paper): the serialisable form of a ConfigurationSerializable.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.Map;

final class Wrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    final Map<String, ?> map;

    Wrapper(Map<String, ?> map) {
        this.map = map;
    }
}
