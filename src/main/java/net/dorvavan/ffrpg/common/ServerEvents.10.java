package net.dorvavan.ffrpg.common;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CRewardFeedbackPacket;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ServerEvents
{
    /**
     * Key of the mastery trial dimension. Anything dying in it drops neither items nor experience.
     */
    public static final ResourceKey<Level> MASTERY_TRIAL_LEVEL = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("ffrpg", "mastery_trial"));

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event)
    {
        // These three conditions must stay identical to those in onLivingExperienceDrop. Otherwise
        // a mob could lose its items but still drop experience, or the reverse.
        if (event.getEntity()
            .getPersistentData()
            .m_128471_("FFRPG_NoDrops") || event.getEntity()
            .getPersistentData()
            .m_128471_("FFRPG_TrialMob") || event.getEntity()
                .m_9236_()
                .m_46472_()
                .equals(MASTERY_TRIAL_LEVEL)) {
            event.getDrops()
                .clear();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingExperienceDrop(LivingExperienceDropEvent event)
    {
        if (event.getEntity()
            .getPersistentData()
            .m_128471_("FFRPG_NoDrops") || event.getEntity()
            .getPersistentData()
            .m_128471_("FFRPG_TrialMob") || event.getEntity()
                .m_9236_()
                .m_46472_()
                .equals(MASTERY_TRIAL_LEVEL)) {
            event.setDroppedExperience(0);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer deadPlayer) {
            PlayerClassData deadData = PlayerClassData.get(deadPlayer);
            if (deadData.masteryTrialType() != 0 || deadPlayer.getPersistentData()
                .m_128471_("FFRPG_MasteryTrialHasReturn")) {
                event.setCanceled(true);
                // The trial type must be read before clearMasteryTrial, which would otherwise lose
                // the Apex/Class distinction. Type 2 is Apex; any other case, including type 0
                // with only the return flag set, reports Class.
                String failed = deadData.masteryTrialType() == 2 ? "Apex Trial failed." : "Class Trial failed.";
                deadData.clearMasteryTrial();
                // Passes 35% of m_21233_, never below 1. For 20 this is 7.
                deadPlayer.m_21153_(Math.max(1.0F, deadPlayer.m_21233_() * 0.35F));
                returnFromMasteryTrial(deadPlayer, deadData, false, failed + " Death ends the trial.");
                NetworkHandler.sendToPlayer(deadPlayer, new S2CSyncPlayerDataPacket(deadData, deadPlayer.m_9236_()
                    .m_46467_()));
                // Returning here means whoever killed a player inside a trial gets no kill rewards
                // at all.
                return;
            } else if ("sinned".equals(deadData.classId())) {
                resetSinnedAfterDeath(deadPlayer, deadData, deadPlayer.m_9236_()
                    .m_46467_());
            }
        }
        // This also runs when the victim is a player who was not in a trial.
        if (event.getSource()
            .m_7639_() instanceof ServerPlayer attacker) {
            PlayerClassData data = PlayerClassData.get(attacker);
            String classId = data.classId();
            long deathNow = attacker.m_9236_()
                .m_46467_();
            // A kill counts as elite when the victim's m_21233_ is at least 45 and as boss at 150
            // or more. A boss kill is also an elite kill, so the mastery objective is added once,
            // not twice.
            boolean masteryEliteKill = event.getEntity()
                .m_21233_() >= 45.0F;
            boolean masteryBossKill = event.getEntity()
                .m_21233_() >= 150.0F;
            if (masteryEliteKill || masteryBossKill) {
                data.addMasteryObjective(4, 1);
            }
            // The boss value is tested first, so a 150+ victim pays 120 rather than 65. Ordinary
            // kills pay 14 and pass -1 where elites and bosses pass 3.
            awardMastery(attacker, data, masteryBossKill ? 120 : masteryEliteKill ? 65 : 14, masteryBossKill ? 3 : masteryEliteKill ? 3 : -1, 0);
            if ("oni_slayer".equals(classId)) {
                awardOniVerdictProof(attacker, data, event.getEntity(), data.isUltimateActive(deathNow), true);
                oniLegendKill(attacker, data, event.getEntity(), deathNow);
            }
            if ("rogue".equals(classId)) {
                awardRogueExecutionProof(attacker, data, event.getEntity(), data.isUltimateActive(deathNow) ? 54 : 34, 4, true);
                // With limitBreak 0 this lasts 70 ticks at amplifier 1. At limitBreak 2 or more
                // the amplifier is capped at 3, and at 2 the duration is 110.
                attacker.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 70 + data.limitBreak() * 20, Math.min(3, 1 + data.limitBreak()), true, false, false));
                if (data.isSkillUnlocked(classId, 1)) {
                    attacker.getPersistentData()
                        .m_128356_("FFRPG_RogueDodgeUntil", deathNow + 20L + data.limitBreak() * 5L);
                }
                if (data.isSkillUnlocked(classId, 5) && data.isUltimateActive(deathNow)) {
                    rogueKnifeGospelKill(attacker, data, event.getEntity(), deathNow);
                }
            }
            if ("shade".equals(classId)) {
                awardShadeEclipseProof(attacker, data, event.getEntity(), data.isUltimateActive(deathNow) ? 58 : 36, 4, true, false);
                attacker.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 60 + data.limitBreak() * 20, 0, true, false, false));
                attacker.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 70 + data.limitBreak() * 20, Math.min(3, 1 + data.limitBreak()), true, false, false));
                if (data.isSkillUnlocked(classId, 4) && data.isUltimateActive(deathNow) && shadeMarked(event.getEntity(), deathNow)) {
                    spreadShadeMarkFromKill(attacker, data, event.getEntity(), deathNow);
                }
            }
            if ("archer".equals(classId)) {
                awardArcherDeadeyeProof(attacker, data, event.getEntity(), data.isUltimateActive(deathNow) ? 60 : 38, 4, true, true);
                // Unlike rogue and shade, the archer amplifier starts at 0 and equals limitBreak
                // up to 3.
                attacker.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 70 + data.limitBreak() * 20, Math.min(3, data.limitBreak()), true, false, false));
            }
            // Recorded after the class rewards. A sync is sent only when this kill completes the
            // trial.
            data.recordMasteryTrialKill(masteryEliteKill || masteryBossKill);
            if (finishMasteryTrialIfReady(attacker, data)) {
                NetworkHandler.sendToPlayer(attacker, new S2CSyncPlayerDataPacket(data, attacker.m_9236_()
                    .m_46467_()));
            }
            ResourceLocation killedId = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity()
                .m_6095_());
            // Field study counts only MONSTER-category types with a registry id. A null id is
            // skipped.
            if (killedId != null && event.getEntity()
                .m_6095_()
                .m_20674_() == MobCategory.MONSTER && data.recordFieldStudyKill(killedId.toString())) {
                RPGVfx.rewardOverflow(attacker);
                NetworkHandler.sendToPlayer(attacker, new S2CRewardFeedbackPacket("field_study", "feedback.ffrpg.field.title", "feedback.ffrpg.field.subtitle", data.classId()));
                NetworkHandler.sendToPlayer(attacker, new S2CSyncPlayerDataPacket(data, attacker.m_9236_()
                    .m_46467_()));
            }
            if ("cardsharp".equals(classId)) {
                long now = attacker.m_9236_()
                    .m_46467_();
                markCardsharpCombat(attacker, now);
                // Clamp first so stake and chip math below starts from legal values.
                clampCardsharpTable(data);
                boolean active = data.isUltimateActive(now);
                // The stake cap applies only outside the ultimate. A stake raised during it is cut
                // back on the first kill after it ends.
                if (!active && data.cardsharpStake() > cardsharpStakeCap(data)) {
                    data.setCardsharpStake(cardsharpStakeCap(data));
                }
                boolean elite = event.getEntity()
                    .m_21233_() >= 45.0F;
                // Ordinary kills give 1 chip and elites give 4. Skill 1 adds 1 on elites and the
                // ultimate adds 2, so the maximum is 7.
                int chipGain = elite ? 4 : 1;
                if (data.isSkillUnlocked(classId, 1) && elite) {
                    ++chipGain;
                }
                if (active) {
                    chipGain += 2;
                }
                addCardsharpChips(data, chipGain);
                // An elite kill with skill 1 during the ultimate gives 18 + 28 + 12 + 10 = 68.
                awardCardsharpTableProof(attacker, data, 18 + chipGain * 4 + (elite ? 12 : 0) + (active ? 10 : 0), 14L);
                int handLimit = cardsharpHandLimit(data, active);
                // A draw needs room in the hand and an elapsed cooldown. It then happens on any
                // elite or ultimate kill, or otherwise on a 42% roll (28% without skill 0).
                boolean drawOnKill = data.cardsharpHandCount() < handLimit && now >= attacker.getPersistentData()
                    .m_128454_("FFRPG_CardKillDrawReady") && (elite || active || attacker.m_217043_()
                    .m_188501_() < (data.isSkillUnlocked(classId, 0) ? 0.42F : 0.28F));
                if (drawOnKill) {
                    String card = drawCardsharpCard(attacker, data, true);
                    // The cooldown is set even when no card is returned, giving 22 ticks in the
                    // ultimate, else 42 with skill 0 or 56 without.
                    attacker.getPersistentData()
                        .m_128356_("FFRPG_CardKillDrawReady", now + (active ? 22L : data.isSkillUnlocked(classId, 0) ? 42L : 56L));
                    if (card != null && attacker.m_9236_() instanceof ServerLevel level) {
                        LivingEntity target = event.getEntity();
                        RPGCinematicVfx.playAt(target, "card_draw", "cardsharp", target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.45D, target.m_20189_(), 26);
                    }
                }
                // Read after the draw, so the new card counts toward the bonus and the cash-out
                // below.
                int hand = data.cardsharpHandCount();
                if (data.isSkillUnlocked(classId, 1) && hand >= 2) {
                    // Passes 0.75 + 0.35 per card, capped at 3. Two cards give 1.45, and seven
                    // would give 3.2, which is capped.
                    attacker.m_5634_(Math.min(3.0F, 0.75F + hand * 0.35F));
                }
                if (data.isSkillUnlocked(classId, 4) && hand >= 3 && attacker.m_217043_()
                    .m_188501_() < 0.28F) {
                    rollCardsharpSuitBuff(attacker);
                }
                if (hand >= handLimit) {
                    cashOutCardsharpHand(attacker, data, event.getEntity(), active);
                }
                // Clamp again because chips, draws and cash-out above can each push values out of
                // range.
                clampCardsharpTable(data);
                NetworkHandler.sendToPlayer(attacker, new S2CSyncPlayerDataPacket(data, now));
            }
            if ("sinned".equals(classId)) {
                data.addSinnedGuilt(18);
                if (data.isUltimateActive(attacker.m_9236_()
                    .m_46467_())) {
                    // Gate locks never exceed 7.
                    data.setSinnedGateLocks(Math.min(7, data.sinnedGateLocks() + 1));
                }
                if (attacker.m_9236_() instanceof ServerLevel level) {
                    RPGCinematicVfx.playAt(event.getEntity(), "sinned_confessional_cut", "sinned", event.getEntity()
                        .m_20185_(), event.getEntity()
                            .m_20186_(), event.getEntity()
                                .m_20189_(), 34);
                }
                NetworkHandler.sendToPlayer(attacker, new S2CSyncPlayerDataPacket(data, attacker.m_9236_()
                    .m_46467_()));
            }
            if ("dragon_class_interface".equals(classId)) {
                data.addCoreChaos(10);
                data.addCoreContainment(3);
                // A strict comparison, so a kill on the exact end tick does not resolve.
                if (deathNow < data.coreLastInterfaceUntil()) {
                    coreResolveLastInterface(attacker, data, deathNow, "core_shard_lance", true);
                }
                if (attacker.m_9236_() instanceof ServerLevel level) {
                    RPGCinematicVfx.playAt(event.getEntity(), "impact", "dragon_class_interface", event.getEntity()
                        .m_20185_(), event.getEntity()
                            .m_20186_(), event.getEntity()
                                .m_20189_(), 28);
                }
                NetworkHandler.sendToPlayer(attacker, new S2CSyncPlayerDataPacket(data, deathNow));
            }
            // Rogue has a second block here, so both rogue blocks run on every kill.
            if ("rogue".equals(classId)) {
                attacker.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 1, true, false, false));
                // Only victims whose m_21233_ is below 50, with a 15% roll.
                if (data.isSkillUnlocked(classId, 3) && event.getEntity()
                    .m_21233_() < 50.0F && attacker.m_217043_()
                        .m_188501_() < 0.15F && attacker.m_9236_() instanceof ServerLevel level) {
                    level.m_7967_(new ItemEntity(level, event.getEntity()
                        .m_20185_(), event.getEntity()
                            .m_20186_(), event.getEntity()
                                .m_20189_(), new ItemStack(Items.f_42616_, 1)));
                }
                if (data.isUltimateActive(attacker.m_9236_()
                    .m_46467_())) {
                    attacker.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 80 + data.limitBreak() * 20, 0, true, false, false));
                }
            }
            if ("warium_scrapper".equals(classId) && isWarium(event.getEntity())) {
                long now = attacker.m_9236_()
                    .m_46467_();
                attacker.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 120 + data.limitBreak() * 25, data.limitBreak() >= 2 ? 1 : 0, true, false, false));
                attacker.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 120 + data.limitBreak() * 25, data.limitBreak() >= 3 ? 1 : 0, true, false, false));
                attacker.getPersistentData()
                    .m_128356_("FFRPG_WariumRedlineUntil", now + 160L + data.limitBreak() * 35L);
                attacker.getPersistentData()
                    .m_128405_("FFRPG_WariumRedlineParries", Math.max(attacker.getPersistentData()
                        .m_128451_("FFRPG_WariumRedlineParries"), 2 + data.limitBreak()));
                awardWariumHijackProof(attacker, data, event.getEntity(), 48 + data.limitBreak() * 16, 6L, true);
                if (data.isUltimateActive(now) && data.isSkillUnlocked(classId, 5)) {
                    wariumMachineDischarge(attacker, data, event.getEntity(), now, 0);
                }
                if (attacker.m_9236_() instanceof ServerLevel level && attacker.m_217043_()
                    .m_188501_() < (data.isSkillUnlocked(classId, 0) ? 0.68F : 0.35F)) {
                    ItemStack drop = wariumSalvageDrop(attacker, data, event.getEntity());
                    level.m_7967_(new ItemEntity(level, event.getEntity()
                        .m_20185_(), event.getEntity()
                            .m_20186_(), event.getEntity()
                                .m_20189_(), drop));
                }
            }
            if ("apostle_of_mordred".equals(classId)) {
                // Triggers on m_6336_ equal to f_21641_, or on a source name containing "holy" or
                // "divine" in any case.
                if (data.isSkillUnlocked(classId, 5) && (event.getEntity()
                    .m_6336_() == MobType.f_21641_ || event.getSource()
                        .m_19385_()
                        .toLowerCase()
                        .contains("holy") || event.getSource()
                        .m_19385_()
                        .toLowerCase()
                        .contains("divine"))) {
                    int cleansed = saintCleanseNegativeEffects(attacker, false);
                    // Mastery comes only when something was cleansed, at 26 plus 10 per effect.
                    if (cleansed > 0) {
                        attacker.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 80, 0, true, false, false));
                        awardMastery(attacker, data, 26 + cleansed * 10, 8, 0);
                    }
                }
                if (data.isSkillUnlocked(classId, 8) && data.isUltimateActive(deathNow)) {
                    apostleEvocationBurst(attacker, data, event.getEntity(), deathNow, true);
                }
            }
            // During the ultimate, every third kill triggers an impact burst and resets the counter
            if ("apostle_of_mordred".equals(classId) && data.isUltimateActive(attacker.m_9236_()
                .m_46467_()) && attacker.getPersistentData()
                    .m_128451_("FFRPG_MordredKills") % 3 == 2) {
                if (attacker.m_9236_() instanceof ServerLevel level) {
                    RPGVfx.animeImpact(level, attacker, event.getEntity()
                        .m_20185_(), event.getEntity()
                            .m_20186_(), event.getEntity()
                                .m_20189_(), 8.0F + data.limitBreak() * 1.5F, 4.2D + data.limitBreak() * 0.65D, classId);
                }
                attacker.getPersistentData()
                    .m_128405_("FFRPG_MordredKills", 0);
                // With limitBreak 2 this awards 46 + 36 = 82.
                awardMastery(attacker, data, 46 + data.limitBreak() * 18, 8, 0);
            } else if ("apostle_of_mordred".equals(classId) && data.isUltimateActive(attacker.m_9236_()
                .m_46467_())) {
                attacker.getPersistentData()
                    .m_128405_("FFRPG_MordredKills", attacker.getPersistentData()
                        .m_128451_("FFRPG_MordredKills") + 1);
            }
        }
    }
}
