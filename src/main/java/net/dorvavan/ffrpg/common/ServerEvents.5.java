package net.dorvavan.ffrpg.common;
import java.util.UUID;

import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.CoreboundRules;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.UltimateHandler;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ServerEvents {
    private static final ResourceLocation ENGINEER_FLARE_PROJECTILE_ID = new ResourceLocation("crusty_chunks", "flare_projectile");
    /**
     * Trial rewards below apply only inside this dimension, so every trial check compares the
     * level key against it.
     */
    public static final ResourceKey<Level> MASTERY_TRIAL_LEVEL =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("ffrpg", "mastery_trial"));

    private static void creditTrialSupportHealing(ServerLevel level, LivingEntity healed, float amount) {
        if (level == null || healed == null || !level.m_46472_().equals(ServerEvents.MASTERY_TRIAL_LEVEL)) {
            return;
        }
        String ownerId = healed.getPersistentData().m_128461_("FFRPG_TrialOwner");
        if (ownerId == null || ownerId.isBlank()) {
            return;
        }
        ServerPlayer owner;
        // A stored owner id that is not a valid UUID makes UUID.fromString throw; the heal is then
        // skipped without credit.
        try {
            owner = level.m_7654_().m_6846_().m_11259_(UUID.fromString(ownerId));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        if (owner == null) {
            return;
        }
        PlayerClassData data = PlayerClassData.get(owner);
        if (!"saint_knight".equals(data.classId())) {
            return;
        }
        // Only trial types 1 and 2 pay out support healing; other trial types and type 0 earn
        // nothing here.
        if (data.masteryTrialType() != 1 && data.masteryTrialType() != 2) {
            return;
        }
        long now = level.m_46467_();
        // The cooldown is stored on the healed entity, so at most one credit is paid per entity
        // per 20 ticks however many heals land in that time.
        if (now < healed.getPersistentData().m_128454_("FFRPG_TrialSupportHealCreditReady")) {
            return;
        }
        healed.getPersistentData().m_128356_("FFRPG_TrialSupportHealCreditReady", now + 20L);
        // The score grows with heal size and is clamped to 18..72, e.g. amount 2.5 gives 18 +
        // ceil(20) = 38, and amount 7 gives 74, capped to 72.
        int score = Mth.m_14045_(18 + (int) Math.ceil(amount * 8.0F), 18, 72);
        awardMastery(owner, data, score, 5, 2);
        // Syncs at once so the owner sees the award without waiting for the 20-tick sync in
        // onPlayerTick.
        NetworkHandler.sendToPlayer(owner, new S2CSyncPlayerDataPacket(data, now));
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        // Every arrow is passed on; the flare check below is separate and does not depend on it.
        if (entity instanceof AbstractArrow arrow) {
            empowerArcherProjectile(level, arrow);
        }
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Only the flare projectile from the crusty_chunks namespace gets artillery authorization;
        // an unregistered type yields no match.
        if (!ENGINEER_FLARE_PROJECTILE_ID.equals(entityId)) return;
        ServerPlayer owner = engineerArtilleryOwner(level, entity);
        if (owner == null) return;
        authorizeEngineerArtillery(owner, entity);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        PlayerClassData data = PlayerClassData.get(player);
        long now = player.m_9236_().m_46467_();
        String classId = data.classId();
        tickPendingMasteryTrial(player, data, now);
        tickMasteryTrial(player, data, now);
        // When this returns true, every later step in the tick is skipped, including the periodic
        // data sync at the end.
        if (tickSinnedExecutionPending(player, data, now)) return;
        tickEngineerArtillery(player, data, now);
        tickIllegalUltimateCircuitRemoval(player);

        if (isKnightFamily(classId) && data.resolve() > 0 && player.f_19797_ % 40 == 0) {
            data.consumeResolve(1);
        }

        if ("knight".equals(classId) && data.isUltimateActive(now) && player.f_19797_ % 20 == 0) {
            knightBannerField(player, data, now);
        }

        if ("dragon_class_interface".equals(classId)) {
            coreboundReactorTick(player, data, now);
        } else {
            // Clearing the flag for other classes keeps a later switch back from seeing a stale
            // ultimate-end edge.
            player.getPersistentData().m_128379_("FFRPG_CoreUltWasActive", false);
        }

        if ("cardsharp".equals(classId)) {
            cardsharpBattleTick(player, data, now);
        }

        if ("sinned".equals(classId)) {
            if (data.isSkillUnlocked("sinned", 0)) {
                ensureSinnedLantern(player);
                sinnedBattleTick(player, data, now);
            } else {
                data.setSinnedActiveOrdeal("");
                data.setSinnedOrdealUntil(0L);
            }
        }

        if ("titan".equals(classId)) {
            boolean lowHealth = player.m_21223_() <= player.m_21233_() * 0.50F;
            boolean ultimateActive = UltimateHandler.isTitanUltimateActive(player);
            // Set every tick for titans and cleared in the else branch, so the knockback change
            // never outlives the class.
            ClassAttributeHandler.setTitanAegisKnockback(player, lowHealth || ultimateActive || data.titanGrit() >= 50);
            if (lowHealth) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 0, true, false, false));
                // Reapplied every 60 ticks with a 70-tick duration so the effect overlaps by 10
                // ticks; amplifier 1 needs max health of at least 30.
                if (player.f_19797_ % 60 == 0) player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 70, player.m_21233_() >= 30.0F ? 1 : 0, true, false, false));
            }
            if (player.f_19797_ % 20 == 0) {
                titanRejectWeakStatus(player, data);
                // With skill 3, grit drains only while at 75 or more; otherwise it drains only
                // during the ultimate.
                if (data.isSkillUnlocked(classId, 3) && data.titanGrit() >= 75) data.consumeTitanGrit(1);
                else if (data.isUltimateActive(now) && data.titanGrit() > 0) data.consumeTitanGrit(1);
            }
        } else {
            ClassAttributeHandler.setTitanAegisKnockback(player, false);
        }

        if ("forgotten".equals(classId)) {
            forgottenLunaTick(player, data, now);
        } else {
            ClassAttributeHandler.setForgottenAnchorKnockback(player, 0.0D);
            player.getPersistentData().m_128379_("FFRPG_ForgottenGateWasActive", false);
        }

        if ("shade".equals(classId)) {
            shadeStealthTick(player, data, now);
            if (data.isUltimateActive(now) && player.f_19797_ % 20 == 0 && player.m_9236_() instanceof ServerLevel level) {
                // Marks only the first living entity found in range each second.
                for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(9.0D + data.limitBreak()), entity -> entity != player && entity.m_6084_())) {
                    applyShadeMark(player, data, target, now, 90 + data.limitBreak() * 25, true);
                    awardShadeEclipseProof(player, data, target, 18 + data.limitBreak() * 6, 14L, false, true);
                    break;
                }
            }
        }

        if ("saint_knight".equals(classId)) {
            if (player.f_19797_ % 80 == 0) healNearbyAllies(player);
            if (player.f_19797_ % 60 == 0) saintPassiveStatusTick(player, data);
        }

        if ("apostle_of_mordred".equals(classId)) {
            apostleBattleTick(player, data, now);
        }

        if ("engineer".equals(classId) && player.f_19797_ % 100 == 0) {
            // A successful repair gives the larger award; without one, pressure from a trial, the
            // ultimate or the recent pressure window gives a smaller one.
            if (repairHeldItem(player, 1 + data.limitBreak())) {
                awardEngineerUtilityProof(player, data, 20 + data.limitBreak() * 6, 18L);
            } else if (data.masteryTrialType() != 0 || data.isUltimateActive(now) || now < player.getPersistentData().m_128454_("FFRPG_EngineerTrialPressureUntil")) {
                awardEngineerUtilityProof(player, data, 14 + data.limitBreak() * 5, 42L);
            }
        }

        if ("rogue".equals(classId) && data.isUltimateActive(now) && player.f_19797_ % 5 == 0) {
            // Radius with skill 5 is 5.0 + 0.45 per limit break, else 3.8 + 0.35, e.g. limit break
            // 2 gives 5.9 or 4.5. Damage at 20 max health and limit break 0 is 0.72 + 0.40 = 1.12.
            UltimateHandler.pulseDamage(player, 0.72F + player.m_21233_() * 0.02F + data.limitBreak() * 0.18F, data.isSkillUnlocked(classId, 5) ? 5.0D + data.limitBreak() * 0.45D : 3.8D + data.limitBreak() * 0.35D);
            if (player.f_19797_ % 20 == 0) {
                awardRogueExecutionProof(player, data, null, 18 + data.limitBreak() * 6, 12L, false);
            }
            if (data.isSkillUnlocked(classId, 4) && player.f_19797_ % 20 == 0) markRogueHeartseekerTargets(player, data, now);
            if (player.m_9236_() instanceof ServerLevel level && player.f_19797_ % 10 == 0) RPGCinematicVfx.playStaticAt(level, "rogue_cloud", "rogue", player.m_20185_(), player.m_20186_(), player.m_20189_(), 42 + data.limitBreak() * 8);
        }

        if ("titan".equals(classId) && UltimateHandler.isTitanUltimateActive(player)) {
            titanMovementPulse(player, now);
        }

        if ("engineer".equals(classId) && data.isSkillUnlocked(classId, 1) && player.f_19797_ % 100 == 0) {
            int repaired = repairNearbyAllies(player, 1 + data.limitBreak());
            if (repaired > 0) awardEngineerUtilityProof(player, data, 18 + repaired * 10 + data.limitBreak() * 5, 18L);
        }
        // This runs on top of the 100-tick repair above; on ticks that are multiples of 100, both
        // passes run.
        if ("engineer".equals(classId) && data.isUltimateActive(now) && player.f_19797_ % 20 == 0) {
            int repaired = repairNearbyAllies(player, 1 + data.limitBreak());
            awardEngineerUtilityProof(player, data, 18 + repaired * 8 + data.limitBreak() * 6, 18L);
        }

        if ("warium_scrapper".equals(classId) && player.f_19797_ % 20 == 0 && (data.isUltimateActive(now) || data.masteryTrialType() != 0 || now < player.getPersistentData().m_128454_("FFRPG_WariumTrialPressureUntil"))) {
            awardWariumHijackProof(player, data, null, 16 + data.limitBreak() * 6 + (data.isUltimateActive(now) ? 10 : 0), 20L, false);
        }
        if ("warium_scrapper".equals(classId) && data.isUltimateActive(now) && data.isSkillUnlocked(classId, 3) && player.f_19797_ % 40 == 0) {
            wariumHijackPulse(player, data, now);
        }
        if ("warium_scrapper".equals(classId) && data.isSkillUnlocked(classId, 4) && player.f_19797_ % 40 == 0) {
            tickWariumStolenFrequency(player, data, now);
        }

        if ("saint_knight".equals(classId) && data.isUltimateActive(now) && player.f_19797_ % 20 == 0) {
            saintNova(player);
        }

        if ("archer".equals(classId)) {
            boolean active = data.isUltimateActive(now);
            boolean wasActive = player.getPersistentData().m_128471_("FFRPG_ArcherUltWasActive");
            if (player.f_19797_ % 5 == 0) tickArcherProjectiles(player, data, now);
            if (active && player.f_19797_ % 2 == 0) renderArcherOrbit(player);
            if (active && player.f_19797_ % 20 == 0) {
                awardArcherDeadeyeProof(player, data, null, 18 + data.limitBreak() * 6, 14L, false, false);
            }
            // Finishes the orbit only on the tick the ultimate stops, and the flag is written
            // after that check.
            if (!active && wasActive) finishArcherOrbit(player, data.isSkillUnlocked(classId, 4) || data.isSkillUnlocked(classId, 5));
            player.getPersistentData().m_128379_("FFRPG_ArcherUltWasActive", active);
        } else {
            player.getPersistentData().m_128379_("FFRPG_ArcherUltWasActive", false);
        }

        // During the core breach opening the generic ultimate aura, heartbeat and sustain visuals
        // are held back.
        boolean suppressGenericUltimateVfx = isCoreBreachOpening(player, data, classId, now);
        if (data.isUltimateActive(now) && !suppressGenericUltimateVfx && player.f_19797_ % 8 == 0) UltimateHandler.auraTick(player, classId);
        if (data.isUltimateActive(now) && !suppressGenericUltimateVfx && player.f_19797_ % 20 == 0) RPGVfx.ultimateHeartbeat(player, classId);
        if (data.isUltimateActive(now) && !suppressGenericUltimateVfx && player.f_19797_ % 40 == 0) RPGVfx.ultimateSustainStage(player, classId);

        // The player data is sent at most once per 20 game ticks, and the timestamp is set before
        // the send.
        if (now - data.lastSyncedGameTime() >= 20L) {
            data.setLastSyncedGameTime(now);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        }
    }

    private static void coreboundReactorTick(ServerPlayer player, PlayerClassData data, long now) {
        boolean active = data.isUltimateActive(now);
        boolean wasActive = player.getPersistentData().m_128471_("FFRPG_CoreUltWasActive");
        boolean meltdown = now < data.coreMeltdownUntil();
        boolean lastInterface = now < data.coreLastInterfaceUntil();
        // Combat also counts as ongoing while the ultimate or the Last Interface is running, which
        // blocks the passive recovery further down.
        boolean inCombat = now <= player.getPersistentData().m_128454_("FFRPG_CoreCombatUntil") || active || lastInterface;

        if (lastInterface) {
            // An active ultimate forces the Last Interface into the breach; an unlocked limiter
            // with chaos above 45 only stabilizes once the player is 12 blocks away; otherwise it
            // stabilizes at once.
            if (active) {
                coreResolveLastInterface(player, data, now, "core_reactor_state", false);
                lastInterface = false;
            } else if (data.coreLimiter() != 0 && data.coreChaos() > 45) {
                if (coreEscapedLastInterface(player)) {
                    coreResolveLastInterface(player, data, now, "core_dead_space_step", true);
                    lastInterface = false;
                }
            } else {
                coreResolveLastInterface(player, data, now, "core_lattice", true);
                lastInterface = false;
            }
        }

        // The flag is still set but the timer is no longer running. A resolve above already
        // cleared the flag, so this branch only handles a Last Interface that expired unresolved,
        // and it applies the expiry penalty.
        if (player.getPersistentData().m_128471_("FFRPG_CoreLastInterfaceActive") && !lastInterface) {
            player.getPersistentData().m_128379_("FFRPG_CoreLastInterfaceActive", false);
            if (data.coreLimiter() != 0 && data.coreChaos() > 45) {
                coreApplyMeltdownDebt(player, data, now, 95);
            } else {
                data.addCoreStrain(8);
                data.addCoreChaos(-30);
            }
        }

        // Meltdown skips all reactor upkeep for the tick but still records the ultimate state, so
        // the falling edge is not seen late once meltdown ends.
        if (meltdown) {
            coreMeltdownDebtTick(player, data, now);
            player.getPersistentData().m_128379_("FFRPG_CoreUltWasActive", active);
            return;
        }

        if (active) {
            data.setCoreLimiter(4);
            coreContinuityBreachTick(player, data, now);
        } else if (wasActive) {
            Vec3 finaleCenter = coreBreachOrigin(player);
            if (player.m_9236_() instanceof ServerLevel level) {
                coreStopBreachVisual(level, finaleCenter);
                coreFinalVent(player, data, finaleCenter);
            }
            // Ending the ultimate drops the limiter to 2 before the override check below, so a
            // normal ultimate end never triggers the limiter-4 backlash.
            data.setCoreLimiter(2);
            coreClearBreachOrigin(player);
        }
        player.getPersistentData().m_128379_("FFRPG_CoreUltWasActive", active);

        int limiter = data.coreLimiter();
        if ((active || limiter >= 2 || data.coreChaos() >= 70 || data.coreContainment() <= 60) && player.f_19797_ % 20 == 0) {
            awardCoreboundContainmentProof(player, data, active ? 28 : 16, active ? 14L : 20L);
        }
        if (!active && limiter >= 2 && inCombat && player.f_19797_ % 20 == 0) {
            // Chaos gain per 20 ticks in combat: limiter 4 gives 10, 3 gives 7, 2 gives 4; only
            // limiter 3 and above also adds strain.
            int gain = limiter >= 4 ? 10 : limiter >= 3 ? 7 : 4;
            data.addCoreChaos(gain);
            if (limiter >= 3) data.addCoreStrain(1);
        }
        if (!inCombat && !active) {
            if (player.f_19797_ % 60 == 0) data.addCoreChaos(-2);
            if (player.f_19797_ % 80 == 0) data.addCoreStrain(-1);
            // Containment recovers more slowly, every 180 ticks instead of 120, while strain is
            // above 35.
            if (player.f_19797_ % (data.coreStrain() > 35 ? 180 : 120) == 0) data.addCoreContainment(4);
            if (data.coreSeals() < 3 && data.coreStrain() < 60 && player.f_19797_ % 220 == 0) data.restoreCoreSeal();
        }
        if (limiter == 0 && !inCombat && data.coreChaos() <= 0 && data.coreContainment() < 120 && player.f_19797_ % 40 == 0) data.addCoreContainment(6);

        corePassiveInterface(player, data, now, active, inCombat);
        if (player.f_19797_ % 4 == 0) coreDelayedCrackTick(player, data, now);
        // Holding limiter 4 with no ultimate after the manual override window ends forces it down
        // to 3, adds 10 strain and cracks a seal.
        if (data.coreLimiter() == 4 && !active && now > player.getPersistentData().m_128454_("FFRPG_CoreManualOverrideUntil")) {
            data.setCoreLimiter(3);
            data.addCoreStrain(10);
            data.crackCoreSeal();
            coreReactorSignal(player, "core_backlash", 54, 0.72F, 0.44F);
        }
        // The burst interval shrinks as the limiter rises: limiter 0 gives 14 ticks, 2 gives 10, 4
        // gives 6; the floor of 5 applies only from limiter 5 up.
        if (!active && data.coreChaos() >= 70 && player.f_19797_ % Math.max(5, 14 - data.coreLimiter() * 2) == 0) {
            coreLightningBurst(player, data, data.coreChaos(), data.coreContainment());
        }
        if (CoreboundRules.shouldTriggerMeltdown(active, data.coreSeals(), data.coreStrain(), data.coreChaos(), data.coreContainment())) {
            coreApplyMeltdownDebt(player, data, now, data.coreStrain() >= 90 ? 120 : 80);
        }
    }

    private static boolean coreEscapedLastInterface(ServerPlayer player) {
        // Only the X key is checked; the Y and Z keys are written and removed together with it.
        if (!player.getPersistentData().m_128441_("FFRPG_CoreLastInterfaceOriginX")) return false;
        double x = player.getPersistentData().m_128459_("FFRPG_CoreLastInterfaceOriginX");
        double y = player.getPersistentData().m_128459_("FFRPG_CoreLastInterfaceOriginY");
        double z = player.getPersistentData().m_128459_("FFRPG_CoreLastInterfaceOriginZ");
        // Squared distance: at least 12 blocks from the recorded origin.
        return player.m_20182_().m_82531_(x, y, z) >= 144.0D;
    }

    private static void coreResolveLastInterface(ServerPlayer player, PlayerClassData data, long now, String scene, boolean stabilize) {
        // Returns early when neither the flag nor the timer is live, so a repeat call gives no
        // second message or bonus.
        if (!player.getPersistentData().m_128471_("FFRPG_CoreLastInterfaceActive") && now >= data.coreLastInterfaceUntil()) return;
        player.m_5661_(Component.m_237113_(stabilize
                ? "Last Interface stabilized."
                : "Last Interface forced into Continuity Breach."), true);
        data.setCoreLastInterfaceUntil(0L);
        player.getPersistentData().m_128379_("FFRPG_CoreLastInterfaceActive", false);
        player.getPersistentData().m_128473_("FFRPG_CoreLastInterfaceOriginX");
        player.getPersistentData().m_128473_("FFRPG_CoreLastInterfaceOriginY");
        player.getPersistentData().m_128473_("FFRPG_CoreLastInterfaceOriginZ");
        data.addCoreContainment(stabilize ? 18 : 8);
        data.addCoreStrain(stabilize ? -14 : -8);
        if (stabilize) data.addCoreChaos(-32);
        // Scene and sound are skipped while the ultimate runs, leaving the breach visuals on their
        // own.
        if (!data.isUltimateActive(now) && player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(player, scene, "dragon_class_interface", player.m_20185_(), player.m_20186_() + 0.8D, player.m_20189_(), stabilize ? 46 : 62);
            level.m_5594_(null, player.m_20183_(), ModSounds.PASSIVE_SIGIL_TICK.get(), SoundSource.PLAYERS, stabilize ? 0.62F : 0.86F, stabilize ? 0.78F : 0.46F);
        }
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    public static void handleCoreboundAction(ServerPlayer player, int action) {
        if (player == null || !player.m_6084_()) return;
        PlayerClassData data = PlayerClassData.get(player);
        if (!"dragon_class_interface".equals(data.classId())) return;
        long now = player.m_9236_().m_46467_();
        boolean active = data.isUltimateActive(now);
        if (now < data.coreMeltdownUntil()) {
            denyCoreboundAction(player, "MELTDOWN DEBT: reactor controls unavailable.");
            return;
        }
        // Action ids 0 to 4 map to the reactor controls; any other id does nothing.
        boolean used = switch (action) {
            case 0 -> tryCoreLimiterToggle(player, data, now, active);
            case 1 -> tryCoreContainmentClamp(player, data, now);
            case 2 -> tryCoreManualReinsert(player, data, now);
            case 3 -> tryCoreRadiusStep(player, data, now, active);
            case 4 -> tryCoreManualOverride(player, data, now, active);
            default -> false;
        };
        if (used) {
            // Any successful control keeps the reactor in combat for 160 ticks, pausing passive
            // recovery.
            player.getPersistentData().m_128356_("FFRPG_CoreCombatUntil", now + 160L);
            awardCoreboundContainmentProof(player, data, 22, 14L);
        }
        // Syncs even when the action was refused or unknown, so the client's view is corrected
        // either way.
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

}
