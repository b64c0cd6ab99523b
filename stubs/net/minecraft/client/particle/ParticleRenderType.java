// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleRenderType (host stand-in: only the members the mod calls).
package net.minecraft.client.particle;

public final class ParticleRenderType {
    /** Translucent particle sheet. */
    public static final ParticleRenderType f_107431_ = new ParticleRenderType("PARTICLE_SHEET_TRANSLUCENT");

    private final String name;

    private ParticleRenderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
