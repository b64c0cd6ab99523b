/*
 * A client-side sprite particle whose motion, lifetime, size, growth, spin, opacity and tint are
 * all chosen by which SimpleParticleType it was spawned as. The Provider passes its SpriteSet and
 * the incoming type to the constructor. The constructor reads per-type values from the static
 * lookup methods and stores growth and spin in fields. Each m_5989_ call then applies
 * type-specific motion, fades alpha by age, scales size by growth and advances rotation by spin.
 * The two blood types get extra handling in both the constructor and m_5989_.
 */
package net.dorvavan.ffrpg.client.particle;

import net.dorvavan.ffrpg.common.ModParticles;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public class RPGSpriteParticle extends TextureSheetParticle {
    /**
     * Kept so m_5989_ can call m_108339_ again on every call, not only once at construction.
     */
    private final SpriteSet sprites;
    /**
     * Kept for the identity checks in m_5989_ and for re-reading alphaFor every call, since only
     * growth and spin are cached.
     */
    private final SimpleParticleType type;
    /**
     * Per-call multiplier on f_107663_: values above 1 enlarge the particle, values below 1 shrink
     * it, and exactly 1 keeps it.
     */
    private final float growth;
    /**
     * Amount added to f_107231_ on each m_5989_ call; zero leaves the particle unrotated after its
     * random start angle.
     */
    private final float spinSpeed;

    protected RPGSpriteParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        this.type = type;
        this.sprites = sprites;
        // Reassigns these three fields from the raw xd, yd, zd after super, so whatever super
        // stored in them is replaced by exactly the values passed in.
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        // These three are set to defaults for every type here and overridden only for
        // SINNED_BLOOD_RAIN below.
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        this.f_172258_ = 0.90F;
        this.growth = growthFor(type);
        this.spinSpeed = spinFor(type);

        this.f_107225_ = lifetimeFor(type);
        // The base size from sizeFor is scaled by a factor from m_188501_; for a value of 0.5 the
        // factor is 0.86 + 0.14 = 1.0, so IMPACT_PUFF starts at 0.44.
        this.f_107663_ = sizeFor(type) * (0.86F + this.f_107223_.m_188501_() * 0.28F);
        // This alpha is only the start value; m_5989_ recomputes it from alphaFor times the
        // remaining life fraction.
        this.f_107230_ = alphaFor(type);
        // Runs after the size and alpha setup; types not matched in applyColor keep the colour set
        // by super.
        applyColor(type);
        // Multiplying by 6.28318 (about 2π) turns a 0..1 factor into a full-turn angle. f_107204_
        // is set to the same value so both rotation fields agree on the first frame.
        this.f_107231_ = this.f_107223_.m_188501_() * 6.28318F;
        this.f_107204_ = this.f_107231_;

        // Blood rain overrides the defaults set above and forces rotation to zero, replacing the
        // random angle just assigned.
        if (type == ModParticles.SINNED_BLOOD_RAIN.get()) {
            this.f_107226_ = 0.18F;
            this.f_107219_ = true;
            this.f_172258_ = 0.99F;
            this.f_107231_ = 0.0F;
            this.f_107204_ = 0.0F;
        }

        // Called here with the constructor argument and again in m_5989_ with the stored field.
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        // Super runs first, so the velocity changes below only affect later calls, not the
        // movement that super just applied.
        super.m_5989_();

        if (this.type == ModParticles.FOOL_BLOOD_SPRAY.get()) {
            // Subtracts 0.045 from f_107216_ each call, so the yd-based component keeps decreasing
            // over the spray's 42-step lifetime.
            this.f_107216_ -= 0.045D;
        } else if (this.type == ModParticles.SINNED_BLOOD_RAIN.get()) {
            // Scaling by 0.35 each call shrinks the horizontal components fast: 1.0 becomes about
            // 0.12 after two calls.
            this.f_107215_ *= 0.35D;
            this.f_107217_ *= 0.35D;
            // Keeps f_107216_ at or below -0.72 on the negative y side. A value of -0.1 becomes
            // -0.72, while -1.0 becomes -1.055, so it never slows below that floor.
            this.f_107216_ = Math.min(this.f_107216_ - 0.055D, -0.72D);
            // When f_107218_ is set, m_107274_ is called and the return skips the fade, growth and
            // spin steps below for this call.
            if (this.f_107218_) {
                m_107274_();
                return;
            }
        }

        m_108339_(this.sprites);

        // Fraction of lifetime left. With f_107224_ = 21 and f_107225_ = 42 it is 0.5. Math.max
        // guards against dividing by a lifetime of zero.
        float life = 1.0F - (float) this.f_107224_ / (float) Math.max(1, this.f_107225_);
        // Continuing the example for FOOL_BLOOD_SPRAY, alpha is 0.92 × 0.5 = 0.46. The clamp stops
        // a negative alpha once f_107224_ exceeds the lifetime.
        this.f_107230_ = Math.max(0.0F, alphaFor(this.type) * life);
        // Compounds every call. IMPACT_PUFF at 1.018 over its 34-step lifetime ends about 1.83
        // times its starting size.
        this.f_107663_ *= this.growth;
        // Copies the current angle into f_107204_ before advancing it, so f_107204_ always holds
        // the previous call's angle.
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += this.spinSpeed;
        // Rain's spinSpeed is already 0, but both angle fields are reset again so they stay at
        // zero.
        if (this.type == ModParticles.SINNED_BLOOD_RAIN.get()) {
            this.f_107231_ = 0.0F;
            this.f_107204_ = 0.0F;
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    /**
     * Each Provider holds one SpriteSet and hands it, together with the incoming type, to every
     * particle it creates, so one class serves all the types tested below.
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public RPGSpriteParticle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                         double xd, double yd, double zd) {
            return new RPGSpriteParticle(type, level, x, y, z, xd, yd, zd, this.sprites);
        }
    }

    /**
     * Every lookup method here returns on the first matching branch, so a type listed in two
     * groups would get the earlier group's value.
     */
    private static int lifetimeFor(SimpleParticleType type) {
        if (type == ModParticles.FOOL_BLOOD_SPRAY.get()) return 42;
        if (type == ModParticles.SINNED_BLOOD_RAIN.get()) return 18;
        if (type == ModParticles.HOLY_CANDLE_FLAME.get()) return 96;
        if (type == ModParticles.TITAN_GROUND_CRACK.get()) return 82;
        if (type == ModParticles.IMPACT_PUFF.get()) return 34;
        if (type == ModParticles.DOMAIN_DOME.get() || type == ModParticles.DOMAIN_WALL.get()
                || type == ModParticles.DOMAIN_MANDALA.get() || type == ModParticles.SANCTUM_BEAM_RIB.get()
                || type == ModParticles.DOMAIN_CHOIR_NOTE.get() || type == ModParticles.CATHEDRAL_WINDOW_RAY.get()
                || type == ModParticles.PRISM_HALO.get() || type == ModParticles.SAINT_INVOCATION_WALL.get()
                || type == ModParticles.DOMAIN_SIGIL_FLOOR.get() || type == ModParticles.DOMAIN_HEAVEN_GATE.get()
                || type == ModParticles.ULTIMATE_CLOCK_FACE.get()) return 138;
        if (type == ModParticles.DIVINE_BEAM_CORE.get() || type == ModParticles.HOLY_BEAM.get()
                || type == ModParticles.CATHEDRAL_BEAM_EDGE.get() || type == ModParticles.ULTIMATE_CHARGE_COLUMN.get()) return 64;
        if (type == ModParticles.ULTIMATE_SIGIL_BLOOM.get() || type == ModParticles.CINEMATIC_PANEL.get()
                || type == ModParticles.ULTIMATE_TIMER_RING.get() || type == ModParticles.ULTIMATE_CROWN_FLASH.get()
                || type == ModParticles.LIMIT_BREAK_SHOCK_RING.get() || type == ModParticles.ULTIMATE_THEATER_SHARD.get()
                || type == ModParticles.LIMIT_ASTRAL_CROWN.get() || type == ModParticles.ANIME_IMPACT_STARBURST.get()
                || type == ModParticles.CELESTIAL_SCREEN_WIPE.get() || type == ModParticles.LIMIT_CROWN_BURST.get()) return 72;
        if (type == ModParticles.REWARD_FOUNTAIN.get() || type == ModParticles.REWARD_JACKPOT_STAR.get()
                || type == ModParticles.REWARD_BURST.get() || type == ModParticles.REWARD_SLOT_JACKPOT.get()
                || type == ModParticles.SKILL_REWARD_BLOOM.get() || type == ModParticles.REWARD_COMBO_BLOOM.get()
                || type == ModParticles.SKILL_CORE_FLASH.get() || type == ModParticles.CLASS_COMBO_FINISH.get()
                || type == ModParticles.SKILL_PERFECT_FLASH.get() || type == ModParticles.REWARD_LOOT_RAIN.get()) return 54;
        if (type == ModParticles.ARROW_PHANTOM.get() || type == ModParticles.HEAVEN_ARROW_MODEL.get()
                || type == ModParticles.ARCHER_TRUE_ARROW.get() || type == ModParticles.STAR_ORBIT_LOCK.get()
                || type == ModParticles.ARROW_MODEL_SHELL.get() || type == ModParticles.ARCHER_TARGET_ARROW_PROXY.get()) return 70;
        if (type == ModParticles.ANIME_SPEED_LINE.get() || type == ModParticles.SCREEN_SHARD.get()) return 18;
        // Fallback for unlisted types, evaluated once per particle: (int) of Math.random() × 16 is
        // 0..15, giving a lifetime of 24 to 39.
        return 24 + (int)(Math.random() * 16.0D);
    }

    /**
     * The returned value is the base size before the random 0.86-based factor applied in the
     * constructor.
     */
    private static float sizeFor(SimpleParticleType type) {
        if (type == ModParticles.HOLY_CANDLE_FLAME.get()) return 0.92F;
        if (type == ModParticles.TITAN_GROUND_CRACK.get()) return 0.88F;
        if (type == ModParticles.IMPACT_PUFF.get()) return 0.44F;
        if (type == ModParticles.DOMAIN_DOME.get() || type == ModParticles.DOMAIN_WALL.get()
                || type == ModParticles.CATHEDRAL_WINDOW_RAY.get() || type == ModParticles.SAINT_INVOCATION_WALL.get()
                || type == ModParticles.DOMAIN_HEAVEN_GATE.get() || type == ModParticles.ULTIMATE_CLOCK_FACE.get()) return 0.88F;
        if (type == ModParticles.DIVINE_BEAM_CORE.get() || type == ModParticles.HOLY_BEAM.get()
                || type == ModParticles.SANCTUM_BEAM_RIB.get() || type == ModParticles.ULTIMATE_CHARGE_COLUMN.get()) return 0.62F;
        if (type == ModParticles.ULTIMATE_SIGIL_BLOOM.get() || type == ModParticles.ULTIMATE_TIMER_RING.get()
                || type == ModParticles.PRISM_HALO.get() || type == ModParticles.LIMIT_ASTRAL_CROWN.get()) return 0.58F;
        if (type == ModParticles.CINEMATIC_PANEL.get() || type == ModParticles.CLASS_ECHO.get()
                || type == ModParticles.ANIME_FOCUS_SQUARE.get() || type == ModParticles.ULTIMATE_CROWN_FLASH.get()
                || type == ModParticles.ULTIMATE_THEATER_SHARD.get() || type == ModParticles.ANIME_IMPACT_STARBURST.get()
                || type == ModParticles.CELESTIAL_SCREEN_WIPE.get() || type == ModParticles.CLASS_COMBO_FINISH.get()) return 0.58F;
        if (type == ModParticles.ARROW_PHANTOM.get() || type == ModParticles.HEAVEN_ARROW_MODEL.get()
                || type == ModParticles.STAR_ORBIT_LOCK.get() || type == ModParticles.ARROW_MODEL_SHELL.get()
                || type == ModParticles.ARCHER_TARGET_ARROW_PROXY.get()) return 0.62F;
        if (type == ModParticles.HOLY_LOTUS.get() || type == ModParticles.MASTERY_CHAIN_ORB.get()
                || type == ModParticles.DOMAIN_CHOIR_NOTE.get() || type == ModParticles.SKILL_REWARD_BLOOM.get()) return 0.36F;
        if (type == ModParticles.FOOL_BLOOD_SPRAY.get()) return 0.28F;
        if (type == ModParticles.SINNED_BLOOD_RAIN.get()) return 0.22F;
        if (type == ModParticles.ANIME_SPEED_LINE.get() || type == ModParticles.SCREEN_SHARD.get()) return 0.28F;
        // Default size for every type not matched above.
        return 0.18F;
    }

    /**
     * Values are per-call multipliers, so small differences compound. Over 54 calls, 0.99 shrinks
     * a particle to about 0.58 of its start, while 1.012 grows it to about 1.9 times.
     */
    private static float growthFor(SimpleParticleType type) {
        if (type == ModParticles.HOLY_CANDLE_FLAME.get()) return 1.002F;
        if (type == ModParticles.TITAN_GROUND_CRACK.get()) return 1.006F;
        if (type == ModParticles.IMPACT_PUFF.get()) return 1.018F;
        if (type == ModParticles.DOMAIN_DOME.get() || type == ModParticles.DOMAIN_WALL.get()
                || type == ModParticles.DOMAIN_SIGIL_FLOOR.get() || type == ModParticles.SAINT_INVOCATION_WALL.get()
                || type == ModParticles.DOMAIN_HEAVEN_GATE.get() || type == ModParticles.ULTIMATE_CLOCK_FACE.get()) return 1.006F;
        if (type == ModParticles.ULTIMATE_SIGIL_BLOOM.get() || type == ModParticles.CLASS_ECHO.get()
                || type == ModParticles.PRISM_HALO.get() || type == ModParticles.REWARD_COMBO_BLOOM.get()) return 1.018F;
        if (type == ModParticles.REWARD_FOUNTAIN.get() || type == ModParticles.SCREEN_SHARD.get()) return 0.99F;
        if (type == ModParticles.FOOL_BLOOD_SPRAY.get()) return 0.982F;
        if (type == ModParticles.SINNED_BLOOD_RAIN.get()) return 0.998F;
        if (type == ModParticles.ARROW_PHANTOM.get() || type == ModParticles.ANIME_SPEED_LINE.get()
                || type == ModParticles.ARROW_MODEL_SHELL.get()) return 1.0F;
        // Default slow growth for unlisted types.
        return 1.012F;
    }

    /**
     * Return values are added to the angle on every m_5989_ call. At 0.045, a 138-step particle
     * turns about 6.2, close to one full turn of 6.28318.
     */
    private static float spinFor(SimpleParticleType type) {
        if (type == ModParticles.TITAN_GROUND_CRACK.get() || type == ModParticles.IMPACT_PUFF.get()) return 0.0F;
        if (type == ModParticles.HOLY_CANDLE_FLAME.get()) return 0.01F;
        if (type == ModParticles.INVOCATION_CIRCLE.get() || type == ModParticles.DOMAIN_MANDALA.get()
                || type == ModParticles.SANCTUM_RUNE.get() || type == ModParticles.LIMIT_BREAK_SHOCK_RING.get()
                || type == ModParticles.PRISM_HALO.get() || type == ModParticles.LIMIT_ASTRAL_CROWN.get()
                || type == ModParticles.DOMAIN_HEAVEN_GATE.get() || type == ModParticles.ULTIMATE_CLOCK_FACE.get()
                || type == ModParticles.LIMIT_CROWN_BURST.get()) return 0.045F;
        if (type == ModParticles.ULTIMATE_SIGIL_BLOOM.get() || type == ModParticles.CLASS_ECHO.get()) return 0.035F;
        if (type == ModParticles.SINNED_BLOOD_RAIN.get()) return 0.0F;
        if (type == ModParticles.ARROW_PHANTOM.get() || type == ModParticles.HEAVEN_ARROW_MODEL.get()
                || type == ModParticles.STAR_ORBIT_LOCK.get() || type == ModParticles.ARROW_MODEL_SHELL.get()) return 0.0F;
        // Default slight spin for types not matched above.
        return 0.012F;
    }

    /**
     * Called on every m_5989_ call as well as in the constructor, so the peak opacity a type fades
     * down from comes only from here.
     */
    private static float alphaFor(SimpleParticleType type) {
        if (type == ModParticles.HOLY_CANDLE_FLAME.get()) return 0.72F;
        if (type == ModParticles.TITAN_GROUND_CRACK.get()) return 0.70F;
        if (type == ModParticles.IMPACT_PUFF.get()) return 0.46F;
        if (type == ModParticles.DOMAIN_DOME.get() || type == ModParticles.DOMAIN_WALL.get()
                || type == ModParticles.CATHEDRAL_WINDOW_RAY.get() || type == ModParticles.SAINT_INVOCATION_WALL.get()
                || type == ModParticles.DOMAIN_HEAVEN_GATE.get() || type == ModParticles.ULTIMATE_CLOCK_FACE.get()) return 0.54F;
        if (type == ModParticles.DIVINE_BEAM_CORE.get() || type == ModParticles.HOLY_BEAM.get()
                || type == ModParticles.ULTIMATE_CHARGE_COLUMN.get()) return 0.68F;
        if (type == ModParticles.FOOL_BLOOD_SPRAY.get()) return 0.92F;
        if (type == ModParticles.SINNED_BLOOD_RAIN.get()) return 0.78F;
        if (type == ModParticles.ANIME_SPEED_LINE.get()) return 0.56F;
        // Default opacity for unlisted types.
        return 0.72F;
    }

    /**
     * Sets a colour only for listed types; all other types keep the colour super gave them.
     */
    private void applyColor(SimpleParticleType type) {
        if (type == ModParticles.DOMAIN_DOME.get() || type == ModParticles.DOMAIN_WALL.get()
                || type == ModParticles.DIVINE_BEAM_CORE.get() || type == ModParticles.HOLY_BEAM.get()
                || type == ModParticles.HOLY_CANDLE_FLAME.get() || type == ModParticles.HOLY_LOTUS.get()
                || type == ModParticles.SANCTUM_BEAM_RIB.get() || type == ModParticles.DOMAIN_CHOIR_NOTE.get()
                || type == ModParticles.CATHEDRAL_WINDOW_RAY.get() || type == ModParticles.DOMAIN_CROSS_STAR.get()
                || type == ModParticles.SAINT_INVOCATION_WALL.get() || type == ModParticles.DOMAIN_SIGIL_FLOOR.get()
                || type == ModParticles.DOMAIN_HEAVEN_GATE.get()) {
            m_107253_(1.0F, 0.92F, 0.60F);
        } else if (type == ModParticles.LUNA_SHARD.get() || type == ModParticles.LUNA_EYE.get() || type == ModParticles.GRAVITY_WELL.get()) {
            m_107253_(0.58F, 0.52F, 1.0F);
        } else if (type == ModParticles.FOOL_BLOOD_SPRAY.get()) {
            // Per-particle brightness. A factor of 0.5 gives 0.96, so the red channel becomes
            // 0.647 × 0.96, about 0.62.
            float brightness = 0.82F + this.f_107223_.m_188501_() * 0.28F;
            m_107253_(0.647F * brightness, 0.098F * brightness, 0.078F * brightness);
        } else if (type == ModParticles.SINNED_BLOOD_RAIN.get()) {
            // Fixed dark red with no random brightness, unlike the spray branch above.
            m_107253_(0.42F, 0.0F, 0.025F);
        } else if (type == ModParticles.ROGUE_AFTERCUT.get() || type == ModParticles.ROGUE_EXECUTION_FRAME.get()
                || type == ModParticles.BLOOD_SIGIL.get()) {
            m_107253_(1.0F, 0.18F, 0.34F);
        } else if (type == ModParticles.SCRAPPER_VOLTAGE.get() || type == ModParticles.MACHINE_TARGET_LOCK.get()
                || type == ModParticles.MECHANICAL_RETICLE.get() || type == ModParticles.MACHINE_PURGE_MATRIX.get()) {
            m_107253_(1.0F, 0.46F, 0.18F);
        } else if (type == ModParticles.HEAVEN_ARROW_MODEL.get() || type == ModParticles.ARROW_PHANTOM.get()
                || type == ModParticles.ARCHER_TRUE_ARROW.get() || type == ModParticles.STAR_ORBIT_LOCK.get()
                || type == ModParticles.ARROW_MODEL_SHELL.get()) {
            m_107253_(0.76F, 1.0F, 0.58F);
        } else if (type == ModParticles.CLASS_CUT_INK.get() || type == ModParticles.ULTIMATE_CROWN_FLASH.get()) {
            m_107253_(1.0F, 0.78F, 0.32F);
        } else if (type == ModParticles.TITAN_GROUND_CRACK.get() || type == ModParticles.IMPACT_PUFF.get()) {
            m_107253_(0.82F, 0.78F, 0.70F);
        } else if (type == ModParticles.ONI_CRESCENT.get() || type == ModParticles.ONI_BLOOD_SUN.get()
                || type == ModParticles.ONI_VERDICT.get()) {
            m_107253_(1.0F, 0.08F, 0.06F);
        }
    }
}
