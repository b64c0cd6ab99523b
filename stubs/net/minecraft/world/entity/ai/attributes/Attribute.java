// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attribute (host stand-in: only the members the mod calls).
package net.minecraft.world.entity.ai.attributes;

/**
 * Clamps as Minecraft's RangedAttribute subclass does; the real Attribute holds no range.
 */
public class Attribute {
    private final String name;
    private final double defaultValue;
    private final double min;
    private final double max;

    public Attribute(String name, double defaultValue, double min, double max) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public double hostClamp(double value) {
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }

    public double hostDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
