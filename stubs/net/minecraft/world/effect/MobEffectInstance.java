// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffectInstance (host stand-in: only the members the mod calls).
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean showIcon;

    /** visible: whether the effect shows particles, which the host does not draw. */
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.showIcon = showIcon;
    }

    /** getEffect */
    public MobEffect m_19544_() {
        return effect;
    }

    /** getAmplifier */
    public int m_19564_() {
        return amplifier;
    }

    public int hostDuration() {
        return duration;
    }

    /** Host: one tick passes; returns false once the effect has run out. */
    public boolean hostTick() {
        if (duration > 0) {
            duration--;
        }
        return duration > 0;
    }

    @Override
    public String toString() {
        return effect + " x" + (amplifier + 1) + " " + duration + (ambient ? " ambient" : "") + (showIcon ? "" : " no-icon");
    }
}
