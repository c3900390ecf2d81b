// Stand-in for the Paper API (not the real Paper): a firework explosion (type and colours).
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public final class FireworkEffect implements ConfigurationSerializable {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final Type type;
    private final List<Color> colors;

    private FireworkEffect(Type type, List<Color> colors) {
        this.type = type;
        this.colors = List.copyOf(colors);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Writes only the type and the colours as RGB ints; Bukkit also writes flicker, trail and fade
     * colours, and keeps the colours as Color objects.
     */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("colors", new ArrayList<>(colors.stream().map(Color::asRGB).toList()));
        return map;
    }

    @SuppressWarnings("unchecked")
    public static FireworkEffect deserialize(Map<String, Object> map) {
        return new FireworkEffect(Type.valueOf((String) map.get("type")),
                ((List<Integer>) map.get("colors")).stream().map(Color::fromRGB).toList());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FireworkEffect other && other.type == type && other.colors.equals(colors);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + colors.hashCode();
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder withColor(Color... colors) {
            this.colors.addAll(List.of(colors));
            return this;
        }

        /** Bukkit refuses an effect without a colour. */
        public FireworkEffect build() {
            if (colors.isEmpty()) {
                throw new IllegalStateException("Must have at least one color");
            }
            return new FireworkEffect(type, colors);
        }
    }
}
