package net.dorvavan.ffrpg.common;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.UltimateHandler;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class ServerEvents {
    private static boolean indirectDamage = false;

    /**
     * Only kills of a target that carries one of these effects or is still inside its
     * FFRPG_ExposedUntil window extend the ultimate. Anything else returns before any state
     * changes.
     */
    private static void rogueKnifeGospelKill(ServerPlayer player, PlayerClassData data, LivingEntity killed, long now) {
        if (killed == null) return;
        boolean marked = killed.m_21023_(MobEffects.f_19619_)
                || killed.m_21023_(MobEffects.f_19613_)
                || killed.m_21023_(ModEffects.CONDEMNED.get())
                || now < killed.getPersistentData().m_128454_("FFRPG_ExposedUntil");
        if (!marked) return;

        // The extension builds on whichever is later, the current end or now, so an ultimate that
        // has already expired restarts from now. With limitBreak 2, now 1000 and end 1200: extra
        // 100, cap 2140, new end 1300.
        long currentUntil = Math.max(now, data.ultimateActiveUntil());
        long extra = 60L + data.limitBreak() * 20L;
        long cap = now + 20L * (45L + data.limitBreak() * 6L);
        data.setUltimateActiveUntil(Math.min(cap, currentUntil + extra));
        // Both effects last 90 + 25 per limitBreak ticks. The second effect's amplifier is capped
        // at 3, reached at limitBreak 2.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 90 + data.limitBreak() * 25, 0, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 90 + data.limitBreak() * 25, Math.min(3, 1 + data.limitBreak()), true, false, false));
        UltimateHandler.pulseDamage(player, 2.8F + data.limitBreak() * 0.60F, 4.6 + data.limitBreak() * 0.45);
        // Sent after setUltimateActiveUntil so the client receives the extended end tick.
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));

        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(player, "rogue_gospel_extension", "rogue", player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(), 34 + data.limitBreak() * 5);
            level.m_5594_(null, player.m_20183_(), ModSounds.ANIME_SLASH_STACK.get(), SoundSource.PLAYERS, 0.44F, 0.72F);
        }
    }

    private static void awardRogueExecutionProof(ServerPlayer player, PlayerClassData data, LivingEntity target, int score, long cooldownTicks, boolean force) {
        if (player == null || data == null || !"rogue".equals(data.classId())) return;
        long now = player.m_9236_().m_46467_();
        // A forced award skips both the cooldown check and the cooldown write, so it never delays
        // the next regular award. A regular cooldown is at least 6 ticks.
        if (!force && now < player.getPersistentData().m_128454_("FFRPG_RogueExecutionProofReady")) return;
        if (!force) player.getPersistentData().m_128356_("FFRPG_RogueExecutionProofReady", now + Math.max(6L, cooldownTicks));

        boolean moving = player.m_20184_().m_165925_() > 0.0200;
        boolean stealth = player.m_21023_(MobEffects.f_19609_);
        boolean ultimate = data.isUltimateActive(now);
        boolean exposed = target != null && now < target.getPersistentData().m_128454_("FFRPG_ExposedUntil");
        // Counts as an execute when health is at or below 40% of maximum.
        boolean execute = target != null && target.m_21223_() <= target.m_21233_() * 0.40F;
        // The situational bonus is capped at 42, and the awarded score is at least 12. With
        // limitBreak 3, moving and execute, the bonus is 8+12+15 = 35, so a score of 20 awards 55.
        int bonus = Math.min(42, (moving ? 8 : 0) + (stealth ? 8 : 0) + (ultimate ? 14 : 0) + (exposed ? 8 : 0) + (execute ? 12 : 0) + data.limitBreak() * 5);
        awardMastery(player, data, Math.max(12, score + bonus), 8, 0);
    }

    private static void shadeStealthTick(ServerPlayer player, PlayerClassData data, long now) {
        // Resetting the start to 0 makes the next qualifying tick begin a fresh timer. A stored
        // value of 0 or less means no timer is running.
        if (!player.m_6047_()) {
            player.getPersistentData().m_128356_("FFRPG_ShadeCrouchStartedAt", 0L);
            return;
        }
        long started = player.getPersistentData().m_128454_("FFRPG_ShadeCrouchStartedAt");
        if (started <= 0) {
            started = now;
            player.getPersistentData().m_128356_("FFRPG_ShadeCrouchStartedAt", started);
        }
        long needed = data.isSkillUnlocked("shade", 0) ? 0L : 30L;
        // Without shade skill 0, 30 ticks must pass first. Effects are reapplied only on every
        // 10th tick of f_19797_, and both durations are longer than 10, so they do not lapse
        // between refreshes.
        if (now - started < needed || player.f_19797_ % 10 != 0) return;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, data.isSkillUnlocked("shade", 0) ? 44 : 30, 0, true, false, false));
        if (data.isSkillUnlocked("shade", 0)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 60, 0, true, false, false));
        }
    }

    private static void shadeCleanEscapeOnDamage(ServerPlayer victim, PlayerClassData data, float amount) {
        long now = victim.m_9236_().m_46467_();
        // Recorded on every call, even for zero damage or when skill 2 is locked.
        victim.getPersistentData().m_128356_("FFRPG_ShadeLastDamageAt", now);
        if (!data.isSkillUnlocked("shade", 2) || amount <= 0.0F) return;
        if (now < victim.getPersistentData().m_128454_("FFRPG_ShadeCleanEscapeReady")) return;
        // The cooldown is written before the effects and lasts 20 * max(5, 10 - limitBreak) ticks.
        // That is 200 ticks at limitBreak 0, falling to a floor of 100 from limitBreak 5 on.
        victim.getPersistentData().m_128356_("FFRPG_ShadeCleanEscapeReady", now + 20L * Math.max(5, 10 - data.limitBreak()));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 70 + data.limitBreak() * 16, Math.min(3, 1 + data.limitBreak()), true, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 45 + data.limitBreak() * 10, 0, true, false, false));
        awardShadeEclipseProof(victim, data, null, 22 + data.limitBreak() * 7, 16L, false, false);
        if (victim.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(victim, "shade_clean_escape", "shade", victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.45, victim.m_20189_(), 30 + data.limitBreak() * 5);
            level.m_5594_(null, victim.m_20183_(), ModSounds.ANIME_FOCUS.get(), SoundSource.PLAYERS, 0.38F, 1.42F);
        }
    }

    private static boolean shadeMarked(LivingEntity target, long now) {
        return target != null
                && (target.m_21023_(MobEffects.f_19613_)
                || target.m_21023_(MobEffects.f_19619_)
                || target.m_21023_(ModEffects.SELECTED_ATOMIZATION.get())
                || now < target.getPersistentData().m_128454_("FFRPG_ExposedUntil"));
    }

    private static void applyShadeMark(ServerPlayer player, PlayerClassData data, LivingEntity target, long now, int durationTicks, boolean strong) {
        if (target == null || !target.m_6084_()) return;
        // Marks always last at least 40 ticks.
        int duration = Math.max(40, durationTicks);
        int weaknessLevel = data.isSkillUnlocked("shade", 1) || data.limitBreak() >= 2 ? 1 : 0;
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, duration, weaknessLevel, true, false, false));
        if (data.isSkillUnlocked("shade", 3) || data.limitBreak() >= 1 || strong) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, duration, 0, true, false, false));
        }
        if (strong) {
            target.m_7292_(new MobEffectInstance(ModEffects.SELECTED_ATOMIZATION.get(), duration, Math.min(2, data.limitBreak()), true, true, true));
            if (data.isSkillUnlocked("shade", 5)) {
                // Sets the window checked by applyShadeSharedProjectileDamage, and it ends
                // together with the mark.
                target.getPersistentData().m_128356_("FFRPG_ShadeSharedProjectileUntil", now + duration);
            }
        }
        expose(target, now + duration);
        // Visuals are throttled to every 6th tick of the player, but the mark itself is applied on
        // every call.
        if (target.m_9236_() instanceof ServerLevel level && player.f_19797_ % 6 == 0) {
            RPGCinematicVfx.playAt(target, "shade_mark", "shade", target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.50, target.m_20189_(), 26 + data.limitBreak() * 4);
        }
    }

    private static void spreadShadeMarkFromKill(ServerPlayer player, PlayerClassData data, LivingEntity killed, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        // Searches around the killed entity's bounds, grown by 7 + limitBreak, and excludes the
        // player and the killed entity.
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, killed.m_20191_().m_82400_(7.0 + data.limitBreak()), e -> e != player && e != killed && e.m_6084_())) {
            double sqr = candidate.m_20280_(killed);
            // The strict comparison keeps the first candidate found when two are equally near.
            if (sqr >= bestSqr) continue;
            best = candidate;
            bestSqr = sqr;
        }
        if (best == null) return;
        applyShadeMark(player, data, best, now, 120 + data.limitBreak() * 25, true);
        awardShadeEclipseProof(player, data, best, 34 + data.limitBreak() * 8, 6L, false, true);
        RPGCinematicVfx.playAt(best, "shade_mark_spread", "shade", best.m_20185_(), best.m_20186_() + best.m_20206_() * 0.50, best.m_20189_(), 32 + data.limitBreak() * 5);
        level.m_5594_(null, best.m_20183_(), ModSounds.ANIME_FOCUS.get(), SoundSource.PLAYERS, 0.34F, 0.74F);
    }

    private static void applyShadeSharedProjectileDamage(LivingHurtEvent event, LivingEntity target) {
        if (!event.getSource().m_269533_(DamageTypeTags.f_268524_)) return;
        long now = target.m_9236_().m_46467_();
        if (now >= target.getPersistentData().m_128454_("FFRPG_ShadeSharedProjectileUntil")) return;
        // Damage of the tagged source type is raised by 25% only while the tick is before the
        // stored window end.
        event.setAmount(event.getAmount() * 1.25F);
        if (target.m_9236_() instanceof ServerLevel level && target.f_19797_ % 8 == 0) {
            RPGCinematicVfx.playAt(target, "shade_shared_projectile", "shade", target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.50, target.m_20189_(), 24);
        }
    }

    private static void awardShadeEclipseProof(ServerPlayer player, PlayerClassData data, LivingEntity target, int score, long cooldownTicks, boolean force, boolean projectile) {
        if (player == null || data == null || !"shade".equals(data.classId())) return;
        long now = player.m_9236_().m_46467_();
        if (!force && now < player.getPersistentData().m_128454_("FFRPG_ShadeEclipseProofReady")) return;
        if (!force) player.getPersistentData().m_128356_("FFRPG_ShadeEclipseProofReady", now + Math.max(6L, cooldownTicks));

        boolean stealth = player.m_21023_(MobEffects.f_19609_);
        boolean ultimate = data.isUltimateActive(now);
        boolean marked = target != null && (target.m_21023_(MobEffects.f_19613_) || target.m_21023_(MobEffects.f_19619_) || now < target.getPersistentData().m_128454_("FFRPG_ExposedUntil"));
        // Squared distance, so this means 10 blocks or more.
        boolean farStrike = target != null && player.m_20280_(target) >= 100.0;
        boolean execute = target != null && target.m_21223_() <= target.m_21233_() * 0.40F;
        int bonus = Math.min(46, (projectile ? 12 : 0) + (stealth ? 10 : 0) + (ultimate ? 14 : 0) + (marked ? 10 : 0) + (farStrike ? 8 : 0) + (execute ? 12 : 0) + data.limitBreak() * 5);
        awardMastery(player, data, Math.max(12, score + bonus), 8, 0);
    }


    private static void awardArcherDeadeyeProof(ServerPlayer player, PlayerClassData data, LivingEntity target, int score, long cooldownTicks, boolean force, boolean projectile) {
        if (player == null || data == null || !"archer".equals(data.classId())) return;
        long now = player.m_9236_().m_46467_();
        if (!force && now < player.getPersistentData().m_128454_("FFRPG_ArcherDeadeyeProofReady")) return;
        if (!force) player.getPersistentData().m_128356_("FFRPG_ArcherDeadeyeProofReady", now + Math.max(6L, cooldownTicks));

        boolean ultimate = data.isUltimateActive(now);
        boolean marked = target != null && (target.m_21023_(MobEffects.f_19619_) || target.m_21023_(MobEffects.f_19597_) || now < target.getPersistentData().m_128454_("FFRPG_ExposedUntil") || target.m_21023_(ModEffects.ARCHER_ORBIT_MARK.get()));
        // 144 and 400 are squared, meaning 12 and 20 blocks. Any shot far enough for extremeShot
        // also earns farShot, adding 18 together.
        boolean farShot = target != null && player.m_20280_(target) >= 144.0;
        boolean extremeShot = target != null && player.m_20280_(target) >= 400.0;
        boolean airborneTarget = target != null && !target.m_20096_();
        boolean execute = target != null && target.m_21223_() <= target.m_21233_() * 0.40F;
        // Each orbit count adds 2, capped at 18, which is reached at 9 counts.
        int orbit = target == null ? 0 : Math.min(18, target.getPersistentData().m_128451_("FFRPG_ArcherOrbitCount") * 2);
        int bonus = Math.min(54, (projectile ? 12 : 0) + (farShot ? 10 : 0) + (extremeShot ? 8 : 0) + (airborneTarget ? 10 : 0) + (marked ? 10 : 0) + (ultimate ? 14 : 0) + (execute ? 10 : 0) + orbit + data.limitBreak() * 5);
        awardMastery(player, data, Math.max(12, score + bonus), 8, 0);
    }


    private static void titanMovementPulse(ServerPlayer player, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (!player.m_20096_()) return;
        BlockPos beneath = player.m_20183_().m_7495_();
        if (level.m_8055_(beneath).m_60795_()) return;

        double x = player.m_20185_();
        double z = player.m_20189_();
        long currentTick = now;
        long previousSampleTick = player.getPersistentData().m_128454_("FFRPG_TitanMoveSampleTick");
        double previousSampleX = player.getPersistentData().m_128459_("FFRPG_TitanMoveSampleX");
        double previousSampleZ = player.getPersistentData().m_128459_("FFRPG_TitanMoveSampleZ");
        // The sample is overwritten before the gap check, so a gap of more than 3 ticks only
        // resets the baseline and draws no footprint.
        player.getPersistentData().m_128356_("FFRPG_TitanMoveSampleTick", currentTick);
        player.getPersistentData().m_128347_("FFRPG_TitanMoveSampleX", x);
        player.getPersistentData().m_128347_("FFRPG_TitanMoveSampleZ", z);

        if (previousSampleTick <= 0L || currentTick - previousSampleTick > 3L) {
            return;
        }
        double deltaX = x - previousSampleX;
        double deltaZ = z - previousSampleZ;
        double movedSqr = deltaX * deltaX + deltaZ * deltaZ;
        // Requires horizontal movement of at least 0.05 blocks (0.0025 squared) since the last
        // sample. This also keeps dirLen nonzero for the division below.
        if (movedSqr < 0.0050 / 2.0) return;

        long lastTick = player.getPersistentData().m_128454_("FFRPG_TitanFootstepTick");
        double lastX = player.getPersistentData().m_128459_("FFRPG_TitanFootstepX");
        double lastZ = player.getPersistentData().m_128459_("FFRPG_TitanFootstepZ");

        // La huella aparece solo cuando el paso termina, con una pequeña compensación hacia
        // la parte trasera de la hitbox para que parezca pisada del talón/bota.
        double dirLen = Math.sqrt(movedSqr);
        double footX = x - (deltaX / dirLen) * 0.62;
        double footZ = z - (deltaZ / dirLen) * 0.62;
        // The +0.01 keeps a position a hair below a whole block from flooring one block too low.
        double groundY = Math.floor(player.m_20186_() + 0.01);

        double stepDx = footX - lastX;
        double stepDz = footZ - lastZ;
        // A new footprint needs 9 ticks and about 1.06 blocks (1.12 squared) since the last one.
        // The first footprint has no lastTick and skips both checks.
        if (lastTick > 0L && currentTick - lastTick < 9L) return;
        if (lastTick > 0L && stepDx * stepDx + stepDz * stepDz < 1.12) return;

        player.getPersistentData().m_128356_("FFRPG_TitanFootstepTick", currentTick);
        player.getPersistentData().m_128347_("FFRPG_TitanFootstepX", footX);
        player.getPersistentData().m_128347_("FFRPG_TitanFootstepZ", footZ);

        RPGCinematicVfx.playStaticAt(level, "titan_step", "titan", footX, groundY, footZ, 46);
        level.m_6263_(null, footX, groundY, footZ, ModSounds.TITAN_SHOCKWAVE.get(), SoundSource.PLAYERS, 0.82F, 0.30F);
        level.m_6263_(null, footX, groundY, footZ, ModSounds.ANIME_IMPACT.get(), SoundSource.PLAYERS, 0.36F, 0.24F);

        PlayerClassData data = PlayerClassData.get(player);
        boolean march = data.isSkillUnlocked("titan", 4);
        // With march, limitBreak 2 gives radius 4.0 and damage 3.9. Without march and at
        // limitBreak 0, they are 1.65 and 0.95.
        double radius = march ? 3.50 + data.limitBreak() * 0.25 : (data.limitBreak() > 0 ? 1.95 + data.limitBreak() * 0.18 : 1.65);
        float damage = march ? 3.0F + data.limitBreak() * 0.45F : (data.limitBreak() > 0 ? 1.20F + data.limitBreak() * 0.25F : 0.95F);
        AABB box = new AABB(footX - radius, groundY - 0.45, footZ - radius, footX + radius, groundY + 1.35, footZ + radius);
        // The flag is true only while this loop deals damage, and the finally clause clears it
        // even if a hit throws.
        indirectDamage = true;
        try {
            for (LivingEntity victim : level.m_6443_(LivingEntity.class, box, e -> e != player && e.m_6084_())) {
                victim.m_6469_(player.m_269291_().m_269425_(), damage);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, march ? 45 : 24, march ? 1 : 0, true, false, false));
                victim.m_147240_(march ? 0.24 + data.limitBreak() * 0.03 : (data.limitBreak() > 0 ? 0.16 : 0.10), footX - victim.m_20185_(), footZ - victim.m_20189_());
            }
        } finally {
            indirectDamage = false;
        }
    }

    private static void titanAegisOverload(ServerPlayer player, PlayerClassData data, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        Vec3 look = player.m_20154_();
        Vec3 side = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // When looking almost straight up or down, the horizontal part is near zero, so a vector
        // built from m_146908_ is used instead.
        if (side.m_82556_() < 0.001) side = Vec3.m_82498_(0.0F, player.m_146908_());
        // Normalised so that steps 1 to 4 place box centres one block apart along the line.
        side = side.m_82541_();
        double baseX = player.m_20185_();
        double baseY = player.m_20186_() + 0.05;
        double baseZ = player.m_20189_();

        indirectDamage = true;
        try {
            for (int step = 1; step <= 4; step++) {
                double x = baseX + side.f_82479_ * step;
                double z = baseZ + side.f_82481_ * step;
                // Boxes are 1.7 wide with centres 1 apart, so they overlap by 0.7. A victim in an
                // overlap is returned by two queries and m_6469_ is called on it twice.
                AABB box = new AABB(x - 0.85, baseY - 0.60, z - 0.85, x + 0.85, baseY + 1.40, z + 0.85);
                for (LivingEntity victim : level.m_6443_(LivingEntity.class, box, e -> e != player && e.m_6084_())) {
                    victim.m_6469_(player.m_269291_().m_269425_(), 4.0F + data.limitBreak() * 0.80F);
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30 + data.limitBreak() * 8, 1, true, false, false));
                    victim.m_147240_(0.22 + data.limitBreak() * 0.04, player.m_20185_() - victim.m_20185_(), player.m_20189_() - victim.m_20189_());
                }
            }
        } finally {
            indirectDamage = false;
        }
        RPGCinematicVfx.playStaticAt(level, "titan_aegis_overload", "titan", baseX + side.f_82479_ * 2.3, baseY, baseZ + side.f_82481_ * 2.3, 44);
        level.m_5594_(null, player.m_20183_(), ModSounds.TITAN_SHOCKWAVE.get(), SoundSource.PLAYERS, 0.82F, 0.36F);
        awardMastery(player, data, 42 + data.limitBreak() * 9, 4, 1);
        // Sent last, after the mastery award, so the client receives data that includes it.
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

}
