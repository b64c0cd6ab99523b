// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource (host stand-in: only the members the mod calls).
package net.minecraft.util;

public interface RandomSource {
    float m_188501_();

    double m_188500_();

    boolean m_188499_();

    int m_188503_(int bound);

    static RandomSource hostCreate() {
        return new JavaRandomSource(new java.util.Random());
    }
}
