// Stand-in for the Paper API (not the real Paper): an RGB colour.
package org.bukkit;

public final class Color {
    public static final Color AQUA = fromRGB(0x00FFFF);
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
    }

    public static Color fromRGB(int rgb) {
        return new Color(rgb);
    }

    public int asRGB() {
        return this.rgb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color other && other.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }
}
