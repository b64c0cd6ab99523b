// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.TextureSheetParticle (host stand-in: only the members the mod calls).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class TextureSheetParticle extends Particle {
    /** Quad size. */
    protected float f_107663_ = 0.1F;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /** Picks the sprite frame for the current age (no textures here). */
    public void m_108339_(SpriteSet sprites) {
    }
}
