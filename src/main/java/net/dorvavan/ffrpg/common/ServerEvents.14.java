package net.dorvavan.ffrpg.common;

import java.util.ArrayList;
import java.util.Iterator;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ServerEvents {

    /**
     * Raised only while these area effects deal damage, and cleared in finally blocks, so a hurt
     * call that throws cannot leave it set. It is one static shared by every player, so it is only
     * meaningful during that synchronous window.
     */
    private static boolean indirectDamage = false;
    public static final ResourceKey<Level> MASTERY_TRIAL_LEVEL = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("ffrpg", "mastery_trial"));

    private static void coreLightningBurst(ServerPlayer player, PlayerClassData data, int chaos, int containment) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        boolean unstable = containment <= 38;
        int effectLife = chaos >= 135 ? 38 : chaos >= 100 ? 32 : 28;
        RPGCinematicVfx.playAt(player, "core_lightning_pulse", "dragon_class_interface", player.m_20185_(), player.m_20186_(), player.m_20189_(), effectLife);
        // Chaos 105 and above adds a second pulse every 14th tick, offset up to 0.6 blocks on x
        // and z.
        if (chaos >= 105 && player.f_19797_ % 14 == 0) {
            double ox = (player.m_217043_().m_188500_() - 0.5D) * 1.2D;
            double oz = (player.m_217043_().m_188500_() - 0.5D) * 1.2D;
            RPGCinematicVfx.playAt(player, "core_lightning_pulse", "dragon_class_interface", player.m_20185_() + ox, player.m_20186_(), player.m_20189_() + oz, effectLife);
        }

        level.m_5594_(null, player.m_20183_(), unstable ? (SoundEvent) ModSounds.LIMIT_BREAK_COLLAPSE.get() : (SoundEvent) ModSounds.PASSIVE_SIGIL_TICK.get(), SoundSource.PLAYERS, chaos >= 135 ? 0.82F : 0.50F, unstable ? 0.36F : 0.68F);

        // Ground strikes are small non-destructive impacts: no block damage
        // or fire, only damage and knockback around each strike point.
        long now = level.m_46467_();
        // The stored value is the first tick a strike volley may fire again, not the tick of the
        // last strike.
        long lastStrike = player.getPersistentData().m_128454_("FFRPG_CoreGroundLightningReady");
        if (now < lastStrike) {
            return;
        }
        // At chaos 130 the next volley is allowed 11 ticks after this one.
        long cooldown = chaos >= 145 ? 8L : chaos >= 120 ? 11L : chaos >= 95 ? 14L : 18L;
        player.getPersistentData().m_128356_("FFRPG_CoreGroundLightningReady", now + cooldown);

        int strikes = chaos >= 145 ? 4 : chaos >= 115 ? 3 : 2;
        coreDraconicGroundStrikes(player, data, level, chaos, containment, strikes, true);
    }

    private static void coreDraconicGroundStrikes(ServerPlayer player, PlayerClassData data, ServerLevel level, int chaos, int containment, int strikes, boolean playVisuals) {
        Vec3 look = player.m_20154_();
        // This is the squared horizontal length. Looking straight up or down leaves almost no
        // horizontal direction, so the yaw plus 90 degrees is used instead, which gives the same
        // angle atan2 would give for that yaw.
        double horizontalLen = look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_;
        double baseAngle;
        if (horizontalLen < 0.0001D) {
            baseAngle = Math.toRadians(player.m_146908_() + 90.0F);
        } else {
            baseAngle = Math.atan2(look.f_82481_, look.f_82479_);
        }

        double spread = strikes <= 1 ? 0.0D : Math.PI / 10.0D;
        // These thresholds differ from the caller's (containment 38), so a burst can sound stable
        // while its strikes count as unstable.
        boolean unstable = containment <= 42 || chaos >= 135;
        // At chaos 120 with stable containment, damage is 4.8 + 3.6 = 8.4; unstable adds 1.8.
        float shockDamage = 4.80F + (float) chaos * 0.030F + (unstable ? 1.80F : 0.0F);
        double shockRadius = chaos >= 135 ? 6.20D : chaos >= 100 ? 5.20D : 4.20D;

        for (int i = 0; i < strikes; i++) {
            // This centres the fan on the look direction. With 3 strikes the offsets are -1, 0 and
            // 1; with 4 they are -1.5, -0.5, 0.5 and 1.5, so the fan spans 54 degrees at 18
            // degrees per step, plus up to 0.11 rad of jitter.
            double centered = i - (strikes - 1) * 0.5D;
            double angle = baseAngle + centered * spread + (player.m_217043_().m_188500_() - 0.5D) * 0.22D;
            // Strikes land 14 to 16 blocks out.
            double distance = 15.0D + (player.m_217043_().m_188500_() - 0.5D) * 2.0D;
            Vec3 strikePos = coreFindGroundStrike(level, player, angle, distance);

            coreNonDestructiveExplosion(level, player, strikePos, shockRadius, shockDamage, unstable ? 0.78D : 0.55D);
            if (playVisuals) {
                RPGCinematicVfx.playStaticAt(level, "core_lightning_strike", "dragon_class_interface", strikePos.f_82479_, strikePos.f_82480_, strikePos.f_82481_, chaos >= 135 ? 46 : 38);
            }
            coreLightningSound(level, player, strikePos, chaos, unstable, i);
        }

        if (unstable) {
            // Containment drops once per volley, not once per strike.
            data.addCoreContainment(-(chaos >= 145 ? 5 : 3));
        }
    }

    private static Vec3 coreFindGroundStrike(ServerLevel level, ServerPlayer player, double angle, double distance) {
        return coreFindGroundStrikeAt(level, player.m_20182_(), angle, distance);
    }

    private static Vec3 coreFindGroundStrikeAt(ServerLevel level, Vec3 center, double angle, double distance) {
        double sx = center.f_82479_ + Math.cos(angle) * distance;
        double sz = center.f_82481_ + Math.sin(angle) * distance;
        int x = (int) Math.floor(sx);
        int z = (int) Math.floor(sz);
        int startY = (int) Math.floor(center.f_82480_ + 9.0D);
        int minY = Math.max(level.m_141937_() + 1, (int) Math.floor(center.f_82480_ - 18.0D));
        // Scanning from 9 above down to 18 below finds the highest air block resting on a non-air
        // block, so roofs and canopies catch the strike before the ground does. minY keeps the
        // block below from dropping under the level's lower bound.
        for (int y = startY; y >= minY; y--) {
            BlockPos feet = new BlockPos(x, y, z);
            BlockPos below = feet.m_7495_();
            if (level.m_8055_(feet).m_60795_() && !level.m_8055_(below).m_60795_()) {
                return new Vec3((double) x + 0.5D, (double) y + 0.04D, (double) z + 0.5D);
            }
        }
        // If no surface is found, the strike stays at the player's height at the computed x and z.
        return new Vec3(sx, center.f_82480_ + 0.04D, sz);
    }

    private static void coreLightningSound(ServerLevel level, ServerPlayer player, Vec3 pos, int chaos, boolean unstable, int index) {
        BlockPos blockPos = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        float volume = chaos >= 135 ? 1.28F : 1.02F;
        level.m_5594_(null, blockPos, SoundEvents.f_12090_, SoundSource.PLAYERS, volume, unstable ? 0.62F : 0.82F);
        level.m_5594_(null, blockPos, SoundEvents.f_12089_, SoundSource.PLAYERS, 0.92F, unstable ? 0.74F : 0.95F);
        level.m_5594_(null, blockPos, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.72F, unstable ? 0.78F : 0.94F);
        if (index == 0) {
            level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.LIMIT_BREAK_SHOCK.get(), SoundSource.PLAYERS, 0.72F, unstable ? 0.42F : 0.55F);
        }
    }

    private static void coreNonDestructiveExplosion(ServerLevel level, ServerPlayer owner, Vec3 center, double radius, float maxDamage, double knockback) {
        indirectDamage = true;
        try {
            AABB area = new AABB(
                    center.f_82479_ - radius,
                    center.f_82480_ - radius * 0.45D,
                    center.f_82481_ - radius,
                    center.f_82479_ + radius,
                    center.f_82480_ + radius * 0.65D,
                    center.f_82481_ + radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area, candidate -> coreCanAffect(owner, candidate))) {
                // The cube query is flattened vertically (-0.45r to +0.65r), and this spherical
                // check trims it further. The 0.75 floor caps falloff for targets standing on the
                // centre.
                double distance = Math.max(0.75D, target.m_20182_().m_82554_(center));
                if (distance > radius) {
                    continue;
                }
                double falloff = 1.0D - (distance / radius);
                // Damage runs from 35% to 100% of maxDamage. With radius 5.2 and distance 2.6,
                // falloff is 0.5, so damage is 0.675 × maxDamage.
                float damage = (float) (maxDamage * (0.35D + falloff * 0.65D));
                target.m_6469_(owner.m_269291_().m_269425_(), damage);
                Vec3 push = target.m_20182_().m_82546_(center);
                // A zero-length offset cannot be normalized, so a target exactly at the centre
                // gets no push.
                if (push.m_82556_() > 0.0001D) {
                    push = push.m_82541_().m_82490_(knockback * (0.25D + falloff));
                    target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, 0.18D + knockback * 0.20D, push.f_82481_));
                }
                // The effect is applied only inside the inner 55% of the radius.
                if (falloff > 0.45D) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 44, 1, true, false, false));
                }
            }
        } finally {
            indirectDamage = false;
        }

        // Block-crack particles only, skipped while the breach visual plays;
        // no blocks are changed.
        if (!isCoreBreachVisualActive(owner, level.m_46467_())) {
            // Crack count scales with radius: 5.2 gives 31 and 4.2 gives 25, never fewer than 18.
            reactorBlockCrackFX(level, center, owner, radius, Math.max(18, (int) (radius * 6.0D)));
        }
    }

    private static boolean coreCanAffect(ServerPlayer owner, LivingEntity target) {
        // Excludes the owner, dead targets, and anything allied with the owner in either
        // direction.
        return owner != null && target != null && target != owner && target.m_6084_() && !owner.m_7307_(target) && !target.m_7307_(owner);
    }

    private static void reactorBlockCrackFX(ServerLevel level, ServerPlayer player, double radius, int cracks) {
        reactorBlockCrackFX(level, player.m_20182_(), player, radius, cracks);
    }

    private static void reactorBlockCrackFX(ServerLevel level, Vec3 center, ServerPlayer player, double radius, int cracks) {
        for (int i = 0; i < cracks; i++) {
            // Cracks are spread evenly around a full circle at 0.8 to 0.8 + radius blocks.
            double angle = (Math.PI * 2.0D * i) / Math.max(1, cracks);
            double dist = 0.8D + player.m_217043_().m_188500_() * radius;
            BlockPos pos = BlockPos.m_274561_(center.f_82479_ + Math.cos(angle) * dist, center.f_82480_ - 0.05D, center.f_82481_ + Math.sin(angle) * dist);
            // Steps down once onto the floor; positions still in air after that are skipped.
            if (level.m_8055_(pos).m_60795_()) {
                pos = pos.m_7495_();
            }
            BlockState state = level.m_8055_(pos);

            if (state.m_60795_()) {
                continue;
            }
            level.m_46796_(2001, pos, Block.m_49956_(state));
        }
    }

    private static int nearbyHostileCount(ServerPlayer player, double range) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        AABB area = player.m_20191_().m_82400_(range);
        int count = 0;
        // Counts every living Mob in range other than the player.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, candidate -> candidate != player && candidate.m_6084_())) {
            if (target instanceof Mob) {
                count++;
            }
        }
        return count;
    }

    // Marks the attacker as the riposte target for 50 ticks; consumeKnightRiposte checks the mark.
    private static void markKnightRiposte(ServerPlayer player, PlayerClassData data, Entity entity, long now) {
        if (!(entity instanceof LivingEntity target) || target == player || !target.m_6084_()) {
            return;
        }
        player.getPersistentData().m_128359_("FFRPG_KnightRiposteTarget", target.m_20148_().toString());
        player.getPersistentData().m_128356_("FFRPG_KnightRiposteUntil", now + 50L);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 50, 0, true, false, false));
        awardMastery(player, data, 18, 4, 1);
        // Visuals are throttled to every 6th tick so repeated marks do not stack effects.
        if (player.m_9236_() instanceof ServerLevel level && player.f_19797_ % 6 == 0) {
            RPGCinematicVfx.playAt(target, "impact", "knight", target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.45D, target.m_20189_(), 24);
            level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.PASSIVE_SIGIL_TICK.get(), SoundSource.PLAYERS, 0.32F, 1.16F);
        }
    }

    private static boolean consumeKnightRiposte(ServerPlayer player, LivingEntity target, long now) {
        // The mark expires after the "until" tick. A missing key or a different target returns
        // false and leaves the mark in place.
        if (target == null || now > player.getPersistentData().m_128454_("FFRPG_KnightRiposteUntil")) {
            return false;
        }
        String marked = player.getPersistentData().m_128461_("FFRPG_KnightRiposteTarget");
        if (marked == null || marked.isBlank()) {
            return false;
        }
        if (!marked.equals(target.m_20148_().toString())) {
            return false;
        }
        // Clearing both keys makes the riposte one-shot per mark.
        player.getPersistentData().m_128473_("FFRPG_KnightRiposteTarget");
        player.getPersistentData().m_128473_("FFRPG_KnightRiposteUntil");
        return true;
    }

    private static void refundKnightSteelTempo(ServerPlayer player, PlayerClassData data, long refundTicks) {
        long now = player.m_9236_().m_46467_();
        // Refunds are allowed at most once per 20 ticks, and only while the ultimate is on
        // cooldown.
        if (now < player.getPersistentData().m_128454_("FFRPG_KnightSteelTempoReady")) {
            return;
        }
        long until = data.ultimateCooldownUntil();
        if (until <= now) {
            return;
        }
        // The refund is at least 1 tick and never moves readiness into the past. A cooldown ending
        // at now+200 with a 30-tick refund ends at now+170.
        data.setUltimateCooldownUntil(Math.max(now, until - Math.max(1L, refundTicks)));
        player.getPersistentData().m_128356_("FFRPG_KnightSteelTempoReady", now + 20L);
        player.getPersistentData().m_128356_("FFRPG_ClassResourceVisibleUntil", now + 80L);
    }

    private static void knightBannerField(ServerPlayer player, PlayerClassData data, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // A negative limit break is treated as 0. Range is 5 blocks plus 0.75 per level.
        int limit = Math.max(0, data.limitBreak());
        double range = 5.0D + limit * 0.75D;
        int affected = 0;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range), entity -> entity != player && entity.m_6084_())) {
            if (!(target instanceof Mob)) {
                continue;
            }
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, limit >= 2 ? 1 : 0, true, false, false));
            if (limit >= 1 || data.isSkillUnlocked("knight", 5)) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, true, false, false));
            }
            affected++;
            // At most 8 mobs are affected per call.
            if (affected >= 8) {
                break;
            }
        }
        if (affected > 0) {
            awardMastery(player, data, 14 + limit * 5, 4, 1);
        }
    }

    private static boolean isKnightFamily(String classId) {
        return "knight".equals(classId) || "titan".equals(classId) || "runeblade".equals(classId);
    }


    private static void healNearbyAllies(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        PlayerClassData data = PlayerClassData.get(player);
        boolean mercy = data.isSkillUnlocked("saint_knight", 0);
        boolean afterglow = data.isSkillUnlocked("saint_knight", 1);
        AABB area = player.m_20191_().m_82400_(mercy ? 6.5D + data.limitBreak() * 0.5D : 5.0D);
        int affected = 0;
        // The caster is inside the area, so it heals itself. Only damaged players count toward
        // affected.
        for (ServerPlayer ally : level.m_6443_(ServerPlayer.class, area, target -> target.m_6084_())) {
            if (ally.m_21223_() < ally.m_21233_()) {
                ally.m_5634_((mercy ? 0.85F : 0.50F) + data.limitBreak() * 0.12F);
                if (afterglow) {
                    ally.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0, true, false, false));
                }
                affected++;
            }
        }
        // In the mastery trial, non-player support allies are healed as well.
        if (player.m_9236_().m_46472_().equals(MASTERY_TRIAL_LEVEL)) {
            for (LivingEntity ally : level.m_6443_(LivingEntity.class, area.m_82400_(2.0D), target -> trialSupportAlly(target, player) && target.m_6084_())) {
                if (ally.m_21223_() < ally.m_21233_()) {
                    ally.m_5634_((mercy ? 3.2F : 2.5F) + data.limitBreak() * 0.5F);
                    ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 80, Math.min(2, data.limitBreak()), true, false, false));
                    affected++;
                }
            }
        }
        if (affected > 0) {
            if (afterglow) {
                // The amplifier is half the allies healed, capped at 2. For example, 1 ally gives
                // 0 and 5 give 2.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, Math.min(2, Math.max(0, affected / 2)), true, false, false));
            }
            // With 3 allies and mercy the score is 28 + 48 + 10 = 86; the cap is 106.
            awardMastery(player, data, Math.min(106, 28 + affected * 16 + (mercy ? 10 : 0)), affected >= 2 ? 5 : -1, 2);
        }
    }

    // Saint Knight passive: removes one harmful effect from the Saint and rewards it.
    private static void saintPassiveStatusTick(ServerPlayer player, PlayerClassData data) {
        if (!"saint_knight".equals(data.classId())) {
            return;
        }
        // Passing false stops after the first matching effect.
        int cleared = saintCleanseNegativeEffects(player, false);
        if (cleared > 0) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 70, data.limitBreak() > 0 ? 1 : 0, true, false, false));
            awardMastery(player, data, 22 + cleared * 8, 5, 2);
        }
    }

    private static void saintNova(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        PlayerClassData data = PlayerClassData.get(player);
        boolean mercy = data.isSkillUnlocked("saint_knight", 0);
        boolean afterglow = data.isSkillUnlocked("saint_knight", 1);
        boolean blessing = data.isSkillUnlocked("saint_knight", 2);
        boolean undeadRejection = data.isSkillUnlocked("saint_knight", 3);
        boolean secondDawn = data.isSkillUnlocked("saint_knight", 4);
        boolean avalon = data.isSkillUnlocked("saint_knight", 5);
        double radius = 15.0D + data.limitBreak() * 1.25D + (mercy ? 1.0D : 0.0D);
        AABB area = player.m_20191_().m_82400_(radius);
        // Replay the domain visual and choir every 80 ticks.
        if (player.f_19797_ % 80 == 0) {
            RPGCinematicVfx.playAt(player, "saint_domain", "saint_knight", player.m_20185_(), player.m_20186_(), player.m_20189_(), 180);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), (SoundEvent) ModSounds.DOMAIN_CHOIR.get(), SoundSource.PLAYERS, 0.42F, 0.76F);
        }
        int affected = 0;
        int cleansed = 0;
        for (ServerPlayer ally : level.m_6443_(ServerPlayer.class, area, entity -> entity.m_6084_())) {
            float missing = Math.max(0.0F, ally.m_21233_() - ally.m_21223_());
            // Everyone in range is healed, even at full health. With 20 max health, 10 current,
            // mercy, blessing and limit 1, the heal is 1.10 + 0.35 + 0.22 = 1.67.
            float heal = (mercy ? 1.10F : 0.75F) + missing * (blessing ? 0.035F : 0.018F) + data.limitBreak() * 0.22F;
            ally.m_5634_(heal);
            ally.m_7292_(new MobEffectInstance((MobEffect) ModEffects.SAINT_DOMAIN.get(), 86, 0, true, true, true));
            // The amplifier is capped at 1, or 2 with secondDawn, which also adds one level. At
            // limit 0, secondDawn gives amplifier 1.
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 70, Math.min(secondDawn ? 2 : 1, data.limitBreak() + (secondDawn ? 1 : 0)), true, false, false));
            if (afterglow || blessing) {
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 70, blessing ? 1 : 0, true, false, false));
            }
            // Allies holding death prevention are credited to this Saint.
            if (ally.m_21023_((MobEffect) ModEffects.DEATH_PREVENTION.get())) {
                // The credit lasts 20 × (12 + 4 × limit) ticks, which is 240 at limit 0.
                markSaintProtectionOwner(player, ally, 20L * (12L + data.limitBreak() * 4L));
            }
            if (avalon) {
                cleansed += saintCleanseNegativeEffects(ally, true);
            }
            affected++;
        }
        if (player.m_9236_().m_46472_().equals(MASTERY_TRIAL_LEVEL)) {
            for (LivingEntity ally : level.m_6443_(LivingEntity.class, area, target -> trialSupportAlly(target, player) && target.m_6084_())) {
                float missing = Math.max(0.0F, ally.m_21233_() - ally.m_21223_());
                ally.m_5634_((mercy ? 3.60F : 3.00F) + missing * (blessing ? 0.12F : 0.10F) + data.limitBreak() * 0.5F);
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 90, Math.min(2, data.limitBreak()), true, false, false));
                affected++;
            }
        }
        int rejected = undeadRejection ? saintUndeadRejection(player, level, area, data) : 0;
        if (affected > 0 || cleansed > 0 || rejected > 0) {
            // Each healed ally, cleanse and rejected undead raises the score, which is capped at
            // 142.
            int score = Math.min(142, 34 + affected * 12 + cleansed * 10 + rejected * 8 + (mercy ? 8 : 0));
            awardMastery(player, data, score, affected + cleansed + rejected >= 2 ? 5 : -1, 2);
        }
    }

    private static int saintUndeadRejection(ServerPlayer player, ServerLevel level, AABB area, PlayerClassData data) {
        int affected = 0;
        indirectDamage = true;
        try {
            Iterator<LivingEntity> iterator = level.m_6443_(LivingEntity.class, area, entity -> entity != player && entity.m_6084_() && entity.m_6336_() == MobType.f_21641_).iterator();
            while (iterator.hasNext()) {
                LivingEntity target = iterator.next();
                target.m_6469_(player.m_269291_().m_269425_(), 3.5F + data.limitBreak() * 0.75F);
                target.m_20254_(2 + data.limitBreak());
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, data.limitBreak() >= 2 ? 1 : 0, true, false, false));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 60, 0, true, false, false));
                affected++;
                // At most 10 undead are hit per nova. They burn for 2 + limit break seconds.
                if (affected >= 10) {
                    break;
                }
            }
        } finally {
            indirectDamage = false;
        }
        return affected;
    }

    private static int saintCleanseNegativeEffects(ServerPlayer player, boolean all) {
        int cleared = 0;
        // Iterates a copy so removing effects does not change the collection being walked.
        for (MobEffectInstance instance : new ArrayList<>(player.m_21220_())) {
            if (!instance.m_19544_().m_19486_()) {
                player.m_21195_(instance.m_19544_());
                cleared++;
                if (!all) {
                    break;
                }
            }
        }
        return cleared;
    }

}
