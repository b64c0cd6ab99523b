package net.dorvavan.ffrpg.common;

import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ServerEvents {
    private static boolean indirectDamage = false;

    private static void coreBreachPressureTick(ServerPlayer player, PlayerClassData data, Vec3 breachCenter, long elapsed) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // ramp climbs from 0 to 1 over the first 300 ticks of elapsed and then holds. At elapsed
        // 150, ramp is 0.5 and radius is 6.5 + 5.25 = 11.75; from elapsed 300 on, radius stays at
        // 17.
        double ramp = Mth.m_14008_(elapsed / 300.0, 0.0, 1.0);
        double radius = 6.5 + ramp * 10.5;
        // The box reaches 0.55 of the radius below the centre and 0.85 above it. At radius 17 that
        // is 9.35 down and 14.45 up.
        AABB box = new AABB(
                breachCenter.f_82479_ - radius, breachCenter.f_82480_ - radius * 0.55, breachCenter.f_82481_ - radius,
                breachCenter.f_82479_ + radius, breachCenter.f_82480_ + radius * 0.85, breachCenter.f_82481_ + radius
        );
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, entity -> coreCanAffect(player, entity))) {
            Vec3 toCore = breachCenter.m_82546_(target.m_20182_());
            // Distance is floored at 0.35. This caps the closeness bonus in staticDamage at radius
            // - 0.35.
            double distance = Math.max(0.35, toCore.m_82553_());
            // The box is a cuboid, so this distance check trims its corners to the ramped radius.
            if (distance > radius) continue;

            // Pull is clamped to 0.04..0.24. With ramp 1 and chaos 100 it is 0.045 + 0.11 + 0.07 =
            // 0.225.
            double pull = Mth.m_14008_(0.045 + ramp * 0.11 + data.coreChaos() * 0.0007, 0.04, 0.24);
            target.m_20256_(target.m_20184_().m_82549_(toCore.m_82541_().m_82490_(pull)).m_82520_(0.0, 0.012 + ramp * 0.028, 0.0));
            // The 18-tick effect is reapplied every call, so it stays on while the target is
            // inside. Its amplifier rises from 1 to 2 once elapsed reaches 180.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 18, elapsed >= 180L ? 2 : 1, true, false, false));

            // The static hit starts only after 120 ticks. Its cadence follows the player's
            // f_19797_ count, not elapsed.
            if (elapsed >= 120L && player.f_19797_ % 10 == 0) {
                // With chaos 100, radius 17 and distance 5, staticDamage = 1.65 + 1.4 + 0.66 =
                // 3.71.
                float staticDamage = (float) (1.65 + data.coreChaos() * 0.014 + Math.max(0.0, radius - distance) * 0.055);
                target.m_6469_(player.m_269291_().m_269425_(), staticDamage);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 30, 0, true, false, false));
            }
        }
    }

    private static void coreBreachAftermathTick(ServerPlayer player, PlayerClassData data, Vec3 breachCenter) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        double radius = 11.5;
        AABB box = new AABB(
                breachCenter.f_82479_ - radius, breachCenter.f_82480_ - radius * 0.4, breachCenter.f_82481_ - radius,
                breachCenter.f_82479_ + radius, breachCenter.f_82480_ + radius * 0.7, breachCenter.f_82481_ + radius
        );
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, entity -> coreCanAffect(player, entity))) {
            Vec3 toCore = breachCenter.m_82546_(target.m_20182_());
            if (toCore.m_82553_() > radius) continue;
            // The pull is skipped when the target sits almost on the centre, because there toCore
            // has no usable direction to normalise.
            if (toCore.m_82556_() > 0.001) {
                target.m_20256_(target.m_20184_().m_82549_(toCore.m_82541_().m_82490_(0.035)));
            }
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 32, 0, true, false, false));
            if (player.f_19797_ % 20 == 0) {
                // This hits once every 20 player ticks. At strain 50 each hit does 2.0 + 1.0 =
                // 3.0.
                target.m_6469_(player.m_269291_().m_269425_(), 2.0F + data.coreStrain() * 0.02F);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 45, 0, true, false, false));
            }
        }
    }


    private static void coreBreachAnchoredGroundStrikes(ServerPlayer player, ServerLevel level, Vec3 breachCenter, int chaos, int strikes) {
        // Angles and distances are seeded only from the stored breach start, so every call during
        // one breach lands strikes on the same spots.
        long start = player.getPersistentData().m_128454_("FFRPG_CoreBreachStart");
        double base = start * 0.0017;
        for (int i = 0; i < strikes; i++) {
            // Strikes are spaced evenly around the circle, each shifted by at most 0.24 rad. The
            // Math.max guard keeps the divisor at least 1.
            double angle = base + i * Math.PI * 2.0 / Math.max(1, strikes) + Math.sin((start + i * 37L) * 0.013) * 0.24;
            // Rings step outward from 3.5 to 11.5, plus up to 2.5 of jitter. For 3 strikes the
            // base distances are 3.5, 7.5 and 11.5. A single strike uses 3.5.
            double distance = 3.5 + i * (8.0 / Math.max(1, strikes - 1)) + Math.abs(Math.sin((start + i * 91L) * 0.017)) * 2.5;
            Vec3 strike = coreFindGroundStrikeAt(level, breachCenter, angle, distance);
            double radius = chaos >= 135 ? 6.2 : chaos >= 100 ? 5.2 : 4.2;
            // Chaos 100 gives 9.8 damage and the 5.2 radius tier.
            float damage = 6.0F + chaos * 0.038F;
            coreNonDestructiveExplosion(level, player, strike, radius, damage, chaos >= 135 ? 0.78 : 0.55);
            RPGCinematicVfx.playStaticAt(level, "core_lightning_strike", "dragon_class_interface", strike.f_82479_, strike.f_82480_, strike.f_82481_, chaos >= 135 ? 46 : 38);
            coreLightningSound(level, player, strike, chaos, chaos >= 135, i);
        }
    }

    private static void coreMeltdownDebtTick(ServerPlayer player, PlayerClassData data, long now) {
        // These are forced every tick of the debt, so anything that raises the limiter, the
        // knockback or the ultimate end time is undone on the next tick. Math.min only ever pulls
        // the ultimate end earlier.
        data.setCoreLimiter(0);
        ClassAttributeHandler.setCoreboundKnockback(player, 0.0);
        data.setUltimateActiveUntil(Math.min(data.ultimateActiveUntil(), now));
        // At 20 ticks per second, chaos falls by 4 and containment rises by 1 each second. Strain
        // falls by 1 every two seconds.
        if (player.f_19797_ % 20 == 0) {
            data.addCoreChaos(-4);
            data.addCoreContainment(1);
        }
        if (player.f_19797_ % 40 == 0) {
            data.addCoreStrain(-1);
        }
        // 45-tick effects reapplied each tick never run out while the debt lasts.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 45, 2, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45, 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 45, 1, true, false, false));
        if (player.m_9236_() instanceof ServerLevel level && player.f_19797_ % 30 == 0) {
            RPGCinematicVfx.playAt(player, "core_backlash", "dragon_class_interface", player.m_20185_(), player.m_20186_(), player.m_20189_(), 36);
            level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.ULTIMATE_HEARTBEAT.get(), SoundSource.PLAYERS, 0.38F, 0.30F);
        }
    }

    private static void coreApplyMeltdownDebt(ServerPlayer player, PlayerClassData data, long now, int seconds) {
        // While a meltdown is still running, this returns early. Repeated triggers therefore
        // neither stack strain nor restart the timer.
        if (now < data.coreMeltdownUntil()) return;
        data.setCoreLimiter(0);
        data.setCoreSeals(Math.max(1, data.coreSeals()));
        data.setCoreChaos(35);
        data.setCoreContainment(26);
        data.addCoreStrain(24);
        data.setCoreLastInterfaceUntil(0L);
        data.setUltimateActiveUntil(now);
        // The configured seconds are turned into ticks at 20 per second.
        data.setCoreMeltdownUntil(now + 20L * FFRPGServerConfig.coreMeltdownDebtSeconds(seconds));
        if (player.m_9236_() instanceof ServerLevel level) {
            coreStopBreachVisual(level, player.m_20182_());
            coreNonDestructiveExplosion(level, player, player.m_20182_(), 7.0, 8.0F, 0.90);
            RPGCinematicVfx.playStaticAt(level, "core_backlash", "dragon_class_interface", player.m_20185_(), player.m_20186_(), player.m_20189_(), 110);
            level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.LIMIT_BREAK_COLLAPSE.get(), SoundSource.PLAYERS, 1.05F, 0.28F);
        }
        coreClearBreachOrigin(player);
        // The sync goes out last, after every field above has been reset.
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }


    private static void coreStopBreachVisual(ServerLevel level, Vec3 center) {
        RPGCinematicVfx.playStaticAt(level, "core_breach_stop", "dragon_class_interface", center.f_82479_, center.f_82480_, center.f_82481_, 12);
    }

    private static void coreReactorSignal(ServerPlayer player, String scene, int duration, float volume, float pitch) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        RPGCinematicVfx.playAt(player, scene, "dragon_class_interface", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), duration);
        level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.PASSIVE_SIGIL_TICK.get(), SoundSource.PLAYERS, volume, pitch);
    }

    private static void coreDelayedCrackTick(ServerPlayer player, PlayerClassData data, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        AABB box = player.m_20191_().m_82400_(24.0);
        // Only entities within 24 blocks of the owner are checked. A crack farther away waits
        // until the owner comes close.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, entity -> entity != player && entity.m_6084_() && entity.getPersistentData().m_128441_("FFRPG_CoreCrackDetonateAt"))) {
            if (target.getPersistentData().m_128454_("FFRPG_CoreCrackDetonateAt") > now) continue;
            // A crack owned by another player is left tagged so that player's own tick can
            // detonate it.
            if (!target.getPersistentData().m_128403_("FFRPG_CoreCrackOwner") || !player.m_20148_().equals(target.getPersistentData().m_128342_("FFRPG_CoreCrackOwner"))) continue;
            // Both tags are removed before the hit, so each crack detonates once.
            target.getPersistentData().m_128473_("FFRPG_CoreCrackDetonateAt");
            target.getPersistentData().m_128473_("FFRPG_CoreCrackOwner");
            // With chaos 100 and limiter 3, damage = 4 + 3.5 + 3.6 = 11.1. The follow-up explosion
            // deals 55% of that, about 6.1.
            float damage = 4.0F + data.coreChaos() * 0.035F + data.coreLimiter() * 1.20F;
            target.m_6469_(player.m_269291_().m_269425_(), damage);
            coreNonDestructiveExplosion(level, player, target.m_20182_(), 3.2, damage * 0.55F, 0.55);
            RPGCinematicVfx.playStaticAt(level, "core_backlash", "dragon_class_interface", target.m_20185_(), target.m_20186_(), target.m_20189_(), 44);
            level.m_5594_(null, target.m_20183_(), (SoundEvent) ModSounds.RIFT_COLLAPSE.get(), SoundSource.PLAYERS, 0.52F, 0.54F);
        }
    }

    private static void cardsharpBattleTick(ServerPlayer player, PlayerClassData data, long now) {
        ensureCardsharpRuleset(player, data);
        clampCardsharpTable(data);
        boolean active = data.isUltimateActive(now);
        // Outside the ultimate, stake is trimmed to the skill cap. During it, stake may run up to
        // the hard limit of 8.
        if (!active && data.cardsharpStake() > cardsharpStakeCap(data)) data.setCardsharpStake(cardsharpStakeCap(data));

        boolean recentCombat = now <= player.getPersistentData().m_128454_("FFRPG_CardCombatUntil");
        int handLimit = cardsharpHandLimit(data, active);
        int hand = data.cardsharpHandCount();

        if (player.m_20142_()) {
            // Sprinting is latched for 16 ticks, so a sneak pressed just after sprinting stops
            // still counts as sprint input.
            player.getPersistentData().m_128356_("FFRPG_CardSprintLatch", now + 16L);
        }
        boolean sprintInput = player.m_20142_() || now <= player.getPersistentData().m_128454_("FFRPG_CardSprintLatch");

        int pendingDeal = player.getPersistentData().m_128451_("FFRPG_CardFinalDealPending");
        // Only as many pending cards as fit in the hand are drawn. The rest stay pending for later
        // ticks.
        if (active && pendingDeal > 0 && hand < handLimit) {
            int draws = Math.min(pendingDeal, handLimit - hand);
            for (int i = 0; i < draws; i++) drawCardsharpCard(player, data, false, true);
            player.getPersistentData().m_128405_("FFRPG_CardFinalDealPending", pendingDeal - draws);
            data.setCardsharpStake(Math.max(data.cardsharpStake(), 3));
            markCardsharpCombat(player, now);
            if (player.m_9236_() instanceof ServerLevel level) {
                RPGCinematicVfx.playAt(player, "card_all_in", "cardsharp", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 58);
                level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.REWARD_SLOT_JACKPOT.get(), SoundSource.PLAYERS, 0.72F, 0.78F);
                level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.SUBCLASS_CARD_FLIP.get(), SoundSource.PLAYERS, 0.60F, 0.58F);
            }
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            // The hand count is reread because the draws changed it.
            hand = data.cardsharpHandCount();
        }

        if (active && now >= player.getPersistentData().m_128454_("FFRPG_CardFinalTablePulse")) {
            cardsharpFinalTablePulse(player, data, now);
            player.getPersistentData().m_128356_("FFRPG_CardFinalTablePulse", now + 36L);
        }

        // When idle, the stake is dropped and heat decays by 3 every 30 ticks. Returning here
        // skips reloads and actions.
        if (!active && !recentCombat && hand <= 0) {
            if (data.cardsharpStake() > 0) data.setCardsharpStake(0);
            if (data.cardsharpHeat() > 0 && player.f_19797_ % 30 == 0) data.addCardsharpHeat(-3);
            return;
        }

        // The shoe reloads only when both the deck and the hand are empty.
        if (data.cardsharpDeckRemaining() <= 0 && hand <= 0) {
            reloadCardsharpShoe(player, data, active || recentCombat);
        }

        // A full hand cashes out before any input is read.
        if (hand >= handLimit) {
            cashOutCardsharpHand(player, data, null, active);
            hand = data.cardsharpHandCount();
        }

        // Sneak plus sprint takes precedence over a plain sneak cash-out. Every sneak branch
        // returns, which skips the heat decay on that tick.
        if (player.m_6047_() && sprintInput && hand >= 2 && (active || recentCombat) && now >= player.getPersistentData().m_128454_("FFRPG_CardShoveReady")) {
            cardsharpDoubleDown(player, data, active);
            player.getPersistentData().m_128356_("FFRPG_CardShoveReady", now + (active ? 36L : 90L));
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            return;
        } else if (player.m_6047_() && hand >= 2 && now >= player.getPersistentData().m_128454_("FFRPG_CardCashReady")) {
            player.getPersistentData().m_128356_("FFRPG_CardCashReady", now + 34L);
            // Outside the ultimate, a bust needs at least 3 cards scoring over 21.
            if (!active && hand >= 3 && blackjackScore(data.cardsharpHandCsv()) > 21) {
                cardsharpBust(player, data, true);
            } else {
                cashOutCardsharpHand(player, data, null, active);
            }
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            return;
        } else if (player.m_6047_() && hand < 2 && (active || recentCombat) && now >= player.getPersistentData().m_128454_("FFRPG_CardCheatReady")) {
            player.getPersistentData().m_128356_("FFRPG_CardCheatReady", now + (active ? 32L : 68L));
            cardsharpCheatCut(player, data, active);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            return;
        } else if (sprintInput && hand > 0 && (active || recentCombat) && now >= player.getPersistentData().m_128454_("FFRPG_CardRaiseReady")) {
            cardsharpRaise(player, data, active);
            player.getPersistentData().m_128356_("FFRPG_CardRaiseReady", now + (active ? 30L : 58L));
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        }

        // This slower decay, 1 per 80 ticks, applies only when the idle branch above did not
        // return.
        if (!active && data.cardsharpHeat() > 0 && player.f_19797_ % 80 == 0) data.addCardsharpHeat(-1);
    }

    private static void ensureCardsharpRuleset(ServerPlayer player, PlayerClassData data) {
        // The table and runtime reset runs on every call until FFRPG_CardRulesetSeen reaches 64.
        if (player.getPersistentData().m_128451_("FFRPG_CardRulesetSeen") >= 64) return;
        data.resetCardsharpTable();
        PlayerClassData.resetCardsharpRuntime(player);
    }

    private static void clampCardsharpTable(PlayerClassData data) {
        int cap = cardsharpChipCap(data);
        if (data.cardsharpCredits() > cap) data.setCardsharpCredits(cap);
        // 8 is the hard stake limit, whatever the ultimate state.
        if (data.cardsharpStake() > 8) data.setCardsharpStake(8);
    }

    private static int cardsharpChipCap(PlayerClassData data) {
        int cap = 130;
        if (data.isSkillUnlocked("cardsharp", 1)) cap += 20;
        if (data.isSkillUnlocked("cardsharp", 4)) cap += 20;
        if (data.isSkillUnlocked("cardsharp", 6)) cap += 30;
        if (data.limitBreak() > 0) cap += 30;
        return Math.min(240, cap);
    }

    private static void addCardsharpChips(PlayerClassData data, int amount) {
        if (amount == 0) return;
        // Gains stop at the chip cap and losses stop at zero.
        if (amount > 0) data.setCardsharpCredits(Math.min(cardsharpChipCap(data), data.cardsharpCredits() + amount));
        else data.setCardsharpCredits(Math.max(0, data.cardsharpCredits() + amount));
    }

    private static void awardCardsharpTableProof(ServerPlayer player, PlayerClassData data, int score, long delayTicks) {
        if (player == null || data == null || !"cardsharp".equals(data.classId())) return;
        long now = player.m_9236_().m_46467_();
        if (now < player.getPersistentData().m_128454_("FFRPG_CardsharpTableProofReady")) return;
        // The proof cooldown is at least 8 ticks.
        player.getPersistentData().m_128356_("FFRPG_CardsharpTableProofReady", now + Math.max(8L, delayTicks));
        // Pressure is capped at 42. Stake 4, hand 3 and heat 40 give 20 + 12 + 5 = 37; an active
        // ultimate adds 10, giving 47, which is capped to 42. The awarded score is never below 12.
        int pressure = Math.min(42, data.cardsharpStake() * 5 + data.cardsharpHandCount() * 4 + data.cardsharpHeat() / 8 + (data.isUltimateActive(now) ? 10 : 0));
        awardMastery(player, data, Math.max(12, score + pressure), 7, 3);
    }

    private static int cardsharpHandLimit(PlayerClassData data, boolean active) {
        if (active) return 5;
        return data.isSkillUnlocked("cardsharp", 6) || data.limitBreak() > 0 ? 4 : 3;
    }

    private static int cardsharpStakeCap(PlayerClassData data) {
        int cap = 4;
        if (data.isSkillUnlocked("cardsharp", 6)) cap = 5;
        // Limit break overrides the skill-6 cap.
        if (data.limitBreak() > 0) cap = 6;
        return cap;
    }

    private static void cardsharpFinalTablePulse(ServerPlayer player, PlayerClassData data, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // Stake is floored at 1 so the pulse always has size. Stake 4 gives radius 5.8 and damage
        // 4.6, or 5.6 with limit break.
        int stake = Math.max(1, data.cardsharpStake());
        double radius = 4.8 + stake * 0.25;
        float damage = 2.4F + stake * 0.55F + (data.limitBreak() > 0 ? 1.0F : 0.0F);
        int touched = 0;
        // The static flag is raised only around this loop. The finally block clears it even if a
        // hit throws.
        indirectDamage = true;
        try {
            for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius), entity -> entity != player && entity.m_6084_())) {
                target.m_6469_(player.m_269291_().m_269425_(), damage);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 46, 0, true, false, false));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 38 + stake * 4, 0, true, false, false));
                target.getPersistentData().m_128356_("FFRPG_CardMarkedUntil", now + 80L);
                touched++;
            }
        } finally {
            indirectDamage = false;
        }
        // The proof is awarded only when the pulse touched at least one entity.
        if (touched > 0) awardCardsharpTableProof(player, data, 18 + touched * 4, 18L);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 48, 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 48, 1, true, false, false));
        // Visuals are throttled to once per 72 ticks while the pulse repeats every 36 ticks.
        if (now >= player.getPersistentData().m_128454_("FFRPG_CardFinalVfxReady")) {
            player.getPersistentData().m_128356_("FFRPG_CardFinalVfxReady", now + 72L);
            RPGCinematicVfx.playAt(player, "card_all_in", "cardsharp", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 48);
            level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.ULTIMATE_STAGE_DROP.get(), SoundSource.PLAYERS, 0.40F, 0.72F);
        }
    }

    private static void cardsharpCheatCut(ServerPlayer player, PlayerClassData data, boolean active) {
        int stake = data.cardsharpStake();
        // The cut is free during the ultimate. Outside it, stake 2 and heat 24 cost 10 + 10 + 2 =
        // 22.
        int cost = active ? 0 : 10 + stake * 5 + data.cardsharpHeat() / 12;
        // Each discount floors the cost at 4, so once either skill is unlocked even an ultimate
        // cut costs 4. The credit check is skipped then, and the deduction stops at zero.
        if (data.isSkillUnlocked("cardsharp", 0)) cost = Math.max(4, cost - 3);
        if (data.isSkillUnlocked("cardsharp", 3)) cost = Math.max(4, cost - 5);
        if (!active && data.cardsharpCredits() < cost) {
            playCardsharpDeny(player);
            return;
        }
        if (cost > 0) addCardsharpChips(data, -cost);
        data.addCardsharpHeat(active ? 1 : 4 + stake);
        markCardsharpCombat(player, player.m_9236_().m_46467_());
        String card = drawCardsharpCard(player, data, false);
        // A drawn card of rank value 11 or more adds 8 to the proof score. A null card adds
        // nothing.
        awardCardsharpTableProof(player, data, 14 + stake * 3 + (card != null && cardRankValue(card) >= 11 ? 8 : 0), 16L);
        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(player, "card_cheat", "cardsharp", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 34);
            level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.SUBCLASS_CARD_FLIP.get(), SoundSource.PLAYERS, 0.56F, card != null && cardRankValue(card) >= 11 ? 1.18F : 0.86F);
        }
    }

}
