package net.dorvavan.ffrpg.common;

import java.util.Locale;

import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.CoreboundRules;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ServerEvents {

    private static boolean tryCoreLimiterToggle(ServerPlayer player, PlayerClassData data, long now, boolean active) {
        if (active) {
            return denyCoreboundAction(player, "Continuity Breach owns the limiter.");
        }
        if (!data.isSkillUnlocked("dragon_class_interface", 1)) {
            return denyCoreboundAction(player, "Remove Limiter is still locked.");
        }
        if (now < data.coreLimiterReady()) {
            return denyCoreboundCooldown(player, "Limiter", data.coreLimiterReady() - now);
        }
        // Cooldown is charged before either branch, so sealing also uses the 1 second cooldown.
        data.setCoreLimiterReady(now + 20L);
        // Raise the limiter while the core is stable enough, otherwise seal it back down.
        if (data.coreLimiter() < 3 && data.coreChaos() < 115 && data.coreStrain() < 55) {
            coreRemoveLimiter(player, data);
        } else {
            coreSealCore(player, data);
        }
        return true;
    }

    private static boolean tryCoreContainmentClamp(ServerPlayer player, PlayerClassData data, long now) {
        if (!data.isSkillUnlocked("dragon_class_interface", 4)) {
            return denyCoreboundAction(player, "Containment Clamp is still locked.");
        }
        if (now < data.coreClampReady()) {
            return denyCoreboundCooldown(player, "Clamp", data.coreClampReady() - now);
        }
        if (data.coreChaos() < 18) {
            return denyCoreboundAction(player, "Clamp requires 18 Chaos.");
        }
        if (data.coreContainment() < 12) {
            return denyCoreboundAction(player, "Clamp requires 12 Containment.");
        }
        data.setCoreClampReady(now + 54L);
        coreContainmentClamp(player, data);
        return true;
    }

    private static boolean tryCoreManualReinsert(ServerPlayer player, PlayerClassData data, long now) {
        if (!data.isSkillUnlocked("dragon_class_interface", 5)) {
            return denyCoreboundAction(player, "Manual Reinsert is still locked.");
        }
        if (now < data.coreReinsertReady()) {
            return denyCoreboundCooldown(player, "Reinsert", data.coreReinsertReady() - now);
        }
        if (data.coreChaos() < 45) {
            return denyCoreboundAction(player, "Manual Reinsert requires 45 Chaos.");
        }
        data.setCoreReinsertReady(now + 220L);
        coreManualReinsert(player, data);
        return true;
    }

    private static boolean tryCoreRadiusStep(ServerPlayer player, PlayerClassData data, long now, boolean active) {
        if (!data.isSkillUnlocked("dragon_class_interface", 6)) {
            return denyCoreboundAction(player, "Radius Step is still locked.");
        }
        if (now < data.coreRadiusStepReady()) {
            return denyCoreboundCooldown(player, "Radius Step", data.coreRadiusStepReady() - now);
        }
        if (data.coreLimiter() < 2) {
            return denyCoreboundAction(player, "Radius Step requires Limiter II.");
        }
        if (data.coreChaos() < 18) {
            return denyCoreboundAction(player, "Radius Step requires 18 Chaos.");
        }
        if (data.coreContainment() < 3) {
            return denyCoreboundAction(player, "Radius Step requires 3 Containment.");
        }
        // Radius Step is blocked while the breach is still opening, timed from the stored breach
        // start.
        if (active && CoreboundRules.isOpening(now - player.getPersistentData().m_128454_("FFRPG_CoreBreachStart"))) {
            return denyCoreboundAction(player, "Authorization anchor is still locked.");
        }
        // Limiter III shortens the cooldown from 130 to 96 ticks.
        data.setCoreRadiusStepReady(now + (data.coreLimiter() >= 3 ? 96L : 130L));
        return coreRadiusStep(player, data);
    }

    private static boolean tryCoreManualOverride(ServerPlayer player, PlayerClassData data, long now, boolean active) {
        if (active) {
            return denyCoreboundAction(player, "Continuity Breach is already in Manual Override.");
        }
        if (!data.isSkillUnlocked("dragon_class_interface", 9)) {
            return denyCoreboundAction(player, "Manual Override is still locked.");
        }
        if (now < data.coreManualOverrideReady()) {
            return denyCoreboundCooldown(player, "Manual Override", data.coreManualOverrideReady() - now);
        }
        if (data.coreLimiter() < 3) {
            return denyCoreboundAction(player, "Manual Override requires Limiter III.");
        }
        data.setCoreManualOverrideReady(now + 420L);
        coreManualOverride(player, data, now);
        return true;
    }

    /**
     * Ticks shown as seconds with one decimal, e.g. 30 ticks gives "1.5s"; Locale.ROOT keeps the
     * decimal point and negative ticks show as 0.0.
     */
    private static boolean denyCoreboundCooldown(ServerPlayer player, String action, long ticks) {
        return denyCoreboundAction(player,
                action + " ready in " + String.format(Locale.ROOT, "%.1f", Double.valueOf(Math.max(0L, ticks) / 20.0))
                + "s.");
    }

    /**
     * Always returns false so callers can return the denial directly.
     */
    private static boolean denyCoreboundAction(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_("DR-01: " + message), true);
        return false;
    }

    private static void coreRemoveLimiter(ServerPlayer player, PlayerClassData data) {
        // Limiter cap comes from unlocked tiers: 7 gives III, 6 gives II, 2 gives I, none gives 0.
        int maxLimiter = data.isSkillUnlocked("dragon_class_interface", 7) ? 3
                : data.isSkillUnlocked("dragon_class_interface", 6) ? 2
                : data.isSkillUnlocked("dragon_class_interface", 2) ? 1 : 0;
        int next = Math.min(maxLimiter, data.coreLimiter() + 1);
        // At the unlocked cap the toggle seals the core instead of raising it.
        if (next <= data.coreLimiter()) {
            coreSealCore(player, data);
            return;
        }
        data.setCoreLimiter(next);
        // Chaos gain is 10 + 7 per level: 17, 24, 31 for I, II, III.
        data.addCoreChaos(10 + next * 7);
        data.addCoreContainment(-(next == 3 ? 12 : 5));
        if (next >= 2) {
            // Strain starts at Limiter II: 6 at II, 7 at III.
            data.addCoreStrain(4 + next);
        }
        coreReactorSignal(player, next == 1 ? "core_shard_lance" : next == 2 ? "core_dead_space_step" : "core_lattice",
                44 + next * 8, 0.58f + next * 0.08f, 0.62f);
    }

    private static void coreSealCore(ServerPlayer player, PlayerClassData data) {
        data.setCoreLimiter(0);
        data.addCoreChaos(-38);
        data.addCoreContainment(18);
        data.addCoreStrain(-5);
        coreReactorSignal(player, "core_lattice", 50, 0.54f, 0.82f);
    }

    private static void corePassiveInterface(ServerPlayer player, PlayerClassData data, long now, boolean active,
            boolean inCombat) {
        int limiter = data.coreLimiter();
        if (limiter <= 0) {
            ClassAttributeHandler.setCoreboundKnockback(player, 0.0);
            return;
        }
        int chaos = data.coreChaos();
        // Knockback is 0.08 per limiter level plus chaos/300, capped at 0.9; e.g. limiter 2 with
        // 90 chaos gives 0.46.
        double knockback = Math.min(0.9, limiter * 0.08 + chaos / 300.0);
        ClassAttributeHandler.setCoreboundKnockback(player, knockback);
        // The higher amplifier needs 125+ chaos or Limiter 4, and 4 is only set by manual
        // override.
        int damageAmp = chaos < 125 && limiter < 4 ? 0 : 1;
        // Effects last 34 ticks and are reapplied whenever this runs.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 34, limiter >= 3 ? 1 : 0, true, false, false));
        if (limiter >= 2) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 34, limiter >= 3 ? 1 : 0, true, false, false));
        }
        if (chaos >= 45) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 34, damageAmp, true, false, false));
        }
        // High chaos outside the breach slowly strains the core while fighting.
        if (!active && chaos >= 120 && inCombat && player.f_19797_ % 40 == 0) {
            // Strain doubles to 6 when one seal or none remains.
            data.addCoreStrain(data.coreSeals() <= 1 ? 6 : 3);
            coreReactorSignal(player, "core_reactor_state", 34, 0.45f, 0.52f);
        }
    }

    private static void coreContainmentClamp(ServerPlayer player, PlayerClassData data) {
        // Containment is checked again here, so an underfunded call changes nothing.
        if (player.m_9236_() instanceof ServerLevel level && data.coreContainment() >= 12) {
            data.addCoreContainment(-12);
            // Chaos drops 26 plus 4 per seal, e.g. 34 with two seals.
            data.addCoreChaos(-(26 + data.coreSeals() * 4));
            data.addCoreStrain(-4);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 80, 1, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 1, true, false, false));
            for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(4.8),
                    entity -> coreCanAffect(player, entity))) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 46, 3, true, false, false));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 46, 0, true, false, false));
            }
            RPGCinematicVfx.playAt(player, "core_lattice", "dragon_class_interface", player.m_20185_(),
                    player.m_20186_() + 0.8, player.m_20189_(), 46);
            level.m_5594_(null, player.m_20183_(), (SoundEvent)ModSounds.PASSIVE_SIGIL_TICK.get(), SoundSource.PLAYERS,
                    0.62f, 0.64f);
        }
    }

    private static void coreManualReinsert(ServerPlayer player, PlayerClassData data) {
        if (player.m_9236_() instanceof ServerLevel level) {
            int spent = data.coreChaos();
            // The caller requires 45 Chaos, but the cooldown is already charged if this returns
            // early.
            if (spent <= 0) {
                return;
            }
            int preStrain = data.coreStrain();
            // Strain and containment are captured before the reinsert changes them, so abuse is
            // judged on the state before the vent.
            int preContainment = data.coreContainment();
            // Chaos keeps a fifth of its value, e.g. 120 becomes 24.
            data.setCoreChaos(Math.max(0, spent / 5));
            data.addCoreContainment(spent >= 95 ? 20 : 14);
            // Reinserting under heavy strain, low containment or extreme chaos adds strain instead of venting it.
            boolean abused = preStrain >= 62 || preContainment <= 24 || spent >= 135;
            // Abuse adds 14 strain at 135+ chaos, otherwise 8; a clean vent removes spent/8 kept
            // within 6..18, e.g. 100 chaos removes 12 and 40 chaos removes 6.
            data.addCoreStrain(abused ? spent >= 135 ? 14 : 8 : -Math.max(6, Math.min(18, spent / 8)));
            // A seal comes back only on a clean vent of 110+ chaos, below three seals, with strain
            // under 45 before the vent.
            if (!abused && spent >= 110 && data.coreSeals() < 3 && preStrain < 45) {
                data.restoreCoreSeal();
            }
            // Radius grows 0.035 per chaos and is capped at 3.8 + 5.0; e.g. 100 chaos gives 7.3,
            // and the cap is hit near 143 chaos.
            double radius = 3.8 + Math.min(5.0, spent * 0.035);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius),
                    entity -> coreCanAffect(player, entity))) {
                // Damage is 3.5 + 0.055 per chaos, e.g. 100 chaos deals 9.0.
                target.m_6469_(player.m_269291_().m_269425_(), 3.5f + spent * 0.055f);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 54, 1, true, false, false));
            }
            coreNonDestructiveExplosion(level, player, player.m_20182_(), radius, 3.0f + spent * 0.04f, 0.72);
            RPGCinematicVfx.playStaticAt(level, "core_emergency_vent", "dragon_class_interface", player.m_20185_(),
                    player.m_20186_(), player.m_20189_(), 68);
            level.m_5594_(null, player.m_20183_(), (SoundEvent)ModSounds.LIMIT_BREAK_SHOCK.get(), SoundSource.PLAYERS,
                    0.78f, 0.5f);
        }
    }

    private static boolean coreRadiusStep(ServerPlayer player, PlayerClassData data) {
        if (player.m_9236_() instanceof ServerLevel level) {
            Vec3 start = player.m_20182_();
            Vec3 look = player.m_20154_();
            // Only the horizontal look direction is used, so the step never changes height.
            Vec3 planar = new Vec3(look.f_82479_, 0.0, look.f_82481_);
            // Looking straight up or down leaves no horizontal direction, so the step falls back
            // to +Z.
            if (planar.m_82556_() < 0.001) {
                planar = new Vec3(0.0, 0.0, 1.0);
            }
            planar = planar.m_82541_();
            double maximum = data.coreLimiter() >= 3 ? 5.5 : 4.0;
            Vec3 destination = start;
            // Search from the farthest distance inward for a collision-free spot.
            for (double distance = maximum; distance >= 1.0; distance -= 0.5) {
                Vec3 candidate = start.m_82549_(planar.m_82490_(distance));
                AABB moved = player.m_20191_().m_82383_(candidate.m_82546_(start));
                if (level.m_45756_(player, moved)) {
                    destination = candidate;
                    break;
                }
            }
            // Squared distance, so less than about 0.87 blocks; every candidate is at least 1
            // block away, so this only triggers when none was free.
            if (destination.m_82557_(start) < 0.75) {
                // Ready time is reset to the current game time because the caller already charged
                // the full cooldown; a failed step can be retried at once.
                data.setCoreRadiusStepReady(player.m_9236_().m_46467_());
                denyCoreboundAction(player, "Radius Step has no safe destination.");
                return false;
            }
            RPGCinematicVfx.playStaticAt(level, "core_dead_space_step", "dragon_class_interface", start.f_82479_,
                    start.f_82480_, start.f_82481_, 36);
            player.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
            player.m_20334_(planar.f_82479_ * 0.18, 0.04, planar.f_82481_ * 0.18);
            data.addCoreChaos(5);
            data.addCoreContainment(-3);
            RPGCinematicVfx.playAt(player, "core_dead_space_step", "dragon_class_interface", destination.f_82479_,
                    destination.f_82480_, destination.f_82481_, 36);
            level.m_5594_(null, player.m_20183_(), (SoundEvent)ModSounds.ANIME_FOCUS.get(), SoundSource.PLAYERS, 0.64f,
                    0.72f);
            return true;
        }
        return false;
    }

    private static void coreManualOverride(ServerPlayer player, PlayerClassData data, long now) {
        // Level 4 is above the cap of 3 that coreRemoveLimiter can reach, so only this path sets
        // it.
        data.setCoreLimiter(4);
        data.addCoreChaos(35);
        data.addCoreStrain(12);
        data.addCoreContainment(-18);
        // 160 ticks is the 8 seconds named in the message below.
        player.getPersistentData().m_128356_("FFRPG_CoreManualOverrideUntil", now + 160L);
        player.m_5661_(Component.m_237113_("DR-01 manual override: 8s before backlash."), true);
        coreReactorSignal(player, "core_reactor_state", 70, 0.88f, 0.36f);
        // Limiter and resource changes are pushed to the client at once.
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    private static void coreContinuityBreachTick(ServerPlayer player, PlayerClassData data, long now) {
        ensureCoreBreachStart(player, now);
        long start = player.getPersistentData().m_128454_("FFRPG_CoreBreachStart");
        long elapsed = now - start;
        if (player.f_19797_ % 40 == 0) {
            if (CoreboundRules.isOpening(elapsed)) {
                // During the opening, every 40 ticks adds 2 chaos up to 150 and 1 strain;
                // afterwards strain drains by 1.
                data.setCoreChaos(Math.min(150, data.coreChaos() + 2));
                data.addCoreStrain(1);
            } else {
                data.addCoreStrain(-1);
            }
        }
        // The first 300 ticks use stronger effects, and the first 60 are stronger still.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 30, elapsed < 300L ? 4 : 2, true, false, false));
        if (elapsed < 300L) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 24, elapsed < 60L ? 5 : 2, true, false, false));
        }
        // The breach stays fixed at its origin while opening, then follows the caster.
        Vec3 breachCenter = CoreboundRules.isOpening(elapsed) ? coreBreachOrigin(player) : player.m_20182_();
        coreAnchorCasterDuringBreach(player, breachCenter, elapsed);
        coreBreachStage(player, data, now, elapsed, breachCenter);
        if (elapsed < 300L && player.f_19797_ % 5 == 0) {
            coreBreachPressureTick(player, data, breachCenter, elapsed);
        }
        if (elapsed >= 300L && player.f_19797_ % 10 == 0) {
            coreBreachAftermathTick(player, data, breachCenter);
        }
    }

    private static void coreAnchorCasterDuringBreach(ServerPlayer player, Vec3 breachCenter, long elapsed) {
        if (elapsed >= 300L) {
            return;
        }
        double dx = breachCenter.f_82479_ - player.m_20185_();
        double dz = breachCenter.f_82481_ - player.m_20189_();
        double planarSqr = dx * dx + dz * dz;
        Vec3 motion = player.m_20184_();
        // Pull the caster back toward the breach center and damp their motion.
        if (planarSqr > 0.0025) {
            double planar = Math.sqrt(planarSqr);
            // Pull grows 0.16 per block from 0.14 and caps at 0.46 from about 2 blocks out, e.g. 1
            // block gives 0.30.
            double pull = Math.min(0.46, 0.14 + planar * 0.16);
            player.m_20334_(motion.f_82479_ * 0.12 + dx / planar * pull, Math.min(motion.f_82480_, 0.08) * 0.18,
                    motion.f_82481_ * 0.12 + dz / planar * pull);
        } else {
            player.m_20334_(motion.f_82479_ * 0.05, motion.f_82480_ * 0.18, motion.f_82481_ * 0.05);
        }
        // More than 3 blocks away horizontally snaps the caster back to the center.
        if (planarSqr > 9.0) {
            player.m_6021_(breachCenter.f_82479_, breachCenter.f_82480_, breachCenter.f_82481_);
            player.m_20256_(Vec3.f_82478_);
        }
        player.m_183634_();
    }

    private static void ensureCoreBreachStart(ServerPlayer player, long now) {
        long start = player.getPersistentData().m_128454_("FFRPG_CoreBreachStart");
        // A stored start counts as the same breach for 1200 ticks; 0 means no breach, and an older
        // start restarts the breach at the caster's position.
        if (start > 0L && now - start <= 1200L) {
            // Restores a missing origin without restarting the breach clock.
            if (!player.getPersistentData().m_128441_("FFRPG_CoreBreachOriginX")) {
                coreSetBreachOrigin(player);
            }
        } else {
            player.getPersistentData().m_128356_("FFRPG_CoreBreachStart", now);
            coreSetBreachOrigin(player);
        }
    }

    private static void coreSetBreachOrigin(ServerPlayer player) {
        player.getPersistentData().m_128347_("FFRPG_CoreBreachOriginX", player.m_20185_());
        player.getPersistentData().m_128347_("FFRPG_CoreBreachOriginY", player.m_20186_());
        player.getPersistentData().m_128347_("FFRPG_CoreBreachOriginZ", player.m_20189_());
    }

    private static Vec3 coreBreachOrigin(ServerPlayer player) {
        if (player.getPersistentData().m_128441_("FFRPG_CoreBreachOriginX")) {
            return new Vec3(player.getPersistentData().m_128459_("FFRPG_CoreBreachOriginX"),
                    player.getPersistentData().m_128459_("FFRPG_CoreBreachOriginY"),
                    player.getPersistentData().m_128459_("FFRPG_CoreBreachOriginZ"));
        }
        return player.m_20182_();
    }

    private static void coreClearBreachOrigin(ServerPlayer player) {
        player.getPersistentData().m_128473_("FFRPG_CoreBreachOriginX");
        player.getPersistentData().m_128473_("FFRPG_CoreBreachOriginY");
        player.getPersistentData().m_128473_("FFRPG_CoreBreachOriginZ");
        // Stage -1 never equals a stored stage, so the next breach always plays its first stage
        // effects.
        player.getPersistentData().m_128405_("FFRPG_CoreBreachStage", -1);
        player.getPersistentData().m_128356_("FFRPG_CoreBreachStart", 0L);
    }

    private static boolean isCoreBreachVisualActive(ServerPlayer player, long now) {
        long start = player.getPersistentData().m_128454_("FFRPG_CoreBreachStart");
        // Visuals run for 900 ticks from the start; a start of 0 means none.
        return start > 0L && now - start >= 0L && now - start < 900L;
    }

    private static boolean isCoreBreachOpening(ServerPlayer player, PlayerClassData data, String classId, long now) {
        // Only the class id and ultimate state are checked.
        return "dragon_class_interface".equals(classId) && data.isUltimateActive(now);
    }

    private static void coreBreachStage(ServerPlayer player, PlayerClassData data, long now, long elapsed,
            Vec3 breachCenter) {
        int stage = CoreboundRules.breachStage(elapsed);
        // Stage effects fire once, when the breach enters a new stage.
        if (player.getPersistentData().m_128451_("FFRPG_CoreBreachStage") == stage) {
            return;
        }
        player.getPersistentData().m_128405_("FFRPG_CoreBreachStage", stage);
        if (player.m_9236_() instanceof ServerLevel level) {
            String stageName = CoreboundRules.breachStageName(stage);
            player.m_5661_(Component.m_237113_("DR-01: " + stageName), true);
            RPGCinematicVfx.playStaticAt(level,
                    stage >= 2 && stage <= 5 ? "core_lightning_pulse" : "core_reactor_state", "dragon_class_interface",
                    breachCenter.f_82479_, breachCenter.f_82480_, breachCenter.f_82481_, stage == 6 ? 54 : 38);
            // The final stage only plays its sound and skips strikes and pulls.
            if (stage == 6) {
                level.m_5594_(null, BlockPos.m_274446_(breachCenter),
                        (SoundEvent)ModSounds.ULTIMATE_DOMAIN_PULSE.get(), SoundSource.PLAYERS, 0.82f, 0.58f);
                return;
            }
            if (stage == 2 || stage == 5) {
                // Strikes use at least 130 chaos, however low chaos is.
                coreBreachAnchoredGroundStrikes(player, level, breachCenter, Math.max(130, data.coreChaos()),
                        stage == 5 ? 6 : 4);
            }
            if (stage == 3 || stage == 5) {
                double radius = stage == 5 ? 15.5 : 9.5;
                // The box reaches 0.45 radius below and 0.75 above; the distance check below trims
                // it to a sphere.
                AABB box = new AABB(breachCenter.f_82479_ - radius, breachCenter.f_82480_ - radius * 0.45,
                        breachCenter.f_82481_ - radius, breachCenter.f_82479_ + radius,
                        breachCenter.f_82480_ + radius * 0.75, breachCenter.f_82481_ + radius);
                for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                        entity -> coreCanAffect(player, entity))) {
                    if (target.m_20182_().m_82554_(breachCenter) > radius) {
                        continue;
                    }
                    Vec3 pull = breachCenter.m_82546_(target.m_20182_());
                    if (pull.m_82556_() > 0.001) {
                        target.m_20256_(target.m_20184_().m_82549_(pull.m_82541_().m_82490_(stage == 5 ? 0.48 : 0.22)));
                    }
                    target.m_6469_(player.m_269291_().m_269425_(),
                            stage == 5 ? 18.0f + data.coreChaos() * 0.055f : 6.0f + data.coreChaos() * 0.018f);
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 2, true, false, false));
                }
                coreNonDestructiveExplosion(level, player, breachCenter, radius, stage == 5 ? 18.0f : 6.5f,
                        stage == 5 ? 1.65 : 0.82);
            }
            // Stage 4 plays no sound here.
            if (stage != 4) {
                BlockPos soundPos = BlockPos.m_274561_(breachCenter.f_82479_, breachCenter.f_82480_,
                        breachCenter.f_82481_);
                level.m_5594_(null, soundPos,
                        stage == 5 ? (SoundEvent)ModSounds.LIMIT_BREAK_COLLAPSE.get()
                        : (SoundEvent)ModSounds.ULTIMATE_HEARTBEAT.get(), SoundSource.PLAYERS,
                        stage == 5 ? 1.25f : 0.78f, 0.42f + stage * 0.05f);
            }
        }
    }
}
