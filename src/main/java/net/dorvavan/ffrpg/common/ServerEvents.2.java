package net.dorvavan.ffrpg.common;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CRewardFeedbackPacket;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

public final class ServerEvents {

    /**
     * Advances a pending gate each tick. It cancels on a leftover or invalid type, a dimension
     * change, early movement or a new block reason. It binds at stableAt and transfers at
     * teleportAt.
     */
    private static void tickPendingMasteryTrial(ServerPlayer player, PlayerClassData data, long now) {
        if (player == null || data == null || !hasPendingMasteryTrial(player)) {
            return;
        }
        int pendingType = player.getPersistentData().m_128451_("FFRPG_PendingMasteryTrialType");
        // Only types 1 and 2 are valid. Any other stored value is discarded.
        if (pendingType != 1 && pendingType != 2) {
            clearPendingMasteryTrial(player);
            return;
        }
        // If a trial is already running, the pending gate is dropped without a cancel message.
        if (data.masteryTrialType() != 0) {
            clearPendingMasteryTrial(player);
            return;
        }
        ResourceLocation pendingDimension = ResourceLocation.m_135820_(player.getPersistentData().m_128461_("FFRPG_PendingMasteryTrialDim"));
        // A dimension name that cannot be parsed counts as a mismatch and cancels the gate.
        boolean dimensionMatches = pendingDimension != null && player.m_9236_().m_46472_().m_135782_().equals(pendingDimension);
        if (!dimensionMatches) {
            cancelPendingMasteryTrial(player, data, "The gate collapses as you leave its reach.");
            return;
        }
        // The return value is discarded, so this read has no effect.
        player.getPersistentData().m_128454_("FFRPG_PendingMasteryTrialStartedAt");
        long stableAt = player.getPersistentData().m_128454_("FFRPG_PendingMasteryTrialStableAt");
        long teleportAt = player.getPersistentData().m_128454_("FFRPG_PendingMasteryTrialTeleportAt");
        double dx = player.m_20185_() - player.getPersistentData().m_128459_("FFRPG_PendingMasteryTrialX");
        double dy = player.m_20186_() - player.getPersistentData().m_128459_("FFRPG_PendingMasteryTrialY");
        double dz = player.m_20189_() - player.getPersistentData().m_128459_("FFRPG_PendingMasteryTrialZ");
        // Squared distance from the stored anchor point. It is compared with 0.55 squared
        // (0.3025), so no square root is needed.
        double drift = dx * dx + dy * dy + dz * dz;
        // Moving more than 0.55 blocks before the gate binds breaks it.
        if (now < stableAt && drift > 0.30250000000000005) {
            cancelPendingMasteryTrial(player, data, "The gate collapses before it can bind.");
            return;
        }
        // The start rules are rechecked every tick while the gate is pending. Any non-empty reason
        // cancels the gate and is shown to the player.
        String stillBlocked = data.startMasteryTrialBlockReason(pendingType, now);
        if (!stillBlocked.isEmpty()) {
            cancelPendingMasteryTrial(player, data, "The gate collapses: " + stillBlocked);
            return;
        }
        boolean bound = now >= stableAt;
        boolean wasBound = player.getPersistentData().m_128471_("FFRPG_PendingMasteryTrialLocked");
        // The Locked flag makes the binding effect fire once, on the first tick past stableAt.
        if (bound && !wasBound) {
            player.getPersistentData().m_128379_("FFRPG_PendingMasteryTrialLocked", true);
            playPendingTrialGateVfx(player, true, false);
        }
        long lastVfx = player.getPersistentData().m_128454_("FFRPG_PendingMasteryTrialLastVfx");
        if (now >= lastVfx) {
            // Gate visuals are throttled: every 10 ticks once bound, every 20 before.
            player.getPersistentData().m_128356_("FFRPG_PendingMasteryTrialLastVfx", now + (bound ? 10L : 20L));
            playPendingTrialGateVfx(player, bound, false);
        }
        // Transfer is checked before the action bar and sound, and returns, so nothing
        // pending-related plays on the transfer tick.
        if (now >= teleportAt) {
            playPendingTrialGateVfx(player, true, true);
            enterMasteryTrialArena(player, data, pendingType, now);
            return;
        }
        showPendingMasteryTrialActionbar(player, pendingType, now, stableAt, teleportAt, bound);
        long lastToast = player.getPersistentData().m_128454_("FFRPG_PendingMasteryTrialLastToast");
        if (now >= lastToast) {
            player.getPersistentData().m_128356_("FFRPG_PendingMasteryTrialLastToast", now + 20L);
            player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.MASTERY_TRIAL_GATE.get(), SoundSource.PLAYERS, bound ? 0.38F : 0.28F, bound ? 0.86F : 1.16F);
        }
    }

    private static boolean finishMasteryTrialIfReady(ServerPlayer player, PlayerClassData data) {
        if (player == null || data == null || !data.masteryTrialCompletionReady()) {
            return false;
        }
        int completedTrialType = data.completeActiveMasteryTrial();
        // A result of 0 means nothing was completed, so no reward or return happens.
        if (completedTrialType == 0) {
            return false;
        }
        // Type 2 is the Apex Trial, and any other completed type is named Class Trial.
        String trialName = completedTrialType == 2 ? "Apex Trial" : "Class Trial";
        player.m_9236_().m_5594_(null, player.m_20183_(), completedTrialType == 2 ? ModSounds.LIMIT_BREAK_GATE.get() : ModSounds.MASTERY_REWARD_BIG.get(), SoundSource.PLAYERS, 0.95F, completedTrialType == 2 ? 0.72F : 1.04F);
        player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.REWARD_CASCADE.get(), SoundSource.PLAYERS, 0.74F, 1.08F);
        if (completedTrialType == 2) {
            RPGVfx.limitBreakGate(player, data.classId());
        } else {
            RPGVfx.masteryClaim(player);
        }
        NetworkHandler.sendToPlayer(player, new S2CRewardFeedbackPacket("mastery_trial", "feedback.ffrpg.mastery.title", "feedback.ffrpg.mastery.subtitle", data.classId()));
        player.m_5661_(Component.m_237113_(trialName + " cleared. The next gate opens."), true);
        returnFromMasteryTrial(player, data, true, trialName + " cleared. Returning.");
        return true;
    }

    private static void tickMasteryTrial(ServerPlayer player, PlayerClassData data, long now) {
        if (player == null || data == null || data.masteryTrialType() == 0) {
            return;
        }
        // Completion is tested before the timer, so a ready trial finishes even while time
        // remains. The sync pushes the cleared state.
        if (finishMasteryTrialIfReady(player, data)) {
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            return;
        }
        if (isSinnedApexSurvivalTrial(data)) {
            tickSinnedApexSurvivalTrial(player, data, now);
        }
        if (data.isMasteryTrialActive(now)) {
            maintainMasteryTrialFallbackMobs(player, data);
            showActiveMasteryTrialActionbar(player, data, now);
            // While the trial is active, a full data sync is sent only on ticks divisible by 80.
            if (now % 80L == 0L) {
                NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            }
            return;
        }
        // When the timer has run out, a Sinned Apex trial counts as survived only if
        // masteryTrialUltimateUsed is set. Otherwise it falls through to failure.
        if (isSinnedApexSurvivalTrial(data) && data.masteryTrialUltimateUsed()) {
            completeSinnedApexSurvivalTrial(player, data, now);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            return;
        }
        // The name is taken before clearMasteryTrial so the message still reflects the trial that
        // ended.
        String failedName = data.masteryTrialType() == 2 ? "Apex Trial failed." : "Class Trial failed.";
        data.clearMasteryTrial();
        player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.UI_DENY.get(), SoundSource.PLAYERS, 0.62F, 0.68F);
        returnFromMasteryTrial(player, data, false, failedName + " Returning.");
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    private static void showPendingMasteryTrialActionbar(ServerPlayer player, int trialType, long now, long stableAt, long teleportAt, boolean bound) {
        if (player == null || now < player.getPersistentData().m_128454_("FFRPG_PendingTrialActionbarReady")) {
            return;
        }
        player.getPersistentData().m_128356_("FFRPG_PendingTrialActionbarReady", now + 10L);
        String name = PlayerClassData.masteryTrialName(trialType);
        if (!bound) {
            // This is ceiling division into seconds at 20 ticks per second. For example, 21 ticks
            // left shows 2s and 20 ticks shows 1s. Math.max hides negative values.
            long secondsLeft = Math.max(0L, (stableAt - now + 19L) / 20L);
            player.m_5661_(Component.m_237113_(name + " gate: stand still " + secondsLeft + "s to bind."), true);
            return;
        }
        long secondsLeft = Math.max(0L, (teleportAt - now + 19L) / 20L);
        player.m_5661_(Component.m_237113_(name + " gate bound: transfer in " + secondsLeft + "s."), true);
    }

    private static void showActiveMasteryTrialActionbar(ServerPlayer player, PlayerClassData data, long now) {
        if (player == null || data == null || now < player.getPersistentData().m_128454_("FFRPG_TrialActionbarReady")) {
            return;
        }
        player.getPersistentData().m_128356_("FFRPG_TrialActionbarReady", now + 10L);
        int trialType = data.masteryTrialType();
        // The throttle is stamped before this check, so an invalid type still waits 10 ticks
        // before the next attempt.
        if (trialType != 1 && trialType != 2) {
            return;
        }
        int secondsLeft = data.masteryTrialSecondsLeft(now);
        String progress = data.masteryTrialProgressLine();
        String line = secondsLeft + "s • " + progress;
        // Long lines are cut to 113 characters plus "...", which keeps them at exactly 116.
        if (line.length() > 116) {
            line = line.substring(0, 113) + "...";
        }
        player.m_5661_(Component.m_237113_(line), true);
    }

    private static boolean isSinnedApexSurvivalTrial(PlayerClassData data) {
        return data != null
                && "sinned".equals(data.classId())
                && data.masteryTrialType() == 2;
    }

    private static long sinnedApexSurvivalElapsed(PlayerClassData data, long now) {
        if (!isSinnedApexSurvivalTrial(data)) {
            return 0L;
        }
        long remaining = Math.max(0L, data.masteryTrialUntil() - now);
        // Elapsed time assumes a 2400-tick trial. For example, if masteryTrialUntil is now+1000,
        // elapsed is 1400. Remaining time above 2400 clamps elapsed to 0.
        return Math.max(0L, 2400L - remaining);
    }

    private static long sinnedApexSurvivalRemaining(PlayerClassData data, long now) {
        if (!isSinnedApexSurvivalTrial(data)) {
            return 0L;
        }
        return Math.max(0L, data.masteryTrialUntil() - now);
    }

    private static int sinnedApexStackCount(PlayerClassData data, long now) {
        long elapsed = sinnedApexSurvivalElapsed(data, now);
        // Stack count rises with elapsed ticks: 2, then 3 at 500, 4 at 1100, 6 at 1600 and 8 at
        // 1900.
        if (elapsed >= 1900L) {
            return 8;
        }
        if (elapsed >= 1600L) {
            return 6;
        }
        if (elapsed >= 1100L) {
            return 4;
        }
        if (elapsed >= 500L) {
            return 3;
        }
        return 2;
    }

    /**
     * Covet slots open with elapsed ticks: 0, then 1 at 700, 2 at 1100, 4 at 1500 and 6 at 1800.
     */
    private static int sinnedApexCovetSlots(PlayerClassData data, long now) {
        long elapsed = sinnedApexSurvivalElapsed(data, now);
        if (elapsed >= 1800L) {
            return 6;
        }
        if (elapsed >= 1500L) {
            return 4;
        }
        if (elapsed >= 1100L) {
            return 2;
        }
        if (elapsed >= 700L) {
            return 1;
        }
        return 0;
    }

    private static void tickSinnedApexSurvivalTrial(ServerPlayer player, PlayerClassData data, long now) {
        if (!isSinnedApexSurvivalTrial(data)) {
            return;
        }
        long remaining = sinnedApexSurvivalRemaining(data, now);
        // Guilt is only ever raised here. Its floor is 112, or 160 in the last 600 ticks.
        data.setSinnedGuilt(Math.max(data.sinnedGuilt(), remaining <= 600L ? 160 : 112));
        // Absolution is topped up by 1 every 60 ticks, and only while it is zero or below.
        if (data.sinnedAbsolution() <= 0 && now % 60L == 0L) {
            data.addSinnedAbsolution(1);
        }
        // The persistent flag makes the final ordeal start once. The return skips surges and the
        // pulse on that tick.
        if (!player.getPersistentData().m_128471_("FFRPG_SinnedApexFinalOrdealStarted") && remaining <= 600L) {
            player.getPersistentData().m_128379_("FFRPG_SinnedApexFinalOrdealStarted", true);
            data.setSinnedGuilt(Math.max(data.sinnedGuilt(), 190));
            data.setSinnedAbsolution(Math.max(data.sinnedAbsolution(), 2));
            startSinnedOrdeal(player, data, "craven_with_fool", now, true);
            if (player.m_9236_() instanceof ServerLevel level) {
                level.m_5594_(null, player.m_20183_(), ModSounds.SINNED_FOOL_TIMER.get(), SoundSource.PLAYERS, 1.0F, 0.52F);
                level.m_5594_(null, player.m_20183_(), ModSounds.SINNED_CRAVEN_TICKING.get(), SoundSource.PLAYERS, 0.82F, 0.72F);
            }
            player.m_5661_(Component.m_237113_("Final ordeal. Craven and Fool have arrived."), true);
            return;
        }

        long nextSurge = player.getPersistentData().m_128454_("FFRPG_SinnedApexNextSurge");
        // Surges stop in the last 700 ticks. They only start when no ordeal is active, and a null
        // or blank name counts as none.
        if (remaining > 700L && now >= nextSurge && (data.sinnedActiveOrdeal() == null || data.sinnedActiveOrdeal().isBlank())) {
            String[] rotation = new String[] {
                    "remembrance",
                    "litany",
                    "sorrow",
                    "witness",
                    "covet"
            };
            // floorMod keeps the index within 0..4, even if the int cast overflows.
            int index = Math.floorMod((int) (sinnedApexSurvivalElapsed(data, now) / 160L) + player.m_217043_().m_188503_(rotation.length), rotation.length);
            startSinnedOrdeal(player, data, rotation[index], now, true);
            // The surge gap shrinks as time passes: 220 - elapsed/8, never below 100. For example,
            // elapsed 800 gives 120 ticks, and from elapsed 960 on the gap is 100.
            player.getPersistentData().m_128356_("FFRPG_SinnedApexNextSurge", now + Math.max(100L, 220L - sinnedApexSurvivalElapsed(data, now) / 8L));
        }

        if (now % 40L == 0L) {
            // A pulse fires every 40 ticks. It starts at 16+2*4+0 = 24 and reaches 16+8*4+6*5 = 78
            // late in the trial.
            int staccatoPulse = 16 + sinnedApexStackCount(data, now) * 4 + sinnedApexCovetSlots(data, now) * 5;
            awardSinnedOrdealProof(player, data, staccatoPulse, 20L);
        }
    }

    /**
     * This grants feat 14 and the apex score reward plus 220. It then clears trial and runtime
     * state before returning the player.
     */
    private static void completeSinnedApexSurvivalTrial(ServerPlayer player, PlayerClassData data, long now) {
        data.grantMasteryFeat(14);
        data.addMasteryScore(PlayerClassData.masteryTrialScoreReward(data.classId(), 2) + 220);
        data.clearMasteryTrial();
        clearSinnedApexTrialRuntime(player);
        player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_GATE.get(), SoundSource.PLAYERS, 0.95F, 0.62F);
        player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.REWARD_CASCADE.get(), SoundSource.PLAYERS, 0.74F, 0.92F);
        RPGVfx.limitBreakGate(player, data.classId());
        NetworkHandler.sendToPlayer(player, new S2CRewardFeedbackPacket("mastery_trial", "feedback.ffrpg.mastery.title", "feedback.ffrpg.mastery.subtitle", data.classId()));
        returnFromMasteryTrial(player, data, true, "Apex Ordeal survived. Returning.");
    }

    /**
     * Removes the per-attempt keys so the next apex attempt starts fresh. The ordeal fields are
     * reset only for the sinned class.
     */
    private static void clearSinnedApexTrialRuntime(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128473_("FFRPG_SinnedApexFinalOrdealStarted");
        player.getPersistentData().m_128473_("FFRPG_SinnedApexNextSurge");
        player.getPersistentData().m_128473_("FFRPG_SinnedApexStartedAt");
        PlayerClassData data = PlayerClassData.get(player);
        if ("sinned".equals(data.classId())) {
            data.setSinnedActiveOrdeal("");
            data.setSinnedOrdealUntil(0L);
        }
        clearSinnedStackedHudState(player);
        clearAllCovetSlots(player);
    }

    /**
     * Returns true only when this score gain crosses the next gate. Before rank 7, that gate is
     * the next rank. From rank 7 with limitBreak below 3, it is the next limit-break stage. A gain
     * of zero or less never counts.
     */
    private static boolean crossedMasteryScoreGate(PlayerClassData data, int before, int after) {
        if (data == null || after <= before) {
            return false;
        }
        if (data.classMasteryRank() < 7) {
            int nextRank = Math.min(7, data.classMasteryRank() + 1);
            int scoreNeeded = PlayerClassData.masteryScoreRequirement(nextRank);
            if (before < scoreNeeded && after >= scoreNeeded) {
                return true;
            }
        }
        if (data.classMasteryRank() >= 7 && data.limitBreak() < 3) {
            int nextStage = Math.min(3, data.limitBreak() + 1);
            int scoreNeeded = PlayerClassData.limitBreakScoreRequirement(nextStage);
            return before < scoreNeeded && after >= scoreNeeded;
        }
        return false;
    }

    /**
     * Server-side conditions are checked before the player's data rules, and each failure reports
     * its reason on the action bar. Returns true only when a pending gate was started.
     */
    public static boolean beginMasteryTrial(ServerPlayer player, PlayerClassData data, int trialType, long now) {
        if (player == null || data == null) {
            return false;
        }
        String serverBlocked = masteryTrialServerStartBlockReason(player, trialType);
        if (!serverBlocked.isEmpty()) {
            player.m_5661_(Component.m_237113_("Gate sealed: " + serverBlocked), true);
            return false;
        }
        String blocked = data.startMasteryTrialBlockReason(trialType, now);
        if (!blocked.isEmpty()) {
            player.m_5661_(Component.m_237113_("Gate sealed: " + blocked), true);
            return false;
        }
        startPendingMasteryTrial(player, trialType, now);
        player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.MASTERY_TRIAL_GATE.get(), SoundSource.PLAYERS, trialType == 2 ? 0.90F : 0.74F, trialType == 2 ? 0.70F : 0.92F);
        RPGVfx.masteryTrialGate(player);
        player.m_5661_(Component.m_237113_("The gate opens. Hold still until it binds."), true);
        return true;
    }

}
