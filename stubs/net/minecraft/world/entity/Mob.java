// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob (host stand-in: only the members the mod calls).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot = true;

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
        this.persistenceRequired = true;
    }

    /** setCanPickUpLoot */
    public void m_21553_(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    @Override
    protected int hostExperienceReward() {
        return m_6095_().m_20674_() == MobCategory.MONSTER ? 5 : 0;
    }
}
