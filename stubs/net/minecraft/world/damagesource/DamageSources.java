// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSources (host stand-in: only the members the mod calls).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSources {
    public DamageSources() {
    }

    /** Magic damage with no attacker. */
    public DamageSource m_269425_() {
        return new DamageSource(DamageTypes.hostKey("magic"), null, null);
    }

    /** Generic kill damage. */
    public DamageSource m_287172_() {
        return new DamageSource(DamageTypes.f_286979_, null, null);
    }

    /** Any other source: type "minecraft:<typePath>", direct hitter and responsible entity (nullable). */
    public DamageSource hostSource(String typePath, Entity directEntity, Entity causingEntity) {
        return new DamageSource(DamageTypes.hostKey(typePath), directEntity, causingEntity);
    }
}
