// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.Particle (host stand-in: only the members the mod calls; simple motion, no block collision).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x, y, z;
    public double f_107215_;
    public double f_107216_;
    public double f_107217_;
    protected float f_107226_;
    protected boolean f_107219_ = true;
    protected float f_172258_ = 0.98F;
    protected int f_107225_ = 20;
    protected int f_107224_;
    protected float f_107230_ = 1.0F;
    protected float f_107231_;
    protected float f_107204_;
    protected final RandomSource f_107223_ = RandomSource.hostCreate();
    protected boolean f_107218_;
    protected float red = 1.0F, green = 1.0F, blue = 1.0F;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
    }

    /** One tick: ages (removed past its lifetime), falls by gravity, moves, slows by friction. */
    public void m_5989_() {
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04D * f_107226_;
        x += f_107215_;
        y += f_107216_;
        z += f_107217_;
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
    }

    public abstract ParticleRenderType m_7556_();

    public void m_107253_(float r, float g, float b) {
        red = r;
        green = g;
        blue = b;
    }

    public void m_107274_() {
        removed = true;
    }

    public boolean hostAlive() {
        return !removed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + String.format(java.util.Locale.ROOT, " at %.2f,%.2f,%.2f motion %.3f,%.3f,%.3f age %d/%d",
                x, y, z, f_107215_, f_107216_, f_107217_, f_107224_, f_107225_);
    }
}
