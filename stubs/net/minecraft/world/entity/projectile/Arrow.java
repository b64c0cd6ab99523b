// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Arrow (host stand-in: only the members the mod calls).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /** an arrow at a point */
    public Arrow(Level level, double x, double y, double z) {
        this(EntityType.hostArrow, level);
        m_7678_(x, y, z, 0.0F, 0.0F);
    }
}
