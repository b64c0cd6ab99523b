// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffect (host stand-in: only the members the mod calls).
package net.minecraft.world.effect;

import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private final MobEffectCategory category;

    /** color: only used for rendering, which the host does not do. */
    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    /** isBeneficial */
    public boolean m_19486_() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    @Override
    public String toString() {
        Object key = ForgeRegistries.MOB_EFFECTS.getKey(this);
        return key == null ? getClass().getSimpleName() : key.toString();
    }
}
