// Host stand-in helper: the java.util.Random-backed RandomSource behind RandomSource.hostCreate.
package net.minecraft.util;

/**
 * Every draw goes straight to java.util.Random, unlike Minecraft's own random sources, which run
 * their own generators.
 */
final class JavaRandomSource implements RandomSource {
    private final java.util.Random random;

    JavaRandomSource(java.util.Random random) {
        this.random = random;
    }

    @Override
    public float m_188501_() {
        return random.nextFloat();
    }

    @Override
    public double m_188500_() {
        return random.nextDouble();
    }

    @Override
    public boolean m_188499_() {
        return random.nextBoolean();
    }

    @Override
    public int m_188503_(int bound) {
        return random.nextInt(bound);
    }
}
