// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob (host stand-in: only the members the mod calls).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** getTarget */
    public LivingEntity m_5448_() {
        return target;
    }

    /** setTarget (null clears) */
    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    /** setPersistenceRequired */
    public void m_21530_() {
        // nothing despawns in this host, so every mob already stays
    }

    /** setCanPickUpLoot */
    public void m_21553_(boolean canPickUpLoot) {
        // mobs pick nothing up in this host
    }

    @Override
    protected int hostExperienceReward() {
        return m_6095_().m_20674_() == MobCategory.MONSTER ? 5 : 0;
    }
}
