package net.dorvavan.ffrpg.common;
import java.util.Locale;

import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSinnedDeathScreenPacket;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

// Handling of the "sinned" class ordeals: passing and failing them, sentences,
// execution animations and debug previews.
public final class ServerEvents {

    /**
     * Resets every per-ordeal value so the next ordeal starts clean. The client is synced last so
     * it sees the cleared state.
     */
    private static void clearSinnedOrdeal(ServerPlayer player, PlayerClassData data) {
        data.setSinnedActiveOrdeal("");
        data.setSinnedOrdealUntil(0L);
        player.getPersistentData().m_128356_("FFRPG_SinnedFlashCooldown", 0L);
        player.getPersistentData().m_128379_("FFRPG_SinnedOverwhelmedByGuilt", false);
        player.getPersistentData().m_128347_("FFRPG_SinnedSalvationDebtRemainder", 0.0D);
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolAttacked", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolGlanced", false);
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolSnap", 0);
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolFlashCount", 0);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashWindowStart", 0L);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashImmuneUntil", 0L);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", 0L);
        // Starts the fool angle half a turn from where the player is looking, which puts it behind
        // the player.
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolRelativeAngle", normalizeAngle(foolAngleFromLook(player) + (float)Math.PI));
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolDirection", 1.0F);
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolLastBodyDist", 5.0F);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedX", 0.0D);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedY", 0.0D);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedZ", 0.0D);
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolHasFixedPos", false);
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", 0.0F);
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", 0);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", 0L);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextOrbitJump", 0L);
        player.getPersistentData().m_128405_("FFRPG_SinnedCravenCount", 0);
        player.getPersistentData().m_128379_("FFRPG_SinnedCravenDeathSoundPlayed", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceResultSoundPlayed", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceDeathSoundPlayed", false);
        player.getPersistentData().m_128405_("FFRPG_SinnedWitnessStep", 0);
        player.getPersistentData().m_128379_("FFRPG_SinnedDozerReady", false);
        clearSinnedTarget(player);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
    }

    /**
     * Reward is 1 Absolution, 2 under a blood oath, plus 1 for witness. Oath plus witness gives 3,
     * and mastery 95 + 3 * 20 = 155.
     */
    private static void sinnedOrdealPassed(ServerPlayer player, PlayerClassData data, String ordeal) {
        ordeal = baseSinnedOrdeal(ordeal);
        // Read the oath before it is cleared below; both the reward and the pass pitch depend on
        // it.
        boolean oath = player.getPersistentData().m_128471_("FFRPG_SinnedBloodOath");
        int reward = oath ? 2 : 1;
        if ("witness".equals(ordeal)) reward++;
        data.addSinnedAbsolution(reward);
        // Guilt relief is 10, or 15 for dozer, and skill 6 adds 4 more. A dozer pass with skill 6
        // removes 19.
        int guiltRelief = "dozer".equals(ordeal) ? -15 : -10;
        if (data.isSkillUnlocked("sinned", 6)) guiltRelief -= 4;
        data.addSinnedGuilt(guiltRelief);
        boolean cleansedStain = false;
        // Skill 7 cleanses one stain only when at least one exists. A cleansed stain switches the
        // effect below to the 100-tick one.
        if (data.isSkillUnlocked("sinned", 7) && data.sinnedStains() > 0) {
            data.setSinnedStains(data.sinnedStains() - 1);
            cleansedStain = true;
        }
        if (!"sorrow".equals(ordeal) && !cleansedStain) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 0, true, false, false));
        } else {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0, true, false, false));
        }
        // While the ultimate is active, each pass adds a gate lock, capped at 7. Reaching 7
        // reverses the sentence.
        if (data.isUltimateActive(player.m_9236_().m_46467_())) {
            data.setSinnedGateLocks(Math.min(7, data.sinnedGateLocks() + 1));
            if (data.sinnedGateLocks() >= 7) sinnedSentenceReversed(player, data);
        }
        player.getPersistentData().m_128379_("FFRPG_SinnedBloodOath", false);
        awardMastery(player, data, 95 + reward * 20, 9);
        player.getPersistentData().m_128356_("FFRPG_SinnedNextOrdeal", player.m_9236_().m_46467_() + sinnedNextDelay(player, data, data.isUltimateActive(player.m_9236_().m_46467_())));
        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(player, sinnedCinematicId("sinned_pass_", ordeal), "sinned",
                    player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(), 46);
            // Remembrance may already have played its result sound; this avoids playing it twice.
            boolean resultSoundAlreadyPlayed = "remembrance".equals(ordeal)
                    && player.getPersistentData().m_128471_("FFRPG_SinnedRemembranceResultSoundPlayed");
            if (!resultSoundAlreadyPlayed) {
                level.m_5594_(null, player.m_20183_(), sinnedPassSound(ordeal), SoundSource.PLAYERS,
                        sinnedPassVolume(ordeal), oath ? 0.92F : sinnedPassPitch(ordeal));
            }
        }
    }

    /**
     * Returns true when the failure is fully handled here, and false when the caller must go on to
     * the execution. A null player or data gives false. With no Absolution left, only a mastery
     * trial (type 1 or 2) is handled here: the trial ends and the player is returned instead of
     * executed.
     */
    private static boolean bufferFatalSinnedOrdealWithAbsolution(ServerPlayer player, PlayerClassData data, String ordeal) {
        if (player == null || data == null) return false;
        long now = player.m_9236_().m_46467_();
        int type = data.masteryTrialType();
        boolean inTrial = type == 1 || type == 2;
        if (data.sinnedAbsolution() <= 0) {
            if (inTrial) {
                data.clearMasteryTrial();
                clearSinnedStackedHudState(player);
                clearSinnedOrdeal(player, data);
                player.m_5661_(Component.m_237113_("Sinned trial failed: no Absolution remained."), true);
                returnFromMasteryTrial(player, data, false, "Sinned trial failed: no Absolution remained.");
                NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                return true;
            }
            return false;
        }

        // Spends one Absolution to absorb the fatal result. Inside a trial the cost is lighter: 10
        // Guilt instead of 18, and the next ordeal comes after 70 ticks instead of 130. The
        // 60-tick grace window applies in both cases.
        data.addSinnedAbsolution(-1);
        data.addSinnedGuilt(inTrial ? 10 : 18);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, inTrial ? 90 : 60, inTrial ? 1 : 0, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, inTrial ? 90 : 60, 0, true, false, false));
        player.getPersistentData().m_128356_("FFRPG_SinnedNextOrdeal", now + (inTrial ? 70L : 130L));
        player.getPersistentData().m_128356_("FFRPG_SinnedFatalOrdealGraceUntil", now + 60L);
        clearSinnedStackedHudState(player);
        clearSinnedOrdeal(player, data);
        // The Lives count shows the Absolution left after the spend, so 2 before the spend reads
        // "Lives 1/3".
        player.m_5661_(Component.m_237113_("Absolution broke the " + baseSinnedOrdeal(ordeal)
                + " sentence. Lives " + data.sinnedAbsolution() + "/3."), true);
        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(player, "sinned_absolution_rite", "sinned",
                    player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(), 52);
            level.m_5594_(null, player.m_20183_(), (SoundEvent)ModSounds.REWARD_PERFECT.get(),
                    SoundSource.PLAYERS, 0.58F, 0.68F);
        }
        awardSinnedOrdealProof(player, data, 36, 20L);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        return true;
    }
    /**
     * Remembrance and litany failures are always fatal unless Absolution absorbs them. Saintless
     * salvation makes every ordeal fatal, but those deaths skip playFatalSinnedOrdealSound.
     */
    private static void sinnedOrdealFailed(ServerPlayer player, PlayerClassData data, String ordeal) {
        ordeal = baseSinnedOrdeal(ordeal);
        if ("remembrance".equals(ordeal) || "litany".equals(ordeal)) {
            if (bufferFatalSinnedOrdealWithAbsolution(player, data, ordeal)) return;
            playFatalSinnedOrdealSound(player, ordeal);
            sinnedExecutionDeath(player, data, ordeal);
            return;
        }
        if (sinnedSaintlessSalvation(data)) {
            if (bufferFatalSinnedOrdealWithAbsolution(player, data, ordeal)) return;
            sinnedExecutionDeath(player, data, ordeal);
            return;
        }
        // Read the blood oath before it is cleared below, since it raises the Guilt added here.
        boolean oath = player.getPersistentData().m_128471_("FFRPG_SinnedBloodOath");
        // Learned Shame needs skill 1, applies only while its used flag is unset and never during
        // the ultimate. It trades the stain for smaller Guilt: 8, or 18 under oath.
        boolean learnedShame = data.isSkillUnlocked("sinned", 1)
                && !player.getPersistentData().m_128471_("FFRPG_SinnedLearnedShameUsed")
                && !data.isUltimateActive(player.m_9236_().m_46467_());
        if (learnedShame) {
            player.getPersistentData().m_128379_("FFRPG_SinnedLearnedShameUsed", true);
            data.addSinnedGuilt(oath ? 18 : 8);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 45, 0, true, false, false));
        } else {
            data.addSinnedStain();
            data.addSinnedGuilt(oath ? 30 : 18);
        }
        player.getPersistentData().m_128379_("FFRPG_SinnedBloodOath", false);
        // The last argument is 9 when Guilt is at least 80 or any stain remains, otherwise -1.
        awardMastery(player, data, learnedShame ? 50 : 28, data.sinnedGuilt() >= 80 || data.sinnedStains() > 0 ? 9 : -1);
        switch (ordeal) {
            case "dozer" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 90, 4, true, false, false));
                // Damage grows with stains. A dozer failure with 2 stains deals 5.5 + 2 * 2.0 =
                // 9.5.
                player.m_6469_(player.m_269291_().m_269425_(), 5.5F + data.sinnedStains() * 2.0F);
            }
            case "remembrance" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 85, 1, true, false, false));
                player.m_6469_(player.m_269291_().m_269425_(), 4.0F + data.sinnedStains() * 1.5F);
            }
            case "craven" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 0, true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 1, true, false, false));
            }
            case "litany" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 52, 0, true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 90, 0, true, false, false));
            }
            case "fool" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 70, 0, true, false, false));
                player.m_6469_(player.m_269291_().m_269425_(), 6.0F + data.sinnedStains() * 1.8F);
            }
            case "covet" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 62, 0, true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 3, true, false, false));
                // Covet damage has a floor of 12 however small the scaled value is.
                player.m_6469_(player.m_269291_().m_269425_(), Math.max(12.0F, player.m_21233_() * 0.55F));
            }
            case "witness" -> {
                // Witness deals no damage and fills Guilt to its maximum instead.
                data.setSinnedGuilt(data.sinnedGuiltMax());
                player.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 120, 0, true, false, false));
            }
            case "sorrow" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 1, true, false, false));
                player.m_6469_(player.m_269291_().m_269425_(), 7.0F + data.sinnedStains() * 2.0F);
            }
            default -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 90, 0, true, false, false));
                player.m_6469_(player.m_269291_().m_269425_(), 3.5F + data.sinnedStains() * 1.5F);
            }
        }
        player.getPersistentData().m_128356_("FFRPG_SinnedNextOrdeal", player.m_9236_().m_46467_() + (data.isUltimateActive(player.m_9236_().m_46467_()) ? 90L : 150L));
        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(player, sinnedCinematicId("sinned_fail_", ordeal), "sinned",
                    player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(), 68);
            // Skips the fail sound when a remembrance or craven sound for this result has already
            // played.
            boolean resultSoundAlreadyPlayed = ("remembrance".equals(ordeal) && player.getPersistentData().m_128471_("FFRPG_SinnedRemembranceResultSoundPlayed"))
                    || ("craven".equals(ordeal) && player.getPersistentData().m_128471_("FFRPG_SinnedCravenDeathSoundPlayed"));
            if (!resultSoundAlreadyPlayed) {
                level.m_5594_(null, player.m_20183_(), sinnedFailSound(ordeal), SoundSource.PLAYERS, sinnedFailVolume(ordeal), sinnedFailPitch(ordeal));
            }
        }
        // The third stain triggers the sentence, which resets stains to 0.
        if (data.sinnedStains() >= 3) sinnedSentence(player, data, ordeal);
    }

    /**
     * The remembrance death sound plays only once. Setting both flags also stops the later pass or
     * fail result sound from repeating it.
     */
    private static void playFatalSinnedOrdealSound(ServerPlayer player, String ordeal) {
        if ("remembrance".equals(ordeal)
                && player.getPersistentData().m_128471_("FFRPG_SinnedRemembranceDeathSoundPlayed")) {
            return;
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), sinnedFailSound(ordeal), SoundSource.PLAYERS, sinnedFailVolume(ordeal), sinnedFailPitch(ordeal));
        }
        if ("remembrance".equals(ordeal)) {
            player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceResultSoundPlayed", true);
            player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceDeathSoundPlayed", true);
        }
    }

    /**
     * The 120-tick lock makes repeated triggers within that window return without doing anything.
     * A null or blank sin falls back to "sentence".
     */
    private static void sinnedSentence(ServerPlayer player, PlayerClassData data, String failedSin) {
        long now = player.m_9236_().m_46467_();
        if (now < player.getPersistentData().m_128454_("FFRPG_SinnedSentenceLock")) return;
        String sin = baseSinnedOrdeal(failedSin == null || failedSin.isBlank() ? "sentence" : failedSin);
        player.getPersistentData().m_128356_("FFRPG_SinnedSentenceLock", now + 120L);
        // A sentence wipes progress: Guilt goes to maximum, and stains, Absolution and the active
        // ordeal are all cleared.
        data.setSinnedGuilt(data.sinnedGuiltMax());
        data.setSinnedStains(0);
        data.setSinnedAbsolution(0);
        data.setSinnedActiveOrdeal("");
        data.setSinnedOrdealUntil(0L);
        player.m_21195_(MobEffects.f_19617_);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 90, 8, true, false, false));
        player.m_21195_(MobEffects.f_19610_);
        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(player, "sinned_sentence_" + sin, "sinned",
                    player.m_20185_(), player.m_20186_(), player.m_20189_(), 132);
            level.m_5594_(null, player.m_20183_(), sinnedSentenceSound(sin), SoundSource.PLAYERS, sinnedSentenceVolume(sin), sinnedSentencePitch(sin));
            level.m_5594_(null, player.m_20183_(), (SoundEvent)ModSounds.ULTIMATE_FINAL_IMPACT.get(), SoundSource.PLAYERS, 0.96F, 0.42F);
            // Knocks back living entities within 6 blocks, other than the player. Each gets a
            // horizontal push of 1.05 away from the player plus a fixed 0.36 upward.
            for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(6.0), t -> t != player && t.m_6084_())) {
                Vec3 push = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(1.05);
                target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, 0.36, push.f_82481_));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 55, 1, true, false, false));
            }
        }
        beginSinnedExecutionAnimation(player, data, sin, now);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    /**
     * Unlike sinnedSentence, this has no lock and leaves Guilt, stains and Absolution untouched;
     * it only starts the execution.
     */
    private static void sinnedExecutionDeath(ServerPlayer player, PlayerClassData data, String ordeal) {
        long now = player.m_9236_().m_46467_();
        String sin = baseSinnedOrdeal(ordeal == null || ordeal.isBlank() ? "sentence" : ordeal);
        beginSinnedExecutionAnimation(player, data, sin, now);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    /**
     * Runs the execution visuals for 170 ticks without changing any class data. Returns 1 as the
     * command result.
     */
    public static int debugPreviewSinnedExecution(ServerPlayer player, String requested) {
        String sin = normalizeDebugSinnedOrdeal(requested);
        long now = player.m_9236_().m_46467_();
        sendSinnedExecutionAnimationPreview(player, sin, 170, now);
        player.m_213846_(Component.m_237113_("Sinned execution preview started: " + sin));
        return 1;
    }

    /**
     * Opens the death screen on the client only; the trailing true marks it as a preview.
     */
    public static int debugPreviewSinnedDeathScreen(ServerPlayer player, String requested) {
        String sin = normalizeDebugSinnedOrdeal(requested);
        long now = player.m_9236_().m_46467_();
        NetworkHandler.sendToPlayer(player, new S2CSinnedDeathScreenPacket(baseSinnedOrdeal(sin), now, true));
        player.m_213846_(Component.m_237113_("Sinned death screen preview opened: " + sin));
        return 1;
    }

    /**
     * Forces the sinned class for testing. Rank and skill points are only raised to 7 and 99,
     * never lowered. Attributes are reapplied before the execution starts.
     */
    public static int debugTriggerSinnedExecution(ServerPlayer player, String requested) {
        PlayerClassData data = PlayerClassData.get(player);
        String sin = normalizeDebugSinnedOrdeal(requested);
        data.debugSetClass("sinned");
        data.setClassMasteryRank(Math.max(data.classMasteryRank(), 7));
        data.setClassSkillPoints(Math.max(data.classSkillPoints(), 99));
        data.unlockSkill("sinned", 0);
        data.unlockSkill("sinned", 11);
        ClassAttributeHandler.apply(player);
        long now = player.m_9236_().m_46467_();
        beginSinnedExecutionAnimation(player, data, sin, now);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        player.m_213846_(Component.m_237113_("Sinned execution started: " + sin));
        return 1;
    }

    /**
     * Lowercases with Locale.ROOT so the matching does not depend on the server locale. Null or
     * empty input becomes "sentence", and unlisted names pass through baseSinnedOrdeal.
     */
    private static String normalizeDebugSinnedOrdeal(String requested) {
        String raw = requested == null ? "" : requested.toLowerCase(Locale.ROOT);
        return switch (raw) {
            case "sentence", "death", "guilt", "" -> "sentence";
            case "dozer" -> "dozer";
            case "remembrance", "cuckoo", "kookoo" -> "remembrance";
            case "craven" -> "craven";
            case "litany", "lithany", "lithony", "lithuania" -> "litany";
            case "fool" -> "fool";
            case "covet", "jealousy" -> "covet";
            case "witness" -> "witness";
            case "sorrow", "rain" -> "sorrow";
            default -> baseSinnedOrdeal(raw);
        };
    }

}
