// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleTypes (host stand-in: only the constants the mod uses).
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType f_123759_ = simple("f_123759_");
    public static final SimpleParticleType f_123789_ = simple("f_123789_");
    public static final SimpleParticleType f_123810_ = simple("f_123810_");
    public static final SimpleParticleType f_123771_ = simple("f_123771_");
    public static final SimpleParticleType f_123760_ = simple("f_123760_");
    public static final SimpleParticleType f_123747_ = simple("f_123747_");
    public static final ParticleType<BlockParticleOption> f_123794_ = block();

    private ParticleTypes() {
    }

    /**
     * Each type is named "minecraft:" plus its field name, not its registry path, so printed names
     * differ from Minecraft's particle ids.
     */
    private static SimpleParticleType simple(String field) {
        SimpleParticleType t = new SimpleParticleType(false);
        t.name = "minecraft:" + field;
        return t;
    }

    private static ParticleType<BlockParticleOption> block() {
        ParticleType<BlockParticleOption> t = new ParticleType<>() {
        };
        t.name = "minecraft:block";
        return t;
    }
}
