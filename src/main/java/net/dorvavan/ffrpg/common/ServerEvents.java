package net.dorvavan.ffrpg.common;

import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CRewardFeedbackPacket;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class ServerEvents {
    private static final boolean LEGACY_SERVER_PARTICLES = false;
    private static final ResourceLocation ENGINEER_FLARE_PROJECTILE_ID = new ResourceLocation("crusty_chunks", "flare_projectile");
    private static final ResourceLocation ENGINEER_ARTILLERY_PROJECTILE_ID = new ResourceLocation("crusty_chunks", "artillery_solid_projectile");
    private static final int ENGINEER_ARTILLERY_FINAL_NODE = 5;
    private static final int ENGINEER_EFFICIENT_HANDS_SKILL = 0;
    private static final int ENGINEER_CIRCUIT_AUTHORITY_SKILL = 3;
    private static final int APOSTLE_SKILL_BLOOD_PRICE = 0;
    private static final int APOSTLE_SKILL_FROZEN_SCRIPTURE = 1;
    private static final int APOSTLE_SKILL_LIGHTNING_SCRIPTURE = 2;
    private static final int APOSTLE_SKILL_POISON_SCRIPTURE = 3;
    private static final int APOSTLE_SKILL_FIRE_SCRIPTURE = 4;
    private static final int APOSTLE_SKILL_HOLY_SCRIPTURE = 5;
    private static final int APOSTLE_SKILL_BLOOD_SCRIPTURE = 6;
    private static final int APOSTLE_SKILL_ENDER_SCRIPTURE = 7;
    private static final int APOSTLE_SKILL_EVOCATION_SCRIPTURE = 8;
    private static final int APOSTLE_SKILL_MORDREDS_MARGIN = 9;
    private static final int SAINT_SKILL_MERCY_CURRENT = 0;
    private static final int SAINT_SKILL_WHITE_AFTERGLOW = 1;
    private static final int SAINT_SKILL_BLESSING_THREAD = 2;
    private static final int SAINT_SKILL_UNDEAD_REJECTION = 3;
    private static final int SAINT_SKILL_SECOND_DAWN = 4;
    private static final int SAINT_SKILL_AVALON_FIELD = 5;
    private static final String SAINT_PROTECTION_OWNER_KEY = "FFRPG_SaintProtectionOwner";
    private static final String SAINT_PROTECTION_UNTIL_KEY = "FFRPG_SaintProtectionUntil";
    private static final ResourceLocation MEKANISM_ULTIMATE_CONTROL_CIRCUIT_ID =
            new ResourceLocation("mekanism", "ultimate_control_circuit");
    private static final String ILLEGAL_ULTIMATE_CIRCUIT_REMOVE_KEY = "FFRPG_RemoveIllegalUltimateCircuit";
    private static final long ENGINEER_ARTILLERY_AUTHORIZATION_DELAY = 36L;
    private static final long ENGINEER_ARTILLERY_COOLDOWN = 700L;
    private static final int SINNED_EXECUTION_DURATION_TICKS = 170;
    private static final float SINNED_EXECUTION_HEAD_TEAR_RATIO = 0.72f;
    private static final String[] CARD_RANKS = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};
    private static final String[] CARD_SUITS = {"S", "H", "D", "C"};
    private static final int CARDSHARP_NORMAL_HAND_LIMIT = 3;
    private static final int CARDSHARP_FINAL_TABLE_HAND_LIMIT = 5;
    private static final int CORE_LIMITER_SEALED = 0;
    private static final int CORE_LIMITER_ARM = 1;
    private static final int CORE_LIMITER_SPINE = 2;
    private static final int CORE_LIMITER_INTERFACE = 3;
    private static final int CORE_LIMITER_MANUAL_OVERRIDE = 4;
    private static final long CORE_LAST_INTERFACE_TICKS = 140L;
    private static final int CORE_SKILL_LIMITER_CONTROL = 1;
    private static final int CORE_SKILL_ARM_UNSEALED = 2;
    private static final int CORE_SKILL_SHARD_LANCE = 3;
    private static final int CORE_SKILL_CONTAINMENT_CLAMP = 4;
    private static final int CORE_SKILL_MANUAL_REINSERT = 5;
    private static final int CORE_SKILL_RADIUS_STEP = 6;
    private static final int CORE_SKILL_DRAGON_INTERFACE = 7;
    private static final int CORE_SKILL_CONTINUITY_REFUSAL = 8;
    private static final int CORE_SKILL_CONTINUITY_BREACH = 9;
    private static boolean indirectDamage = false;

    private static void awardMastery(ServerPlayer player, PlayerClassData data, int score, int featBit) {
        awardMastery(player, data, score, featBit,
                featBit >= 0 ? PlayerClassData.masteryObjectiveForFeat(featBit) : 0);
    }

    /**
     * Returns early when the call changed nothing, so repeated awards of an already-owned feat
     * with a score of 0 or less send no toast and no packet.
     */
    private static void awardMastery(ServerPlayer player, PlayerClassData data, int score, int featBit,
                                     int objective) {
        if (player == null || data == null || !data.hasClass()) return;
        int beforeScore = data.masteryScore();
        int beforeFeats = data.masteryFeatMask();
        int beforeObjectives = data.masteryObjectiveTotal();
        // The objective counter moves only with a positive score; a feat-only award (score 0)
        // grants the bit but adds no objective progress.
        if (score > 0) {
            data.addMasteryScore(score);
            data.addMasteryObjective(objective, 1);
        }
        if (featBit >= 0) data.grantMasteryFeat(featBit);
        finishMasteryTrialIfReady(player, data);
        if (data.masteryScore() == beforeScore
                && data.masteryFeatMask() == beforeFeats
                && data.masteryObjectiveTotal() == beforeObjectives) return;
        long now = player.m_9236_().m_46467_();
        // Bits present now but absent before. A feat that was already owned yields 0 here, so it
        // never re-triggers the toast.
        int newFeats = data.masteryFeatMask() & ~beforeFeats;
        boolean gateCrossed = crossedMasteryScoreGate(data, beforeScore, data.masteryScore());
        // Toasts are throttled to one per 30 ticks. When several feats land at once, only the
        // lowest new bit is named in the message.
        if (newFeats != 0 && now >= player.getPersistentData().m_128454_("FFRPG_MasteryFeatToastReady")) {
            int bit = Integer.numberOfTrailingZeros(newFeats);
            player.getPersistentData().m_128356_("FFRPG_MasteryFeatToastReady", now + 30L);
            player.m_5661_(Component.m_237113_("Feat complete: "
                    + PlayerClassData.masteryFeatLabel(data.classId(), bit)), true);
            NetworkHandler.sendToPlayer(player,
                    new S2CRewardFeedbackPacket("mastery", "feedback.ffrpg.mastery.title",
                            "feedback.ffrpg.mastery.subtitle", data.classId()));
        }
        // A sync is forced on any new feat, score gate or objective change; a plain score gain is
        // throttled to one sync per 12 ticks.
        if (newFeats != 0 || gateCrossed || data.masteryObjectiveTotal() != beforeObjectives
                || now >= player.getPersistentData().m_128454_("FFRPG_MasterySyncReady")) {
            player.getPersistentData().m_128356_("FFRPG_MasterySyncReady", now + 12L);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        }
    }

    public static final ResourceKey<Level> MASTERY_TRIAL_LEVEL = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("ffrpg", "mastery_trial"));
    private static final int TRIAL_X = 0;
    private static final int TRIAL_Y = 100;
    private static final int TRIAL_Z = 0;
    private static final int TRIAL_ARENA_RADIUS = 18;
    private static final int TRIAL_ARENA_FLOOR_Y = TRIAL_Y - 1;
    private static final int TRIAL_ARENA_CEILING_Y = TRIAL_Y + 8;
    private static final long TRIAL_STAND_STILL_TICKS = 100L;
    private static final long TRIAL_TRANSFER_TICKS = 200L;
    /**
     * Squared distance, so the limit compares against 0.55 blocks without a square root.
     */
    private static final double TRIAL_CHANNEL_MOVE_LIMIT_SQR = 0.30250000000000005;
    private static final int TRIAL_FALLBACK_MAX_MOBS = 2;
    private static final int TRIAL_ARENA_SPACING = 128;
    private static final int TRIAL_SLOT_GRID = 32;

    /**
     * An empty string means the start is allowed. Any other return value is the message to show
     * the player.
     */
    public static String masteryTrialServerStartBlockReason(ServerPlayer player, int type) {
        if (player == null) return "No player.";
        if (hasPendingMasteryTrial(player)) return "Trial gate already opening.";
        if (player.m_20194_() == null || player.m_20194_().m_129880_(MASTERY_TRIAL_LEVEL) == null) {
            return "The trial gate refuses to form.";
        }
        if (player.m_20159_()) return "Dismount before opening a trial gate.";
        if (player.m_21255_()) return "Land before opening a trial gate.";
        return "";
    }

    private static boolean hasPendingMasteryTrial(ServerPlayer player) {
        // A stored type of 0 reads as "no pending trial", so trial types must be non-zero.
        return player != null && player.getPersistentData().m_128451_("FFRPG_PendingMasteryTrialType") != 0;
    }

    // Each player gets a fixed arena slot on a grid derived from their UUID.
    private static int trialSlot(ServerPlayer player) {
        if (player == null) return 0;
        // floorMod keeps the slot in 0..1023 even when the UUID hash is negative, where % would
        // give a negative slot.
        return Math.floorMod(player.m_20148_().hashCode(), TRIAL_SLOT_GRID * TRIAL_SLOT_GRID);
    }

    private static int assignedTrialCenterX(ServerPlayer player) {
        int slot = trialSlot(player);
        // The column is shifted by half the grid so centers run from -2048 to 1920. For example,
        // slot 33 gives column 1, so x = (1 - 16) * 128 = -1920.
        return ((slot % TRIAL_SLOT_GRID) - (TRIAL_SLOT_GRID / 2)) * TRIAL_ARENA_SPACING;
    }

    private static int assignedTrialCenterZ(ServerPlayer player) {
        int slot = trialSlot(player);
        // The row comes from the same slot, so z spans the same -2048..1920 range. Slot 33 gives
        // row 1, so z = -1920.
        return ((slot / TRIAL_SLOT_GRID) - (TRIAL_SLOT_GRID / 2)) * TRIAL_ARENA_SPACING;
    }

    /**
     * Stores the center and owner so that later lookups keep using these values instead of
     * recomputing them from the UUID.
     */
    private static void saveMasteryTrialCenter(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128405_("FFRPG_MasteryTrialCenterX", assignedTrialCenterX(player));
        player.getPersistentData().m_128405_("FFRPG_MasteryTrialCenterZ", assignedTrialCenterZ(player));
        player.getPersistentData().m_128359_("FFRPG_MasteryTrialOwner", trialOwnerId(player));
    }

    /**
     * Uses the saved center while one exists and falls back to the UUID-derived center only after
     * clearMasteryTrialCenter has removed it.
     */
    private static int trialCenterX(ServerPlayer player) {
        if (player != null && player.getPersistentData().m_128441_("FFRPG_MasteryTrialCenterX")) {
            return player.getPersistentData().m_128451_("FFRPG_MasteryTrialCenterX");
        }
        return assignedTrialCenterX(player);
    }

    private static int trialCenterZ(ServerPlayer player) {
        if (player != null && player.getPersistentData().m_128441_("FFRPG_MasteryTrialCenterZ")) {
            return player.getPersistentData().m_128451_("FFRPG_MasteryTrialCenterZ");
        }
        return assignedTrialCenterZ(player);
    }

    private static String trialOwnerId(ServerPlayer player) {
        return player == null ? "" : player.m_20148_().toString();
    }

    /**
     * A null owner matches every trial mob. A mob with no owner tag matches every owner.
     */
    private static boolean ownedTrialMob(LivingEntity entity, ServerPlayer owner) {
        if (entity == null || !entity.getPersistentData().m_128471_("FFRPG_TrialMob")) return false;
        if (owner == null) return true;
        String id = entity.getPersistentData().m_128461_("FFRPG_TrialOwner");
        return id.isEmpty() || id.equals(trialOwnerId(owner));
    }

    /**
     * Negative extra is clamped to 0, so the box is never smaller than the arena radius of 18. The
     * vertical span is always y 97 to 113, from floor 99 minus 2 to ceiling 108 plus 5.
     */
    private static AABB trialArenaBox(int centerX, int centerZ, int extra) {
        int r = TRIAL_ARENA_RADIUS + Math.max(0, extra);
        return new AABB(centerX - r, TRIAL_ARENA_FLOOR_Y - 2, centerZ - r,
                centerX + r, TRIAL_ARENA_CEILING_Y + 5, centerZ + r);
    }

    private static void clearMasteryTrialCenter(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialCenterX");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialCenterZ");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialOwner");
    }

    private static boolean hasMasteryTrialReturn(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_("FFRPG_MasteryTrialHasReturn");
    }

    private static void cleanupMasteryTrialOwnedMobsOnServer(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        ServerLevel trialLevel = player.m_20194_().m_129880_(MASTERY_TRIAL_LEVEL);
        if (trialLevel != null) cleanupMasteryTrialArenaMobs(trialLevel, player);
    }

    private static boolean hasMasteryTrialRecoveryState(ServerPlayer player, PlayerClassData data) {
        if (player == null) return false;
        return (data != null && data.masteryTrialType() != 0)
                || hasMasteryTrialReturn(player)
                || player.m_9236_().m_46472_().equals(MASTERY_TRIAL_LEVEL);
    }

    /**
     * Pending state and trial data are cleared before the mobs are removed and the player is
     * returned. This way no trial state remains during the return.
     */
    private static void recoverInterruptedMasteryTrial(ServerPlayer player, PlayerClassData data, String message) {
        if (player == null || data == null) return;
        clearPendingMasteryTrial(player);
        data.clearMasteryTrial();
        cleanupMasteryTrialOwnedMobsOnServer(player);
        returnFromMasteryTrial(player, data, false, message);
    }

    /**
     * The center is saved first so the pending trial and the later arena use the same coordinates.
     */
    private static void startPendingMasteryTrial(ServerPlayer player, int type, long now) {
        saveMasteryTrialCenter(player);
        player.getPersistentData().m_128405_("FFRPG_PendingMasteryTrialType", type);
        player.getPersistentData().m_128359_("FFRPG_PendingMasteryTrialClass", PlayerClassData.get(player).classId());
        player.getPersistentData().m_128356_("FFRPG_PendingMasteryTrialStartedAt", now);
        // The player must stand still for 100 ticks before the gate locks. The teleport comes 200
        // ticks after that, at 300 ticks from the start.
        player.getPersistentData().m_128356_("FFRPG_PendingMasteryTrialStableAt", now + TRIAL_STAND_STILL_TICKS);
        player.getPersistentData().m_128356_("FFRPG_PendingMasteryTrialTeleportAt",
                now + TRIAL_STAND_STILL_TICKS + TRIAL_TRANSFER_TICKS);
        // Both timestamps start at 0 so that any later tick is far past them.
        player.getPersistentData().m_128356_("FFRPG_PendingMasteryTrialLastToast", 0L);
        player.getPersistentData().m_128356_("FFRPG_PendingMasteryTrialLastVfx", 0L);
        player.getPersistentData().m_128379_("FFRPG_PendingMasteryTrialLocked", false);
        // The origin dimension and position are recorded here so the player can be sent back to
        // where the gate was opened.
        player.getPersistentData().m_128359_("FFRPG_PendingMasteryTrialDim", player.m_9236_().m_46472_().m_135782_().toString());
        player.getPersistentData().m_128347_("FFRPG_PendingMasteryTrialX", player.m_20185_());
        player.getPersistentData().m_128347_("FFRPG_PendingMasteryTrialY", player.m_20186_());
        player.getPersistentData().m_128347_("FFRPG_PendingMasteryTrialZ", player.m_20189_());
    }

    private static void clearPendingMasteryTrial(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_("FFRPG_PendingMasteryTrialType");
        player.getPersistentData().m_128473_("FFRPG_PendingMasteryTrialClass");
        player.getPersistentData().m_128473_("FFRPG_PendingMasteryTrialStartedAt");
        player.getPersistentData().m_128473_("FFRPG_PendingMasteryTrialStableAt");
        player.getPersistentData().m_128473_("FFRPG_PendingMasteryTrialTeleportAt");
        player.getPersistentData().m_128473_("FFRPG_PendingMasteryTrialLastToast");
        player.getPersistentData().m_128473_("FFRPG_PendingMasteryTrialLastVfx");
        player.getPersistentData().m_128473_("FFRPG_PendingMasteryTrialLocked");
        player.getPersistentData().m_128473_("FFRPG_PendingMasteryTrialDim");
        player.getPersistentData().m_128473_("FFRPG_PendingMasteryTrialX");
        player.getPersistentData().m_128473_("FFRPG_PendingMasteryTrialY");
        player.getPersistentData().m_128473_("FFRPG_PendingMasteryTrialZ");
    }

    /**
     * Locking is derived from the StableAt time alone and does not read the stored Locked flag.
     */
    private static boolean pendingMasteryTrialLocked(ServerPlayer player, long now) {
        return player != null && hasPendingMasteryTrial(player)
                && now >= player.getPersistentData().m_128454_("FFRPG_PendingMasteryTrialStableAt");
    }

    private static String trialGateProgressBar(long elapsed, long total) {
        int width = 10;
        // Math.max(1, total) avoids division by zero. The result is clamped to 0..10, so 50 of 100
        // ticks fills 5 cells and overshoot fills 10.
        int filled = (int) Math.max(0L, Math.min(width, (elapsed * width) / Math.max(1L, total)));
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < width; i++) builder.append(i < filled ? "\u2588" : "\u2591");
        builder.append("]");
        return builder.toString();
    }

    private static String trialGatePhaseLine(boolean locked, long now, long startAt, long stableAt, long teleportAt) {
        if (!locked) {
            // Adding 19 before dividing by 20 rounds up to whole seconds. For example, 21 ticks
            // left shows 2s, 1 tick shows 1s, and a deadline already passed shows 0s.
            int still = (int) Math.max(0L, (stableAt - now + 19L) / 20L);
            return "Forming " + trialGateProgressBar(now - startAt, TRIAL_STAND_STILL_TICKS)
                    + " Stand still " + still + "s";
        }
        int left = (int) Math.max(0L, (teleportAt - now + 19L) / 20L);
        return "Bound " + trialGateProgressBar(now - stableAt, TRIAL_TRANSFER_TICKS)
                + " Transfer in " + left + "s";
    }

    /**
     * Does nothing unless the player is in a ServerLevel, since sendParticles exists only there.
     */
    private static void playPendingTrialGateVfx(ServerPlayer player, boolean locked, boolean finalBurst) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        // A final burst triples the particle counts, a locked gate doubles them, and a forming
        // gate uses base counts.
        int scale = finalBurst ? 3 : locked ? 2 : 1;
        // The final burst replaces the ambient particles with RPGVfx.masteryTrialGate, while its
        // own burst particles are still added below.
        if (finalBurst) {
            RPGVfx.masteryTrialGate(player);
        } else {
            level.m_8767_(ParticleTypes.f_123759_, x, y + 0.10, z, 10 * scale, 0.65, 0.10, 0.65, 0.025);
            level.m_8767_(ParticleTypes.f_123789_, x, y + 0.80, z, 18 * scale, 0.95, 0.55, 0.95, locked ? 0.08 : 0.045);
            level.m_8767_(ParticleTypes.f_123810_, x, y + 1.22, z, 7 * scale, 0.50, 0.55, 0.50, 0.040);
            level.m_8767_(ParticleTypes.f_123771_, x, y + 1.00, z, 5 * scale, 0.72, 0.35, 0.72, 0.016);
            level.m_8767_((SimpleParticleType) ModParticles.LIMIT_STAR.get(), x, y + 1.36, z, 4 * scale, 0.55, 0.45, 0.55, 0.030);
        }
        if (locked) {
            level.m_8767_(ParticleTypes.f_123760_, x, y + 1.04, z, 10 * scale, 0.38, 0.46, 0.38, 0.050);
        }
        if (finalBurst) {
            level.m_8767_(ParticleTypes.f_123747_, x, y + 1.10, z, 2, 0.18, 0.12, 0.18, 0.0);
            level.m_8767_(ParticleTypes.f_123759_, x, y + 0.85, z, 96, 1.45, 0.80, 1.45, 0.085);
            level.m_8767_(ParticleTypes.f_123810_, x, y + 1.55, z, 52, 1.10, 0.95, 1.10, 0.075);
            level.m_8767_((SimpleParticleType) ModParticles.LIMIT_STAR.get(), x, y + 1.45, z, 42, 0.95, 0.75, 0.95, 0.055);
        }
        level.m_5594_(null, player.m_20183_(),
                locked ? SoundEvents.f_144243_ : SoundEvents.f_11737_,
                SoundSource.PLAYERS, finalBurst ? 0.88f : 0.42f, locked ? 0.72f : 1.18f);
        if (finalBurst) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11860_,
                    SoundSource.PLAYERS, 0.85f, 0.72f);
        }
    }

    /**
     * Does nothing when no trial is pending, so no deny sound plays for a stray cancel.
     */
    private static void cancelPendingMasteryTrial(ServerPlayer player, PlayerClassData data, String message) {
        if (player == null || !hasPendingMasteryTrial(player)) return;
        clearPendingMasteryTrial(player);
        player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.UI_DENY.get(), SoundSource.PLAYERS, 0.62f, 0.70f);
        // A null or blank message cancels silently, with no action-bar text.
        if (message != null && !message.isBlank()) player.m_5661_(Component.m_237113_(message), true);
        // The sync is skipped when data is null, even though the pending keys have already been
        // removed.
        if (data != null) NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
    }
}
