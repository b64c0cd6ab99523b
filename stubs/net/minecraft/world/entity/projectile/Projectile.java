// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Projectile (host stand-in: only the members the mod calls).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** getOwner */
    public Entity m_19749_() {
        return owner;
    }

    /** setOwner */
    public void m_5602_(Entity owner) {
        this.owner = owner;
    }

    /** Projectiles fly by their velocity with drag and (unless no-gravity) gravity; gone below the world. */
    @Override
    protected void hostMove() {
        Vec3 motion = m_20184_();
        hostSetPos(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
        motion = motion.m_82490_(0.99);
        if (!hostNoGravity()) {
            motion = motion.m_82520_(0.0, -0.05, 0.0);
        }
        m_20256_(motion);
        if (m_20186_() < m_9236_().m_141937_() - 64) {
            m_146870_();
        }
    }
}
