// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.SimpleParticleType (host stand-in: only the members the mod calls).
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    /** overrideLimiter: the host spawns every particle, with no limit to override. */
    public SimpleParticleType(boolean overrideLimiter) {
    }
}
