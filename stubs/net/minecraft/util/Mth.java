// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth (host stand-in: only the members the mod calls).
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static int m_14045_(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static int m_14107_(double v) {
        return (int) Math.floor(v);
    }

    /**
     * This and m_14089_ call Math exactly; Minecraft reads a lookup table, so results differ
     * slightly.
     */
    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }
}
