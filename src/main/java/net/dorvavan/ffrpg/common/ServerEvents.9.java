package net.dorvavan.ffrpg.common;

import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.UltimateHandler;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ServerEvents {
    private static boolean indirectDamage = false;

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // While indirectDamage is true the whole handler returns at once, so damage dealt in that
        // window gets no multipliers, marks or mastery credit from anything below.
        if (indirectDamage) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerClassData defenderData = PlayerClassData.get(player);
            // A pending mastery trial is cancelled on any hurt, unless it is locked at the current
            // time.
            if (hasPendingMasteryTrial(player) && !pendingMasteryTrialLocked(player, player.m_9236_().m_46467_())) {
                cancelPendingMasteryTrial(player, defenderData, "The gate collapses before it can bind.");
            }
            handlePlayerDefense(event, player);
            awardMasteryDefenseCredit(player, defenderData, event.getAmount());
        }

        // These two run for every hurt entity, before the check that the attacker is a player.
        LivingEntity hurtTarget = event.getEntity();
        applyShadeSharedProjectileDamage(event, hurtTarget);
        applyOniRedVerdictAllyProtection(event);

        // Everything below needs the damage source to resolve to a ServerPlayer; otherwise the
        // handler stops here.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        PlayerClassData data = PlayerClassData.get(attacker);
        String id = data.classId();
        LivingEntity target = event.getEntity();
        // Boss is 150 or more max health; armored is 8 or more of that attribute. Several class
        // blocks reuse both.
        boolean boss = target.m_21233_() >= 150.0F;
        boolean armored = target.m_21133_(Attributes.f_22284_) >= 8.0D;
        // A hit counts as a projectile whenever the direct entity exists and is not the attacker
        // itself.
        boolean projectile = event.getSource().m_7640_() != null
                && event.getSource().m_7640_() != attacker;
        boolean warium = isWarium(target);
        boolean activeUltimate = data.isUltimateActive(attacker.m_9236_().m_46467_());
        handleClassResourceAttack(event, attacker, target, data, id, projectile, activeUltimate);

        awardMasteryCombatCredit(attacker, data, id, target, event.getAmount(), projectile, activeUltimate);

        if ("titan".equals(id)) {
            if (boss || armored) event.setAmount(event.getAmount() * 1.15F);
            if (data.isSkillUnlocked(id, 2) && boss && data.titanGrit() > 0) {
                long now = attacker.m_9236_().m_46467_();
                // A stored ready time of 0 or less means the doctrine is ready. Each use pushes
                // readiness 10 counts of now ahead and spends one grit.
                if (now >= attacker.getPersistentData().m_128454_("FFRPG_TitanSiegeDoctrineReady")) {
                    attacker.getPersistentData().m_128356_("FFRPG_TitanSiegeDoctrineReady", now + 10L);
                    data.consumeTitanGrit(1);
                    event.setAmount(event.getAmount() * 1.08F);
                    awardMastery(attacker, data, 24 + data.limitBreak() * 6, 4, 0);
                }
            }
            if (data.isSkillUnlocked(id, 5) && attacker.m_6047_()
                    && UltimateHandler.isTitanUltimateActive(attacker) && data.titanGrit() > 0 && !projectile) {
                long now = attacker.m_9236_().m_46467_();
                if (now >= attacker.getPersistentData().m_128454_("FFRPG_TitanFinalStompReady")) {
                    titanFinalStomp(attacker, target, data, now);
                }
            }
            // This is a separate multiplier from the 1.15 at 54. For example, a boss during the
            // ultimate takes 1.15 × 1.3 = 1.495 before any doctrine bonus.
            if (UltimateHandler.isTitanUltimateActive(attacker)) event.setAmount(event.getAmount() * (boss || armored ? 1.3F : 1.12F));
        }

        if ("rogue".equals(id)) {
            long now = attacker.m_9236_().m_46467_();
            // postHit and the thresholds use the amount after the resource, mastery and earlier
            // class handlers. With skill 2 the threshold rises from 25% to 40% of max health.
            float postHit = target.m_21223_() - event.getAmount();
            float executeThreshold = data.isSkillUnlocked(id, 2) ? 0.40F : 0.25F;
            boolean lowHealth = target.m_21223_() <= target.m_21233_() * executeThreshold
                    || postHit <= target.m_21233_() * executeThreshold;
            boolean firstBlood = data.isSkillUnlocked(id, 0) && markRogueFirstBlood(attacker, target);
            // Any target with 100 or more max health counts as condemned on this hit, even before
            // the effect below is applied to it.
            boolean condemned = target.m_21233_() >= 100.0F
                    || target.m_21023_(ModEffects.CONDEMNED.get())
                    || now < target.getPersistentData().m_128454_("FFRPG_ExposedUntil");
            if (target.m_21233_() >= 100.0F) {
                target.m_7292_(new MobEffectInstance(ModEffects.CONDEMNED.get(), 120 + data.limitBreak() * 30,
                        Math.min(2, data.limitBreak()), true, true, true));
                expose(target, now + 100L + data.limitBreak() * 25L);
            }
            if (firstBlood) {
                event.setAmount(event.getAmount() * 1.22F);
                awardRogueExecutionProof(attacker, data, target, 22 + data.limitBreak() * 5, 10L, false);
            }
            // Rogue bonuses compound. For example, lowHealth with condemned at limit break 0 gives
            // 1.30 × 1.08 = 1.404.
            if (lowHealth) event.setAmount(event.getAmount() * 1.30F);
            if (condemned) event.setAmount(event.getAmount() * (1.08F + data.limitBreak() * 0.02F));
            if (activeUltimate) event.setAmount(event.getAmount() * (1.20F + data.limitBreak() * 0.06F));
            if (data.limitBreak() > 0 && postHit <= target.m_21233_() * 0.35F) {
                event.setAmount(event.getAmount() * (1.08F + data.limitBreak() * 0.03F));
            }
        }

        if ("shade".equals(id) && projectile) {
            long now = attacker.m_9236_().m_46467_();
            boolean marked = shadeMarked(target, now);
            boolean range = attacker.m_20280_(target) >= 100.0D;
            boolean execute = target.m_21223_() <= target.m_21233_() * 0.42F
                    || target.m_21223_() - event.getAmount() <= target.m_21233_() * 0.35F;
            boolean savageReady = now - attacker.getPersistentData().m_128454_("FFRPG_ShadeLastDamageAt") >= 160L;
            boolean firstMarkedShot = now >= attacker.getPersistentData().m_128454_("FFRPG_ShadeMarkedShotReady");
            boolean atomizationShot = activeUltimate
                    || now <= attacker.getPersistentData().m_128454_("FFRPG_ShadeNextShotMarkUntil");
            if (firstMarkedShot || atomizationShot || range || data.limitBreak() >= 1) {
                applyShadeMark(attacker, data, target, now, 100 + data.limitBreak() * 25,
                        atomizationShot || activeUltimate);
                // The 1200-count cooldown on the first marked shot only starts outside the
                // ultimate, so shots during the ultimate never use it up.
                if (firstMarkedShot && !activeUltimate) {
                    attacker.getPersistentData().m_128356_("FFRPG_ShadeMarkedShotReady", now + 1200L);
                }
                // Writing 0 consumes the next-shot window, so it pays out once.
                if (atomizationShot) attacker.getPersistentData().m_128356_("FFRPG_ShadeNextShotMarkUntil", 0L);
                // Forcing marked here lets the mark just applied pay its 1.12x bonus on this same
                // shot.
                marked = true;
            }
            float bonus = 1.0F;
            if (savageReady) bonus *= data.isSkillUnlocked(id, 5) ? 1.15F : 1.10F;
            // Outside the ultimate this is always 1.04 + 0.02 per limit break. For example, with
            // savageReady, no ultimate, limit break 0 and a mark: 1.10 × 1.04 × 1.12 ≈ 1.281.
            bonus *= activeUltimate
                    ? data.isSkillUnlocked(id, 5) ? 1.32F + data.limitBreak() * 0.045F : 1.22F + data.limitBreak() * 0.035F
                    : 1.04F + data.limitBreak() * 0.02F;
            if (marked) bonus *= 1.12F + data.limitBreak() * 0.025F;
            if (execute) bonus *= 1.08F + data.limitBreak() * 0.02F;
            if (range) bonus *= 1.06F;
            event.setAmount(event.getAmount() * bonus);
            awardShadeEclipseProof(attacker, data, target, activeUltimate ? 30 : execute ? 24 : range ? 20 : 16,
                    12L, false, true);
            if (activeUltimate && attacker.m_9236_() instanceof ServerLevel eclipseLevel && attacker.f_19797_ % 8 == 0) {
                RPGCinematicVfx.playAt(target, "impact", "shade", target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        30 + data.limitBreak() * 5);
            }
        }

        if ("archer".equals(id) && projectile) {
            long now = attacker.m_9236_().m_46467_();
            Entity direct = event.getSource().m_7640_();
            // Only arrows carrying the FFRPG_ArcherProjectile tag get the skill-0 bonus. The flat
            // 1.15 applies to every projectile.
            boolean archerArrow = direct instanceof AbstractArrow arrow
                    && arrow.getPersistentData().m_128471_("FFRPG_ArcherProjectile");
            event.setAmount(event.getAmount() * 1.15F);
            if (archerArrow && data.isSkillUnlocked(id, 0)) event.setAmount(event.getAmount() * (1.08F + data.limitBreak() * 0.015F));
            float distance = (float) attacker.m_20270_(target);
            boolean range = distance >= 20.0D;
            boolean farRange = distance >= 36.0D;
            boolean airborne = !target.m_20096_();
            boolean senseTarget = now < target.getPersistentData().m_128454_("FFRPG_ExposedUntil")
                    || target.m_21023_(MobEffects.f_19619_);
            boolean windowExecute = target.m_21223_() <= target.m_21233_() * 0.42F
                    || target.m_21223_() - event.getAmount() <= target.m_21233_() * 0.35F;

            if (range || airborne) {
                // With skill 1 this is 1.50 at 36 or more and 1.42 otherwise; without skill 1 it
                // is 1.30.
                event.setAmount(event.getAmount() * (data.isSkillUnlocked(id, 1) ? farRange ? 1.50F : 1.42F : 1.30F));
            }
            if (airborne && data.isSkillUnlocked(id, 2)) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 90 + data.limitBreak() * 15,
                        1, true, false, false));
                target.m_20256_(target.m_20184_().m_82542_(0.70D, 0.32D, 0.70D));
            }
            if (data.limitBreak() > 0 && (range || airborne || senseTarget || windowExecute || activeUltimate)) {
                event.setAmount(event.getAmount() * (1.05F + data.limitBreak() * 0.025F));
            }
            if (data.limitBreak() >= 1 || activeUltimate || range) {
                expose(target, now + 100L + data.limitBreak() * 25L);
            }
            if ((data.limitBreak() >= 2 || activeUltimate) && (range || airborne || windowExecute)) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 90 + data.limitBreak() * 15,
                        0, true, false, false));
            }
            awardArcherDeadeyeProof(attacker, data, target,
                    activeUltimate ? 32 : range ? 24 : airborne ? 22 : windowExecute ? 20 : 16,
                    12L, false, true);

            if (activeUltimate && attacker.m_9236_() instanceof ServerLevel level) {
                // This gives 1 to 3 orbits: 1 base, one more with skill 3, and one more at far
                // range with skill 1.
                int orbits = data.isSkillUnlocked(id, 3) ? 2 : 1;
                if (farRange && data.isSkillUnlocked(id, 1)) orbits++;
                for (int i = 0; i < orbits; i++) addArcherOrbit(attacker, target);
                RPGCinematicVfx.playAt(target, "impact", "archer", target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        28 + data.limitBreak() * 4);
            }
        }

        if ("engineer".equals(id) && (armored || boss || warium)) {
            event.setAmount(event.getAmount() * (1.04F + data.limitBreak() * 0.025F));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 70 + data.limitBreak() * 20, 0, true, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60 + data.limitBreak() * 15, 0, true, false, false));
            if (data.limitBreak() >= 2 || activeUltimate) {
                expose(target, attacker.m_9236_().m_46467_() + 100L + data.limitBreak() * 20L);
            }
            awardEngineerUtilityProof(attacker, data, 20 + data.limitBreak() * 6 + (boss ? 16 : 0), 16L);
        }

        if ("warium_scrapper".equals(id) && (warium || armored || boss)) {
            boolean plating = data.isSkillUnlocked(id, 1);
            float damageMult = activeUltimate
                    ? data.isSkillUnlocked(id, 5) ? 1.65F + data.limitBreak() * 0.05F : 1.45F + data.limitBreak() * 0.04F
                    : 1.20F + data.limitBreak() * 0.025F;
            // Plating adds 0.10 to the multiplier rather than multiplying it. For example, outside
            // the ultimate at limit break 0 this gives 1.30, not 1.32.
            if (plating) damageMult += 0.10F;
            event.setAmount(event.getAmount() * damageMult);
            if (data.limitBreak() > 0) event.setAmount(event.getAmount() * (1.08F + data.limitBreak() * 0.03F));
            if (plating || data.limitBreak() >= 1) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120 + data.limitBreak() * 25,
                        plating ? 1 : 0, true, false, false));
            }
            expose(target, attacker.m_9236_().m_46467_() + 140L + data.limitBreak() * 25L);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 90 + data.limitBreak() * 15,
                    plating ? 1 : 0, true, false, false));
            if (plating) target.getPersistentData().m_128356_("FFRPG_WariumCrackedPlatingUntil",
                    attacker.m_9236_().m_46467_() + 140L + data.limitBreak() * 25L);
            // For example, at limit break 0 a warium boss with plating gives 22 + 12 + 18 + 8 =
            // 60.
            awardWariumHijackProof(attacker, data, target,
                    22 + data.limitBreak() * 7 + (warium ? 12 : 0) + (boss ? 18 : 0) + (plating ? 8 : 0),
                    16L, false);
        }

        if ("oni_slayer".equals(id)) {
            long now = attacker.m_9236_().m_46467_();
            boolean cursed = isOniCursedPrey(target);
            boolean senseTarget = now < target.getPersistentData().m_128454_("FFRPG_ExposedUntil");
            boolean verdict = isOniVerdictMarked(target, now);
            boolean ownVerdict = isOniVerdictMarkedBy(target, attacker, now);
            boolean grudge = target.m_20148_().toString().equals(attacker.getPersistentData().m_128461_("FFRPG_OniGrudgeTarget"))
                    && now <= attacker.getPersistentData().m_128454_("FFRPG_OniGrudgeUntil");
            boolean execute = target.m_21223_() <= target.m_21233_() * 0.40F
                    || target.m_21223_() - event.getAmount() <= target.m_21233_() * 0.35F;
            boolean largeTarget = target.m_21233_() >= 150.0F || target.m_21133_(Attributes.f_22284_) >= 12.0D;
            float bonus = 1.0F;
            if (cursed) bonus *= activeUltimate ? 1.40F + data.limitBreak() * 0.04F : 1.18F + data.limitBreak() * 0.025F;
            if (data.isSkillUnlocked(id, 0) && cursed) bonus *= 1.10F;
            if (senseTarget || verdict || execute) bonus *= 1.08F + data.limitBreak() * 0.025F;
            if (grudge) {
                bonus *= 1.28F + data.limitBreak() * 0.025F;
                // The grudge is spent on its first bonus hit. Clearing both keys means only one
                // hit per grudge gets the 1.28x.
                attacker.getPersistentData().m_128359_("FFRPG_OniGrudgeTarget", "");
                attacker.getPersistentData().m_128356_("FFRPG_OniGrudgeUntil", 0L);
            }
            event.setAmount(event.getAmount() * bonus);
            if (data.isSkillUnlocked(id, 5) && activeUltimate && (cursed || senseTarget || verdict || grudge)
                    && markOniGaeBolgEcho(attacker, target, now)) {
                // The flat bonus is 4, plus 0.55 per point of the first attribute, plus 0.35 per
                // point of the second, capped at 18. It is added after the multipliers, so it is
                // not scaled by them. For example, 10 and 4 give 4 + 5.5 + 1.4 = 10.9, plus 1.5
                // per limit break.
                float anti = (float) Math.min(18.0D, 4.0D + target.m_21133_(Attributes.f_22284_) * 0.55D
                        + target.m_21133_(Attributes.f_22285_) * 0.35D);
                event.setAmount(event.getAmount() + anti + data.limitBreak() * 1.5F);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 110 + data.limitBreak() * 20,
                        data.limitBreak() >= 2 ? 1 : 0, true, false, false));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70 + data.limitBreak() * 15,
                        0, true, false, false));
                if (attacker.m_9236_() instanceof ServerLevel echoLevel) {
                    RPGCinematicVfx.playAt(target, "oni_gae_bolg_echo", id, target.m_20185_(),
                            target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_(), 48 + data.limitBreak() * 8);
                    echoLevel.m_5594_(null, target.m_20183_(), ModSounds.ANIME_IMPACT.get(),
                            SoundSource.PLAYERS, 0.64F, 0.58F);
                }
            }
            if (cursed || data.limitBreak() >= 1 || activeUltimate || grudge) {
                markOniVerdict(attacker, data, target, activeUltimate ? 170L + data.limitBreak() * 25L : 100L + data.limitBreak() * 20L);
            }
            if (data.isSkillUnlocked(id, 2) && (ownVerdict || verdict || grudge || execute)) {
                attacker.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 65 + data.limitBreak() * 15,
                        data.limitBreak() >= 2 ? 2 : 1, true, false, false));
            }
            if (data.isSkillUnlocked(id, 4) && activeUltimate && (largeTarget || cursed)
                    && now >= attacker.getPersistentData().m_128454_("FFRPG_OniLegendExtendReady")) {
                // The ready time is set before the extend call, so this bonus fires at most once
                // every 18 counts of now.
                attacker.getPersistentData().m_128356_("FFRPG_OniLegendExtendReady", now + 18L);
                extendOniLegendUltimate(attacker, data, target, now, largeTarget ? 55L : 28L);
            }
            if (activeUltimate && attacker.m_9236_() instanceof ServerLevel level && attacker.f_19797_ % 8 == 0) {
                RPGCinematicVfx.playAt(target, "impact", id, target.m_20185_(), target.m_20186_(), target.m_20189_(), 30);
                if (data.limitBreak() >= 2) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 0, true, false, false));
                }
            }
            awardOniVerdictProof(attacker, data, target, activeUltimate, false);
        }

        if ("sinned".equals(id)) {
            // Guilt grows from the amount as already modified by the handlers above, and always by
            // at least 1. For example, 10 damage adds ceil(4.5) = 5, and 0.5 damage still adds 1.
            data.addSinnedGuilt(Math.max(1, (int) Math.ceil(event.getAmount() * 0.45F)));
            handleSinnedAttackPressure(attacker, target, data);
            // The guilt bonus caps at +26%, which is reached at 100 guilt. For example, 50 guilt
            // gives 1.13.
            float guiltBonus = 1.0F + Math.min(0.26F, data.sinnedGuilt() * 0.0026F);
            float absolution = 1.0F + data.sinnedAbsolution() * 0.05F;
            // The hit chain only ever counts up here and is never reset in this handler. Every
            // player hit while in this class advances it, whatever the target.
            int chain = attacker.getPersistentData().m_128451_("FFRPG_SinnedHitChain") + 1;
            attacker.getPersistentData().m_128405_("FFRPG_SinnedHitChain", chain);
            boolean ordealActive = data.sinnedGuilt() >= 60 || data.sinnedGateLocks() >= 1
                    || data.sinnedStains() > 0 || data.sinnedAbsolution() > 0
                    || data.isUltimateActive(attacker.m_9236_().m_46467_())
                    || target.m_21223_() <= target.m_21233_() * 0.40F;
            // Every third chain hit with at least 20 guilt spends 20 guilt for a 1.24x cut and
            // forces ordealActive, even if nothing else set it.
            if (data.isSkillUnlocked(id, 2) && data.sinnedGuilt() >= 20 && chain % 3 == 0) {
                data.addSinnedGuilt(-20);
                event.setAmount(event.getAmount() * 1.24F);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 70, 0, true, false, false));
                ordealActive = true;
                if (attacker.m_9236_() instanceof ServerLevel level) {
                    RPGCinematicVfx.playAt(target, "sinned_confessional_cut", id, target.m_20185_(), target.m_20186_(),
                            target.m_20189_(), 34);
                    level.m_5594_(null, target.m_20183_(), ModSounds.SKILL_LENS_SHATTER.get(),
                            SoundSource.PLAYERS, 0.58F, 0.62F);
                }
            }
            if (ordealActive) awardSinnedOrdealProof(attacker, data,
                    18 + (data.isUltimateActive(attacker.m_9236_().m_46467_()) ? 12 : 0), 16L);
            // Guilt and absolution multiply after the confessional cut at 287, so they compound
            // with it. guiltBonus was computed before the 20-guilt spend, so the guilt just spent
            // still counts for this hit.
            event.setAmount(event.getAmount() * guiltBonus * absolution);
            if (data.sinnedAbsolution() > 0 && attacker.m_217043_().m_188501_() < 0.20F) {
                attacker.m_5634_(0.85F);
            }
            if (data.isSkillUnlocked(id, 1)) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 0, true, false, false));
            }
            if (data.isUltimateActive(attacker.m_9236_().m_46467_()) && attacker.f_19797_ % 9 == 0) {
                if (attacker.m_9236_() instanceof ServerLevel level) {
                    RPGCinematicVfx.playAt(target, "sinned_confessional_cut", id, target.m_20185_(), target.m_20186_(),
                            target.m_20189_(), 32);
                    sinnedPulseDamage(attacker, 4.0F + data.sinnedGateLocks() + data.limitBreak() * 0.75F,
                            4.5D + data.sinnedGateLocks() * 0.25D + data.limitBreak() * 0.35D);
                }
            }
        }

        if ("apostle_of_mordred".equals(id)) {
            long now = attacker.m_9236_().m_46467_();
            // The id is lowercased, so the "magic" test below matches regardless of the case of
            // the id.
            String sourceId = event.getSource().m_19385_().toLowerCase();
            // For example, 10 of 20 health gives 0.5 missing, so bloodPrice at limit break 0 is 1
            // + 0.5 × 0.30 = 1.15. At full health the ratio is 0 and bloodPrice is exactly 1.
            double missingRatio = 1.0D - (attacker.m_21223_() / attacker.m_21233_());
            boolean senseTarget = now < target.getPersistentData().m_128454_("FFRPG_ExposedUntil");
            boolean executeWindow = target.m_21223_() <= target.m_21233_() * 0.40F
                    || target.m_21223_() - event.getAmount() <= target.m_21233_() * 0.35F;
            boolean activeHeresy = activeUltimate || senseTarget || missingRatio >= 0.25D || executeWindow;
            boolean frost = apostleSourceMatches(event, "ice", "frost", "freeze", "frozen", "cold", "snow");
            boolean lightning = apostleSourceMatches(event, "lightning", "thunder", "electric", "shock", "storm");
            boolean poison = apostleSourceMatches(event, "poison", "venom", "toxin", "plague");
            boolean fire = apostleSourceMatches(event, "fire", "flame", "burn", "inferno", "lava");
            boolean holy = apostleSourceMatches(event, "holy", "divine", "sacred", "radiant", "light");
            boolean blood = apostleSourceMatches(event, "blood", "hemorrhage", "hemomancy", "sanguine");
            boolean ender = apostleSourceMatches(event, "ender", "void", "teleport", "rift");
            boolean evocation = apostleSourceMatches(event, "evocation", "fang", "vex", "summon", "conjure");

            double bloodPrice = 1.0D + missingRatio * (0.30D + data.limitBreak() * 0.04D);
            event.setAmount((float) (event.getAmount() * bloodPrice));

            int focus = attacker.getPersistentData().m_128451_("FFRPG_MordredAnimeFocus");
            if (focus > 0) {
                // The focus bonus caps at +18%, reached at 100 focus. The expose at 80 or more is
                // checked before focus decays by 35 per hit, with a floor of 0.
                event.setAmount(event.getAmount() * (1.0F + Math.min(0.18F, focus * 0.0018F)));
                if (focus >= 80) expose(target, now + 70L + data.limitBreak() * 15L);
                attacker.getPersistentData().m_128405_("FFRPG_MordredAnimeFocus", Math.max(0, focus - 35));
            }

            if (data.isSkillUnlocked(id, 0) && missingRatio >= 0.30D) {
                event.setAmount(event.getAmount() * 1.10F);
            }
            if (data.isSkillUnlocked(id, 6) && (blood || missingRatio >= 0.30D || sourceId.contains("magic"))) {
                // The cap of 0.25 is reached once missingRatio is about 0.556.
                float bonus = (float) Math.min(0.25D, missingRatio * 0.45D);
                event.setAmount(event.getAmount() * (1.0F + bonus));
            }
            if (activeHeresy) event.setAmount(event.getAmount() * (1.08F + data.limitBreak() * 0.035F));

            if (data.limitBreak() >= 1 || data.isSkillUnlocked(id, 1)) {
                expose(target, now + (data.limitBreak() >= 2 ? 170L : 120L));
            }

            if (data.isSkillUnlocked(id, 1) && (frost || activeUltimate || senseTarget)) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120 + data.limitBreak() * 20,
                        frost || data.limitBreak() >= 2 ? 1 : 0, true, false, false));
                event.setAmount(event.getAmount() * 1.05F);
            }

            if (data.isSkillUnlocked(id, 3) || data.limitBreak() >= 2) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, (poison ? 126 : 90) + data.limitBreak() * 20,
                        0, true, false, false));
                if (senseTarget || target.m_21023_(MobEffects.f_19614_)) {
                    event.setAmount(event.getAmount() * 1.08F);
                }
            }

            if (data.isSkillUnlocked(id, 5) && (target.m_6336_() == MobType.f_21641_ || holy)) {
                event.setAmount(event.getAmount() * 1.30F);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 80, 0, true, false, false));
            }

            if (data.isSkillUnlocked(id, 7) && (ender || activeUltimate || senseTarget)) {
                apostleEnderStep(attacker, data, now);
            }
            if (data.isSkillUnlocked(id, 2) && (lightning || activeUltimate || senseTarget)) {
                apostleLightningChain(attacker, data, target, event.getAmount(), now);
            }
            if (data.isSkillUnlocked(id, 4) && (fire || target.m_6060_() || activeUltimate)
                    && (senseTarget || activeHeresy)) {
                apostleFireDetonation(attacker, data, target, now);
            }
            if (data.isSkillUnlocked(id, 8) && (evocation || activeUltimate || senseTarget)) {
                apostleEvocationBurst(attacker, data, target, now, false);
            }

            if (activeHeresy && now >= attacker.getPersistentData().m_128454_("FFRPG_MordredHeresyCreditReady")) {
                attacker.getPersistentData().m_128356_("FFRPG_MordredHeresyCreditReady", now + 16L);
                awardMastery(attacker, data, 18 + data.limitBreak() * 8 + (activeUltimate ? 10 : 0), 8, 0);
            }
            if (activeUltimate && attacker.m_9236_() instanceof ServerLevel level) {
                if (attacker.f_19797_ % 10 == 0) {
                    RPGCinematicVfx.playAt(target, "impact", id, target.m_20185_(), target.m_20186_(), target.m_20189_(), 30);
                }
                if (data.isSkillUnlocked(id, 4) && attacker.m_217043_().m_188501_()
                        < (data.limitBreak() >= 3 ? 0.30F : 0.18F)) {
                    RPGVfx.animeImpact(level, attacker, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                            4.5F + data.limitBreak(), 2.8D + data.limitBreak() * 0.45D, id);
                }
            }
        }

        // Proc VFX are throttled to attacker ticks divisible by 7, except during the ultimate,
        // which plays them on every hit.
        if (activeUltimate || attacker.f_19797_ % 7 == 0) {
            if (attacker.m_9236_() instanceof ServerLevel level) {
                RPGVfx.targetProc(level, target, id);
                if (activeUltimate) RPGVfx.passiveProc(attacker, id);
            }
        }
        // These multipliers apply after every class block, so they scale the already-modified
        // amount. ExposedUntil is read at this point, after the class blocks have run.
        if (boss) event.setAmount(event.getAmount() * (1.0F + data.attributeLevel("boss") * 0.005F));
        long exposedUntil = target.getPersistentData().m_128454_("FFRPG_ExposedUntil");
        if (attacker.m_9236_().m_46467_() < exposedUntil) event.setAmount(event.getAmount() * 1.15F);
        // Titan is excluded from the cinematic hit; titan handles its ultimate through
        // UltimateHandler above.
        if (attacker.m_9236_() instanceof ServerLevel level && (data.isUltimateActive(attacker.m_9236_().m_46467_()) && attacker.f_19797_ % 10 == 0 && !"titan".equals(id))) {
            RPGVfx.targetCinematicHit(level, target, id);
        }
    }

}
