// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.Particle (host stand-in: only the members the mod calls; simple motion, a particle with physics stops on solid ground).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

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
    /** onGround */
    protected boolean f_107218_;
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

    /**
     * One tick: ages (removed past its lifetime), falls by gravity, moves, slows by friction. A particle with
     * physics (f_107219_) that would fall into a solid block stops on its top and is on the ground (f_107218_).
     */
    public void m_5989_() {
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04D * f_107226_;
        double dy = f_107216_;
        if (f_107219_ && dy < 0.0D) {
            // the client's blocks are those of the server's level of this dimension (one process)
            Level server = host.Host.server == null ? null : host.Host.server.m_129880_(level.m_46472_());
            Level blocks = server != null ? server : level;
            BlockPos below = BlockPos.m_274561_(x, y + dy, z);
            if (blocks.m_8055_(below).m_60804_(blocks, below)) {
                dy = Math.min(0.0D, below.m_123342_() + 1.0D - y);
            }
        }
        f_107218_ = dy != f_107216_;
        x += f_107215_;
        y += dy;
        z += f_107217_;
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
    }

    public abstract ParticleRenderType m_7556_();

    /** setColor: only used for rendering, which the host does not do */
    public void m_107253_(float r, float g, float b) {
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
