// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleType (host stand-in: only the members the mod calls).
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    /** Set for the vanilla constants in ParticleTypes; mod types are named by their registry. */
    String name;

    protected ParticleType() {
    }

    @Override
    public String toString() {
        return name != null ? name : getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }
}
