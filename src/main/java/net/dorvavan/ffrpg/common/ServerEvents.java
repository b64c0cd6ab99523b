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
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import java.util.List;
import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.UltimateHandler;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import java.util.UUID;
import net.dorvavan.ffrpg.common.classsystem.CoreboundRules;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import java.util.Locale;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.MobType;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import java.util.ArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.tags.ItemTags;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Iterator;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.entity.projectile.Arrow;
import net.dorvavan.ffrpg.common.network.S2CSinnedCovetStatePacket;
import net.minecraftforge.registries.RegistryObject;
import net.dorvavan.ffrpg.common.network.S2CSinnedFoolStatePacket;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.world.InteractionHand;
import net.dorvavan.ffrpg.common.network.S2CSinnedDeathScreenPacket;
import net.dorvavan.ffrpg.common.network.S2CSinnedExecutionAnimPacket;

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
    /**
     * Raised only while these area effects deal damage, and cleared in finally blocks, so a hurt
     * call that throws cannot leave it set. It is one static shared by every player, so it is only
     * meaningful during that synchronous window.
     */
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
        return (data != null && data.masteryTrialType() != PlayerClassData.MASTERY_TRIAL_NONE)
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
            level.m_8767_(ModParticles.LIMIT_STAR.get(), x, y + 1.36, z, 4 * scale, 0.55, 0.45, 0.55, 0.030);
        }
        if (locked) {
            level.m_8767_(ParticleTypes.f_123760_, x, y + 1.04, z, 10 * scale, 0.38, 0.46, 0.38, 0.050);
        }
        if (finalBurst) {
            level.m_8767_(ParticleTypes.f_123747_, x, y + 1.10, z, 2, 0.18, 0.12, 0.18, 0.0);
            level.m_8767_(ParticleTypes.f_123759_, x, y + 0.85, z, 96, 1.45, 0.80, 1.45, 0.085);
            level.m_8767_(ParticleTypes.f_123810_, x, y + 1.55, z, 52, 1.10, 0.95, 1.10, 0.075);
            level.m_8767_(ModParticles.LIMIT_STAR.get(), x, y + 1.45, z, 42, 0.95, 0.75, 0.95, 0.055);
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
        if (data.masteryTrialType() != PlayerClassData.MASTERY_TRIAL_NONE) {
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
        if (player == null || data == null || data.masteryTrialType() == PlayerClassData.MASTERY_TRIAL_NONE) {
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
        String failedName = data.masteryTrialType() == PlayerClassData.MASTERY_TRIAL_APEX ? "Apex Trial failed." : "Class Trial failed.";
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
        if (trialType != PlayerClassData.MASTERY_TRIAL_CLASS && trialType != PlayerClassData.MASTERY_TRIAL_APEX) {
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
                && data.masteryTrialType() == PlayerClassData.MASTERY_TRIAL_APEX;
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
        player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.MASTERY_TRIAL_GATE.get(), SoundSource.PLAYERS, trialType == PlayerClassData.MASTERY_TRIAL_APEX ? 0.90F : 0.74F, trialType == PlayerClassData.MASTERY_TRIAL_APEX ? 0.70F : 0.92F);
        RPGVfx.masteryTrialGate(player);
        player.m_5661_(Component.m_237113_("The gate opens. Hold still until it binds."), true);
        return true;
    }



    /**
     * Snapshot of where and how the player stood before entering, used to send them back.
     */
    private record CompoundReturn(ResourceKey<Level> levelKey, double x, double y, double z, float yRot, float xRot) {}

    /**
     * Returns false without teleporting when the trial level is missing or the trial cannot start;
     * on success all class data changes are synced to the client at the end.
     */
    private static boolean enterMasteryTrialArena(ServerPlayer player, PlayerClassData data, int type, long now) {
        if (player == null || data == null) return false;
        ServerLevel trialLevel = player.m_20194_() == null ? null : player.m_20194_().m_129880_(MASTERY_TRIAL_LEVEL);
        if (trialLevel == null) {
            clearPendingMasteryTrial(player);
            player.m_5661_(Component.m_237113_("The trial gate refuses to form."), true);
            return false;
        }
        // This check runs before anything is saved, so a refused start leaves no saved return,
        // center, ultimate or experience state behind.
        if (!data.startMasteryTrial(type, now)) {
            cancelPendingMasteryTrial(player, data, "The gate collapses: " + data.startMasteryTrialBlockReason(type, now));
            return false;
        }
        // All four saves must run before the ultimate timers are zeroed below, or the restore on
        // return would bring back zeros instead of the pre-trial values.
        saveMasteryTrialReturn(player);
        saveMasteryTrialCenter(player);
        saveMasteryTrialUltimateState(player, data);
        saveMasteryTrialExperienceState(player);
        data.setUltimateCooldownUntil(0L);
        data.setUltimateActiveUntil(0L);
        data.setTitanUltimateUntil(0L);
        // Class-specific starting state for the trial
        if ("runeblade".equals(data.classId())) {
            data.setRunes(3);
            // Math.max only raises values here and in the branches below, never lowers them; type
            // 2 gets the higher floor.
            data.setResolve(Math.max(data.resolve(), type == PlayerClassData.MASTERY_TRIAL_APEX ? 75 : 55));
        }
        if ("forgotten".equals(data.classId())) {
            // The pressure and combat windows in these branches all end at now plus the trial
            // duration, so they last as long as the trial.
            player.getPersistentData().m_128356_("FFRPG_ForgottenTrialPressureUntil", now + PlayerClassData.masteryTrialDuration(data.classId(), type));
            // Keeps a longer existing window and otherwise grants at least 20 past now.
            player.getPersistentData().m_128356_("FFRPG_ForgottenIFrameUntil", Math.max(player.getPersistentData().m_128454_("FFRPG_ForgottenIFrameUntil"), now + 20L));
        }
        if ("sinned".equals(data.classId())) {
            data.setSinnedGuilt(Math.max(data.sinnedGuilt(), type == PlayerClassData.MASTERY_TRIAL_APEX ? 118 : 72));
            data.setSinnedAbsolution(3);
            player.getPersistentData().m_128356_("FFRPG_SinnedNextOrdeal", now + (type == PlayerClassData.MASTERY_TRIAL_APEX ? 24L : 40L));
            player.getPersistentData().m_128379_("FFRPG_SinnedApexFinalOrdealStarted", false);
            player.getPersistentData().m_128356_("FFRPG_SinnedApexNextSurge", now + 120L);
            player.getPersistentData().m_128356_("FFRPG_SinnedApexStartedAt", now);
            player.m_5661_(Component.m_237113_("Sinned trial lives: Absolution 3/3."), true);
        }
        if ("dragon_class_interface".equals(data.classId())) {
            data.setCoreLimiter(Math.max(data.coreLimiter(), 2));
            data.setCoreChaos(Math.max(data.coreChaos(), type == PlayerClassData.MASTERY_TRIAL_APEX ? 105 : 70));
            data.setCoreContainment(Math.max(data.coreContainment(), 76));
            data.setCoreSeals(Math.max(data.coreSeals(), 1));
            // Lowers strain by 12, floored at 0, e.g. 5 becomes 0.
            data.setCoreStrain(Math.max(0, data.coreStrain() - 12));
            player.getPersistentData().m_128356_("FFRPG_CoreCombatUntil", now + PlayerClassData.masteryTrialDuration(data.classId(), type));
        }
        if ("cardsharp".equals(data.classId())) {
            data.resetCardsharpTable();
            PlayerClassData.resetCardsharpRuntime(player);
            data.setCardsharpCredits(Math.max(data.cardsharpCredits(), type == PlayerClassData.MASTERY_TRIAL_APEX ? 80 : 55));
            data.setCardsharpStake(Math.max(data.cardsharpStake(), type == PlayerClassData.MASTERY_TRIAL_APEX ? 3 : 2));
            data.setCardsharpHeat(Math.max(data.cardsharpHeat(), type == PlayerClassData.MASTERY_TRIAL_APEX ? 28 : 16));
            player.getPersistentData().m_128356_("FFRPG_CardCombatUntil", now + PlayerClassData.masteryTrialDuration(data.classId(), type));
            player.getPersistentData().m_128356_("FFRPG_CardDrawReady", now + 8L);
            player.getPersistentData().m_128356_("FFRPG_CardCashReady", now + 26L);
            player.getPersistentData().m_128356_("FFRPG_CardRaiseReady", now + 16L);
        }
        if ("engineer".equals(data.classId())) {
            player.getPersistentData().m_128356_("FFRPG_EngineerTrialPressureUntil", now + PlayerClassData.masteryTrialDuration(data.classId(), type));
            player.getPersistentData().m_128356_("FFRPG_EngineerFieldRepairReady", now + 20L);
            player.getPersistentData().m_128356_("FFRPG_EngineerUtilityProofReady", now + 12L);
        }
        if ("warium_scrapper".equals(data.classId())) {
            player.getPersistentData().m_128356_("FFRPG_WariumTrialPressureUntil", now + PlayerClassData.masteryTrialDuration(data.classId(), type));
            player.getPersistentData().m_128356_("FFRPG_WariumHijackProofReady", now + 10L);
        }
        // The pending trial is cleared only after the start succeeded; the failure paths above
        // clear or cancel it themselves.
        clearPendingMasteryTrial(player);
        int centerX = trialCenterX(player);
        int centerZ = trialCenterZ(player);
        prepareMasteryTrialArena(trialLevel, centerX, centerZ);
        spawnMasteryTrialEncounter(trialLevel, data.classId(), type, player, centerX, centerZ);
        // Lands at the block center on y=100, directly above the quartz floor block set at y=99.
        player.m_8999_(trialLevel, centerX + 0.5, 100.0, centerZ + 0.5, player.m_146908_(), player.m_146909_());
        // Velocity and fall distance are reset so momentum or a pending fall does not carry
        // through the teleport.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // Both effects last 60 and are ambient with no particles and no icon.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 60, 0, true, false, false));
        player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_GATE.get(), SoundSource.PLAYERS, type == PlayerClassData.MASTERY_TRIAL_APEX ? 0.9F : 0.7F, type == PlayerClassData.MASTERY_TRIAL_APEX ? 0.7F : 0.96F);
        NetworkHandler.sendToPlayer(player, new S2CRewardFeedbackPacket("mastery_trial", "feedback.ffrpg.mastery.title", "feedback.ffrpg.mastery.subtitle", data.classId()));
        player.m_5661_(Component.m_237113_(PlayerClassData.masteryTrialRuleLine(data.classId(), type)), true);
        // Holds back the next trial action-bar message until 10 past now.
        player.getPersistentData().m_128356_("FFRPG_TrialActionbarReady", now + 10L);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        return true;
    }

    /**
     * Safe to call without a saved return point; the player is then only moved if they are still
     * inside the trial dimension.
     */
    public static void returnFromMasteryTrial(ServerPlayer player, PlayerClassData data, boolean success, String message) {
        if (player == null) return;
        clearPendingMasteryTrial(player);
        restoreMasteryTrialUltimateState(player, data);
        clearSinnedApexTrialRuntime(player);
        ServerLevel trialLevel = player.m_20194_() == null ? null : player.m_20194_().m_129880_(MASTERY_TRIAL_LEVEL);
        // Mob cleanup runs while the saved center is still present; the center is cleared only
        // further down.
        if (trialLevel != null) cleanupMasteryTrialArenaMobs(trialLevel, player);
        CompoundReturn ret = readMasteryTrialReturn(player);
        if (ret == null) {
            // No saved return point: fall back to the overworld spawn if still inside the trial dimension
            if (player.m_9236_() instanceof ServerLevel currentLevel && currentLevel.m_46472_().equals(MASTERY_TRIAL_LEVEL) && player.m_20194_() != null) {
                ServerLevel overworld = player.m_20194_().m_129783_();
                BlockPos spawn = overworld.m_220360_();
                player.m_8999_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_() + 1.0, spawn.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0.0F;
            }
            // Experience is restored here too, so it comes back even without a saved return point.
            restoreMasteryTrialExperienceState(player);
            clearMasteryTrialCenter(player);
            clearMasteryTrialUltimateState(player);
            if (message != null && !message.isBlank()) player.m_5661_(Component.m_237113_(message), true);
            return;
        }
        ServerLevel target = player.m_20194_() == null ? null : player.m_20194_().m_129880_(ret.levelKey());
        // An unknown return dimension falls back to the overworld.
        if (target == null && player.m_20194_() != null) target = player.m_20194_().m_129783_();
        // Cleared before teleporting, so a repeated call takes the no-return path.
        clearMasteryTrialReturn(player);
        clearMasteryTrialCenter(player);
        // Only reached when there is no server; the player is not moved and no message is shown.
        if (target == null) {
            restoreMasteryTrialExperienceState(player);
            return;
        }
        player.m_8999_(target, ret.x(), ret.y(), ret.z(), ret.yRot(), ret.xRot());
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        restoreMasteryTrialExperienceState(player);
        // Success gives a longer, stronger effect: 80 at amplifier 1 against 50 at amplifier 0.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, success ? 80 : 50, success ? 1 : 0, true, false, false));
        if (message != null && !message.isBlank()) {
            player.m_5661_(Component.m_237113_(message), true);
        }
    }

    private static void saveMasteryTrialReturn(ServerPlayer player) {
        player.getPersistentData().m_128359_("FFRPG_MasteryTrialReturnDim", player.m_9236_().m_46472_().m_135782_().toString());
        player.getPersistentData().m_128347_("FFRPG_MasteryTrialReturnX", player.m_20185_());
        player.getPersistentData().m_128347_("FFRPG_MasteryTrialReturnY", player.m_20186_());
        player.getPersistentData().m_128347_("FFRPG_MasteryTrialReturnZ", player.m_20189_());
        player.getPersistentData().m_128350_("FFRPG_MasteryTrialReturnYaw", player.m_146908_());
        player.getPersistentData().m_128350_("FFRPG_MasteryTrialReturnPitch", player.m_146909_());
        player.getPersistentData().m_128379_("FFRPG_MasteryTrialHasReturn", true);
    }

    private static CompoundReturn readMasteryTrialReturn(ServerPlayer player) {
        // Without the flag, the stored coordinates are not used even if present.
        if (!player.getPersistentData().m_128471_("FFRPG_MasteryTrialHasReturn")) return null;
        ResourceLocation id = ResourceLocation.m_135820_(player.getPersistentData().m_128461_("FFRPG_MasteryTrialReturnDim"));
        // An unparseable dimension string falls back to the default Level key.
        if (id == null) id = Level.f_46428_.m_135782_();
        return new CompoundReturn(
            ResourceKey.m_135785_(Registries.f_256858_, id),
            player.getPersistentData().m_128459_("FFRPG_MasteryTrialReturnX"),
            player.getPersistentData().m_128459_("FFRPG_MasteryTrialReturnY"),
            player.getPersistentData().m_128459_("FFRPG_MasteryTrialReturnZ"),
            player.getPersistentData().m_128457_("FFRPG_MasteryTrialReturnYaw"),
            player.getPersistentData().m_128457_("FFRPG_MasteryTrialReturnPitch")
        );
    }

    private static void clearMasteryTrialReturn(ServerPlayer player) {
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialHasReturn");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialReturnDim");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialReturnX");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialReturnY");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialReturnZ");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialReturnYaw");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialReturnPitch");
    }

    private static void saveMasteryTrialUltimateState(ServerPlayer player, PlayerClassData data) {
        if (player == null || data == null) return;
        // The flag makes restore a one-time action; restore clears it along with the values.
        player.getPersistentData().m_128379_("FFRPG_MasteryTrialSavedUltimateState", true);
        player.getPersistentData().m_128356_("FFRPG_MasteryTrialSavedUltimateCooldownUntil", data.ultimateCooldownUntil());
        player.getPersistentData().m_128356_("FFRPG_MasteryTrialSavedUltimateActiveUntil", data.ultimateActiveUntil());
        player.getPersistentData().m_128356_("FFRPG_MasteryTrialSavedTitanUltimateUntil", data.titanUltimateUntil());
    }

    private static void restoreMasteryTrialUltimateState(ServerPlayer player, PlayerClassData data) {
        if (player == null || data == null) return;
        if (!player.getPersistentData().m_128471_("FFRPG_MasteryTrialSavedUltimateState")) return;
        data.setUltimateCooldownUntil(player.getPersistentData().m_128454_("FFRPG_MasteryTrialSavedUltimateCooldownUntil"));
        data.setUltimateActiveUntil(player.getPersistentData().m_128454_("FFRPG_MasteryTrialSavedUltimateActiveUntil"));
        data.setTitanUltimateUntil(player.getPersistentData().m_128454_("FFRPG_MasteryTrialSavedTitanUltimateUntil"));
        clearMasteryTrialUltimateState(player);
    }

    private static void clearMasteryTrialUltimateState(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedUltimateState");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedUltimateCooldownUntil");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedUltimateActiveUntil");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedTitanUltimateUntil");
    }

    private static void saveMasteryTrialExperienceState(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128379_("FFRPG_MasteryTrialSavedExperienceState", true);
        // Values are clamped on save and again on restore: level and total at least 0, progress
        // between 0 and 1.
        player.getPersistentData().m_128405_("FFRPG_MasteryTrialSavedExperienceLevel", Math.max(0, player.f_36078_));
        player.getPersistentData().m_128350_("FFRPG_MasteryTrialSavedExperienceProgress", Mth.m_14036_(player.f_36080_, 0.0F, 1.0F));
        player.getPersistentData().m_128405_("FFRPG_MasteryTrialSavedTotalExperience", Math.max(0, player.f_36079_));
    }

    private static void restoreMasteryTrialExperienceState(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128471_("FFRPG_MasteryTrialSavedExperienceState")) return;
        player.f_36078_ = Math.max(0, player.getPersistentData().m_128451_("FFRPG_MasteryTrialSavedExperienceLevel"));
        player.f_36080_ = Mth.m_14036_(player.getPersistentData().m_128457_("FFRPG_MasteryTrialSavedExperienceProgress"), 0.0F, 1.0F);
        player.f_36079_ = Math.max(0, player.getPersistentData().m_128451_("FFRPG_MasteryTrialSavedTotalExperience"));
        // The fields are set directly, so the client is sent the new experience explicitly.
        player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(player.f_36080_, player.f_36079_, player.f_36078_));
        clearMasteryTrialExperienceState(player);
    }

    private static void clearMasteryTrialExperienceState(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedExperienceState");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedExperienceLevel");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedExperienceProgress");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedTotalExperience");
    }

    // Builds a closed box arena (floor at y=99, ceiling at y=108) with a cross of quartz on the floor
    private static void prepareMasteryTrialArena(ServerLevel level, int centerX, int centerZ) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState white = Blocks.f_50542_.m_49966_();
        BlockState quartz = Blocks.f_50333_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        // With r=18 the box is 37 by 37 outside, with 8 air layers from y=100 to y=107. Floor
        // blocks with |x|<=2 or |z|<=2 form a cross 5 blocks wide. Flag 2 sends each change to
        // clients.
        int r = 18;
        for (int y = 99; y <= 108; y++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    boolean floor = y == 99;
                    boolean ceiling = y == 108;
                    boolean wall = x == -r || x == r || z == -r || z == r;
                    if (floor || ceiling || wall) {
                        level.m_7731_(pos.m_122178_(centerX + x, y, centerZ + z), floor && (Math.abs(x) <= 2 || Math.abs(z) <= 2) ? quartz : white, 2);
                    } else {
                        level.m_7731_(pos.m_122178_(centerX + x, y, centerZ + z), air, 2);
                    }
                }
            }
        }
        // Sets the landing column once more: solid floor under the player and two air blocks above
        // it for the player's height.
        level.m_7731_(pos.m_122178_(centerX, 99, centerZ), Blocks.f_50333_.m_49966_(), 2);
        level.m_7731_(pos.m_122178_(centerX, 100, centerZ), air, 2);
        level.m_7731_(pos.m_122178_(centerX, 101, centerZ), air, 2);
    }

    // Spawns normal mobs on an inner ring and elites on an outer ring around the arena center
    private static void spawnMasteryTrialEncounter(ServerLevel level, String classId, int type, ServerPlayer owner, int centerX, int centerZ) {
        // Removes this owner's earlier mobs first, so entering again does not stack encounters.
        cleanupMasteryTrialArenaMobs(level, owner);
        if ("saint_knight".equals(classId)) ensureTrialSupportAllies(level, owner);
        int killGoal = PlayerClassData.masteryTrialKillGoal(classId, type);
        int eliteGoal = PlayerClassData.masteryTrialEliteGoal(classId, type);
        // Normal mobs cover the kill goal plus one minus the elites, at least 2; e.g. killGoal 10
        // and eliteGoal 3 give 8. A kill goal of 0 or less always gives 2.
        int normalCount = Math.max(2, (killGoal + 1) - eliteGoal);
        if (killGoal <= 0) normalCount = 2;
        for (int i = 0; i < normalCount; i++) {
            // Normal mobs are evenly spaced on a ring of radius 9.
            double angle = Math.PI * 2.0D * i / Math.max(1, normalCount);
            spawnTrialMob(level, EntityType.f_20501_, centerX + Math.cos(angle) * 9.0D, 100.0D, centerZ + Math.sin(angle) * 9.0D, false, owner);
        }
        for (int i = 0; i < eliteGoal; i++) {
            // Elites sit on a ring of radius 12, turned a quarter turn from the normal ring,
            // inside the walls at 18. An eliteGoal of 0 spawns none.
            double angle = Math.PI / 2.0D + Math.PI * 2.0D * i / Math.max(1, eliteGoal);
            spawnTrialMob(level, EntityType.f_20518_, centerX + Math.cos(angle) * 12.0D, 100.0D, centerZ + Math.sin(angle) * 12.0D, false, owner);
        }
    }

    private static void cleanupMasteryTrialArenaMobs(ServerLevel level, ServerPlayer owner) {
        if (level == null) return;
        // Without an owner, the box is centered on 0, 0.
        int centerX = owner == null ? 0 : trialCenterX(owner);
        int centerZ = owner == null ? 0 : trialCenterZ(owner);
        AABB arena = trialArenaBox(centerX, centerZ, 6);
        // Players are never removed; other entities are discarded only when ownedTrialMob accepts
        // them for this owner.
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, arena, e -> !(e instanceof Player))) {
            if (ownedTrialMob(entity, owner)) entity.m_146870_();
        }
    }

    private static int countMasteryTrialMobs(ServerLevel level, ServerPlayer owner, boolean fillerOnly) {
        int centerX = trialCenterX(owner);
        int centerZ = trialCenterZ(owner);
        AABB arena = trialArenaBox(centerX, centerZ, 6);
        // With fillerOnly set, only mobs tagged FFRPG_TrialFillerMob are counted.
        return level.m_6443_(LivingEntity.class, arena, e -> !(e instanceof Player)
            && ownedTrialMob(e, owner)
            && (!fillerOnly || e.getPersistentData().m_128471_("FFRPG_TrialFillerMob"))
        ).size();
    }

    private static void clearMasteryTrialFillerMobs(ServerLevel level, ServerPlayer owner) {
        int centerX = trialCenterX(owner);
        int centerZ = trialCenterZ(owner);
        AABB arena = trialArenaBox(centerX, centerZ, 6);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, arena, e -> !(e instanceof Player))) {
            if (ownedTrialMob(entity, owner) && entity.getPersistentData().m_128471_("FFRPG_TrialFillerMob")) entity.m_146870_();
        }
    }

    private static boolean trialSupportAlly(LivingEntity entity, ServerPlayer owner) {
        return entity != null && entity.getPersistentData().m_128471_("FFRPG_TrialSupportAlly") && ownedTrialMob(entity, owner);
    }

    private static int countTrialSupportAllies(ServerLevel level, ServerPlayer owner) {
        int centerX = trialCenterX(owner);
        int centerZ = trialCenterZ(owner);
        AABB arena = trialArenaBox(centerX, centerZ, 6);
        // Dead allies are not counted.
        return level.m_6443_(LivingEntity.class, arena, e -> trialSupportAlly(e, owner) && e.m_6084_()).size();
    }


    private static void spawnTrialSupportAlly(ServerLevel level, double x, double y, double z, ServerPlayer owner) {
        LivingEntity ally = EntityType.f_20492_.m_20615_(level);
        if (ally == null) {
            return;
        }

        // Each ally gets a random yaw in [0, 360) and is tagged as a trial mob, with no drops and
        // as a support ally, so the trial cleanup and healing credit can find it.
        ally.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        ally.getPersistentData().m_128379_("FFRPG_TrialMob", true);
        ally.getPersistentData().m_128379_("FFRPG_NoDrops", true);
        ally.getPersistentData().m_128379_("FFRPG_TrialSupportAlly", true);
        if (owner != null) {
            ally.getPersistentData().m_128359_("FFRPG_TrialOwner", trialOwnerId(owner));
        }

        // Allies start wounded at 35% of m_21233_(), but never below 2. For example, 20 gives 7.
        ally.m_21153_(Math.max(2.0F, ally.m_21233_() * 0.35F));
        if (ally instanceof Mob mob) {
            mob.m_21530_();
            mob.m_21553_(false);
        }

        level.m_7967_(ally);
    }

    /**
     * Tops the owner's allies up to two. A null owner spawns nothing.
     */
    private static void ensureTrialSupportAllies(ServerLevel level, ServerPlayer owner) {
        if (owner == null) {
            return;
        }

        int existing = countTrialSupportAllies(level, owner);
        int centerX = trialCenterX(owner);
        int centerZ = trialCenterZ(owner);

        // Starting at the current count keeps the slots fixed. Angles π/2 and 3π/2 at radius 5.5
        // put slot 0 at centerZ + 5.5 and slot 1 at centerZ - 5.5, so with one ally alive only the
        // second slot is filled.
        for (int i = existing; i < 2; i++) {
            double angle = Math.PI / 2.0D + Math.PI * i;
            double radius = 5.5D;
            spawnTrialSupportAlly(
                    level,
                    centerX + Math.cos(angle) * radius,
                    100.0D,
                    centerZ + Math.sin(angle) * radius,
                    owner
            );
        }
    }

    private static void woundTrialSupportAllies(ServerLevel level, ServerPlayer owner) {
        // Runs only when owner.f_19797_ is a multiple of 40.
        if (owner == null || owner.f_19797_ % 40 != 0) return;

        int centerX = trialCenterX(owner);
        int centerZ = trialCenterZ(owner);
        AABB arena = trialArenaBox(centerX, centerZ, 6);

        for (LivingEntity ally : level.m_6443_(LivingEntity.class, arena, entity ->
                trialSupportAlly(entity, owner) && entity.m_6084_())) {
            // Allies above 55% of m_21233_() drop to 42%, but never below 2. For example, 20 gives
            // a threshold of 11 and a new value of 8.4. Allies at or under 55% are left alone.
            if (ally.m_21223_() > ally.m_21233_() * 0.55F) {
                ally.m_21153_(Math.max(2.0F, ally.m_21233_() * 0.42F));
            }
        }
    }

    /**
     * Acts only in the mastery trial level, and only for trial types 1 and 2.
     */
    private static void maintainMasteryTrialFallbackMobs(ServerPlayer player, PlayerClassData data) {
        if (player == null || data == null) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(MASTERY_TRIAL_LEVEL)) {
            return;
        }

        int trialType = data.masteryTrialType();
        if (trialType != PlayerClassData.MASTERY_TRIAL_CLASS && trialType != PlayerClassData.MASTERY_TRIAL_APEX) {
            return;
        }

        int target = PlayerClassData.masteryTrialPrimaryActionGoal(data.classId(), trialType);

        boolean alive = data.masteryTrialPrimaryActions() >= target;
        if (alive) {
            // Always clean up fallback mobs once the player reaches the target
            clearMasteryTrialFillerMobs(level, player);
            return;
        }

        // Primary objective 2 keeps wounded allies in play. Objectives 0, 1 and 3 get filler mobs.
        // Any other value does nothing.
        int primary = PlayerClassData.primaryMasteryObjectiveForClass(data.classId());

        // Act based on the class's actual primary objective
        if (primary == 2) {
            ensureTrialSupportAllies(level, player);
            woundTrialSupportAllies(level, player);
        } else if (primary == 1 || primary == 0 || primary == 3) {
            // Spawn filler mobs only once none are left
            int alive_mobs = countMasteryTrialMobs(level, player, false);
            int needed = 2;
            // Two new fillers appear only once every filler is gone. Each one gets a random angle
            // and a radius between 7 and 10.
            if (alive_mobs <= 0) {
                int centerX = trialCenterX(player);
                int centerZ = trialCenterZ(player);
                for (int i = 0; i < needed; i++) {
                    double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
                    double radius = 7.0D + (level.f_46441_.m_188500_() * 3.0D);
                    spawnTrialMob(level, EntityType.f_20501_, centerX + Math.cos(angle) * radius, 100.0D, centerZ + Math.sin(angle) * radius, true, player);
                }
                player.m_5661_(Component.m_237113_("More pressure enters the arena."), true);
            }
        }
    }

    private static void spawnTrialMob(ServerLevel level, EntityType<? extends LivingEntity> type, double x, double y, double z, boolean filler, ServerPlayer owner) {
        LivingEntity mob = type.m_20615_(level);
        if (mob == null) {
            return;
        }

        mob.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        mob.getPersistentData().m_128379_("FFRPG_TrialMob", true);
        mob.getPersistentData().m_128379_("FFRPG_NoDrops", true);
        if (owner != null) {
            mob.getPersistentData().m_128359_("FFRPG_TrialOwner", trialOwnerId(owner));
        }
        if (filler) {
            mob.getPersistentData().m_128379_("FFRPG_TrialFillerMob", true);
        }
        if (mob instanceof Mob aggressive) {
            aggressive.m_21530_();
            aggressive.m_21553_(false);
            if (owner != null) {
                aggressive.m_6710_(owner);
            }
        }

        level.m_7967_(mob);
    }

    /**
     * Credit is stamped with now + 18, so further hits before that value give nothing. Score
     * starts at ceil(amount * 0.45) held between 2 and 18. For example, amount 10 gives 5, and
     * amount 50 gives 18.
     */
    private static void awardMasteryCombatCredit(ServerPlayer player, PlayerClassData data, String id, LivingEntity target, float amount, boolean projectile, boolean td) {
        if (player == null || data == null || !data.hasClass()) return;
        long now = player.m_9236_().m_46467_();
        if (now < player.getPersistentData().m_128454_("FFRPG_MasteryHitCreditReady")) return;
        player.getPersistentData().m_128356_("FFRPG_MasteryHitCreditReady", now + 18L);

        int score = Mth.m_14045_((int) Math.ceil(amount * 0.45F), 2, 18);
        int featFlag = -1;

        // Feat 11 is granted directly here. featFlag stays -1 unless a later rule sets it.
        if (td) {
            score += 10;
            data.grantMasteryFeat(11);
        }

        boolean elite = target != null && target.m_21233_() >= 45.0F;
        boolean boss = target != null && target.m_21233_() >= 150.0F;
        boolean armored = target != null && target.m_21133_(Attributes.f_22284_) >= 8.0D;
        // A hit counts as low if the target is already at or below 35% of m_21233_(), or if
        // subtracting amount would bring it there.
        boolean low = target != null && (target.m_21223_() <= target.m_21233_() * 0.35F || target.m_21223_() - amount <= target.m_21233_() * 0.35F);

        // A target at 150 or more meets both thresholds, so it adds 8 + 24 = 32.
        if (elite) score += 8;
        if (boss) score += 24;
        if (elite || boss) featFlag = 3;

        // Score bonuses stack across rules, but featFlag is overwritten, so the last matching rule
        // decides the feat passed on.
        if (target != null && ("rogue".equals(id) || "shade".equals(id) || "archer".equals(id) || "apostle_of_mordred".equals(id)) && (projectile || low || player.m_20280_(target) >= 144.0D)) {
            score += 6; featFlag = 8;
        }
        if (("titan".equals(id) || "knight".equals(id) || "runeblade".equals(id) || "forgotten".equals(id)) && (boss || armored)) {
            score += 6; featFlag = 4;
        }
        if ("cardsharp".equals(id) && (data.cardsharpStake() >= 3 || data.cardsharpHandCount() >= 4 || data.cardsharpHeat() >= 45)) {
            score += 8; featFlag = 7;
        }
        if ("dragon_class_interface".equals(id) && (data.coreLimiter() >= 3 || data.coreChaos() >= 75 || data.coreStrain() >= 45)) {
            score += 8; featFlag = 6;
            awardCoreboundContainmentProof(player, data, 18, 18L);
        }
        if ("sinned".equals(id) && (data.sinnedGuilt() >= 65 || data.sinnedGateLocks() >= 3 || data.sinnedStains() > 0)) {
            score += 7; featFlag = 9;
        }
        // Proof amounts are checked boss first, then armored, then the default. So a boss that is
        // also armored gives 44 or 46.
        if (("engineer".equals(id) || "warium_scrapper".equals(id)) && (armored || boss || isWarium(target))) {
            score += 7; featFlag = 10;
            if ("engineer".equals(id)) {
                awardEngineerUtilityProof(player, data, boss ? 44 : armored ? 28 : 22, 18L);
            }
            if ("warium_scrapper".equals(id)) {
                awardWariumHijackProof(player, data, target, boss ? 46 : armored ? 30 : 24, 18L, false);
            }
        }

        awardMastery(player, data, score, featFlag, 0);
    }

    /**
     * Uses its own stamp, separate from combat credit, with the same 18 spacing. Score is
     * ceil(amount * 0.55) held between 2 and 22. For example, amount 8 gives 5.
     */
    private static void awardMasteryDefenseCredit(ServerPlayer player, PlayerClassData data, float amount) {
        if (player == null || data == null || !data.hasClass()) return;
        long now = player.m_9236_().m_46467_();
        if (now < player.getPersistentData().m_128454_("FFRPG_MasteryDefenseCreditReady")) return;
        player.getPersistentData().m_128356_("FFRPG_MasteryDefenseCreditReady", now + 18L);

        int score = Mth.m_14045_((int) Math.ceil(amount * 0.55F), 2, 22);
        int featFlag = -1;

        if ("titan".equals(data.classId())) {
            // titanGritMax() / 2 is integer division. Grit 100 adds min(18, 12) = 12.
            if (amount >= 6.0F || data.titanGrit() >= data.titanGritMax() / 2 || UltimateHandler.isTitanUltimateActive(player)) {
                featFlag = 4;
                score += Math.min(18, data.titanGrit() / 8);
                if (data.titanGrit() >= data.titanGritMax() * 0.75F) data.addMasteryObjective(1, 1);
            }
        } else if ("runeblade".equals(data.classId())) {
            if (amount >= 4.0F) {
                featFlag = 4;
                // The bonus reads runes and resolve before this hit adds to them. For example, 2
                // runes and 28 resolve give 6 + 2 = 8.
                score += Math.min(14, data.runes() * 3 + data.resolve() / 14);
                data.addRune(1); data.addResolve(6);
                awardRunebladeRuneProof(player, data, 18, 18L);
            }
        } else if ("forgotten".equals(data.classId())) {
            if (amount >= 4.0F) {
                featFlag = 4;
                // The amount is truncated and capped at 24. For example, 9.7 gives a proof of 16 +
                // 9 = 25.
                awardForgottenLunaProof(player, data, 16 + Math.min(24, (int) amount), 18L);
            }
        } else if ("knight".equals(data.classId())) {
            if (amount >= 6.0F) featFlag = 4;
        }

        // These class checks run after the ones above and replace featFlag without adding score.
        if ("saint_knight".equals(data.classId()) && (player.m_21223_() <= player.m_21233_() * 0.45F || player.m_21023_(ModEffects.DEATH_PREVENTION.get()))) {
            featFlag = 5;
        }
        if ("dragon_class_interface".equals(data.classId()) && data.coreLimiter() >= 2) {
            featFlag = 6;
            awardCoreboundContainmentProof(player, data, 18, 20L);
        }
        if ("sinned".equals(data.classId()) && (data.sinnedGuilt() >= 60 || data.sinnedStains() > 0)) {
            featFlag = 9;
        }

        awardMastery(player, data, score, featFlag, 1);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerClassData data = PlayerClassData.get(player);
            // A pending trial is dropped on reconnect. The trial center is kept only while a
            // return point is still stored.
            if (hasPendingMasteryTrial(player)) {
                clearPendingMasteryTrial(player);
                if (!hasMasteryTrialReturn(player)) clearMasteryTrialCenter(player);
                player.m_5661_(Component.m_237113_("The unfinished gate fades after reconnecting."), true);
            }
            if (hasMasteryTrialRecoveryState(player, data)) {
                recoverInterruptedMasteryTrial(player, data, "The interrupted trial releases you.");
            }
            ClassAttributeHandler.apply(player);
            // Attributes are applied and the client is synced on every login, whether or not a
            // trial was cleared.
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerClassData data = PlayerClassData.get(player);
            // Both states are read before anything is cleared, so the recovery check sees the
            // state as it was at logout.
            boolean hadPending = hasPendingMasteryTrial(player);
            boolean hadRecoveryState = hasMasteryTrialRecoveryState(player, data);
            if (hadPending) {
                clearPendingMasteryTrial(player);
                if (!hasMasteryTrialReturn(player)) clearMasteryTrialCenter(player);
            }
            if (hadRecoveryState) {
                data.clearMasteryTrial();
                restoreMasteryTrialUltimateState(player, data);
                clearSinnedApexTrialRuntime(player);
                cleanupMasteryTrialOwnedMobsOnServer(player);
            }
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Data is copied before the attributes are applied, so the new player entity uses the
        // copied values. Runtime resets happen only on a death clone.
        PlayerClassData.copyForRespawn(event.getOriginal(), event.getEntity());
        if (event.getEntity() instanceof ServerPlayer player) {
            ClassAttributeHandler.apply(player);
            if (event.isWasDeath()) {
                PlayerClassData data = PlayerClassData.get(player);
                clearSinnedPostRespawnRuntime(player, data, player.m_9236_().m_46467_());
                if ("dragon_class_interface".equals(data.classId())) {
                    data.resetCoreboundRuntime(player.m_9236_().m_46467_());
                }
            }
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerClassData data = PlayerClassData.get(player);
            // Cleanup runs only when leaving the trial level with a trial type other than 0. The
            // sync below is sent on every dimension change.
            if (event.getFrom().equals(MASTERY_TRIAL_LEVEL) && data.masteryTrialType() != PlayerClassData.MASTERY_TRIAL_NONE) {
                data.clearMasteryTrial();
                restoreMasteryTrialUltimateState(player, data);
                cleanupMasteryTrialOwnedMobsOnServer(player);
                clearMasteryTrialReturn(player);
                clearMasteryTrialCenter(player);
                player.m_5661_(Component.m_237113_("The trial ends as you leave its domain."), true);
            }
            ClassAttributeHandler.apply(player);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
        }
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack crafted = event.getCrafting();
        if (crafted.m_41619_()) return;
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(crafted.m_41720_());
        PlayerClassData data = PlayerClassData.get(player);
        // The circuit check comes before the class check, so non-Engineers and Engineers without
        // skill 3 are both denied.
        if (isMekanismUltimateControlCircuit(itemId) && !canUseEngineerCircuitAuthority(data)) {
            denyUltimateCircuitCraft(player, crafted);
            return;
        }
        if (!"engineer".equals(data.classId())) return;
        if (!isEngineerEfficientOutputItem(itemId)) return;

        // Chance is 0.25, or 0.50 with skill 0. Each limit break adds 0.05, up to 0.75. For
        // example, 0.25 + 3 * 0.05 = 0.40.
        double chance = data.isSkillUnlocked("engineer", 0) ? 0.50D : 0.25D;
        if (data.limitBreak() > 0) chance = Math.min(0.75D, chance + data.limitBreak() * 0.05D);
        // The whole part of the expected bonus is always given, and the fractional part is a roll.
        // For example, 4 items at 0.40 give 1.6, so 1 extra plus a 60% chance of a second. A
        // single item at 0.25 gives a 25% chance of one.
        double expected = Math.max(1, crafted.m_41613_()) * chance;
        int bonus = (int) Math.floor(expected);
        double fractional = expected - bonus;
        if (fractional > 0.0D && player.m_217043_().m_188500_() < fractional) bonus += 1;
        if (bonus <= 0) return;
        giveEngineerBonusOutput(player, crafted, bonus);
        awardEngineerUtilityProof(player, data, 16 + bonus * 6, 20L);

        long now = player.m_9236_().m_46467_();
        // The chat message is held back until now + 40, but the proof and the sync still happen on
        // every bonus craft.
        if (now >= player.getPersistentData().m_128454_("FFRPG_EngineerOutputMessageReady")) {
            player.getPersistentData().m_128356_("FFRPG_EngineerOutputMessageReady", now + 40L);
            player.m_5661_(Component.m_237113_("Efficient Hands produced extra output."), true);
        }
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    private static boolean isEngineerEfficientOutputItem(ResourceLocation itemId) {
        if (itemId == null) return false;
        return switch (itemId.toString()) {
            case "refinedstorage:quartz_enriched_iron",
                    "refinedstorage:raw_basic_processor",
                    "refinedstorage:raw_improved_processor",
                    "refinedstorage:raw_advanced_processor",
                    "refinedstorage:processor_binding",
                    "refinedstorage:disk_drive",
                    "createaddition:copper_wire",
                    "create:andesite_alloy",
                    "create:iron_sheet",
                    "minecraft:stick",
                    "minecraft:torch",
                    "minecraft:ladder",
                    "kubejs:green",
                    "kubejs:red" -> true;
            default -> false;
        };
    }

    private static boolean isMekanismUltimateControlCircuit(ResourceLocation itemId) {
        return MEKANISM_ULTIMATE_CONTROL_CIRCUIT_ID.equals(itemId);
    }

    private static boolean canUseEngineerCircuitAuthority(PlayerClassData data) {
        return data != null && "engineer".equals(data.classId()) && data.isSkillUnlocked("engineer", 3);
    }

    /**
     * The crafted stack is zeroed, and at least 1 is added to a pending counter so that copies
     * already placed in the inventory can be removed later.
     */
    private static void denyUltimateCircuitCraft(ServerPlayer player, ItemStack crafted) {
        int amount = Math.max(1, crafted.m_41613_());
        crafted.m_41764_(0);
        player.getPersistentData().m_128405_("FFRPG_RemoveIllegalUltimateCircuit",
                player.getPersistentData().m_128451_("FFRPG_RemoveIllegalUltimateCircuit") + amount);
        player.m_5661_(Component.m_237113_("Circuit Authority required: only Engineers with Circuit Authority can craft Ultimate Control Circuits."), true);
    }

    /**
     * Whatever cannot be found stays pending for a later call. The key is removed only once the
     * full count has been taken.
     */
    private static void tickIllegalUltimateCircuitRemoval(ServerPlayer player) {
        int pending = player.getPersistentData().m_128451_("FFRPG_RemoveIllegalUltimateCircuit");
        if (pending <= 0) return;

        int removed = removeItemFromPlayerInventory(player, MEKANISM_ULTIMATE_CONTROL_CIRCUIT_ID, pending);
        int remaining = pending - removed;
        if (remaining <= 0) {
            player.getPersistentData().m_128473_("FFRPG_RemoveIllegalUltimateCircuit");
        } else {
            player.getPersistentData().m_128405_("FFRPG_RemoveIllegalUltimateCircuit", remaining);
        }
    }

    /**
     * Searches the three inventory lists in this order and stops as soon as amount is reached. An
     * unknown id or an amount of 0 or less removes nothing.
     */
    private static int removeItemFromPlayerInventory(ServerPlayer player, ResourceLocation itemId, int amount) {
        if (amount <= 0) return 0;
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null) return 0;

        int removed = 0;
        removed += removeItemFromStacks(player.m_150109_().f_35974_, item, amount - removed);
        if (removed < amount) removed += removeItemFromStacks(player.m_150109_().f_35976_, item, amount - removed);
        if (removed < amount) removed += removeItemFromStacks(player.m_150109_().f_35975_, item, amount - removed);
        return removed;
    }

    private static int removeItemFromStacks(List<ItemStack> stacks, Item item, int amount) {
        if (amount <= 0) return 0;
        int removed = 0;
        for (ItemStack stack : stacks) {
            if (stack.m_41619_() || stack.m_41720_() != item) continue;
            // Never takes more than is still owed, so the return value is at most amount.
            int take = Math.min(amount - removed, stack.m_41613_());
            stack.m_41774_(take);
            removed += take;
            if (removed >= amount) break;
        }
        return removed;
    }

    /**
     * Splits the bonus into copies of at most m_41741_() each. For example, 70 with a limit of 64
     * gives 64, then 6. When m_36054_ returns false, that copy goes to m_36176_ instead.
     */
    private static void giveEngineerBonusOutput(ServerPlayer player, ItemStack crafted, int bonus) {
        int remaining = Math.max(0, bonus);
        while (remaining > 0) {
            ItemStack stack = crafted.m_41777_();
            int give = Math.min(remaining, stack.m_41741_());
            stack.m_41764_(give);
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            remaining -= give;
        }
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        LivingEntity healed = event.getEntity();
        // Support-ally healing is credited for any living entity before the player-only check
        // below.
        if (healed.m_9236_() instanceof ServerLevel level && event.getAmount() > 0.0F
                && healed.getPersistentData().m_128471_("FFRPG_TrialSupportAlly")) {
            creditTrialSupportHealing(level, healed, event.getAmount());
        }

        if (!(healed instanceof ServerPlayer player)) return;
        PlayerClassData data = PlayerClassData.get(player);
        long now = player.m_9236_().m_46467_();
        if ("dragon_class_interface".equals(data.classId()) && now < data.coreMeltdownUntil()) {
            // During meltdown, healing is scaled to 0.35 when strain is 65 or more, otherwise to
            // 0.50. For example, 10 becomes 3.5 or 5.
            float multiplier = data.coreStrain() >= 65 ? 0.35F : 0.50F;
            event.setAmount(event.getAmount() * multiplier);
        }
    }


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
        if (data.masteryTrialType() != PlayerClassData.MASTERY_TRIAL_CLASS && data.masteryTrialType() != PlayerClassData.MASTERY_TRIAL_APEX) {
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
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Every 5 ticks the level ticks its archer arrows, so an arrow regains gravity when its
        // flat window ends however far it flew, and after its owner changed class or left.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level && level.m_46467_() % 5 == 0) tickArcherProjectiles(level, level.m_46467_());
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
            } else if (data.masteryTrialType() != PlayerClassData.MASTERY_TRIAL_NONE || data.isUltimateActive(now) || now < player.getPersistentData().m_128454_("FFRPG_EngineerTrialPressureUntil")) {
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

        if ("warium_scrapper".equals(classId) && player.f_19797_ % 20 == 0 && (data.isUltimateActive(now) || data.masteryTrialType() != PlayerClassData.MASTERY_TRIAL_NONE || now < player.getPersistentData().m_128454_("FFRPG_WariumTrialPressureUntil"))) {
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
            level.m_5594_(null, player.m_20183_(), ModSounds.PASSIVE_SIGIL_TICK.get(), SoundSource.PLAYERS,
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
            level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_SHOCK.get(), SoundSource.PLAYERS,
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
            level.m_5594_(null, player.m_20183_(), ModSounds.ANIME_FOCUS.get(), SoundSource.PLAYERS, 0.64f,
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
                        ModSounds.ULTIMATE_DOMAIN_PULSE.get(), SoundSource.PLAYERS, 0.82f, 0.58f);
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
                        stage == 5 ? ModSounds.LIMIT_BREAK_COLLAPSE.get()
                        : ModSounds.ULTIMATE_HEARTBEAT.get(), SoundSource.PLAYERS,
                        stage == 5 ? 1.25f : 0.78f, 0.42f + stage * 0.05f);
            }
        }
    }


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
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_HEARTBEAT.get(), SoundSource.PLAYERS, 0.38F, 0.30F);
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
            level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_COLLAPSE.get(), SoundSource.PLAYERS, 1.05F, 0.28F);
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
        level.m_5594_(null, player.m_20183_(), ModSounds.PASSIVE_SIGIL_TICK.get(), SoundSource.PLAYERS, volume, pitch);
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
            level.m_5594_(null, target.m_20183_(), ModSounds.RIFT_COLLAPSE.get(), SoundSource.PLAYERS, 0.52F, 0.54F);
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
                level.m_5594_(null, player.m_20183_(), ModSounds.REWARD_SLOT_JACKPOT.get(), SoundSource.PLAYERS, 0.72F, 0.78F);
                level.m_5594_(null, player.m_20183_(), ModSounds.SUBCLASS_CARD_FLIP.get(), SoundSource.PLAYERS, 0.60F, 0.58F);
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
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_STAGE_DROP.get(), SoundSource.PLAYERS, 0.40F, 0.72F);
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
            level.m_5594_(null, player.m_20183_(), ModSounds.SUBCLASS_CARD_FLIP.get(), SoundSource.PLAYERS, 0.56F, card != null && cardRankValue(card) >= 11 ? 1.18F : 0.86F);
        }
    }



    /**
     * Stake and heat are read before any change, so cost and bust checks use the values from
     * before this call.
     */
    private static void cardsharpDoubleDown(ServerPlayer player, PlayerClassData data, boolean active) {
        int stake = data.cardsharpStake();
        // Active doubling is free and skips the credit check. Otherwise stake 3 and heat 40 cost
        // 18 + 30 + 5 = 53.
        int cost = active ? 0 : 18 + stake * 10 + data.cardsharpHeat() / 8;
        if (!active && data.cardsharpCredits() < cost) {
            playCardsharpDeny(player);
            return;
        }
        if (cost > 0) {
            addCardsharpChips(data, -cost);
        }
        // The stake jumps by two with a floor of 2 and is capped at 8 when active. Stake 0 becomes
        // 2, and stake 7 while active becomes 8.
        data.setCardsharpStake(Math.min(active ? 8 : cardsharpStakeCap(data), Math.max(2, stake + 2)));
        data.addCardsharpHeat(active ? 4 : 12 + stake * 2);
        // Proof and effect strength use the stake after it is raised, not the old one.
        awardCardsharpTableProof(player, data, 24 + data.cardsharpStake() * 6 + (active ? 12 : 0), 18L);
        markCardsharpCombat(player, player.m_9236_().m_46467_());
        // Stake 6 gives 1 + 2 = 3, which is clamped to amplifier 2.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, active ? 80 : 48, Math.min(2, 1 + data.cardsharpStake() / 3), true, false, false));
        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(player, active ? "card_all_in" : "card_heat", "cardsharp", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), active ? 56 : 42);
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_STAGE_DROP.get(), SoundSource.PLAYERS, 0.58F, active ? 0.84F : 0.7F);
        }
        // Only the paid double-down can bust. The active version always cashes out, even over 21.
        if (!active && blackjackScore(data.cardsharpHandCsv()) > 21) {
            cardsharpBust(player, data, true);
        } else {
            cashOutCardsharpHand(player, data, null, active);
        }
    }

    private static void cardsharpRaise(ServerPlayer player, PlayerClassData data, boolean active) {
        int stake = data.cardsharpStake();
        int maxStake = active ? 8 : cardsharpStakeCap(data);
        // At the cap a raise does nothing, with no deny sound and no cost.
        if (stake >= maxStake) {
            return;
        }
        // Passive, stake 2 and heat 25 cost 8 + 20 + 2 = 30. Active, the same stake costs 4 + 8 =
        // 12.
        int cost = active ? Math.max(0, 4 + stake * 4) : 8 + stake * 10 + data.cardsharpHeat() / 10;
        if (data.cardsharpCredits() < cost) {
            playCardsharpDeny(player);
            return;
        }
        if (cost > 0) {
            addCardsharpChips(data, -cost);
        }
        data.setCardsharpStake(stake + 1);
        data.addCardsharpHeat(active ? 3 : 5 + stake);
        awardCardsharpTableProof(player, data, 18 + data.cardsharpStake() * 5 + (active ? 8 : 0), 18L);
        markCardsharpCombat(player, player.m_9236_().m_46467_());
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, active ? 44 : 30, Math.min(2, data.cardsharpStake() / 3), true, false, false));
        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(player, data.cardsharpStake() >= 3 ? "card_heat" : "card_draw", "cardsharp", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 28 + data.cardsharpStake() * 3);
            level.m_5594_(null, player.m_20183_(), ModSounds.UI_COMBO_TICK.get(), SoundSource.PLAYERS, 0.42F + data.cardsharpStake() * 0.04F, 0.86F + data.cardsharpStake() * 0.06F);
        }
    }

    private static void cardsharpBust(ServerPlayer player, PlayerClassData data, boolean manual) {
        int hand = data.cardsharpHandCount();
        int stake = data.cardsharpStake();
        int heat = data.cardsharpHeat();
        int insuranceCost = 18 + stake * 9 + heat / 10;
        // Insurance needs at least two cards, the unlocked skill and enough credits. With stake 2
        // and heat 30 it costs 18 + 18 + 3 = 39.
        boolean insurance = hand >= 2 && data.isSkillUnlocked("cardsharp", 1) && data.cardsharpCredits() >= insuranceCost;
        if (insurance) {
            addCardsharpChips(data, -insuranceCost);
            data.removeLastCardsharpCard();
            data.setCardsharpStake(Math.max(0, stake - 1));
            data.addCardsharpHeat(-12);
            player.getPersistentData().m_128359_("FFRPG_CardBlackjackPaid", "");
            player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 50, 0, true, false, false));
            if (player.m_9236_() instanceof ServerLevel level) {
                RPGCinematicVfx.playAt(player, "card_insurance", "cardsharp", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 32);
                level.m_5594_(null, player.m_20183_(), ModSounds.SUBCLASS_CARD_FLIP.get(), SoundSource.PLAYERS, 0.5F, 0.82F);
            }
            return;
        }
        if (hand > 0) {
            data.removeLastCardsharpCard();
        }
        player.getPersistentData().m_128359_("FFRPG_CardBlackjackPaid", "");
        // Stake 0 with heat up to 30 busts free. Stake 3 with heat 36 loses 8 + 24 + 3 = 35.
        if (stake > 0 || heat > 30) {
            addCardsharpChips(data, -(8 + stake * 8 + heat / 12));
        }
        data.setCardsharpStake(Math.max(0, stake - 2));
        data.addCardsharpHeat(-(16 + stake * 2));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, manual ? 58 : 36, stake >= 3 ? 1 : 0, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, manual ? 40 : 24, 0, true, false, false));
        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(player, "card_bust", "cardsharp", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 38 + stake * 2);
            level.m_5594_(null, player.m_20183_(), ModSounds.UI_DENY.get(), SoundSource.PLAYERS, manual ? 0.72F : 0.5F, manual ? 0.52F : 0.68F);
        }
    }

    private static void markCardsharpCombat(ServerPlayer player, long now) {
        player.getPersistentData().m_128356_("FFRPG_CardCombatUntil", now + 160L);
    }

    private static void playCardsharpDeny(ServerPlayer player) {
        // Throttles the deny sound so it plays at most once per 50 of this counter.
        if (player.m_9236_() instanceof ServerLevel level && player.m_9236_().m_46467_() >= player.getPersistentData().m_128454_("FFRPG_CardPoorReady")) {
            player.getPersistentData().m_128356_("FFRPG_CardPoorReady", player.m_9236_().m_46467_() + 50L);
            level.m_5594_(null, player.m_20183_(), ModSounds.UI_DENY.get(), SoundSource.PLAYERS, 0.3F, 1.36F);
        }
    }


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
            if (deadData.masteryTrialType() != PlayerClassData.MASTERY_TRIAL_NONE || deadPlayer.getPersistentData()
                .m_128471_("FFRPG_MasteryTrialHasReturn")) {
                event.setCanceled(true);
                // The trial type must be read before clearMasteryTrial, which would otherwise lose
                // the Apex/Class distinction. Type 2 is Apex; any other case, including type 0
                // with only the return flag set, reports Class.
                String failed = deadData.masteryTrialType() == PlayerClassData.MASTERY_TRIAL_APEX ? "Apex Trial failed." : "Class Trial failed.";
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


// Applies the victim's class defenses, death-prevention effects and resistance attributes to incoming damage.
private static void handlePlayerDefense(LivingHurtEvent event, ServerPlayer player) {
    // Order matters: each early return below skips the attribute resistance and every later class
    // reduction. A cancelled or prevented hit therefore grants none of the resolve, grit or chaos
    // gains further down.
    PlayerClassData data = PlayerClassData.get(player);
    String id = data.classId();
    CompoundTag playerTag = player.getPersistentData();
    long forgottenIFrameUntil = playerTag.m_128454_("FFRPG_ForgottenIFrameUntil");
    // A stored value of zero never cancels damage. Otherwise the window is inclusive: a hit on the
    // stored tick itself is still zeroed, and handling stops before any class reaction runs.
    if (forgottenIFrameUntil > 0 && player.m_9236_().m_46467_() <= forgottenIFrameUntil) {
        event.setAmount(0.0F);
        return;
    }
    String src = event.getSource().m_19385_().toLowerCase();
    // Matching is by substring of the lower-cased source id, so any id containing one of these
    // words counts as magic for the resistance and forgotten checks.
    boolean magic = src.contains("magic") || src.contains("spell") || src.contains("blood") || src.contains("indirectmagic");
    boolean explosion = event.getSource().m_269533_(DamageTypeTags.f_268415_);
    boolean projectile = event.getSource().m_269533_(DamageTypeTags.f_268524_);
    if ("shade".equals(id)) {
        // This runs before any cancellation or scaling, so it sees the raw incoming amount.
        shadeCleanEscapeOnDamage(player, data, event.getAmount());
    }
    if ("rogue".equals(id) && data.isSkillUnlocked(id, 1) && player.m_9236_().m_46467_() <= playerTag.m_128454_("FFRPG_RogueDodgeUntil")) {
        event.setAmount(0.0F);
        // The proof is awarded on every dodged hit, but the effect and sound below only play when
        // f_19797_ is a multiple of 5. This keeps a burst of hits inside one window from stacking
        // them.
        awardRogueExecutionProof(player, data, null, 26 + data.limitBreak() * 6, 16L, false);
        if (player.m_9236_() instanceof ServerLevel level && player.f_19797_ % 5 == 0) {
            RPGCinematicVfx.playAt(player, "rogue_dodge", "rogue", player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.45D, player.m_20189_(), 28 + data.limitBreak() * 4);
            level.m_5594_(null, player.m_20183_(), ModSounds.ANIME_SLASH_STACK.get(), SoundSource.PLAYERS, 0.36F, 1.55F);
        }
        return;
    }
    // A successful parry ends all further handling for this hit.
    if (tryWariumProjectileParry(event, player, data, src, projectile, explosion)) return;
    if ("oni_slayer".equals(id)) oniRecordGrudgeOnDamage(event, player, data);
    if ("apostle_of_mordred".equals(id)) apostleMordredsMarginOnDamage(event, player, data);
    if ("sinned".equals(id)) {
        if (sinnedSaintlessSalvation(data)) {
            // Half of each hit accrues as debt, and only whole points become guilt. The fraction
            // carries to the next hit. For example, a stored 0.3 plus a 5-damage hit gives 2.8: 2
            // guilt is added and 0.8 is stored.
            double debt = playerTag.m_128459_("FFRPG_SinnedSalvationDebtRemainder") + event.getAmount() * 0.50D;
            int whole = (int) Math.floor(debt);
            playerTag.m_128347_("FFRPG_SinnedSalvationDebtRemainder", debt - whole);
            if (whole > 0) data.addSinnedGuilt(whole);
            awardSinnedOrdealProof(player, data, 22 + whole, 18L);
            player.m_21153_(player.m_21233_());
            event.setAmount(0.0F);
            // This path always sends a full sync. Stamping the current tick lets the next ordinary
            // hit's throttled sync pass immediately.
            playerTag.m_128356_("FFRPG_SinnedDefenseSync", player.m_9236_().m_46467_());
            if (player.m_9236_() instanceof ServerLevel level && whole > 0 && player.f_19797_ % 8 == 0) {
                RPGCinematicVfx.playAt(player, "sinned_salvation_debt", "sinned", player.m_20185_(), player.m_20186_() + 0.7D, player.m_20189_(), 18);
            }
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
            return;
        }
        // Fractional damage is truncated, with a floor of 2 guilt: a 0.5 hit gives 2, and a 7.9
        // hit gives 7.
        int gain = Math.max(2, (int) event.getAmount());
        data.addSinnedGuilt(gain);
        if (data.sinnedGuilt() >= 60 || data.sinnedStains() > 0 || data.sinnedAbsolution() > 0) {
            awardSinnedOrdealProof(player, data, 14 + gain, 20L);
        }
        if (player.m_21254_() && data.sinnedAbsolution() > 0 && data.isSkillUnlocked(id, 3)) {
            event.setAmount(event.getAmount() * 0.55F);
            // Each warded hit spends one absolution charge and cuts the hit to 55%.
            data.addSinnedAbsolution(-1);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 45, 1, true, false, false));
            if (player.m_9236_() instanceof ServerLevel level) {
                RPGCinematicVfx.playAt(player, "sinned_penance_ward", "sinned", player.m_20185_(), player.m_20186_() + 0.7D, player.m_20189_(), 38);
                level.m_5594_(null, player.m_20183_(), ModSounds.DOMAIN_INVOCATION_WALL.get(), SoundSource.PLAYERS, 0.56F, 0.68F);
            }
        }
        if (event.getAmount() >= player.m_21223_() && data.sinnedStains() >= 3) {
            sinnedSentence(player, data, "sentence");
            // The amount can only go up here. The return then bypasses every later reduction, so
            // nothing below can soften the sentence.
            event.setAmount(Math.max(event.getAmount(), player.m_21233_() * 2.0F));
            return;
        }
        if (player.m_9236_().m_46467_() >= playerTag.m_128454_("FFRPG_SinnedDefenseSync")) {
            // Syncs for ordinary sinned hits are throttled to at most one per 20 ticks.
            playerTag.m_128356_("FFRPG_SinnedDefenseSync", player.m_9236_().m_46467_() + 20L);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
        }
    }
    if ("dragon_class_interface".equals(id) && !event.getSource().m_276093_(DamageTypes.f_286979_)
        && event.getAmount() >= player.m_21223_() && data.isSkillUnlocked(id, 8)) {
        long now = player.m_9236_().m_46467_();
        boolean meltdown = now < data.coreMeltdownUntil();
        // This requires no meltdown, limiter of at least 2, chaos of at least 75, a seal to crack,
        // and the 1400-tick cooldown set below to have elapsed.
        if (!meltdown && data.coreLimiter() >= 2 && data.coreChaos() >= 75 && data.coreSeals() > 0
            && now >= playerTag.m_128454_("FFRPG_CoreContinuityRefusalReady")) {
            event.setAmount(0.0F);
            player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.16F));
            data.crackCoreSeal();
            data.addCoreChaos(45);
            data.addCoreStrain(24);
            data.addCoreContainment(-30);
            // The limiter is raised to at least 3, never lowered.
            data.setCoreLimiter(Math.max(3, data.coreLimiter()));
            data.setCoreLastInterfaceUntil(now + 140L);
            // With skill 9 the ultimate cooldown ends at once.
            if (data.isSkillUnlocked(id, 9)) data.setUltimateCooldownUntil(now);
            awardMastery(player, data, 95, 6);
            playerTag.m_128379_("FFRPG_CoreLastInterfaceActive", true);
            playerTag.m_128347_("FFRPG_CoreLastInterfaceOriginX", player.m_20185_());
            playerTag.m_128347_("FFRPG_CoreLastInterfaceOriginY", player.m_20186_());
            playerTag.m_128347_("FFRPG_CoreLastInterfaceOriginZ", player.m_20189_());
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 140, 3, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 140, 2, true, false, false));
            playerTag.m_128356_("FFRPG_CoreContinuityRefusalReady", now + 1400L);
            player.m_5661_(Component.m_237113_(data.isSkillUnlocked(id, 9) ? "Last Interface: seal, vent, escape, kill, or fire Continuity Breach." : "Last Interface: seal, vent, escape, or kill before the promise collapses."), true);
            if (player.m_9236_() instanceof ServerLevel level) {
                coreNonDestructiveExplosion(level, player, player.m_20182_(), 6.0D, 8.0F, 0.82D);
                for (LivingEntity nearby : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(6.5D), target -> target != player && target.m_6084_())) {
                    Vec3 shove = nearby.m_20182_().m_82546_(player.m_20182_());
                    // A zero-length offset is skipped so a target at the exact same position is
                    // never normalized. Others are pushed 0.85 outward plus 0.28 upward.
                    if (shove.m_82556_() > 0.001D) nearby.m_20256_(nearby.m_20184_().m_82549_(shove.m_82541_().m_82490_(0.85D)).m_82520_(0.0D, 0.28D, 0.0D));
                    nearby.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2, true, false, false));
                }
                RPGCinematicVfx.playAt(player, "core_dead_space_step", "dragon_class_interface", player.m_20185_(), player.m_20186_(), player.m_20189_(), 52);
                RPGCinematicVfx.playStaticAt(level, "core_backlash", "dragon_class_interface", player.m_20185_(), player.m_20186_(), player.m_20189_(), 62);
                level.m_5594_(null, player.m_20183_(), ModSounds.RIFT_COLLAPSE.get(), SoundSource.PLAYERS, 0.95F, 0.34F);
            }
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            return;
        }
    }
    if ("knight".equals(id) && (data.limitBreak() > 0 || data.isSkillUnlocked(id, 5)) && event.getAmount() >= player.m_21223_()) {
        long now = player.m_9236_().m_46467_();
        // Limit break is clamped to 0..3. Cost is 95 - 8*ob with a floor of 70: ob 1 is 87, 2 is
        // 79, 3 is 71. At ob 0 the check needs 80, but all resolve is drained.
        int ob = Math.max(0, Math.min(3, data.limitBreak()));
        int cost = ob > 0 ? Math.max(70, 95 - ob * 8) : 80;
        if (data.resolve() >= cost && now >= playerTag.m_128454_("FFRPG_KnightOathguardReady")) {
            event.setAmount(0.0F);
            if (ob > 0) data.consumeResolve(cost);
            else data.setResolve(0);
            player.m_21153_(1.0F);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 20 * (8 + ob * 3), ob > 0 ? Math.min(4, 1 + ob) : 1, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * (5 + ob * 2), ob > 0 ? Math.min(2, ob) : 0, true, false, false));
            // Cooldown is 20 * max(160, 360 - 50*ob) ticks: ob 1 is 6200, 2 is 5200, 3 is 4200. At
            // ob 0 it is a flat 9600.
            playerTag.m_128356_("FFRPG_KnightOathguardReady", now + (ob > 0 ? 20L * Math.max(160, 360 - ob * 50) : 9600L));
            awardMastery(player, data, 70 + ob * 20, 4, 1);
            if (player.m_9236_() instanceof ServerLevel level) {
                RPGCinematicVfx.playAt(player, "impact", "knight", player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.45D, player.m_20189_(), 46 + ob * 8);
                level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_GATE.get(), SoundSource.PLAYERS, 0.82F, 0.76F + ob * 0.08F);
            }
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            return;
        }
    }
    if (player.m_21023_(ModEffects.DEATH_PREVENTION.get()) && event.getAmount() >= player.m_21223_()) {
        event.setAmount(0);
        player.m_21195_(ModEffects.DEATH_PREVENTION.get());
        ServerPlayer protector = saintProtectionOwner(player);
        // With no protector the player's own data stands in, so a saint knight saving themselves
        // still gets Second Dawn.
        PlayerClassData protectorData = protector == null ? data : PlayerClassData.get(protector);
        boolean secondDawn = protectorData != null && "saint_knight".equals(protectorData.classId()) && protectorData.isSkillUnlocked("saint_knight", 4);
        int protectorLimit = protectorData == null ? 0 : protectorData.limitBreak();
        player.m_5634_(Math.max(4.0F, player.m_21233_() * (secondDawn ? 0.35F : 0.25F)));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, secondDawn ? 170 + protectorLimit * 20 : 120, secondDawn ? Math.min(4, 3 + protectorLimit) : 2, true, false, false));
        if (secondDawn) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 120 + protectorLimit * 20, Math.min(2, 1 + protectorLimit / 2), true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 90 + protectorLimit * 15, protectorLimit >= 2 ? 1 : 0, true, false, false));
        }
        if (protector != null && protectorData != null && "saint_knight".equals(protectorData.classId())) {
            // Mastery goes to the protector when one exists and is a saint knight. Otherwise it
            // goes to the player only if the player is one.
            awardMastery(protector, protectorData, secondDawn ? 118 + protectorLimit * 18 : 84 + protectorLimit * 12, 5, 2);
            NetworkHandler.sendToPlayer(protector, new S2CSyncPlayerDataPacket(protectorData, player.m_9236_().m_46467_()));
        } else if ("saint_knight".equals(data.classId())) {
            awardMastery(player, data, secondDawn ? 96 : 72, 5, 2);
        }
        // The owner is cleared once the prevention is spent, so a single effect saves at most one
        // hit.
        clearSaintProtectionOwner(player);
        if (player.m_9236_() instanceof ServerLevel level) RPGCinematicVfx.playAt(player, secondDawn ? "saint_second_dawn" : "impact", "saint_knight", player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5D, player.m_20189_(), secondDawn ? 56 : 36);
        return;
    }

    // Each matching category removes 2.5% per attribute level. A source in several categories
    // stacks them. The total is floored at 70%: magic 6 plus explosion 8 gives 0.65, which rises
    // to 0.70. Class reductions below multiply on top.
    float multiplier = 1.0F;
    multiplier -= data.attributeLevel("magic") * 0.025F * (magic ? 1.0F : 0.0F);
    multiplier -= data.attributeLevel("projectile") * 0.025F * (projectile ? 1.0F : 0.0F);
    multiplier -= data.attributeLevel("explosion") * 0.025F * (explosion ? 1.0F : 0.0F);
    if (multiplier < 0.70F) multiplier = 0.70F;
    event.setAmount(event.getAmount() * multiplier);

    int status = data.attributeLevel("status");
    // The interval is max(20, 120 - 8*status): status 5 gives 80, and status 13 or more gives 20.
    // Only a hit landing on a matching f_19797_ value cleanses.
    if (status > 0 && player.f_19797_ % Math.max(20, 120 - status * 8) == 0) {
        // A copy is iterated because effects are removed from the player during the loop.
        for (MobEffectInstance e : new ArrayList<>(player.m_21220_())) {
            // Only effects failing m_19486_ are removed.
            if (!e.m_19544_().m_19486_()) player.m_21195_(e.m_19544_());
        }
    }
    // The area scan only runs for knights.
    int nearbyThreats = "knight".equals(id) ? nearbyHostileCount(player, 5.0D) : 0;
    if ("knight".equals(id) && data.isSkillUnlocked(id, 3) && nearbyThreats >= 2) event.setAmount(event.getAmount() * 0.95F);
    if (isKnightFamily(id) && player.m_21254_()) {
        // Base gain is 14, or 10 for runeblade. A knight with both bonuses reaches 20, which
        // awards 22 mastery below.
        int gain = "runeblade".equals(id) ? 10 : 14;
        if ("knight".equals(id) && data.isSkillUnlocked(id, 0)) {
            boolean nearJustice = player.m_20184_().m_165925_() > 0.004D || nearbyThreats >= 2;
            if (nearJustice) gain += 2;
        }
        if ("knight".equals(id) && data.isSkillUnlocked(id, 3) && nearbyThreats >= 2) gain += 4;
        data.addResolve(gain);
        event.setAmount(event.getAmount() * 0.88F);
        if ("knight".equals(id) && data.isSkillUnlocked(id, 2)) markKnightRiposte(player, data, event.getSource().m_7639_(), player.m_9236_().m_46467_());
        if ("runeblade".equals(id)) {
            data.addRune(1);
            long now = player.m_9236_().m_46467_();
            if (data.isSkillUnlocked(id, 1) && data.runes() >= 1) {
                data.consumeRune(1);
                data.addResolve(10 + data.limitBreak() * 2);
                // This second 0.88 compounds with the block reduction above, leaving about 77% of
                // the hit.
                event.setAmount(event.getAmount() * 0.88F);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 35 + data.limitBreak() * 8, data.limitBreak() >= 2 ? 1 : 0, true, false, false));
                playerTag.m_128356_("FFRPG_RunebladeGlyphGuardUntil", now + 24L);
                if (data.isSkillUnlocked(id, 3)) playerTag.m_128356_("FFRPG_RunebladeAetherRiposteUntil", now + 40L);
                awardRunebladeRuneProof(player, data, 24 + data.limitBreak() * 6, 10L);
                if (player.m_9236_() instanceof ServerLevel level) RPGCinematicVfx.playAt(player, "runeblade_glyph_guard", "runeblade", player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.55D, player.m_20189_(), 34 + data.limitBreak() * 4);
            }
        }
        awardMastery(player, data, 12 + Math.max(0, gain - 10), 4);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
    }
    if ("cardsharp".equals(id)) {
        int handSize = data.cardsharpHandCount();
        if (handSize > 0) {
            // Chance is 5.5%, or 2.5% with skill 2. Add 3% at stake 3 or more and 3.5% at heat 70
            // or more: at most 12%, or 9% with skill 2.
            float burnChance = data.isSkillUnlocked(id, 2) ? 0.025F : 0.055F;
            burnChance += data.cardsharpStake() >= 3 ? 0.03F : 0.0F;
            burnChance += data.cardsharpHeat() >= 70 ? 0.035F : 0.0F;
            if (player.m_217043_().m_188501_() < burnChance) {
                data.removeLastCardsharpCard();
                data.addCardsharpHeat(3);
                event.setAmount(event.getAmount() * (data.isSkillUnlocked(id, 2) ? 0.86F : 0.94F));
                if (player.m_9236_() instanceof ServerLevel level) {
                    RPGCinematicVfx.playAt(player, "card_bust", "cardsharp", player.m_20185_(), player.m_20186_() + 0.65D, player.m_20189_(), 32);
                    level.m_5594_(null, player.m_20183_(), ModSounds.UI_DENY.get(), SoundSource.PLAYERS, 0.26F, 0.78F);
                }
                NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
            }
        }
    }
    if ("dragon_class_interface".equals(id)) {
        long now = player.m_9236_().m_46467_();
        playerTag.m_128356_("FFRPG_CoreCombatUntil", now + 160L);
        boolean meltdown = now < data.coreMeltdownUntil();
        // Meltdown raises the hit before chaos is computed, so the chaos cost also grows.
        if (meltdown) event.setAmount(event.getAmount() * 1.12F);
        int limiter = data.coreLimiter();
        float chaosTax = limiter <= 0 ? 0.65F : limiter >= 3 ? 1.35F : 1.0F;
        // Chaos is ceil(amount * tax), clamped to 2..26. For example, a 10-damage hit at limiter 3
        // gives ceil(13.5) = 14.
        int chaos = Math.max(2, Math.min(26, (int) Math.ceil(event.getAmount() * chaosTax)));
        data.addCoreChaos(chaos);
        if (!meltdown && player.m_21254_() && data.coreSeals() > 0) {
            event.setAmount(event.getAmount() * (limiter >= 2 ? 0.72F : 0.82F));
            data.addCoreContainment(-3);
            awardMastery(player, data, 26, 6);
            if (player.m_9236_() instanceof ServerLevel level) RPGCinematicVfx.playAt(player, "core_lattice", "dragon_class_interface", player.m_20185_(), player.m_20186_() + 0.8D, player.m_20189_(), 38);
        } else if (data.coreChaos() >= 120 || data.coreSeals() <= 1) {
            data.addCoreStrain(2);
            if (data.coreChaos() >= 145) data.addCoreContainment(-4);
        }
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }
    if ("forgotten".equals(id) && magic) {
        long now = player.m_9236_().m_46467_();
        boolean gate = data.isUltimateActive(now) || player.m_21023_(ModEffects.BLACK_LUNA_GATE.get());
        boolean sideflow = data.isSkillUnlocked(id, 3) && (player.m_21254_() || gate || player.m_20184_().m_165925_() < 0.004D);
        // Limit break 2 or more gives 55%, skill 1 gives 60%, and otherwise 65%.
        event.setAmount(event.getAmount() * (data.limitBreak() >= 2 ? 0.55F : data.isSkillUnlocked(id, 1) ? 0.60F : 0.65F));
        if (sideflow) {
            event.setAmount(event.getAmount() * 0.88F);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 90 + data.limitBreak() * 20, gate ? Math.min(3, 1 + data.limitBreak()) : Math.min(2, data.limitBreak()), true, false, false));
            // The heal and the absorption below are computed from the already reduced amount.
            player.m_5634_(Math.max(0.5F, event.getAmount() * 0.10F));
        }
        awardForgottenLunaProof(player, data, 24 + Math.min(28, (int) event.getAmount()) + (sideflow ? 16 : 0), 16L);
        if (gate) {
            float absorb = event.getAmount() * (0.25F + data.limitBreak() * 0.04F + (sideflow ? 0.06F : 0.0F));
            player.m_5634_(Math.max(1.0F, absorb));
        }
    }
    // This applies to any damage type, not just magic, and stacks with the block above.
    if ("forgotten".equals(id) && data.isSkillUnlocked(id, 5) && data.isUltimateActive(player.m_9236_().m_46467_())) {
        event.setAmount(event.getAmount() * 0.88F);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 42, data.limitBreak() >= 2 ? 1 : 0, true, false, false));
    }
    if ("titan".equals(id)) {
        long now = player.m_9236_().m_46467_();
        boolean bulwarkStance = data.isSkillUnlocked(id, 3) && data.titanGrit() >= 75;
        if (bulwarkStance) event.setAmount(event.getAmount() * 0.92F);
        boolean tanking = player.m_21254_() || player.m_21023_(MobEffects.f_19606_) || UltimateHandler.isTitanUltimateActive(player);
        if (data.isSkillUnlocked(id, 1) && tanking && event.getAmount() >= 6.0F && data.titanGrit() >= 50
            && now >= playerTag.m_128454_("FFRPG_TitanAegisOverloadReady")) {
            // The overload can retrigger every 24 ticks. It spends 15 grit before the grit gain
            // below.
            playerTag.m_128356_("FFRPG_TitanAegisOverloadReady", now + 24L);
            data.consumeTitanGrit(15);
            event.setAmount(event.getAmount() * 0.90F);
            titanAegisOverload(player, data, now);
        }
        // Gain is based on the amount after all earlier reductions: ceil(amount * 1.8), clamped to
        // 4..18.
        int gain = Math.max(4, Math.min(18, (int) Math.ceil(event.getAmount() * 1.8F)));
        if (data.limitBreak() >= 2 && UltimateHandler.isTitanUltimateActive(player)) gain += 4;
        int before = data.titanGrit();
        data.addTitanGrit(gain + data.limitBreak() * 2);
        if (data.limitBreak() >= 1 && data.titanGrit() >= data.titanGritMax() * 0.80F) event.setAmount(event.getAmount() * (data.limitBreak() >= 3 ? 0.82F : 0.90F));
        // Mastery and sync only happen when grit actually changed.
        if (data.titanGrit() != before) {
            if (gain >= 8 || data.titanGrit() >= data.titanGritMax() * 0.75F) awardMastery(player, data, 24 + data.limitBreak() * 8, 4);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
        }
    }
    if ("warium_scrapper".equals(id) && (explosion || src.contains("artillery") || src.contains("laser") || src.contains("warium"))) {
        float reduction = data.limitBreak() >= 2 ? 0.60F : 0.70F;
        if (data.isSkillUnlocked(id, 2)) reduction -= 0.10F;
        // The multiplier is 0.70, or 0.60 at limit break 2 or more, and skill 2 subtracts 0.10
        // more.
        event.setAmount(event.getAmount() * Math.max(0.45F, reduction));
        if (data.isSkillUnlocked(id, 2)) {
            player.m_21195_(MobEffects.f_19604_);
            player.m_21195_(MobEffects.f_19610_);
            player.m_21195_(MobEffects.f_216964_);
            player.m_21195_(MobEffects.f_19597_);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 50 + data.limitBreak() * 10, 0, true, false, false));
        }
        awardWariumHijackProof(player, data, null, 24 + data.limitBreak() * 8 + (data.isSkillUnlocked(id, 2) ? 10 : 0), 18L, false);
    }
    if ("saint_knight".equals(id) && data.isSkillUnlocked(id, 1)
        && player.m_217043_().m_188501_() < (data.limitBreak() > 0 ? 0.075F : 0.05F)) {
        // This negation comes last. Resources gained above for this hit are kept even though it
        // ends at zero.
        event.setAmount(0.0F);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 60, data.limitBreak() > 0 ? 1 : 0, true, false, false));
        awardMastery(player, data, 60, 5);
    }
}


    private static void handleClassResourceAttack(LivingHurtEvent event, ServerPlayer attacker, LivingEntity target, PlayerClassData data, String classId, boolean projectile, boolean ultimate) {
        ItemStack weapon = attacker.m_21205_();
        boolean sword = weapon.m_204117_(ItemTags.f_271388_);
        if ("knight".equals(classId) && sword && data.isSkillUnlocked(classId, 2)) {
            long now = attacker.m_9236_().m_46467_();
            if (consumeKnightRiposte(attacker, target, now)) {
                // At limit break 2 the damage multiplier is 1.35 + 0.06 = 1.41, and resolve gain
                // is 8 + 4 = 12.
                event.setAmount(event.getAmount() * (1.35F + data.limitBreak() * 0.03F));
                data.addResolve(8 + data.limitBreak() * 2);
                if (target.m_21233_() < 150.0F) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 3, true, false, false));
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20, 0, true, false, false));
                }
                if (data.isSkillUnlocked(classId, 4)) refundKnightSteelTempo(attacker, data, 30L);
                awardMastery(attacker, data, 34 + data.limitBreak() * 8, 4, 1);
                if (attacker.m_9236_() instanceof ServerLevel level) {
                    RPGCinematicVfx.playAt(target, "impact", "knight", target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.45, target.m_20189_(), 40 + data.limitBreak() * 6);
                    level.m_5594_(null, target.m_20183_(), ModSounds.TITAN_SHOCKWAVE.get(), SoundSource.PLAYERS, 0.42F, 1.18F);
                }
            }
        }
        if (isKnightFamily(classId) && sword) {
            // A runeblade gains 5 resolve and other classes 3. The resolve spend below never
            // applies to a runeblade.
            data.addResolve("runeblade".equals(classId) ? 5 : 3);
            // Resolve gained earlier in this same hit counts toward the 35 threshold before 10 is
            // spent.
            if (!"runeblade".equals(classId) && data.resolve() >= 35 && data.isSkillUnlocked(classId, 1)) {
                event.setAmount(event.getAmount() * 1.12F);
                data.consumeResolve(10);
                if (attacker.m_9236_() instanceof ServerLevel level) {
                    RPGCinematicVfx.playAt(target, "impact", classId, target.m_20185_(), target.m_20186_(), target.m_20189_(), 24);
                }
            }
        }
        if ("runeblade".equals(classId) && sword) {
            long now = attacker.m_9236_().m_46467_();
            // Read before addRune so it reflects the rune count from before this hit; moving it
            // after the add would change which proof reward (22 or 14) is given.
            boolean overcapPressure = data.runes() >= 3;
            data.addRune(1);
            if (overcapPressure || data.runes() >= 3 || ultimate) awardRunebladeRuneProof(attacker, data, overcapPressure ? 22 : 14, 14L);
            // Both windows are read here, before either is reset below, so each can be spent only
            // once.
            boolean aetherRiposte = data.isSkillUnlocked(classId, 3) && now <= attacker.getPersistentData().m_128454_("FFRPG_RunebladeAetherRiposteUntil");
            boolean conductorBlade = data.isSkillUnlocked(classId, 5) && now <= attacker.getPersistentData().m_128454_("FFRPG_RunebladeConductorBladeUntil");
            if (conductorBlade) {
                // Zeroing the expiry makes the blade window one-shot: the next hit sees now past
                // it.
                attacker.getPersistentData().m_128356_("FFRPG_RunebladeConductorBladeUntil", 0L);
                event.setAmount(event.getAmount() * 1.15F);
                awardRunebladeRuneProof(attacker, data, 18, 12L);
            }
            // Every sword hit with skill 5 arms the rune window for 80 ticks, and every spellcut
            // arms the blade window, so the two bonuses feed each other.
            if (data.isSkillUnlocked(classId, 5)) attacker.getPersistentData().m_128356_("FFRPG_RunebladeConductorRuneUntil", now + 80L);
            boolean canSpellcut = data.runes() >= 1 && (ultimate || data.isSkillUnlocked(classId, 2));
            if (canSpellcut || aetherRiposte) {
                boolean consumedRune = false;
                // An aether riposte spends no rune; only a normal spellcut consumes one.
                if (!aetherRiposte && data.runes() >= 1) {
                    data.consumeRune(1);
                    consumedRune = true;
                }
                if (aetherRiposte) attacker.getPersistentData().m_128356_("FFRPG_RunebladeAetherRiposteUntil", 0L);
                // Aether riposte takes priority with a flat 1.32. Otherwise, at limit break 2, an
                // ultimate gives 1.34 + 0.07 = 1.41 and a normal spellcut gives 1.18 + 0.05 =
                // 1.23.
                float multiplier = aetherRiposte ? 1.32F : ultimate ? 1.34F + data.limitBreak() * 0.035F : 1.18F + data.limitBreak() * 0.025F;
                boolean conductorRune = data.isSkillUnlocked(classId, 5) && now <= attacker.getPersistentData().m_128454_("FFRPG_RunebladeConductorRuneUntil");
                if (conductorRune) {
                    attacker.getPersistentData().m_128356_("FFRPG_RunebladeConductorRuneUntil", 0L);
                    multiplier *= 1.15F;
                }
                event.setAmount(event.getAmount() * multiplier);
                if (data.isSkillUnlocked(classId, 5)) attacker.getPersistentData().m_128356_("FFRPG_RunebladeConductorBladeUntil", now + 80L);
                awardRunebladeRuneProof(attacker, data, ultimate ? 32 : aetherRiposte ? 28 : 22, 10L);
                // Receives the amount after all multipliers above have been applied.
                if (consumedRune && data.isSkillUnlocked(classId, 4)) recordRunebladeRuneSpend(attacker, target, data, event.getAmount(), now);
                if (ultimate && data.isSkillUnlocked(classId, 6)) {
                    // This counter is never reset, so the vertical blade fires on every third
                    // ultimate spellcut (3, 6, 9, ...).
                    int count = attacker.getPersistentData().m_128451_("FFRPG_RunebladeCrownSpellcuts") + 1;
                    attacker.getPersistentData().m_128405_("FFRPG_RunebladeCrownSpellcuts", count);
                    if (count % 3 == 0) runebladeVerticalBlade(attacker, target, data, event.getAmount(), now);
                }
                if (attacker.m_9236_() instanceof ServerLevel level) {
                    RPGCinematicVfx.playAt(target, "impact", "runeblade", target.m_20185_(), target.m_20186_(), target.m_20189_(), 26 + data.limitBreak() * 4);
                }
            }
        }
        if ("forgotten".equals(classId)) {
            long now = attacker.m_9236_().m_46467_();
            boolean still = attacker.m_20184_().m_165925_() < 0.01D;
            boolean gate = data.isUltimateActive(now) || attacker.m_21023_(ModEffects.BLACK_LUNA_GATE.get());
            boolean lowEnemy = target.m_21223_() <= target.m_21233_() * 0.45F;
            if (still || gate || lowEnemy) {
                // At limit break 2 the gate multiplier is 1.25; a still stance or a low-health
                // target gives 1.12.
                event.setAmount(event.getAmount() * (gate ? 1.18F + data.limitBreak() * 0.035F : 1.08F + data.limitBreak() * 0.02F));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 70 + data.limitBreak() * 20, data.limitBreak() >= 3 ? 1 : 0, true, false, false));
                awardForgottenLunaProof(attacker, data, gate ? 28 : 18, 16L);
                if (gate && attacker.m_9236_() instanceof ServerLevel level && attacker.f_19797_ % 10 == 0) RPGCinematicVfx.playAt(target, "impact", "forgotten", target.m_20185_(), target.m_20186_(), target.m_20189_(), 30 + data.limitBreak() * 5);
            }
        }
        if ("rogue".equals(classId)) {
            long now = attacker.m_9236_().m_46467_();
            boolean moving = attacker.m_20184_().m_165925_() > 0.02D;
            boolean ultimateWindow = data.isUltimateActive(now);
            boolean exposed = now < target.getPersistentData().m_128454_("FFRPG_ExposedUntil");
            // A target also counts as condemned when its m_21233_() is 100 or more, even without
            // the effect.
            boolean condemned = target.m_21023_(ModEffects.CONDEMNED.get()) || target.m_21233_() >= 100.0F;
            // The second test uses the damage before this method's multiplier, so a hit that would
            // leave the target at or below 35% opens the window early.
            boolean executeWindow = target.m_21223_() <= target.m_21233_() * 0.40F || target.m_21223_() - event.getAmount() <= target.m_21233_() * 0.35F;
            if (data.isSkillUnlocked(classId, 4) && ultimateWindow && (executeWindow || target.m_21223_() <= target.m_21233_() * 0.60F)) {
                rogueHeartseekerMark(attacker, data, target, now, 110L + data.limitBreak() * 25L);
            }
            if (ultimateWindow || exposed || condemned || executeWindow || moving || attacker.m_21023_(MobEffects.f_19609_)) {
                // Example: execute window and condemned at limit break 1 gives 1.08 + 0.10 + 0.04
                // + 0.025 = 1.245.
                event.setAmount(event.getAmount() * (1.08F + (executeWindow ? 0.10F : 0.0F) + (condemned ? 0.04F : 0.0F) + data.limitBreak() * 0.025F));
                if (data.limitBreak() >= 1 || ultimateWindow || condemned) expose(target, now + (ultimateWindow ? 150L + data.limitBreak() * 30L : 90L));
                if (condemned) target.m_7292_(new MobEffectInstance(ModEffects.CONDEMNED.get(), 120 + data.limitBreak() * 25, Math.min(2, data.limitBreak()), true, true, true));
                if (data.limitBreak() >= 2 && executeWindow) target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45, 0, true, false, false));
                awardRogueExecutionProof(attacker, data, target, ultimateWindow ? 26 : executeWindow ? 24 : 16, 12L, false);
                if (ultimateWindow && attacker.m_9236_() instanceof ServerLevel level && attacker.f_19797_ % 8 == 0) {
                    RPGCinematicVfx.playAt(target, "impact", "rogue", target.m_20185_(), target.m_20186_(), target.m_20189_(), 26 + data.limitBreak() * 5);
                }
            }
        }
        if ("cardsharp".equals(classId)) {
            long now = attacker.m_9236_().m_46467_();
            markCardsharpCombat(attacker, now);
            clampCardsharpTable(data);
            boolean active = data.isUltimateActive(now);
            if (!active && data.cardsharpStake() > cardsharpStakeCap(data)) data.setCardsharpStake(cardsharpStakeCap(data));
            int handLimit = cardsharpHandLimit(data, active);
            // A full hand is cashed out first so this hit still has room to draw.
            if (data.cardsharpHandCount() >= handLimit) cashOutCardsharpHand(attacker, data, target, active);
            int handBefore = data.cardsharpHandCount();
            int counter = attacker.getPersistentData().m_128451_("FFRPG_CardHitCounter") + 1;
            int attacksPerCard = active ? 2 : data.isSkillUnlocked(classId, 0) ? 3 : 5;
            // With skill 5, projectiles need one fewer attack per card, but never fewer than 3 (2
            // during the ultimate).
            if (projectile && data.isSkillUnlocked(classId, 5)) attacksPerCard = Math.max(active ? 2 : 3, attacksPerCard - 1);
            boolean readyToDraw = now >= attacker.getPersistentData().m_128454_("FFRPG_CardDrawReady");
            // An empty hand draws on the first ready hit regardless of the counter; the cooldown
            // still applies.
            boolean canDraw = handBefore < handLimit && readyToDraw && (handBefore == 0 || counter >= attacksPerCard);
            String rolled = null;
            if (canDraw) {
                rolled = drawCardsharpCard(attacker, data, false);
                attacker.getPersistentData().m_128405_("FFRPG_CardHitCounter", 0);
                attacker.getPersistentData().m_128356_("FFRPG_CardDrawReady", now + (active ? 18L : data.isSkillUnlocked(classId, 0) ? 42L : 54L));
            } else attacker.getPersistentData().m_128405_("FFRPG_CardHitCounter", Math.min(12, counter));
            if (rolled != null) resolveCardsharpRoll(attacker, target, data, rolled, event, projectile, active);
            int cards = data.cardsharpHandCount();
            HandRank rank = evaluateCardsharpHand(data.cardsharpHandCsv());
            int stake = data.cardsharpStake();
            boolean blackjack = cards >= 2 && blackjackScore(data.cardsharpHandCsv()) == 21;
            // Hand size stops adding once it reaches 5 cards (at 0.12), and the rank bonus is
            // capped at 0.14. Example: 3 cards, damageBonus 0.5, stake 2 gives 1 + 0.075 + 0.11 +
            // 0.05 = 1.235.
            float handMultiplier = 1.0F + Math.min(0.12F, cards * 0.025F) + Math.min(0.14F, rank.damageBonus * 0.22F) + stake * 0.025F;
            if (blackjack) handMultiplier += 0.08F;
            if (active) handMultiplier += 0.10F;
            if (now <= target.getPersistentData().m_128454_("FFRPG_CardMarkedUntil")) handMultiplier += 0.08F;
            event.setAmount(event.getAmount() * handMultiplier);
            if (projectile && data.isSkillUnlocked(classId, 5)) event.setAmount(event.getAmount() * (1.08F + stake * 0.008F));
            // Cashing out after the damage is set lets a full hand boost this hit before it is
            // cleared.
            if (cards >= handLimit) cashOutCardsharpHand(attacker, data, target, active);
            clampCardsharpTable(data);
            NetworkHandler.sendToPlayer(attacker, new S2CSyncPlayerDataPacket(data, now));
        }
        if ("dragon_class_interface".equals(classId)) {
            long now = attacker.m_9236_().m_46467_();
            attacker.getPersistentData().m_128356_("FFRPG_CoreCombatUntil", now + 160L);
            boolean meltdown = now < data.coreMeltdownUntil();
            int level = data.coreLimiter();
            if (meltdown) {
                event.setAmount(event.getAmount() * 0.72F);
                // During a meltdown the method ends here: no chaos gain, no proof and no shard
                // lance.
                return;
            }
            data.addCoreChaos((sword ? 5 : 3) + Math.max(0, level * 2));
            if (level >= 1 || data.coreChaos() >= 60 || ultimate) awardCoreboundContainmentProof(attacker, data, ultimate ? 28 : 16, 14L);
            // Example: level 2 with chaos 100 gives 0.86 + 0.16 + 0.22 = 1.24. Chaos stops adding
            // at about 155, and level 0 with little chaos lowers damage below 1.
            float chaosMultiplier = 0.86F + level * 0.08F + Math.min(0.34F, data.coreChaos() * 0.0022F);
            if (level >= 3 && data.coreSeals() >= 2) chaosMultiplier += 0.14F;
            if (level == 4) chaosMultiplier += 0.18F;
            if (data.coreStrain() >= 70) chaosMultiplier -= 0.16F;
            event.setAmount(event.getAmount() * chaosMultiplier);
            if (level >= 1 && data.isSkillUnlocked(classId, 3) && now >= attacker.getPersistentData().m_128454_("FFRPG_CoreShardLanceReady")) {
                coreShardLance(attacker, target, data, ultimate || level >= 3);
                attacker.getPersistentData().m_128356_("FFRPG_CoreShardLanceReady", now + (level >= 4 ? 16L : level >= 3 ? 24L : 38L));
                if (data.coreChaos() >= 118 && attacker.m_9236_() instanceof ServerLevel serverLevel) {
                    target.getPersistentData().m_128356_("FFRPG_CoreCrackDetonateAt", now + 16L);
                    target.getPersistentData().m_128362_("FFRPG_CoreCrackOwner", attacker.m_20148_());
                    RPGCinematicVfx.playAt(target, "core_shard_lance", "dragon_class_interface", target.m_20185_(), target.m_20186_(), target.m_20189_(), 34);
                    serverLevel.m_5594_(null, target.m_20183_(), ModSounds.PASSIVE_SIGIL_TICK.get(), SoundSource.PLAYERS, 0.40F, 0.42F);
                }
            } else if ((ultimate || data.coreChaos() >= 75 || level >= 3) && attacker.m_9236_() instanceof ServerLevel serverLevel && attacker.f_19797_ % 5 == 0) {
                RPGCinematicVfx.playAt(target, "impact", "dragon_class_interface", target.m_20185_(), target.m_20186_(), target.m_20189_(), 30);
            }
            // An 8% chance per hit at level 3 or above.
            if (level >= 3 && attacker.m_217043_().m_188501_() < 0.08F) data.addCoreStrain(1);
        }
    }

    private static String drawCardsharpCard(ServerPlayer player, PlayerClassData data, boolean killMoment) {
        return drawCardsharpCard(player, data, killMoment, false);
    }

    private static String drawCardsharpCard(ServerPlayer player, PlayerClassData data, boolean killMoment, boolean quiet) {
        boolean active = data.isUltimateActive(player.m_9236_().m_46467_());
        // Returns null, with no side effects, when the hand is already full.
        if (data.cardsharpHandCount() >= cardsharpHandLimit(data, active)) return null;
        String card = null;
        // An opening kill-moment draw has a 22% chance to pull rank 14, the rank blackjackScore
        // counts as an ace. If none is left in the shoe, a random card is taken instead.
        if (killMoment && data.isSkillUnlocked("cardsharp", 0) && data.cardsharpHandCount() == 0 && player.m_217043_().m_188501_() < 0.22F) card = takeRankFromCardsharpShoe(player, data, 14);
        if (card == null) card = takeCardFromCardsharpShoe(player, data);
        if (card != null && data.addCardsharpCard(card)) {
            int rank = cardRankValue(card);
            int stake = data.cardsharpStake();
            // Kill-moment draws add no heat. Otherwise heat rises by stake / 3, at least 1; stake
            // 7 adds 2.
            data.addCardsharpHeat(killMoment ? 0 : Math.max(1, stake / 3));
            if (!quiet && player.m_9236_() instanceof ServerLevel level) {
                String scene = rank == 7 ? "card_near_miss" : rank >= 11 || rank == 14 ? "card_draw" : "card_draw";
                RPGCinematicVfx.playAt(player, scene, "cardsharp", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), rank == 7 ? 34 : 24);
                level.m_5594_(null, player.m_20183_(), ModSounds.UI_CARD_SLIDE.get(), SoundSource.PLAYERS, 0.42F + stake * 0.035F, 0.84F + data.cardsharpHandCount() * 0.055F + stake * 0.025F);
                // Sevens get the near-miss scene, a longer duration and an extra sound.
                if (rank == 7) level.m_5594_(null, player.m_20183_(), ModSounds.UI_REWARD_SURGE.get(), SoundSource.PLAYERS, 0.32F, 1.38F);
            }
            return card;
        }
        return null;
    }

    private static String takeCardFromCardsharpShoe(ServerPlayer player, PlayerClassData data) {
        java.util.List<String> deck = parseCardList(data.cardsharpDeckCsv());
        // An empty shoe is refilled with all 52 cards and saved before the draw, with a shuffle
        // cue.
        if (deck.isEmpty()) {
            deck = freshCardsharpDeck();
            data.setCardsharpDeckCsv(joinCards(deck));
            if (player.m_9236_() instanceof ServerLevel level) {
                RPGCinematicVfx.playAt(player, "card_shuffle", "cardsharp", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 42);
                level.m_5594_(null, player.m_20183_(), ModSounds.SUBCLASS_CARD_FLIP.get(), SoundSource.PLAYERS, 0.46F, 0.72F);
            }
        }
        if (deck.isEmpty()) return null;
        String card = deck.remove(player.m_217043_().m_188503_(deck.size()));
        // The removed card is written back out of the stored shoe, so it cannot be drawn again
        // until a refill.
        data.setCardsharpDeckCsv(joinCards(deck));
        return card;
    }

    private static String takeRankFromCardsharpShoe(ServerPlayer player, PlayerClassData data, int rank) {
        java.util.List<String> deck = parseCardList(data.cardsharpDeckCsv());
        // Refills silently here, without the shuffle cue.
        if (deck.isEmpty()) deck = freshCardsharpDeck();
        java.util.List<Integer> matches = new java.util.ArrayList<>();
        for (int i = 0; i < deck.size(); i++) if (cardRankValue(deck.get(i)) == rank) matches.add(i);
        if (matches.isEmpty()) {
            // Saved even when no card matches, so a freshly built shoe is kept.
            data.setCardsharpDeckCsv(joinCards(deck));
            return null;
        }
        // The int cast selects List.remove(int index) rather than remove(Object).
        String card = deck.remove((int) matches.get(player.m_217043_().m_188503_(matches.size())));
        data.setCardsharpDeckCsv(joinCards(deck));
        return card;
    }

    private static void reloadCardsharpShoe(ServerPlayer player, PlayerClassData data, boolean loud) {
        data.setCardsharpDeckCsv(joinCards(freshCardsharpDeck()));
        if (loud && player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(player, "card_shuffle", "cardsharp", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 42);
            level.m_5594_(null, player.m_20183_(), ModSounds.SUBCLASS_CARD_FLIP.get(), SoundSource.PLAYERS, 0.46F, 0.72F);
        }
    }

    private static java.util.List<String> freshCardsharpDeck() {
        java.util.List<String> deck = new java.util.ArrayList<>();
        // Builds 52 codes of rank then suit, such as "10H" or "AS".
        for (String suit : CARD_SUITS) for (String rank : CARD_RANKS) deck.add(rank + suit);
        return deck;
    }

    private static java.util.List<String> parseCardList(String csv) {
        java.util.List<String> cards = new java.util.ArrayList<>();
        if (csv == null || csv.isBlank()) return cards;
        // Blank entries between commas are dropped, so ",,AS," parses to one card.
        for (String value : csv.split(",")) if (value != null && !value.isBlank()) cards.add(value);
        return cards;
    }

    private static String joinCards(java.util.List<String> cards) {
        StringBuilder builder = new StringBuilder();
        for (String card : cards) {
            // Skips empty entries and adds no trailing comma, so parseCardList and joinCards
            // round-trip.
            if (card == null || card.isBlank()) continue;
            if (builder.length() > 0) builder.append(",");
            builder.append(card);
        }
        return builder.toString();
    }

    private static int blackjackScore(String csv) {
        if (csv == null || csv.isBlank()) return 0;
        int score = 0;
        int aces = 0;
        for (String value : csv.split(",")) {
            if (value == null || value.isBlank()) continue;
            int rank = cardRankValue(value);
            if (rank == 14) {
                score += 11;
                aces++;
            } else {
                // Face cards count 10, and a negative rank counts 0. Example: A, A, 9 first sums
                // to 31, then drops to 21.
                score += Math.min(10, Math.max(0, rank));
            }
        }
        // Count aces as 1 instead of 11 while the hand would bust.
        while (score > 21 && aces > 0) {
            score -= 10;
            aces--;
        }
        return score;
    }

    /**
     * Only damageBonus is read in this file, in the hand damage multiplier.
     */
    private record HandRank(String name, float damageBonus, float critBonus, float critMultiplier) {
    }

    /**
     * Each entry is a rank followed by a one-letter suit. Flush and straight need at least five
     * entries. Hands are tested from best down, so the first match wins.
     */
    private static HandRank evaluateCardsharpHand(String csv) {
        if (csv == null || csv.isBlank()) return new HandRank("High Card", 0f,0f,2f);
        String[] cards = csv.split(",");
        int n = Math.min(5, cards.length);
        // This array is indexed by rank value, 2 through 14 with the ace high.
        int[] ranks = new int[15];
        Set<String> suits = new HashSet<>();
        Set<Integer> vals = new TreeSet<>();
        for (String c : cards) {
            if (c == null || c.isBlank() || c.length() < 2) continue;
            int v = cardRankValue(c);
            if (v > 0) { ranks[v]++; vals.add(v); }
            suits.add(c.substring(c.length()-1));
        }
        boolean flush = n >= 5 && suits.size() == 1;
        boolean straight = n >= 5 && isCardStraight(vals);
        boolean royal = flush && vals.contains(10) && vals.contains(11) && vals.contains(12) && vals.contains(13) && vals.contains(14);
        int pairs = 0; boolean three=false, four=false;
        for (int i=2;i<ranks.length;i++) { if (ranks[i]>=4) four=true; if (ranks[i]>=3) three=true; if (ranks[i]>=2) pairs++; }
        if (royal) return new HandRank("Royal Flush", .78f,.26f,3.35f);
        if (flush && straight) return new HandRank("Straight Flush", .64f,.22f,3.12f);
        if (four) return new HandRank("Four of a Kind", .48f,.19f,2.90f);
        // The triple also counts toward pairs, so K,K,K,4,4 gives pairs 2 and a Full House. Four
        // of a kind meets this test too, which is why it is checked first.
        if (three && pairs >= 2) return new HandRank("Full House", .40f,.14f,2.60f);
        if (flush) return new HandRank("Flush", .30f,.11f,2.40f);
        if (straight) return new HandRank("Straight", .26f,.09f,2.34f);
        if (three) return new HandRank("Three of a Kind", .21f,.08f,2.26f);
        if (pairs >= 2) return new HandRank("Two Pair", .15f,.06f,2.16f);
        if (pairs == 1) return new HandRank("Pair", .08f,.04f,2.10f);
        // High card still pays a little per card: three cards give 0.054.
        return new HandRank("High Card", Math.max(0f, n*.018f), 0f,2f);
    }
    /**
     * Everything before the last character is the rank, so "10H" reads as 10. A rank that does not
     * parse gives 0.
     */
    private static int cardRankValue(String card) {
        if (card == null || card.length()<2) return 0;
        String r = card.substring(0, card.length()-1);
        return switch(r){ case "A" -> 14; case "K" -> 13; case "Q" -> 12; case "J" -> 11; default -> { try { yield Integer.parseInt(r);} catch(Exception ig){ yield 0;} } };
    }
    private static boolean isCardStraight(Set<Integer> vals) {
        if (vals.size() < 5) return false;
        for (int start=2; start<=10; start++) {
            boolean ok=true; for (int v=start; v<start+5; v++) if (!vals.contains(v)) { ok=false; break; }
            if (ok) return true;
        }
        // After the windows 2-6 through 10-14, the ace may also play low in A-2-3-4-5.
        return vals.contains(14) && vals.contains(2) && vals.contains(3) && vals.contains(4) && vals.contains(5);
    }
    private static int countRank(String csv, int rank) { int c=0; if (csv==null||csv.isBlank()) return 0; for(String s:csv.split(",")) if(cardRankValue(s)==rank) c++; return c; }
    /**
     * This counts the cards of the most common suit, not consecutive ones, so "2H,5H,KS" gives 2.
     */
    private static int cardsharpBestSuitRun(String csv) { if (csv==null||csv.isBlank()) return 0; int best=0; for(String suit:CARD_SUITS){int n=0;for(String c:csv.split(",")) if(c!=null&&c.endsWith(suit))n++; best=Math.max(best,n);} return best; }


    /**
     * The suit is the card's last character, and stake scales most amounts. A face spade at stake
     * 3, without skill 5 or ultimate, multiplies damage by 1.10+0.054+0.07 = 1.224.
     */
    private static void resolveCardsharpRoll(ServerPlayer p, LivingEntity t, PlayerClassData d, String card, LivingHurtEvent e, boolean stanceAttack, boolean ultimate) {
        if (card == null || card.isBlank()) return;
        String suit = card.substring(card.length()-1);
        int val = cardRankValue(card);
        int stake = d.cardsharpStake();
        boolean face = val >= 11 || val == 14;
        boolean lucky7 = val == 7;
        int bj = blackjackScore(d.cardsharpHandCsv());
        if ("S".equals(suit)) { e.setAmount(e.getAmount() * ((d.isSkillUnlocked("cardsharp",5)?1.16F:1.10F) + stake * 0.018F + (face?0.07F:0F) + (ultimate?0.08F:0F))); t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 58+stake*5, d.isSkillUnlocked("cardsharp",5)||face?1:0, true, false, false)); if(p.m_9236_() instanceof ServerLevel sl3){ RPGCinematicVfx.playAt(t,"card_crit","cardsharp",t.m_20185_(),t.m_20186_()+t.m_20206_()*0.45,t.m_20189_(),28);} }
        else if ("H".equals(suit)) { float heal=0.90F+stake*0.18F+(face?0.90F:0F)+(ultimate?0.8F:0F); if(d.isSkillUnlocked("cardsharp",1)||face||ultimate) p.m_5634_(heal); if(d.isSkillUnlocked("cardsharp",1)&&(face||ultimate)) p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 72+stake*5, 0, true,false,false)); d.addCardsharpHeat(-2); }
        else if ("D".equals(suit)) { int chipGain=2+stake+(face?3:0)+(lucky7?5:0)+(ultimate?2:0); addCardsharpChips(d,chipGain); if(d.isSkillUnlocked("cardsharp",4)||face||lucky7) { t.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 84+stake*5, 0,true,false,false)); t.getPersistentData().m_128356_("FFRPG_CardMarkedUntil", p.m_9236_().m_46467_()+120+stake*8L);} e.setAmount(e.getAmount()*(1.04F+stake*.008F+(face?.05F:0F))); }
        else if ("C".equals(suit)) { int amp=(d.isSkillUnlocked("cardsharp",3)||face||ultimate)?1:0; t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 66+stake*6, amp,true,false,false)); t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 52+stake*5, face?1:0,true,false,false)); }
        // The 21 payout is keyed to the exact hand string kept in persistent data, so one hand
        // pays only once. A 21 that was already paid plays neither the payout nor the tick sound,
        // because the tick sits in the else branch.
        if(lucky7){ p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 50+stake*4,1,true,false,false)); d.addCardsharpHeat(-1);}        if (d.cardsharpHandCount()>=2 && bj==21){ String csvHand=d.cardsharpHandCsv(); if(!csvHand.equals(p.getPersistentData().m_128461_("FFRPG_CardBlackjackPaid"))){ p.getPersistentData().m_128359_("FFRPG_CardBlackjackPaid", csvHand); addCardsharpChips(d,8+stake*3+(ultimate?6:0)); d.addCardsharpHeat(-6); p.m_7292_(new MobEffectInstance(MobEffects.f_19621_, ultimate?120:72, 1,true,false,false)); if(p.m_9236_() instanceof ServerLevel sl2){ RPGCinematicVfx.playAt(p,"card_blackjack","cardsharp",p.m_20185_(),p.m_20186_()+.8,p.m_20189_(),46); sl2.m_5594_(null,p.m_20183_(), ModSounds.REWARD_COMBO_FINISH.get(), SoundSource.PLAYERS,.52F,1.26F);} } }
        else if(p.m_9236_() instanceof ServerLevel sl){ sl.m_5594_(null,p.m_20183_(), ModSounds.UI_COMBO_TICK.get(), SoundSource.PLAYERS,.34F+stake*.025F,.96F+d.cardsharpHandCount()*.07F+(lucky7?.22F:0F)); }
    }
    private static void cashOutCardsharpHand(ServerPlayer p, PlayerClassData d, LivingEntity focus, boolean ultimate) {
        // Only a non-ultimate hand of three or more cards can bust. An ultimate cash-out pays
        // whatever the score.
        String csv=d.cardsharpHandCsv(); if(csv==null||csv.isBlank()) return; int c=d.cardsharpHandCount(); int bj=blackjackScore(csv); if(!ultimate&&c>=3&&bj>21){ cardsharpBust(p,d,true); return; }
        // Quality adds bonuses on top of the poker tier. Two Pair (2) holding two sevens, with one
        // suit covering min(count,3) cards, gives 2+2+1 = 5.
        HandRank rank=evaluateCardsharpHand(csv); int handTier=cardHandTier(rank.name()); int stake=d.cardsharpStake(); d.cardsharpHeat(); int sevens=countRank(csv,7); int flushRun=cardsharpBestSuitRun(csv); boolean bjBuff=bj==21&&c>=2; boolean cleanFlush=flushRun>=Math.min(c,3); int quality=handTier+(bjBuff?3:0)+(sevens>=2?2:0)+(cleanFlush?1:0); boolean jackpot=handTier>=5 || bjBuff || (sevens>=3) || (ultimate&&stake>=4) || (c>=5 && handTier>=3);
        // Quality 4 at stake 2 without ultimate gives 3.0+1.68+0.64 = 5.32.
        double radius=3.0+quality*.42+stake*.32+(ultimate?1.45:0);
        // Five cards, quality 4, stake 2, with no 21, sevens or ultimate, give 2.6+4.25+8.6+2.5 =
        // 17.95.
        float damage=2.6F+c*.85F+quality*2.15F+stake*1.25F+(bjBuff?4.8F:0F)+sevens*.85F+(ultimate?5.0F:0F);
        if(d.isSkillUnlocked("cardsharp",6)&&(quality>=4||stake>=3)) damage+=2.2F;
        // A hand of quality 1 or less at stake 1 or less pays at most 3 chips, whatever the other
        // bonuses.
        int chipReward=Math.max(0, stake + quality*4 + (bjBuff?10:0) + (sevens>=2?7:0) + (ultimate?5:0)); if(quality<=1&&stake<=1) chipReward=Math.min(chipReward,3); addCardsharpChips(d,chipReward);
        awardMastery(p,d,45+quality*18+stake*8+(jackpot?80:0),(quality>=3||stake>=3||jackpot)?7:-1); awardCardsharpTableProof(p,d,32+quality*12+stake*8+(jackpot?44:0),14);        if(p.m_9236_() instanceof ServerLevel sl){ LivingEntity center=focus!=null?focus:p; indirectDamage=true; try{ for(LivingEntity e: sl.m_6443_(LivingEntity.class, center.m_20191_().m_82400_(radius), t->t!=p&&t.m_6084_())){ e.m_6469_(p.m_269291_().m_269425_(), damage); if(quality>=2||stake>=2||ultimate) e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 74+stake*5, 1,true,false,false)); if(quality>=4||bjBuff||ultimate) e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 94+stake*5, 1,true,false,false)); if(jackpot) e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 96, 0,true,false,false)); } } finally{indirectDamage=false;} String playId=jackpot?"card_jackpot":(quality<=1?"card_near_miss":"card_cashout"); RPGCinematicVfx.playAt(center,playId,"cardsharp",center.m_20185_(),center.m_20186_(),center.m_20189_(),jackpot?74:44+stake*3); sl.m_5594_(null,p.m_20183_(), jackpot?ModSounds.REWARD_SLOT_JACKPOT.get():ModSounds.REWARD_COMBO_FINISH.get(), SoundSource.PLAYERS,jackpot?.78F:.58F+stake*.035F,jackpot?.82F:.96F+quality*.035F); if(ultimate||stake>=3) sl.m_5594_(null,p.m_20183_(), ModSounds.ULTIMATE_STAGE_DROP.get(), SoundSource.PLAYERS,.26F+stake*.025F,1.0F);} 
        if(quality>=2||stake>=2||ultimate) p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 82+stake*5, Math.min(2,1+stake/3),true,false,false));
        if(quality>=3||stake>=3||ultimate) p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 74+stake*5, Math.min(2, quality/4+(ultimate?1:0)),true,false,false));
        // With skill 7, a non-ultimate cash-out of quality 3 or more keeps the first card for the
        // next hand.
        if(jackpot) p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 116+stake*6, bjBuff?2:1,true,false,false)); String keep=""; if(!ultimate&&d.isSkillUnlocked("cardsharp",7)&&quality>=3){ String[] cs=csv.split(","); if(cs.length>0&&!cs[0].isBlank()) keep=cs[0]; }
        // The hand is cleared before the kept card is re-added, and the paid marker is reset so
        // the next 21 can pay. An ultimate keeps at least stake 2 (stake 6 leaves 3), a kept card
        // keeps at least 1, and otherwise the stake drops to 0.
        d.clearCardsharpHand(); p.getPersistentData().m_128359_("FFRPG_CardBlackjackPaid",""); d.setCardsharpStake(ultimate?Math.max(2,stake/2):(keep.isBlank()?0:Math.max(1,stake/2))); d.addCardsharpHeat(-(10+quality*3+(bjBuff?8:0))); if(!keep.isBlank()) d.addCardsharpCard(keep);
        // The shoe is refilled and the table clamped before the sync, so the client receives the
        // final state.
        if(d.cardsharpDeckRemaining()<=0) reloadCardsharpShoe(p,d,false); clampCardsharpTable(d); NetworkHandler.sendToPlayer(p,new S2CSyncPlayerDataPacket(d, p.m_9236_().m_46467_()));
    }
    /**
     * These names must match the strings from evaluateCardsharpHand exactly, and any other name
     * scores tier 0. Flush and Straight share tier 4.
     */
    private static int cardHandTier(String name){ return switch(name){ case "Royal Flush" -> 8; case "Straight Flush" -> 7; case "Four of a Kind" -> 6; case "Full House" -> 5; case "Flush","Straight" -> 4; case "Three of a Kind" -> 3; case "Two Pair" -> 2; case "Pair" -> 1; default -> 0; }; }
    private static void rollCardsharpSuitBuff(ServerPlayer p){ int i=p.m_217043_().m_188503_(4); switch(i){ case 0 -> p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 90,3,true,false,false)); case 1 -> p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 90,1,true,false,false)); case 2 -> p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 90,1,true,false,false)); default -> p.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 90,2,true,false,false)); } if(p.m_9236_() instanceof ServerLevel sl) RPGCinematicVfx.playAt(p,"card_side_bet","cardsharp",p.m_20185_(),p.m_20186_(),p.m_20189_(),40); }

    private static void coreShardLance(ServerPlayer p, LivingEntity target, PlayerClassData d, boolean ultimate) {
        if (!(p.m_9236_() instanceof ServerLevel level)) return;
        // Chaos is spent only when the full cost is available; otherwise the method does nothing.
        int cost = ultimate ? 12 : 18;
        if (d.coreChaos() < cost) return;
        d.addCoreChaos(-cost);
        d.addCoreContainment(d.coreContainment() < 35 ? -1 : 1);

        Vec3 look = p.m_20154_();
        Vec3 start = p.m_20182_().m_82520_(0, p.m_20206_() * 0.55, 0);
        // Chaos is read after the cost has been taken.
        double range = d.coreChaos() < 100 && !ultimate ? 7.0 : 11.0;
        start.m_82549_(look.m_82541_().m_82490_(range));
        AABB box = p.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(1.75);

        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, e -> coreCanAffect(p, e))) {
            Vec3 rel = e.m_20182_().m_82546_(start);
            double along = rel.m_82526_(look.m_82541_());
            // Targets are kept from half a block behind the origin to 1.5 blocks past the range,
            // measured along the look direction.
            if (along < -0.5 || along > range + 1.5) continue;
            e.m_6469_(p.m_269291_().m_269425_(), ultimate ? 7.0F : 4.5F);
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45, 0, true, false, false));
        }
        RPGCinematicVfx.playStaticAt(level, "core_shard_lance", "dragon_class_interface", target.m_20185_(), target.m_20186_(), target.m_20189_(), 42);
        level.m_5594_(null, p.m_20183_(), ModSounds.RIFT_COLLAPSE.get(), SoundSource.PLAYERS, 0.62F, 0.62F);
    }

    private static void coreFinalVent(ServerPlayer p, PlayerClassData d, Vec3 center) {
        if (!(p.m_9236_() instanceof ServerLevel level)) return;
        // At least 25 counts even with less chaos. At 100 chaos the radius is 11.5 and damage is
        // 17.5, and the radius bonus caps at 6 from about 172 chaos.
        int spent = Math.max(25, d.coreChaos());
        double radius = 8.0 + Math.min(6.0, spent * 0.035);
        float damage = 10.0F + spent * 0.075F;
        // The box reaches half the radius below and three quarters above, and the distance check
        // also requires targets to be within the radius.
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius * 0.5, center.f_82481_ - radius, center.f_82479_ + radius, center.f_82480_ + radius * 0.75, center.f_82481_ + radius);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, entity -> coreCanAffect(p, entity))) {
            if (e.m_20182_().m_82554_(center) <= radius) {
                e.m_6469_(p.m_269291_().m_269425_(), damage);
                e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 90, 2, true, false, false));
            }
        }
        d.setCoreChaos(35);
        d.setCoreContainment(Math.max(70, d.coreContainment()));
        d.addCoreStrain(-28);
        // A seal returns only if fewer than 3 remain and strain after the reduction is at most 55.
        if (d.coreSeals() < 3 && d.coreStrain() <= 55) d.restoreCoreSeal();
        // Blast strength grows with spent chaos, so 100 gives 10.5.
        coreNonDestructiveExplosion(level, p, center, radius, 6.0F + spent * 0.045F, 1.15);
        RPGCinematicVfx.playStaticAt(level, "core_final_vent", "dragon_class_interface", center.f_82479_, center.f_82480_, center.f_82481_, 112);
        level.m_5594_(null, BlockPos.m_274446_(center), ModSounds.LIMIT_BREAK_OVERDRIVE.get(), SoundSource.PLAYERS, 1.15F, 0.38F);
        NetworkHandler.sendToPlayer(p, new S2CSyncPlayerDataPacket(d, p.m_9236_().m_46467_()));
    }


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

        level.m_5594_(null, player.m_20183_(), unstable ? ModSounds.LIMIT_BREAK_COLLAPSE.get() : ModSounds.PASSIVE_SIGIL_TICK.get(), SoundSource.PLAYERS, chaos >= 135 ? 0.82F : 0.50F, unstable ? 0.36F : 0.68F);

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
            level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_SHOCK.get(), SoundSource.PLAYERS, 0.72F, unstable ? 0.42F : 0.55F);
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
            level.m_5594_(null, player.m_20183_(), ModSounds.PASSIVE_SIGIL_TICK.get(), SoundSource.PLAYERS, 0.32F, 1.16F);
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
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.DOMAIN_CHOIR.get(), SoundSource.PLAYERS, 0.42F, 0.76F);
        }
        int affected = 0;
        int cleansed = 0;
        for (ServerPlayer ally : level.m_6443_(ServerPlayer.class, area, entity -> entity.m_6084_())) {
            float missing = Math.max(0.0F, ally.m_21233_() - ally.m_21223_());
            // Everyone in range is healed, even at full health. With 20 max health, 10 current,
            // mercy, blessing and limit 1, the heal is 1.10 + 0.35 + 0.22 = 1.67.
            float heal = (mercy ? 1.10F : 0.75F) + missing * (blessing ? 0.035F : 0.018F) + data.limitBreak() * 0.22F;
            ally.m_5634_(heal);
            ally.m_7292_(new MobEffectInstance(ModEffects.SAINT_DOMAIN.get(), 86, 0, true, true, true));
            // The amplifier is capped at 1, or 2 with secondDawn, which also adds one level. At
            // limit 0, secondDawn gives amplifier 1.
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 70, Math.min(secondDawn ? 2 : 1, data.limitBreak() + (secondDawn ? 1 : 0)), true, false, false));
            if (afterglow || blessing) {
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 70, blessing ? 1 : 0, true, false, false));
            }
            // Allies holding death prevention are credited to this Saint.
            if (ally.m_21023_(ModEffects.DEATH_PREVENTION.get())) {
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


    private static final String ENGINEER_ARTILLERY_ORIGIN_X = "FFRPG_EngineerArtilleryX";
    private static final String ENGINEER_ARTILLERY_ORIGIN_Y = "FFRPG_EngineerArtilleryY";
    private static final String ENGINEER_ARTILLERY_ORIGIN_Z = "FFRPG_EngineerArtilleryZ";
    private static final String ENGINEER_ARTILLERY_DIR_X = "FFRPG_EngineerArtilleryDirX";
    private static final String ENGINEER_ARTILLERY_DIR_Z = "FFRPG_EngineerArtilleryDirZ";

    /**
     * Ignores null players and non-positive durations, so a zero duration never writes an owner.
     * The expiry is now plus the duration; for example, 1000 + 200 gives 1200.
     */
    private static void markSaintProtectionOwner(ServerPlayer saint, ServerPlayer protectedPlayer, long durationTicks) {
        if (saint == null || protectedPlayer == null || durationTicks <= 0L) return;
        protectedPlayer.getPersistentData().m_128362_("FFRPG_SaintProtectionOwner", saint.m_20148_());
        protectedPlayer.getPersistentData().m_128356_("FFRPG_SaintProtectionUntil", protectedPlayer.m_9236_().m_46467_() + durationTicks);
    }

    /**
     * Returns null when no owner is stored, when the level is not a ServerLevel, or when the entry
     * has expired. An expired entry is removed as a side effect.
     */
    private static ServerPlayer saintProtectionOwner(ServerPlayer protectedPlayer) {
        if (protectedPlayer == null || !(protectedPlayer.m_9236_() instanceof ServerLevel level)) return null;
        if (!protectedPlayer.getPersistentData().m_128403_("FFRPG_SaintProtectionOwner")) return null;
        long until = protectedPlayer.getPersistentData().m_128454_("FFRPG_SaintProtectionUntil");
        // A stored expiry of 0 never expires. The check is strict, so the entry still holds on the
        // tick equal to its expiry.
        if (until > 0L && protectedPlayer.m_9236_().m_46467_() > until) {
            clearSaintProtectionOwner(protectedPlayer);
            return null;
        }
        return level.m_7654_().m_6846_().m_11259_(protectedPlayer.getPersistentData().m_128342_("FFRPG_SaintProtectionOwner"));
    }

    /**
     * Removes both keys together so an owner is never left behind without its expiry.
     */
    private static void clearSaintProtectionOwner(ServerPlayer protectedPlayer) {
        if (protectedPlayer == null) return;
        protectedPlayer.getPersistentData().m_128473_("FFRPG_SaintProtectionOwner");
        protectedPlayer.getPersistentData().m_128473_("FFRPG_SaintProtectionUntil");
    }

    private static int repairNearbyAllies(ServerPlayer player, int amount) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return 0;
        // The box grows by 2 + 0.75 per limit break; at limit break 2 it grows by 3.5 blocks.
        AABB box = player.m_20191_().m_82400_(2.0 + PlayerClassData.get(player).limitBreak() * 0.75);
        int repaired = 0;
        // The caster is not excluded, so it can count itself.
        for (ServerPlayer ally : level.m_6443_(ServerPlayer.class, box, entity -> entity.m_6084_())) {
            // Counts players who had something repaired, not durability restored.
            if (repairHeldItem(ally, amount)) repaired++;
        }
        return repaired;
    }

    /**
     * Repairs at most one stack per call: main hand first, then offhand, armor, and the main
     * inventory list. The first damaged stack found takes the repair. An amount below 1 is raised
     * to 1.
     */
    private static boolean repairHeldItem(ServerPlayer player, int amount) {
        int repair = Math.max(1, amount);
        ItemStack main = player.m_21205_();
        if (repairItemStack(main, repair)) return true;
        ItemStack offhand = player.m_21206_();
        if (repairItemStack(offhand, repair)) return true;
        for (ItemStack armor : player.m_6168_()) {
            if (repairItemStack(armor, repair)) return true;
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (repairItemStack(stack, repair)) return true;
        }
        return false;
    }

    private static boolean repairItemStack(ItemStack stack, int amount) {
        // Skips stacks that are empty, can't take damage, or are already undamaged.
        if (stack.m_41619_() || !stack.m_41763_() || stack.m_41773_() <= 0) return false;
        // Damage is clamped at 0; for example, damage 3 with amount 10 gives 0.
        stack.m_41721_(Math.max(0, stack.m_41773_() - Math.max(1, amount)));
        return true;
    }

    /**
     * Only engineers earn this, and the ready key rate-limits it. The delay never goes below 8
     * ticks and the score never below 12.
     */
    private static void awardEngineerUtilityProof(ServerPlayer player, PlayerClassData data, int score, long delayTicks) {
        if (player == null || data == null || !"engineer".equals(data.classId())) return;
        long now = player.m_9236_().m_46467_();
        if (now < player.getPersistentData().m_128454_("FFRPG_EngineerUtilityProofReady")) return;
        player.getPersistentData().m_128356_("FFRPG_EngineerUtilityProofReady", now + Math.max(8L, delayTicks));
        awardMastery(player, data, Math.max(12, score), 10, 3);
    }

    /**
     * The stored expiry can outlast the effect, which is always 80 ticks.
     */
    private static void expose(LivingEntity target, long until) {
        target.getPersistentData().m_128356_("FFRPG_ExposedUntil", until);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 80, 0, true, false, false));
    }

    /**
     * Prefers the projectile's owner. Otherwise it picks the nearest engineer in a 5-block box
     * whose squared distance is under 36, or returns null if there is none.
     */
    private static ServerPlayer engineerArtilleryOwner(ServerLevel level, Entity flare) {
        if (flare instanceof Projectile projectile && projectile.m_19749_() instanceof ServerPlayer owner) return owner;
        ServerPlayer nearest = null;
        double best = 36.0;
        for (ServerPlayer player : level.m_6443_(ServerPlayer.class, flare.m_20191_().m_82400_(5.0), candidate -> candidate.m_6084_())) {
            PlayerClassData data = PlayerClassData.get(player);
            if (!"engineer".equals(data.classId())) continue;
            double dist = player.m_20280_(flare);
            if (dist < best) {
                best = dist;
                nearest = player;
            }
        }
        return nearest;
    }

    private static void authorizeEngineerArtillery(ServerPlayer player, Entity flare) {
        PlayerClassData data = PlayerClassData.get(player);
        if (!"engineer".equals(data.classId())) return;
        if (!data.isSkillUnlocked("engineer", 5)) return;
        long now = player.m_9236_().m_46467_();
        Vec3 flareMotion = flare.m_20184_();
        // Any one of the three conditions counts as an upward throw.
        boolean upward = flareMotion.f_82480_ > 0.05 || player.m_146909_() < -20.0F || flare.m_20186_() > player.m_20188_();
        if (!upward) return;
        // The cooldown is checked after the upward test, so a flat throw never shows the recharge
        // message.
        if (now < player.getPersistentData().m_128454_("FFRPG_EngineerArtilleryCooldownUntil")) {
            player.m_5661_(Component.m_237113_("Artillery link recharging."), true);
            return;
        }
        Vec3 direction = new Vec3(flareMotion.f_82479_, 0.0, flareMotion.f_82481_);
        // When horizontal motion is nearly zero (squared length under 0.01), it falls back to the
        // player's yaw.
        if (direction.m_82556_() < 0.01) {
            double yaw = Math.toRadians(player.m_146908_());
            direction = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        }
        direction = direction.m_82541_();
        // For example, limit break 2 targets 38 blocks past the flare.
        double range = 28.0 + data.limitBreak() * 5.0;
        double targetX = flare.m_20185_() + direction.f_82479_ * range;
        double targetZ = flare.m_20189_() + direction.f_82481_ * range;
        ServerLevel level = (ServerLevel) player.m_9236_();
        // Aims one block above the heightmap top at the target column.
        double targetY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(targetX), Mth.m_14107_(targetZ)) + 1.0;
        player.getPersistentData().m_128347_(ENGINEER_ARTILLERY_ORIGIN_X, targetX);
        player.getPersistentData().m_128347_(ENGINEER_ARTILLERY_ORIGIN_Y, targetY);
        player.getPersistentData().m_128347_(ENGINEER_ARTILLERY_ORIGIN_Z, targetZ);
        player.getPersistentData().m_128347_(ENGINEER_ARTILLERY_DIR_X, direction.f_82479_);
        player.getPersistentData().m_128347_(ENGINEER_ARTILLERY_DIR_Z, direction.f_82481_);
        // Each authorization queues 7 + 2 per limit break shells; limit break 2 gives 11. The
        // first shell comes 36 ticks later. The 700-tick cooldown counts from authorization, not
        // from the last shell.
        player.getPersistentData().m_128405_("FFRPG_EngineerArtilleryShots", 7 + data.limitBreak() * 2);
        player.getPersistentData().m_128356_("FFRPG_EngineerArtilleryNextAt", now + 36L);
        player.getPersistentData().m_128356_("FFRPG_EngineerArtilleryCooldownUntil", now + 700L);
        player.m_5661_(Component.m_237113_("Final authorization accepted. Artillery inbound."), true);
        awardEngineerUtilityProof(player, data, 96 + data.limitBreak() * 18, 8L);
    }

    /**
     * A positive shot count is the only thing marking a barrage as active. A class change or a
     * failed spawn cancels the shells that remain.
     */
    private static void tickEngineerArtillery(ServerPlayer player, PlayerClassData data, long now) {
        int shots = player.getPersistentData().m_128451_("FFRPG_EngineerArtilleryShots");
        if (shots <= 0) return;
        if (!"engineer".equals(data.classId())) {
            clearEngineerArtillery(player);
            return;
        }
        if (now < player.getPersistentData().m_128454_("FFRPG_EngineerArtilleryNextAt")) return;
        if (spawnEngineerArtilleryShell(player, data)) {
            player.getPersistentData().m_128405_("FFRPG_EngineerArtilleryShots", shots - 1);
            // The next shell comes 4 ticks later plus a random extra.
            player.getPersistentData().m_128356_("FFRPG_EngineerArtilleryNextAt", now + 4L + player.m_217043_().m_188503_(4));
            if (shots - 1 <= 0) player.m_5661_(Component.m_237113_("Artillery mission complete."), true);
        } else {
            clearEngineerArtillery(player);
        }
    }

    /**
     * Returns false only when the entity type is unregistered or creation fails. The caller then
     * stops the barrage.
     */
    private static boolean spawnEngineerArtilleryShell(ServerPlayer player, PlayerClassData data) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        EntityType<?> shellType = ForgeRegistries.ENTITY_TYPES.getValue(ENGINEER_ARTILLERY_PROJECTILE_ID);
        if (shellType == null) {
            player.m_5661_(Component.m_237113_("Artillery projectile entity missing: " + ENGINEER_ARTILLERY_PROJECTILE_ID), true);
            return false;
        }
        double targetX = player.getPersistentData().m_128459_(ENGINEER_ARTILLERY_ORIGIN_X);
        double targetY = player.getPersistentData().m_128459_(ENGINEER_ARTILLERY_ORIGIN_Y);
        double targetZ = player.getPersistentData().m_128459_(ENGINEER_ARTILLERY_ORIGIN_Z);
        Vec3 direction = new Vec3(player.getPersistentData().m_128459_(ENGINEER_ARTILLERY_DIR_X), 0.0, player.getPersistentData().m_128459_(ENGINEER_ARTILLERY_DIR_Z));
        // Falls back to the stored direction, then the player's flattened look, then +Z, so
        // normalizing never sees a zero vector.
        if (direction.m_82556_() < 0.01) direction = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        if (direction.m_82556_() < 0.01) direction = new Vec3(0.0, 0.0, 1.0);
        direction = direction.m_82541_();
        // The horizontal direction turned 90 degrees, used for sideways offsets.
        Vec3 side = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_);
        // Each shell starts 42 to 76 blocks behind its hit point.
        double back = 42.0 + player.m_217043_().m_188500_() * 34.0;
        double lateral = (player.m_217043_().m_188500_() - 0.5) * (18.0 + data.limitBreak() * 4.0);
        // Shifts the hit point sideways by up to half of 6 + 1.5 per limit break; at limit break 2
        // that is ±4.5 blocks.
        double targetSpread = (player.m_217043_().m_188500_() - 0.5) * (6.0 + data.limitBreak() * 1.5);
        double hitX = targetX + side.f_82479_ * targetSpread;
        double hitZ = targetZ + side.f_82481_ * targetSpread;
        double spawnX = hitX - direction.f_82479_ * back + side.f_82479_ * lateral;
        double spawnZ = hitZ - direction.f_82481_ * back + side.f_82481_ * lateral;
        // Spawns 112 to 146 above the target, kept 6 below the value from m_151558_.
        double spawnY = Math.min(level.m_151558_() - 6.0, targetY + 112.0 + player.m_217043_().m_188500_() * 34.0);
        Entity shell = shellType.m_20615_(level);
        if (shell == null) return false;
        shell.m_7678_(spawnX, spawnY, spawnZ, player.m_146908_(), 68.0F);
        // Aims one block above targetY. Speed is 2.75 + 0.18 per limit break plus up to 0.35
        // random.
        Vec3 velocity = new Vec3(hitX - spawnX, targetY + 1.0 - spawnY, hitZ - spawnZ).m_82541_().m_82490_(2.75 + data.limitBreak() * 0.18 + player.m_217043_().m_188500_() * 0.35);
        shell.m_20256_(velocity);
        if (shell instanceof Projectile projectile) projectile.m_5602_(player);
        level.m_7967_(shell);
        level.m_6263_(null, hitX, targetY, hitZ, SoundEvents.f_11932_, SoundSource.PLAYERS, 0.72F, 0.62F + player.m_217043_().m_188501_() * 0.16F);
        awardEngineerUtilityProof(player, data, 20 + data.limitBreak() * 6, 20L);
        return true;
    }

    /**
     * The stored target and direction stay in place; the next authorization overwrites them.
     */
    private static void clearEngineerArtillery(ServerPlayer player) {
        player.getPersistentData().m_128405_("FFRPG_EngineerArtilleryShots", 0);
        player.getPersistentData().m_128356_("FFRPG_EngineerArtilleryNextAt", 0L);
    }

    /**
     * Focus builds while horizontal speed squared stays under 0.006: +7 during the ultimate, +3
     * otherwise, capped at 100. Moving resets it. At +3, reaching 80 takes 27 still ticks.
     */
    private static void apostleBattleTick(ServerPlayer player, PlayerClassData data, long now) {
        boolean active = data.isUltimateActive(now);
        boolean still = player.m_20184_().m_165925_() < 0.006;
        if (still) {
            int focus = Math.min(100, player.getPersistentData().m_128451_("FFRPG_MordredAnimeFocus") + (active ? 7 : 3));
            player.getPersistentData().m_128405_("FFRPG_MordredAnimeFocus", focus);
            if (focus >= 80 && player.f_19797_ % 20 == 0) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 45, 0, true, false, false));
                awardMastery(player, data, 12 + data.limitBreak() * 4, 8, 0);
            }
        } else {
            player.getPersistentData().m_128405_("FFRPG_MordredAnimeFocus", 0);
        }
        // Everything below runs only while the ultimate is active.
        if (!active || !(player.m_9236_() instanceof ServerLevel level)) return;
        if (player.f_19797_ % 20 == 0) {
            int touched = 0;
            double radius = 7.0 + data.limitBreak() * 0.75;
            for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius), entity -> entity != player && entity.m_6084_())) {
                expose(target, now + 90L + data.limitBreak() * 24L);
                target.m_20254_(2 + data.limitBreak());
                if (data.isSkillUnlocked("apostle_of_mordred", 1)) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60 + data.limitBreak() * 10, data.limitBreak() >= 2 ? 1 : 0, true, false, false));
                }
                if (data.isSkillUnlocked("apostle_of_mordred", 3)) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 70 + data.limitBreak() * 10, 0, true, false, false));
                }
                if (data.isSkillUnlocked("apostle_of_mordred", 5) && target.m_6336_() == MobType.f_21641_) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 80, 0, true, false, false));
                }
                touched++;
                // Affects at most 4 + limit break targets. The order of the returned list decides
                // which ones.
                if (touched >= 4 + data.limitBreak()) break;
            }
            // For example, 3 targets at limit break 1 give 18 + 18 + 5 = 41.
            if (touched > 0) awardMastery(player, data, 18 + touched * 6 + data.limitBreak() * 5, 8, 0);
        }
        // Fires every 60 ticks from limit break 2, every 80 below that.
        if (data.isSkillUnlocked("apostle_of_mordred", 8) && player.f_19797_ % (data.limitBreak() >= 2 ? 60 : 80) == 0) {
            LivingEntity best = null;
            double bestDist = Double.MAX_VALUE;
            for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(9.0 + data.limitBreak()), entity -> entity != player && entity.m_6084_())) {
                double dist = target.m_20280_(player);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = target;
                }
            }
            if (best != null) apostleEvocationBurst(player, data, best, now, true);
        }
    }

    /**
     * Matches substrings against the lowercased source id and the entity type ids of the direct
     * and causing entities. Null or blank terms are ignored.
     */
    private static boolean apostleSourceMatches(LivingHurtEvent event, String... terms) {
        StringBuilder builder = new StringBuilder(event.getSource().m_19385_().toLowerCase());
        Entity direct = event.getSource().m_7640_();
        Entity source = event.getSource().m_7639_();
        if (direct != null) {
            ResourceLocation directId = ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
            if (directId != null) builder.append(' ').append(directId.toString().toLowerCase());
        }
        if (source != null) {
            ResourceLocation sourceId = ForgeRegistries.ENTITY_TYPES.getKey(source.m_6095_());
            if (sourceId != null) builder.append(' ').append(sourceId.toString().toLowerCase());
        }
        String haystack = builder.toString();
        for (String term : terms) {
            if (term != null && !term.isBlank() && haystack.contains(term.toLowerCase())) return true;
        }
        return false;
    }

    private static void apostleLightningChain(ServerPlayer player, PlayerClassData data, LivingEntity original, float originalDamage, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level) || original == null) return;
        if (now < player.getPersistentData().m_128454_("FFRPG_MordredLightningReady")) return;
        // The cooldown belongs to the caster: 18 ticks during the ultimate, 34 otherwise. It is
        // set before a target is found, so a miss still uses it up.
        player.getPersistentData().m_128356_("FFRPG_MordredLightningReady", now + (data.isUltimateActive(now) ? 18L : 34L));
        LivingEntity chained = null;
        double best = Double.MAX_VALUE;
        // Takes the nearest living entity within 5 blocks of the original, excluding the caster
        // and the original.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, original.m_20191_().m_82400_(5.0), entity -> entity != player && entity != original && entity.m_6084_())) {
            double dist = target.m_20280_(original);
            if (dist < best) {
                best = dist;
                chained = target;
            }
        }
        if (chained == null) return;
        // The flag is set only around follow-up damage, so hurt handling run during these calls
        // can tell it from a direct hit. The finally block resets it even if damage throws.
        indirectDamage = true;
        try {
            // Deals at least 2. For example, 10 original damage at limit break 2 gives 10 × 0.4 =
            // 4.
            chained.m_6469_(player.m_269291_().m_269425_(), Math.max(2.0F, originalDamage * (0.35F + data.limitBreak() * 0.025F)));
            chained.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 45 + data.limitBreak() * 8, 0, true, false, false));
        } finally {
            indirectDamage = false;
        }
        RPGCinematicVfx.playAt(chained, "impact", "apostle_of_mordred", chained.m_20185_(), chained.m_20186_() + chained.m_20206_() * 0.45, chained.m_20189_(), 30 + data.limitBreak() * 4);
        level.m_5594_(null, chained.m_20183_(), SoundEvents.f_12521_, SoundSource.PLAYERS, 0.38F, 1.55F);
        awardMastery(player, data, 26 + data.limitBreak() * 7, 8, 0);
    }

    private static void apostleFireDetonation(ServerPlayer player, PlayerClassData data, LivingEntity original, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level) || original == null) return;
        // The cooldown is stored on the victim, so each target has one timer shared by all
        // casters: 28 ticks during the ultimate, 52 otherwise.
        if (now < original.getPersistentData().m_128454_("FFRPG_MordredFireBurstReady")) return;
        original.getPersistentData().m_128356_("FFRPG_MordredFireBurstReady", now + (data.isUltimateActive(now) ? 28L : 52L));
        double missing = Math.max(0.0, original.m_21233_() - original.m_21223_());
        // For example, 50 missing health at limit break 0 gives min(18, 4 + 6) = 10.
        float damage = (float) Math.min(18.0 + data.limitBreak() * 1.5, 4.0 + missing * 0.12 + data.limitBreak() * 1.25);
        int hits = 0;
        indirectDamage = true;
        try {
            // The original is included and the caster excluded. At most 7 entities are hit.
            Iterator<LivingEntity> iterator = level.m_6443_(LivingEntity.class, original.m_20191_().m_82400_(3.0 + data.limitBreak() * 0.25), entity -> entity != player && entity.m_6084_()).iterator();
            while (iterator.hasNext()) {
                LivingEntity target = iterator.next();
                target.m_6469_(player.m_269291_().m_269425_(), damage);
                target.m_20254_(3 + data.limitBreak());
                hits++;
                if (hits >= 7) break;
            }
        } finally {
            indirectDamage = false;
        }
        RPGVfx.animeImpact(level, player, original.m_20185_(), original.m_20186_(), original.m_20189_(), 4.2F + data.limitBreak(), 3.0 + data.limitBreak() * 0.3, "apostle_of_mordred");
        level.m_5594_(null, original.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.44F, 1.18F);
        if (hits > 0) awardMastery(player, data, 26 + hits * 8 + data.limitBreak() * 7, 8, 0);
    }



    private static void apostleEvocationBurst(ServerPlayer player, PlayerClassData data, LivingEntity original, long now, boolean forced) {
        if (!(player.m_9236_() instanceof ServerLevel level) || original == null) return;
        if (!forced && now < player.getPersistentData().m_128454_("FFRPG_MordredEvocationReady")) return;
        // The cooldown is written before any target is found, so a burst that hits nothing still
        // spends it: 42 ticks while the ultimate is active, otherwise 76.
        player.getPersistentData().m_128356_("FFRPG_MordredEvocationReady", now + (data.isUltimateActive(now) ? 42L : 76L));
        // With limitBreak 2, the radius is 2.8 + 0.7 = 3.5 and the damage is 5 + 2.6 = 7.6, or 9.6
        // when forced.
        double radius = 2.8D + data.limitBreak() * 0.35D;
        float damage = 5.0F + data.limitBreak() * 1.3F + (forced ? 2.0F : 0.0F);
        int hits = 0;
        // The flag is reset in finally so a throw during damage cannot leave it set.
        indirectDamage = true;
        try {
            for (LivingEntity target : level.m_6443_(LivingEntity.class, original.m_20191_().m_82400_(radius), e -> e != player && e.m_6084_())) {
                target.m_6469_(player.m_269291_().m_269425_(), damage);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45 + data.limitBreak() * 8, 0, true, false, false));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 55 + data.limitBreak() * 10, 0, true, false, false));
                hits++;
                // The cap is checked after the hit, so at most 6 + limitBreak targets are struck,
                // for example 8 at limitBreak 2.
                if (hits >= 6 + data.limitBreak()) break;
            }
        } finally { indirectDamage = false; }
        RPGCinematicVfx.playAt(original, "impact", "apostle_of_mordred", original.m_20185_(), original.m_20186_(), original.m_20189_(), 38 + data.limitBreak() * 5);
        level.m_5594_(null, original.m_20183_(), SoundEvents.f_11862_, SoundSource.PLAYERS, 0.42F, 0.86F);
        if (hits > 0) awardMastery(player, data, 24 + hits * 7 + data.limitBreak() * 6, 8, 0);
    }

    private static void apostleEnderStep(ServerPlayer player, PlayerClassData data, long now) {
        if (now < player.getPersistentData().m_128454_("FFRPG_MordredEnderReady")) return;
        // With limitBreak 5, the cooldown is 160 - 60 = 100 ticks. From limitBreak 8 upward (160 -
        // 96 = 64), the 70-tick floor applies.
        player.getPersistentData().m_128356_("FFRPG_MordredEnderReady", now + Math.max(70L, 160L - data.limitBreak() * 12L));
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Only the horizontal part of the look is kept. When looking nearly straight up or down it
        // is close to zero, so normalizing is skipped and no dash push is added.
        if (horizontal.m_82556_() > 0.001D) {
            player.m_20256_(player.m_20184_().m_82549_(horizontal.m_82541_().m_82490_(0.72D + data.limitBreak() * 0.08D)).m_82520_(0.0D, 0.08D, 0.0D));
        }
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 38 + data.limitBreak() * 6, data.limitBreak() >= 2 ? 1 : 0, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 40, 0, true, false, false));
        if (player.m_9236_() instanceof ServerLevel level) level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.30F, 1.32F);
        awardMastery(player, data, 18 + data.limitBreak() * 5, 8, 0);
    }

    private static void apostleMordredsMarginOnDamage(LivingHurtEvent event, ServerPlayer victim, PlayerClassData data) {
        if (!data.isSkillUnlocked("apostle_of_mordred", 9)) return;
        long now = victim.m_9236_().m_46467_();
        boolean under = data.isUltimateActive(now) || victim.m_21023_(ModEffects.CREEDBREAKER.get());
        if (!under || now < victim.getPersistentData().m_128454_("FFRPG_MordredMarginReady")) return;
        float magic = victim.m_6103_();
        // This triggers only when the value in magic is positive and a single hit is at least that
        // large.
        if (magic <= 0.0F || event.getAmount() < magic) return;
        int nearby = nearbyHostileCount(victim, 10.0D);
        // Integer division bands the count: 0 to 2 hostiles give power 0, 3 to 5 give 1, and 6 or
        // more are clamped to 2.
        int power = Mth.m_14045_(nearby / 3, 0, 2);
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1200, power, true, false, false));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 1200, 0, true, false, false));
        victim.getPersistentData().m_128356_("FFRPG_MordredMarginReady", now + 1400L);
        if (victim.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(victim, "impact", "apostle_of_mordred", victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.45D, victim.m_20189_(), 48 + data.limitBreak() * 6);
            level.m_5594_(null, victim.m_20183_(), ModSounds.LIMIT_BREAK_GATE.get(), SoundSource.PLAYERS, 0.58F, 0.62F);
        }
        awardMastery(victim, data, 52 + nearby * 8 + data.limitBreak() * 10, 8, 0);
        // This sends the changed data to the client so its copy matches after the cooldown and
        // effects.
        NetworkHandler.sendToPlayer(victim, new S2CSyncPlayerDataPacket(data, now));
    }

    private static boolean isWarium(LivingEntity entity) {
        if (entity == null) return false; ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // The namespace must equal "crusty_chunks" exactly, while the path only has to contain
        // "warium".
        return id != null && ("crusty_chunks".equals(id.m_135827_()) || id.m_135815_().contains("warium"));
    }

    private static boolean isWariumMachineTarget(LivingEntity entity) {
        if (entity == null) return false; ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()); String path = id == null ? "" : id.toString().toLowerCase();
        // When the id is null, the path is empty, so only isWarium and the attribute threshold of
        // 8 can match.
        return isWarium(entity) || path.contains("machine") || path.contains("turret") || path.contains("drone") || entity.m_21133_(Attributes.f_22284_) >= 8.0D;
    }

    private static boolean isWariumProjectile(Entity source, String typeId) {
        String entity = ""; if (source != null) { ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(source.m_6095_()); entity = key == null ? "" : key.toString().toLowerCase(); }
        String type = typeId == null ? "" : typeId.toLowerCase();
        return entity.contains("crusty_chunks") || entity.contains("warium") || entity.contains("artillery") || entity.contains("bullet") || entity.contains("shell") || entity.contains("bomb") || entity.contains("rocket")
                || type.contains("warium") || type.contains("artillery") || type.contains("laser") || type.contains("bullet") || type.contains("shell") || type.contains("bomb") || type.contains("rocket");
    }

    private static boolean tryWariumProjectileParry(LivingHurtEvent event, ServerPlayer player, PlayerClassData data, String typeId, boolean projectile, boolean explosion) {
        if (!"warium_scrapper".equals(data.classId()) || !player.m_21254_()) return false; long now = player.m_9236_().m_46467_();
        Entity source = event.getSource().m_7640_(); boolean machine = isWariumProjectile(source, typeId); boolean ultimate = data.isSkillUnlocked("warium_scrapper", 6) && data.isUltimateActive(now) && (machine || projectile || explosion);
        boolean redline = now <= player.getPersistentData().m_128454_("FFRPG_WariumRedlineUntil"); int parries = player.getPersistentData().m_128451_("FFRPG_WariumRedlineParries");
        // A non-machine source can only be parried through the ultimate. Without the ultimate, an
        // open redline window and at least one stored parry are both required.
        if (!machine && !ultimate) return false; if (!ultimate && (!redline || parries <= 0)) return false;
        // An ultimate parry is free. A redline parry spends one charge, and the count never drops
        // below zero.
        event.setAmount(0.0F); if (!ultimate) player.getPersistentData().m_128405_("FFRPG_WariumRedlineParries", Math.max(0, parries - 1));
        if (source != null && !source.m_213877_()) source.m_146870_(); player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 45 + data.limitBreak() * 8, data.limitBreak() >= 2 ? 1 : 0, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 45 + data.limitBreak() * 8, data.limitBreak() >= 3 ? 1 : 0, true, false, false));
        awardWariumHijackProof(player, data, null, ultimate ? 48 + data.limitBreak() * 12 : 34 + data.limitBreak() * 8, 8L, ultimate);
        if (player.m_9236_() instanceof ServerLevel level) { RPGCinematicVfx.playAt(player, "impact", "warium_scrapper", player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.45D, player.m_20189_(), ultimate ? 56 : 38); level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_MACHINE.get(), SoundSource.PLAYERS, ultimate ? 0.72F : 0.48F, ultimate ? 1.22F : 1.48F); }
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now)); return true;
    }

    /**
     * Both hands are checked first, then each stack in the inventory's f_35974_ list.
     */
    private static boolean carriesWariumPart(ServerPlayer player) { if (isWariumItem(player.m_21205_()) || isWariumItem(player.m_21206_())) return true; for (ItemStack stack : player.m_150109_().f_35974_) if (isWariumItem(stack)) return true; return false; }
    /**
     * The match is by substring on the full lowercased registry id, so any namespace whose items
     * contain "ammo", "bullet" or "circuit" in their id qualifies.
     */
    private static boolean isWariumItem(ItemStack stack) { if (stack.m_41619_()) return false; ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_()); if (id == null) return false; String path = id.toString().toLowerCase(); return path.contains("crusty_chunks") || path.contains("warium") || path.contains("ammo") || path.contains("bullet") || path.contains("circuit"); }

    private static void tickWariumStolenFrequency(ServerPlayer player, PlayerClassData data, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level) || !carriesWariumPart(player)) return; int ambush = 0; double radius = 10.0D + data.limitBreak() * 0.75D;
        for (Mob mob : level.m_6443_(Mob.class, player.m_20191_().m_82400_(radius), e -> e.m_6084_() && isWarium(e))) {
            // Only mobs currently targeting the player can be shaken off, each with chance 0.10 +
            // 0.025 * limitBreak, for example 15% at limitBreak 2.
            if (mob.m_5448_() != player || player.m_217043_().m_188501_() > 0.10F + data.limitBreak() * 0.025F) continue; mob.m_6710_(null); mob.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60 + data.limitBreak() * 10, 1, true, false, false)); mob.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60 + data.limitBreak() * 10, 0, true, false, false)); ambush++; }
        if (ambush > 0) { player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 28 + data.limitBreak() * 8, 0, true, false, false)); awardWariumHijackProof(player, data, 22 + ambush * 12, 30L); }
    }

    private static void wariumHijackPulse(ServerPlayer player, PlayerClassData data, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return; int touched = 0;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(11.0D + data.limitBreak()), e -> e != player && e.m_6084_() && isWariumMachineTarget(e))) { target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 90 + data.limitBreak() * 15, 1, true, false, false)); target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 90 + data.limitBreak() * 15, 0, true, false, false)); expose(target, now + 110L + data.limitBreak() * 20L); touched++; }
        if (touched > 0) { awardWariumHijackProof(player, data, 20 + touched * 8 + data.limitBreak() * 5, 20L); RPGCinematicVfx.playAt(player, "ultimate", "warium_scrapper", player.m_20185_(), player.m_20186_() + 0.5D, player.m_20189_(), 36 + data.limitBreak() * 4); }
    }

    private static ItemStack wariumSalvageDrop(ServerPlayer player, PlayerClassData data, LivingEntity target) {
        boolean strong = target.m_21233_() >= 45.0F;
        // A lookup that returns null or the fallback item falls through to the later rolls instead
        // of dropping nothing.
        if (data.isSkillUnlocked("warium_scrapper", 0) && strong && player.m_217043_().m_188501_() < 0.28F) { Item circuit = ForgeRegistries.ITEMS.getValue(new ResourceLocation(player.m_217043_().m_188499_() ? "kubejs:red" : "mekanism:basic_control_circuit")); if (circuit != null && circuit != Items.f_41852_) return new ItemStack(circuit, 1); }
        if (data.isSkillUnlocked("warium_scrapper", 0) && player.m_217043_().m_188501_() < 0.20F) return new ItemStack(Items.f_42451_, 1 + player.m_217043_().m_188503_(2));
        // nextInt(3) gives 0 to 2, so the default drop is 1 to 3 items.
        return new ItemStack(Items.f_42749_, 1 + player.m_217043_().m_188503_(3));
    }

    private static void wariumMachineDischarge(ServerPlayer player, PlayerClassData data, LivingEntity source, long now, int jump) {
        // Jump depth caps at 2 with skill 6 unlocked and 1 otherwise. The first machine hit at
        // each level recurses from that target, so one chain reaches at most three levels.
        if (!(player.m_9236_() instanceof ServerLevel level) || source == null || jump > (data.isSkillUnlocked("warium_scrapper", 6) ? 2 : 1)) return;
        // The previous flag value is saved and restored rather than cleared, because this method
        // recurses; a nested jump resetting it to false would leave the outer loop's remaining
        // hits counted as direct damage.
        double radius = 6.0D + data.limitBreak() * 0.55D + jump * 1.2D; float damage = 5.5F + data.limitBreak() * 1.35F + jump * 1.25F; LivingEntity anyTarget = null; double anyScore = -1.0D; int hits = 0; boolean old = indirectDamage; indirectDamage = true;
        try { for (LivingEntity target : level.m_6443_(LivingEntity.class, source.m_20191_().m_82400_(radius), e -> e != player && e != source && e.m_6084_())) {
            // A target stamped with the current tick was already struck in this chain, so
            // recursive jumps never hit it twice. The best-score fallback is tracked before the
            // machine filter, so non-machines can still be picked as anyTarget.
            if (target.getPersistentData().m_128454_("FFRPG_WariumDischargedAt") == now) continue; boolean machine = isWariumMachineTarget(target); double score = target.m_21233_() + target.m_21133_(Attributes.f_22284_) * 4.0D; if (score > anyScore) { anyScore = score; anyTarget = target; } if (!machine) continue;
            target.getPersistentData().m_128356_("FFRPG_WariumDischargedAt", now); target.m_6469_(player.m_269291_().m_269425_(), damage); target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 65 + data.limitBreak() * 10, 1, true, false, false)); target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 65 + data.limitBreak() * 10, 0, true, false, false)); hits++; if (jump < 2 && hits == 1) wariumMachineDischarge(player, data, target, now, jump + 1);
        }
        // The fallback fires only when no machine was hit and skill 6 is unlocked. It hits the
        // highest-scoring target at 85% damage, and only if that target has not already been
        // stamped this tick.
        if (hits == 0 && data.isSkillUnlocked("warium_scrapper", 6) && anyTarget != null && anyTarget.getPersistentData().m_128454_("FFRPG_WariumDischargedAt") != now) { anyTarget.getPersistentData().m_128356_("FFRPG_WariumDischargedAt", now); anyTarget.m_6469_(player.m_269291_().m_269425_(), damage * 0.85F); anyTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60 + data.limitBreak() * 10, 0, true, false, false)); hits++; }
        } finally { indirectDamage = old; }
        // The award always bypasses the proof cooldown here, so every successful discharge scores.
        if (hits > 0) { RPGCinematicVfx.playAt(source, "impact", "warium_scrapper", source.m_20185_(), source.m_20186_() + source.m_20206_() * 0.45D, source.m_20189_(), 52 + jump * 10 + data.limitBreak() * 5); level.m_5594_(null, source.m_20183_(), ModSounds.ULTIMATE_MACHINE.get(), SoundSource.PLAYERS, 0.64F, 1.35F + jump * 0.08F); awardWariumHijackProof(player, data, source, 38 + hits * 12 + data.limitBreak() * 8, 4L, true); }
    }

    private static void awardWariumHijackProof(ServerPlayer player, PlayerClassData data, int minimumScore, long cooldownTicks) { awardWariumHijackProof(player, data, null, minimumScore, cooldownTicks, false); }
    private static void awardWariumHijackProof(ServerPlayer player, PlayerClassData data, LivingEntity target, int minimumScore, long cooldownTicks, boolean bypassCooldown) {
        // bypassCooldown skips both the readiness check and the cooldown write. Otherwise the next
        // award waits at least 8 ticks.
        if (player == null || data == null || !"warium_scrapper".equals(data.classId())) return; long now = player.m_9236_().m_46467_(); if (!bypassCooldown && now < player.getPersistentData().m_128454_("FFRPG_WariumHijackProofReady")) return; if (!bypassCooldown) player.getPersistentData().m_128356_("FFRPG_WariumHijackProofReady", now + Math.max(8L, cooldownTicks));
        boolean machine = isWarium(target); boolean heavy = target != null && target.m_21133_(Attributes.f_22284_) >= 8.0D; boolean exposed = target != null && now < target.getPersistentData().m_128454_("FFRPG_ExposedUntil");
        // Example: a minimum of 34 on an exposed Warium target with the ultimate off and
        // limitBreak 2 gives 34 + 16 + 6 + 10 = 66. The result never falls below 12.
        int score = minimumScore + (machine ? 16 : 0) + (heavy ? 8 : 0) + (exposed ? 6 : 0) + (data.isUltimateActive(now) ? 10 : 0) + data.limitBreak() * 5;
        awardMastery(player, data, Math.max(12, score), 10, 3);
    }

    private static boolean isNetherOrChaos(LivingEntity target) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_()); if (id == null) return false;
        String path = id.m_135815_().toLowerCase();
        return id.m_135827_().contains("cataclysm") || id.m_135827_().contains("born_in_chaos") || path.contains("demon") || path.contains("chaos") || path.contains("wither") || path.contains("blaze") || path.contains("nether") || path.contains("infernal") || path.contains("devil") || path.contains("oni") || path.contains("fiend");
    }

    private static boolean isOniCursedPrey(LivingEntity target) {
        // Any Player counts as prey, whatever its type.
        return target != null && (target.m_6336_() == MobType.f_21641_ || isNetherOrChaos(target) || target instanceof Player);
    }

    private static void markOniVerdict(ServerPlayer player, PlayerClassData data, LivingEntity target, long duration) {
        if (player == null || data == null || target == null || !target.m_6084_() || !"oni_slayer".equals(data.classId())) return;
        long now = player.m_9236_().m_46467_();
        // The mark lasts at least 40 ticks, but the effects below are capped at 400 and 320 ticks,
        // so a long mark can outlast them.
        long end = now + Math.max(40L, duration);
        target.getPersistentData().m_128356_("FFRPG_OniVerdictUntil", end);
        target.getPersistentData().m_128359_("FFRPG_OniVerdictOwner", player.m_20148_().toString());
        // Power only ever rises, because it takes the maximum with any stored value. The owner is
        // always replaced by the latest marker.
        target.getPersistentData().m_128405_("FFRPG_OniVerdictPower", Math.max(target.getPersistentData().m_128451_("FFRPG_OniVerdictPower"), data.isSkillUnlocked("oni_slayer", 3) || data.isUltimateActive(now) ? 2 : 1));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, (int) Math.min(400L, duration), 0, true, false, false));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, (int) Math.min(320L, duration), data.limitBreak() >= 2 || data.isSkillUnlocked("oni_slayer", 3) ? 1 : 0, true, false, false));
        expose(target, end);
        // The visual plays only on every 10th tick of the player's tick count, so repeated marking
        // does not spam it.
        if (player.m_9236_() instanceof ServerLevel level && player.f_19797_ % 10 == 0) {
            RPGCinematicVfx.playAt(target, "oni_red_verdict_mark", "oni_slayer", target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.52D, target.m_20189_(), 30 + data.limitBreak() * 5);
        }
    }

    private static boolean isOniVerdictMarked(LivingEntity target, long now) {
        // The end tick is inclusive.
        return target != null && now <= target.getPersistentData().m_128454_("FFRPG_OniVerdictUntil");
    }

    private static boolean isOniVerdictMarkedBy(LivingEntity target, ServerPlayer player, long now) {
        if (target == null || player == null || !isOniVerdictMarked(target, now)) return false;
        return player.m_20148_().toString().equals(target.getPersistentData().m_128461_("FFRPG_OniVerdictOwner"));
    }



    /**
     * Reduces damage dealt by an attacker carrying an active Oni verdict mark. Only the mark's
     * owner is exempt from the reduction.
     */
    private static void applyOniRedVerdictAllyProtection(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        LivingEntity target = event.getEntity();
        long now = attacker.m_9236_().m_46467_();
        if (!isOniVerdictMarked(attacker, now)) return;
        String owner = attacker.getPersistentData().m_128461_("FFRPG_OniVerdictOwner");
        // A blank owner matches no one, so the reduction then applies to every target.
        if (!owner.isBlank() && owner.equals(target.m_20148_().toString())) {
            return;
        }
        // Power is floored at 1. Power 2 or more scales damage by 0.62, anything lower by 0.75;
        // for example, 20 damage becomes 12.4 or 15.
        int power = Math.max(1, attacker.getPersistentData().m_128451_("FFRPG_OniVerdictPower"));
        event.setAmount(event.getAmount() * (power >= 2 ? 0.62f : 0.75f));
    }

    private static void oniRecordGrudgeOnDamage(LivingHurtEvent event, ServerPlayer player, PlayerClassData data) {
        if (!(event.getSource().m_7639_() instanceof LivingEntity aggressor)
                || aggressor == player || !aggressor.m_6084_()) {
            return;
        }
        // Only players, aggressors with m_21233_() of at least 60 or the attribute value of at
        // least 8, or cursed prey count as grudge-worthy.
        boolean eliteOrPlayer = aggressor instanceof Player
                || aggressor.m_21233_() >= 60.0f
                || aggressor.m_21133_(Attributes.f_22284_) >= 8.0
                || isOniCursedPrey(aggressor);
        if (!eliteOrPlayer) return;

        long now = player.m_9236_().m_46467_();
        player.getPersistentData().m_128359_("FFRPG_OniGrudgeTarget", aggressor.m_20148_().toString());
        // The grudge target is overwritten on each qualifying hit, and the window restarts at 240
        // ticks.
        player.getPersistentData().m_128356_("FFRPG_OniGrudgeUntil", now + 240L);
        if (data.isSkillUnlocked("oni_slayer", 1)) {
            markOniVerdict(player, data, aggressor, 150L + data.limitBreak() * 30L);
        }
        if (data.isSkillUnlocked("oni_slayer", 2)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 45 + data.limitBreak() * 10, 0, true, false, false));
        }
        awardOniVerdictProof(player, data, aggressor, data.isUltimateActive(now), false);
    }

    private static boolean markOniGaeBolgEcho(ServerPlayer player, LivingEntity target, long now) {
        String key = "FFRPG_OniGaeBolgEcho_" + player.m_20148_();
        // The key embeds the player's id, so each player gets one echo per target per 1800 ticks.
        if (target.getPersistentData().m_128454_(key) > now) return false;
        target.getPersistentData().m_128356_(key, now + 1800L);
        return true;
    }

    private static void extendOniLegendUltimate(ServerPlayer player, PlayerClassData data, LivingEntity target, long now, long extension) {
        long used = player.getPersistentData().m_128454_("FFRPG_OniLegendExtendedTicks");
        // The lifetime extension cap is 520 ticks below limit break 2, 680 at 2, and 840 at 3 or
        // more.
        long cap = 20L * (data.limitBreak() >= 3 ? 42L : data.limitBreak() >= 2 ? 34L : 26L);
        if (used >= cap) return;
        // The added time is clamped so that used plus add never exceeds the cap.
        long add = Math.min(extension, cap - used);
        // Extension counts from the later of now or the current end, so an expired ultimate
        // restarts from now.
        data.setUltimateActiveUntil(Math.max(now, data.ultimateActiveUntil()) + add);
        player.getPersistentData().m_128356_("FFRPG_OniLegendExtendedTicks", used + add);
        awardOniVerdictProof(player, data, target, true, false);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    private static void oniLegendKill(ServerPlayer player, PlayerClassData data, LivingEntity killed, long now) {
        if (!"oni_slayer".equals(data.classId())) return;
        boolean ultimate = data.isUltimateActive(now);
        boolean cursed = isOniCursedPrey(killed);
        boolean marked = isOniVerdictMarkedBy(killed, player, now)
                || now < killed.getPersistentData().m_128454_("FFRPG_ExposedUntil");
        // Tougher kills extend longer: 110 ticks at m_21233_() of 150 or more, otherwise 65.
        if (data.isSkillUnlocked("oni_slayer", 4) && ultimate && (cursed || killed.m_21233_() >= 80.0f)) {
            extendOniLegendUltimate(player, data, killed, now, killed.m_21233_() >= 150.0f ? 110L : 65L);
        }
        if (data.isSkillUnlocked("oni_slayer", 5) && ultimate && (cursed || marked)) {
            UltimateHandler.pulseDamage(player, 4.4f + data.limitBreak() * 1.1f, 5.0 + data.limitBreak() * 0.55);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 80 + data.limitBreak() * 20, Math.min(3, 1 + data.limitBreak()), true, false, false));
            if (player.m_9236_() instanceof ServerLevel level) {
                RPGCinematicVfx.playAt(
                        killed,
                        "oni_crimson_verdict",
                        "oni_slayer",
                        killed.m_20185_(),
                        killed.m_20186_() + killed.m_20206_() * 0.45,
                        killed.m_20189_(),
                        44 + data.limitBreak() * 6);
                level.m_5594_(
                        null,
                        killed.m_20183_(),
                        ModSounds.ANIME_IMPACT.get(),
                        SoundSource.PLAYERS,
                        0.62f,
                        0.72f);
            }
        }
    }

    private static void awardOniVerdictProof(ServerPlayer player, PlayerClassData data, LivingEntity target, boolean ultimate, boolean kill) {
        if (player == null || data == null || target == null || !"oni_slayer".equals(data.classId())) return;
        long now = player.m_9236_().m_46467_();
        // Kill awards ignore the proof cooldown and never set it. The delay only matters for
        // non-kill awards.
        long delay = kill ? 4L : 14L;
        if (!kill && now < player.getPersistentData().m_128454_("FFRPG_OniVerdictProofReady")) return;
        if (!kill) player.getPersistentData().m_128356_("FFRPG_OniVerdictProofReady", now + delay);
        boolean prey = isOniCursedPrey(target);
        boolean exposed = now < target.getPersistentData().m_128454_("FFRPG_ExposedUntil");
        // Execute range is health at or below 40% of m_21233_().
        boolean execute = target.m_21223_() <= target.m_21233_() * 0.40f;
        // Nothing is awarded unless at least one condition holds. For example, a non-kill hit on
        // exposed prey at limit break 1 scores 16+12+8+6=42.
        if (!prey && !exposed && !execute && !ultimate) return;
        int score = (kill ? 42 : 16) + (prey ? 12 : 0) + (exposed ? 8 : 0)
                + (execute ? 10 : 0) + (ultimate ? 10 : 0) + data.limitBreak() * 6;
        awardMastery(player, data, score, 8, 0);
    }

    private static void awardCoreboundContainmentProof(ServerPlayer player, PlayerClassData data, int score, long delayTicks) {
        if (player == null || data == null || !"dragon_class_interface".equals(data.classId())) return;
        long now = player.m_9236_().m_46467_();
        if (now < player.getPersistentData().m_128454_("FFRPG_CoreContainmentProofReady")) return;
        // The cooldown is never shorter than 8 ticks, whatever the caller passes.
        player.getPersistentData().m_128356_("FFRPG_CoreContainmentProofReady", now + Math.max(8L, delayTicks));
        // Pressure is capped at 40. For example, chaos 50, limiter 1, containment 40 and strain 20
        // give 10+5+5+2=22.
        int pressure = Math.min(40,
                data.coreChaos() / 5
                        + data.coreLimiter() * 5
                        + Math.max(0, 80 - data.coreContainment()) / 8
                        + data.coreStrain() / 10);
        // The final score is floored at 12.
        awardMastery(player, data, Math.max(12, score + pressure), 6, 3);
    }

    private static void recordRunebladeRuneSpend(ServerPlayer player, LivingEntity target, PlayerClassData data, float weaponDamage, long now) {
        if (player == null || data == null || !"runeblade".equals(data.classId())) return;
        long until = player.getPersistentData().m_128454_("FFRPG_RunebladeRuneSpendWindowUntil");
        // The count restarts at zero once the 120-tick window has lapsed. Each spend pushes the
        // window out again.
        int count = now <= until ? player.getPersistentData().m_128451_("FFRPG_RunebladeRuneSpendCount") : 0;
        count++;
        player.getPersistentData().m_128405_("FFRPG_RunebladeRuneSpendCount", count);
        player.getPersistentData().m_128356_("FFRPG_RunebladeRuneSpendWindowUntil", now + 120L);
        // The third spend inside one window fires Lunar Edge and resets the count, so it cannot
        // fire twice in a row.
        if (count >= 3) {
            player.getPersistentData().m_128405_("FFRPG_RunebladeRuneSpendCount", 0);
            runebladeLunarEdge(player, target, data, weaponDamage, now);
        }
    }

    private static void runebladeLunarEdge(ServerPlayer player, LivingEntity center, PlayerClassData data, float weaponDamage, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A look vector with almost no horizontal part would make normalizing unstable, so a
        // fallback direction is used.
        if (flat.m_82556_() < 0.001D) flat = Vec3.m_82498_(0.0F, player.m_146908_());
        flat = flat.m_82541_();
        double reach = 10.0 + data.limitBreak() * 0.6;
        float damage = 7.0f + weaponDamage * 0.45f + data.limitBreak() * 1.1f;
        boolean conductorRune = data.isSkillUnlocked("runeblade", 5)
                && now <= player.getPersistentData().m_128454_("FFRPG_RunebladeConductorRuneUntil");
        if (conductorRune) {
            // The conductor rune is consumed by this cast and boosts damage by 15% only once.
            player.getPersistentData().m_128356_("FFRPG_RunebladeConductorRuneUntil", 0L);
            damage *= 1.15f;
        }
        if (data.isSkillUnlocked("runeblade", 5)) {
            player.getPersistentData().m_128356_("FFRPG_RunebladeConductorBladeUntil", now + 80L);
        }
        Vec3 origin = player.m_20182_().m_82520_(0.0, Math.max(0.55, player.m_20206_() * 0.45), 0.0);
        // The flag is true only while these hits are dealt. The finally block clears it even if a
        // hit throws.
        indirectDamage = true;
        int hits = 0;
        try {
            AABB search = player.m_20191_().m_82377_(reach + 1.5, 3.0, reach + 1.5);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, search,
                    entity -> entity != player && entity.m_6084_())) {
                Vec3 to = target.m_20182_().m_82546_(player.m_20182_());
                Vec3 toFlat = new Vec3(to.f_82479_, 0.0, to.f_82481_);
                double dist = toFlat.m_82553_();
                // Targets within 0.15 blocks are skipped because their direction cannot be
                // normalized reliably. Targets past reach are skipped too.
                if (dist <= 0.15 || dist > reach) continue;
                Vec3 dir = toFlat.m_82541_();
                double dot = flat.m_82526_(dir);
                // Only targets within roughly 70 degrees of the swing direction (dot of at least
                // 0.35) are hit.
                if (dot < 0.35) continue;
                // sideways distance from the swing line
                double side = Math.abs(flat.f_82479_ * toFlat.f_82481_ - flat.f_82481_ * toFlat.f_82479_);
                // The allowed sideways width grows with distance, for example 3.2+10*0.18=5.0
                // blocks at 10 blocks out. The width uses the unnormalized offset, so it is in
                // blocks.
                if (side > 3.2 + dist * 0.18) continue;
                target.m_6469_(player.m_269291_().m_269425_(), damage);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45 + data.limitBreak() * 8, data.limitBreak() >= 2 ? 1 : 0, true, false, false));
                hits++;
            }
        } finally {
            indirectDamage = false;
        }
        double cx = player.m_20185_() + flat.f_82479_ * Math.min(5.0, reach * 0.5);
        double cz = player.m_20189_() + flat.f_82481_ * Math.min(5.0, reach * 0.5);
        RPGCinematicVfx.playStaticAt(level, "runeblade_lunar_edge", "runeblade", cx, origin.f_82480_, cz, 56 + data.limitBreak() * 8);
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_SPELL_RING.get(), SoundSource.PLAYERS, 0.64f, 1.24f);
        // For example, 3 hits at limit break 1 award 46+36+9=91.
        awardMastery(player, data, 46 + hits * 12 + data.limitBreak() * 9, 4, 3);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    private static void runebladeVerticalBlade(ServerPlayer player, LivingEntity target, PlayerClassData data, float weaponDamage, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level) || target == null || !target.m_6084_()) return;
        float damage = 6.0f + weaponDamage * 0.35f + data.limitBreak() * 1.25f;
        double radius = 2.8 + data.limitBreak() * 0.25;
        indirectDamage = true;
        int hits = 0;
        try {
            // The box spans from 1 block below the target's base to 2.2 blocks above its top. The
            // central target itself is included in the hits.
            AABB box = new AABB(target.m_20185_() - radius, target.m_20186_() - 1.0, target.m_20189_() - radius,
                    target.m_20185_() + radius, target.m_20186_() + target.m_20206_() + 2.2, target.m_20189_() + radius);
            for (LivingEntity victim : level.m_6443_(LivingEntity.class, box,
                    entity -> entity != player && entity.m_6084_())) {
                victim.m_6469_(player.m_269291_().m_269425_(), damage);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 45 + data.limitBreak() * 10, 0, true, false, false));
                hits++;
            }
        } finally {
            indirectDamage = false;
        }
        RPGCinematicVfx.playStaticAt(level, "runeblade_vertical_blade", "runeblade", target.m_20185_(), target.m_20186_(), target.m_20189_(), 58 + data.limitBreak() * 8);
        level.m_5594_(null, target.m_20183_(), ModSounds.ANIME_IMPACT.get(), SoundSource.PLAYERS, 0.72f, 1.34f);
        awardMastery(player, data, 44 + hits * 10 + data.limitBreak() * 8, 4, 3);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    private static void forgottenLunaTick(ServerPlayer player, PlayerClassData data, long now) {
        String classId = data.classId();
        boolean active = data.isUltimateActive(now) || player.m_21023_(ModEffects.BLACK_LUNA_GATE.get());
        boolean wasActive = player.getPersistentData().m_128471_("FFRPG_ForgottenGateWasActive");
        // Stillness is tested with a threshold of 0.004 here, but the luna proof uses 0.006.
        boolean still = player.m_20184_().m_165925_() < 0.004D;
        double knockback = 0.0;
        if (data.isSkillUnlocked(classId, 2) && (still || active)) {
            knockback = active ? 1.0 : 0.62 + data.limitBreak() * 0.08;
        }
        // This is written every tick, so the knockback returns to 0 as soon as the conditions stop
        // holding.
        ClassAttributeHandler.setForgottenAnchorKnockback(player, knockback);

        if (data.isSkillUnlocked(classId, 0) && still && player.f_19797_ % 60 == 0) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 80, data.limitBreak() >= 2 ? 1 : 0, true, false, false));
            if (data.masteryTrialType() != PlayerClassData.MASTERY_TRIAL_NONE || active
                    || now < player.getPersistentData().m_128454_("FFRPG_ForgottenTrialPressureUntil")) {
                awardForgottenLunaProof(player, data, 18, 28L);
            }
        }

        if (active) {
            if (data.isSkillUnlocked(classId, 4) && still && player.f_19797_ % 20 == 0) {
                int extended = player.getPersistentData().m_128451_("FFRPG_ForgottenGateExtendedTicks");
                // The gate extension cap is 600, 760 or 900 ticks by limit break.
                int cap = 20 * (data.limitBreak() >= 3 ? 45 : data.limitBreak() >= 2 ? 38 : 30);
                if (extended < cap) {
                    // Adding 20 ticks every 20 ticks keeps the ultimate from running out while the
                    // player stays still, until the cap is reached.
                    int add = Math.min(20, cap - extended);
                    data.setUltimateActiveUntil(Math.max(data.ultimateActiveUntil(), now) + add);
                    player.getPersistentData().m_128405_("FFRPG_ForgottenGateExtendedTicks", extended + add);
                    awardForgottenLunaProof(player, data, 14 + data.limitBreak() * 4, 20L);
                    NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                }
            }
            if (data.isSkillUnlocked(classId, 5) && player.f_19797_ % 20 == 0) {
                forgottenMemoryOfLibraryCleanse(player);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 42, data.limitBreak() >= 2 ? 1 : 0, true, false, false));
            }
        } else {
            // wasActive is still the previous tick's value here, so this fires only on the first
            // inactive tick.
            if (wasActive && data.isSkillUnlocked(classId, 5)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 80, 0, true, false, false));
            }
            // Clearing the counter while inactive gives the next activation a fresh extension
            // budget.
            player.getPersistentData().m_128405_("FFRPG_ForgottenGateExtendedTicks", 0);
        }
        // Stored for the next tick's edge detection above.
        player.getPersistentData().m_128379_("FFRPG_ForgottenGateWasActive", active);
    }

    private static void forgottenMemoryOfLibraryCleanse(ServerPlayer player) {
        player.m_21195_(MobEffects.f_19597_);
        player.m_21195_(MobEffects.f_19599_);
        player.m_21195_(MobEffects.f_19613_);
        player.m_21195_(MobEffects.f_19604_);
        player.m_21195_(MobEffects.f_19610_);
        player.m_21195_(MobEffects.f_216964_);
    }

    private static void awardRunebladeRuneProof(ServerPlayer player, PlayerClassData data, int score, long delayTicks) {
        if (player == null || data == null || !"runeblade".equals(data.classId())) return;
        long now = player.m_9236_().m_46467_();
        if (now < player.getPersistentData().m_128454_("FFRPG_RunebladeRuneProofReady")) return;
        player.getPersistentData().m_128356_("FFRPG_RunebladeRuneProofReady", now + Math.max(6L, delayTicks));
        // Flow is capped at 36. For example, 2 runes, resolve 35, no ultimate and limit break 1
        // give 12+5+0+5=22.
        int flow = Math.min(36,
                data.runes() * 6
                + data.resolve() / 7
                + (data.isUltimateActive(now) ? 12 : 0)
                + data.limitBreak() * 5);
        awardMastery(player, data, Math.max(12, score + flow), 4, 3);
    }

    private static void awardForgottenLunaProof(ServerPlayer player, PlayerClassData data, int score, long delayTicks) {
        if (player == null || data == null || !"forgotten".equals(data.classId())) return;
        long now = player.m_9236_().m_46467_();
        if (now < player.getPersistentData().m_128454_("FFRPG_ForgottenLunaProofReady")) return;
        player.getPersistentData().m_128356_("FFRPG_ForgottenLunaProofReady", now + Math.max(8L, delayTicks));
        boolean still = player.m_20184_().m_165925_() < 0.006D;
        // Ward is capped at 38, so at high limit break the cap binds before all bonuses add up.
        int ward = Math.min(38,
                (still ? 12 : 0)
                + (data.isUltimateActive(now) ? 14 : 0)
                + (player.m_21023_(ModEffects.BLACK_LUNA_GATE.get()) ? 10 : 0)
                + data.limitBreak() * 5);
        awardMastery(player, data, Math.max(12, score + ward), 4, 1);
    }

    private static boolean markRogueFirstBlood(ServerPlayer attacker, LivingEntity target) {
        if (attacker == null || target == null) return false;
        String key = "FFRPG_RogueFirstBlood_" + attacker.m_20148_();
        // Only the first call per attacker and target returns true. The flag is never cleared
        // here.
        if (target.getPersistentData().m_128471_(key)) return false;
        target.getPersistentData().m_128379_(key, true);
        return true;
    }

    private static void markRogueHeartseekerTargets(ServerPlayer player, PlayerClassData data, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        double radius = 8.0 + data.limitBreak() * 0.75;
        int marked = 0;
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(radius),
                entity -> entity != player && entity.m_6084_())) {
            // Only targets at or below 60% of m_21233_() are marked.
            if (target.m_21223_() > target.m_21233_() * 0.60f) continue;
            rogueHeartseekerMark(player, data, target, now, 110L + data.limitBreak() * 25L);
            marked++;
            // Marking stops after 4 plus limit break targets, in whatever order the search returns
            // them.
            if (marked >= 4 + data.limitBreak()) break;
        }
        if (marked > 0) {
            // No single target applies, so null is passed.
            awardRogueExecutionProof(player, data, null, 18 + marked * 6 + data.limitBreak() * 5, 18L, false);
        }
    }

    private static void rogueHeartseekerMark(ServerPlayer player, PlayerClassData data, LivingEntity target, long now, long ticks) {
        if (target == null || !target.m_6084_()) return;
        // The duration is narrowed to int for the effect constructors.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, (int) ticks, 0, true, false, false));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, (int) ticks, data.limitBreak() >= 2 ? 1 : 0, true, false, false));
        target.m_7292_(new MobEffectInstance(ModEffects.CONDEMNED.get(), (int) ticks, Math.min(2, data.limitBreak()), true, true, true));
        expose(target, now + ticks);
        // The visual effect plays only when the player's tick counter is a multiple of 10, so
        // repeated marks do not spawn it every tick.
        if (player.m_9236_() instanceof ServerLevel level && player.f_19797_ % 10 == 0) {
            RPGCinematicVfx.playAt(target, "rogue_heartseeker", "rogue", target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.45, target.m_20189_(),
                    26 + data.limitBreak() * 4);
        }
    }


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



    private static void titanFinalStomp(ServerPlayer player, LivingEntity target, PlayerClassData data, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // Stored grit of 0 still counts as 1, so the stomp always scales above its base. It is
        // then spent in full.
        int grit = Math.max(1, data.titanGrit());
        data.setTitanGrit(0);
        player.getPersistentData().m_128356_("FFRPG_TitanFinalStompReady", now + 60L);

        // With grit 100 and limitBreak 2, radius is 4 + 4 + 0.7 = 8.7 and damage is 6 + 8 + 2.8 =
        // 16.8.
        double radius = 4.0 + grit / 25.0 + data.limitBreak() * 0.35;
        float damage = 6.0f + grit * 0.08f + data.limitBreak() * 1.4f;
        // With no target, the stomp centres on the player.
        Vec3 c = target == null ? player.m_20182_() : target.m_20182_();

        indirectDamage = true;
        try {
            // The box reaches 1.5 below and 2.5 above the centre, and radius to each side.
            AABB box = new AABB(c.f_82479_ - radius, c.f_82480_ - 1.5, c.f_82481_ - radius, c.f_82479_ + radius, c.f_82480_ + 2.5, c.f_82481_ + radius);
            for (LivingEntity living : level.m_6443_(LivingEntity.class, box, e -> e != player && e.m_6084_())) {
                living.m_6469_(player.m_269291_().m_269425_(), damage);
                living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 2, true, false, false));
                living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, true, false, false));
                Vec3 dir = living.m_20182_().m_82546_(player.m_20182_());
                // This skips the push when an entity sits on the player's position, where
                // normalizing a near-zero vector would be meaningless.
                if (dir.m_82556_() > 0.001) {
                    // The push is 0.45 + 0.003 per grit away from the player, plus a fixed 0.22
                    // lift.
                    living.m_20256_(living.m_20184_().m_82549_(dir.m_82541_().m_82490_(0.45 + grit * 0.003)).m_82520_(0.0, 0.22, 0.0));
                }
            }
        } finally {
            indirectDamage = false;
        }

        RPGCinematicVfx.playStaticAt(level, "titan_final_stomp", "titan", c.f_82479_, c.f_82480_, c.f_82481_, 86);
        // The follow-up blast deals 52% of the stomp damage over the same radius.
        coreNonDestructiveExplosion(level, player, c, radius, damage * 0.52f, 0.72);
        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, ModSounds.TITAN_SHOCKWAVE.get(), SoundSource.PLAYERS, 1.04f, 0.25f);
        // Mastery with grit 100 and limitBreak 2 is 70 + 50 + 36 = 156.
        awardMastery(player, data, 70 + grit / 2 + data.limitBreak() * 18, 4, 0);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    private static void titanRejectWeakStatus(ServerPlayer player, PlayerClassData data) {
        if (!"titan".equals(data.classId())) return;
        // The amplifier ceiling rises from 0 to 1 only with titan skill 3 and at least 75 grit.
        boolean reject = data.isSkillUnlocked("titan", 3) && data.titanGrit() >= 75;
        int maxAmp = reject ? 1 : 0;
        boolean changed = false;
        // The list is copied because effects are removed while looping.
        for (MobEffectInstance active : new ArrayList<>(player.m_21220_())) {
            if (!active.m_19544_().m_19486_() && active.m_19564_() <= maxAmp) {
                player.m_21195_(active.m_19544_());
                changed = true;
            }
        }
        // The effect plays only if something was removed.
        if (changed && player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(player, "titan_status_reject", "titan", player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.52, player.m_20189_(), reject ? 28 : 18);
        }
    }

    private static void titanShockwave(ServerPlayer player, LivingEntity target) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        // The hit point is at least 0.75 above the target's feet, even on short mobs.
        double y = target.m_20186_() + Math.max(0.75, target.m_20206_() * 0.52);
        level.m_6263_(null, target.m_20185_(), y, target.m_20189_(), ModSounds.ANIME_IMPACT.get(), SoundSource.PLAYERS, 0.32f, 0.36f);
        RPGCinematicVfx.playStaticAt(level, "titan_air_hit", "titan", target.m_20185_(), y, target.m_20189_(), 16);
    }

    private static void empowerArcherProjectile(ServerLevel level, AbstractArrow arrow) {
        // Orbit arrows carry this tag and must not be boosted like shot arrows.
        if (arrow.getPersistentData().m_128471_("FFRPG_OrbitArrow")) return;
        if (!(arrow.m_19749_() instanceof ServerPlayer player)) return;
        PlayerClassData data = PlayerClassData.get(player);
        if (!"archer".equals(data.classId())) return;
        long now = level.m_46467_();
        // With skill 0 and limitBreak 2, the scale is 1.12 + 0.13 + 0.04 = 1.29.
        double speedScale = 1.12 + (data.isSkillUnlocked("archer", 0) ? 0.13 : 0.0) + data.limitBreak() * 0.02;
        arrow.m_20256_(arrow.m_20184_().m_82490_(speedScale));
        if (data.isSkillUnlocked("archer", 0)) {
            arrow.m_36781_(arrow.m_36789_() * (1.06 + data.limitBreak() * 0.015));
        }
        arrow.getPersistentData().m_128379_("FFRPG_ArcherProjectile", true);
        // The flat-flight window is 34 + 5 per limitBreak ticks with skill 0, otherwise 18.
        arrow.getPersistentData().m_128356_("FFRPG_ArcherFlatUntil", now + (data.isSkillUnlocked("archer", 0) ? 34L + data.limitBreak() * 5L : 18L));
        arrow.m_20242_(true);
    }

    private static void tickArcherProjectiles(ServerLevel level, long now) {
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof AbstractArrow arrow) || !arrow.getPersistentData().m_128471_("FFRPG_ArcherProjectile")) continue;
            // Until the stored tick passes, the flag set at launch stays on. After that it is
            // cleared on each pass.
            if (now <= arrow.getPersistentData().m_128454_("FFRPG_ArcherFlatUntil")) {
                arrow.m_20242_(true);
            } else {
                arrow.m_20242_(false);
            }
        }
    }

    /**
     * The base is 6, all skills add 16 more, and each limitBreak adds 4. The result is clamped to
     * 6..32, for example 6 + 16 + 12 = 34 gives 32.
     */
    private static int archerOrbitCap(PlayerClassData data) {
        if (data == null) return 6;
        int cap = 6;
        if (data.isSkillUnlocked("archer", 1)) cap += 2;
        if (data.isSkillUnlocked("archer", 3)) cap += 6;
        if (data.isSkillUnlocked("archer", 4)) cap += 4;
        if (data.isSkillUnlocked("archer", 5)) cap += 4;
        cap += data.limitBreak() * 4;
        return Math.min(32, Math.max(6, cap));
    }

    private static void addArcherOrbit(ServerPlayer player, LivingEntity target) {
        PlayerClassData data = PlayerClassData.get(player);
        // Negative stored counts are treated as 0.
        int oldCount = Math.max(0, target.getPersistentData().m_128451_("FFRPG_ArcherOrbitCount"));
        int cap = archerOrbitCap(data);
        // At the cap, the count stays put and no new arrow is spawned below.
        int count = Math.min(cap, oldCount + 1);
        target.getPersistentData().m_128405_("FFRPG_ArcherOrbitCount", count);
        // The latest archer to hit takes ownership of the whole stack.
        target.getPersistentData().m_128362_("FFRPG_ArcherOrbitOwner", player.m_20148_());
        // This is in ticks. With limitBreak 2 and skill 1, it is 20 × 63 = 1260.
        long dur = 20L * (45L + data.limitBreak() * 5L + (data.isSkillUnlocked("archer", 1) ? 8L : 0L));
        target.getPersistentData().m_128356_("FFRPG_ArcherOrbitUntil", player.m_9236_().m_46467_() + dur);
        // The amplifier grows by one per 4 stacks and is capped at 4.
        target.m_7292_(new MobEffectInstance(ModEffects.ARCHER_ORBIT_MARK.get(), (int) dur, Math.min(4, count / 4), true, true, true));
        if (count > oldCount && player.m_9236_() instanceof ServerLevel level) {
            spawnOrbitArrow(level, player, target, count - 1);
        }
    }

    private static void renderArcherOrbit(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(72.0), e -> e.m_6084_() && e.getPersistentData().m_128441_("FFRPG_ArcherOrbitOwner"))) {
            if (!player.m_20148_().equals(target.getPersistentData().m_128342_("FFRPG_ArcherOrbitOwner"))) continue;
            // Expired marks are skipped here but their data is left in place.
            if (now > target.getPersistentData().m_128454_("FFRPG_ArcherOrbitUntil")) continue;
            int count = Math.max(0, target.getPersistentData().m_128451_("FFRPG_ArcherOrbitCount"));

            updateOrbitArrows(level, player, target, count, now);

            // Points follow a golden-angle spiral on a sphere. acos spreads them evenly in height,
            // and 0.72 flattens the vertical axis.
            int points = Math.min(72, Math.max(6, count));
            double radius = archerOrbitRadius(target, count);
            double centerY = target.m_20186_() + Math.max(0.9, target.m_20206_() * 0.52);
            for (int i = 0; i < points; i++) {
                double t = i + 0.5;
                double phi = Math.acos(1.0 - 2.0 * t / points);
                double theta = Math.PI * (3.0 - Math.sqrt(5.0)) * t;
                double spin = now * 0.105 + (i % 4) * 0.7;
                double x = target.m_20185_() + radius * Math.sin(phi) * Math.cos(theta + spin);
                double y = centerY + radius * Math.cos(phi) * 0.72;
                double z = target.m_20189_() + radius * Math.sin(phi) * Math.sin(theta + spin);
                if (i % 3 == 0) {
                }
                if (i % 5 == 0) {
                }
            }
        }
    }


    private static void spawnOrbitArrow(ServerLevel level, ServerPlayer owner, LivingEntity target, int index) {
        // Indices 0..47 match the 48-arrow ceiling in updateOrbitArrows.
        if (index < 0 || index >= 48) return;
        double[] pos = orbitPosition(target, index, Math.max(1, target.getPersistentData().m_128451_("FFRPG_ArcherOrbitCount")), level.m_46467_());
        Arrow arrow = new Arrow(level, pos[0], pos[1], pos[2]);
        // These are display arrows and cannot be picked up.
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        arrow.m_36781_(0.0);
        arrow.m_20242_(true);
        arrow.m_20225_(true);
        arrow.m_20334_(0.0, 0.0, 0.0);
        arrow.getPersistentData().m_128379_("FFRPG_OrbitArrow", true);
        arrow.getPersistentData().m_128362_("FFRPG_OrbitOwner", owner.m_20148_());
        arrow.getPersistentData().m_128362_("FFRPG_OrbitTarget", target.m_20148_());
        arrow.getPersistentData().m_128405_("FFRPG_OrbitIndex", index);
        level.m_7967_(arrow);
    }

    private static void updateOrbitArrows(ServerLevel level, ServerPlayer owner, LivingEntity target, int count, long now) {
        if (count <= 0) return;
        // Arrows are matched to this target by owner and target UUID tags.
        int desired = Math.min(48, count);
        int existing = 0;
        for (Arrow arrow : level.m_6443_(Arrow.class, target.m_20191_().m_82400_(Math.max(5.0, archerOrbitRadius(target, count) + 2.0)), a -> a.getPersistentData().m_128471_("FFRPG_OrbitArrow")
                && a.getPersistentData().m_128403_("FFRPG_OrbitOwner")
                && a.getPersistentData().m_128403_("FFRPG_OrbitTarget"))) {
            if (!owner.m_20148_().equals(arrow.getPersistentData().m_128342_("FFRPG_OrbitOwner"))) continue;
            if (!target.m_20148_().equals(arrow.getPersistentData().m_128342_("FFRPG_OrbitTarget"))) continue;
            int idx = arrow.getPersistentData().m_128451_("FFRPG_OrbitIndex");
            // Arrows beyond the wanted count, or whose f_19797_ exceeds 1000, are discarded rather
            // than repositioned.
            if (idx >= desired || arrow.f_19797_ > 1000) {
                arrow.m_146870_();
                continue;
            }
            existing++;
            double[] pos = orbitPosition(target, idx, desired, now);
            arrow.m_6021_(pos[0], pos[1], pos[2]);
            arrow.m_20334_(0.0, 0.0, 0.0);
            arrow.m_20242_(true);
            // Yaw turns 8 degrees per tick, offset 31 degrees per index, wrapped to 0..359.
            arrow.m_146922_(((now * 8L) + idx * 31L) % 360L);
            arrow.m_146926_((float) (12.0 * Math.sin(now * 0.12 + idx)));
        }
        // Missing arrows are spawned from index existing up to desired - 1.
        for (int i = existing; i < desired; i++) {
            spawnOrbitArrow(level, owner, target, i);
        }
    }

    private static double archerOrbitRadius(LivingEntity target, int count) {
        double size = Math.max(target.m_20205_(), target.m_20206_());
        // The radius is the larger of count-based and size-based. With count 8 on a 1.8-high
        // target, it is max(1.95, 2.196) = 2.196, capped at 8.
        double base = Math.max(1.35 + count * 0.075, size * 0.82 + 0.72);
        return Math.min(8.0, base);
    }

    
    private static double[] orbitPosition(LivingEntity target, int i, int points, long now) {
        // The point count is at least 1 to avoid dividing by zero in phi.
        int samples = Math.max(1, points);
        double t = i + 0.5;
        double phi = Math.acos(1.0 - 2.0 * t / samples);
        double theta = Math.PI * (3.0 - Math.sqrt(5.0)) * t;
        double spin = now * 0.105 + (i % 4) * 0.7;
        // The radius follows the sampled point count, not the stored mark count.
        double radius = archerOrbitRadius(target, points);
        double centerY = target.m_20186_() + Math.max(0.9, target.m_20206_() * 0.52);
        double x = target.m_20185_() + radius * Math.sin(phi) * Math.cos(theta + spin);
        double y = centerY + radius * Math.cos(phi) * 0.72;
        double z = target.m_20189_() + radius * Math.sin(phi) * Math.sin(theta + spin);
        return new double[]{x, y, z};
    }

    private static void finishArcherOrbit(ServerPlayer player, boolean overdrive) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        PlayerClassData data = PlayerClassData.get(player);
        boolean lastSkill = data.isSkillUnlocked("archer", 5);

        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(72.0), e -> e.m_6084_() && e.getPersistentData().m_128441_("FFRPG_ArcherOrbitOwner"))) {
            if (!player.m_20148_().equals(target.getPersistentData().m_128342_("FFRPG_ArcherOrbitOwner"))) continue;
            int arrows = Math.max(0, target.getPersistentData().m_128451_("FFRPG_ArcherOrbitCount"));
            if (arrows <= 0) continue;
            level.m_5594_(null, target.m_20183_(), ModSounds.ULTIMATE_ARCHER_CONVERGE.get(), SoundSource.PLAYERS, 0.85f, overdrive ? 0.72f : 1.05f);
            RPGCinematicVfx.playAt(target, "ultimate", "archer", target.m_20185_(), target.m_20186_(), target.m_20189_(), 46);
            double centerY = target.m_20186_() + Math.max(0.9, target.m_20206_() * 0.52);
            int streams = Math.min(120, Math.max(12, arrows * 4));
            for (int i = 0; i < streams; i++) {
                double a = (Math.PI * 2.0 * i) / streams;
                double rr = archerOrbitRadius(target, arrows);
                double sx = target.m_20185_() + Math.cos(a) * rr;
                double sy = centerY + Math.sin(a * 1.7) * 1.8;
                double sz = target.m_20189_() + Math.sin(a) * rr;
                double mx = (sx + target.m_20185_()) * 0.5;
                double my = (sy + centerY) * 0.5;
                double mz = (sz + target.m_20189_()) * 0.5;
            }
            // Overdrive ignores the target's m_21254_ state. Otherwise that state halves the hit.
            boolean blocked = target.m_21254_() && !overdrive;
            // With 10 arrows and an m_21233_ of 20, damage is 10 × 2.6 = 26, or 13 when halved.
            float damage = arrows * (2.0f + player.m_21233_() * 0.03f);
            if (blocked) damage *= 0.5f;
            // The last-skill bonus is added after halving, so it is never reduced.
            if (lastSkill) damage += 6.0f + arrows * 0.35f + (float) player.m_21133_(Attributes.f_22281_) * 0.35f;

            indirectDamage = true;
            try {
                target.m_6469_(player.m_269291_().m_269425_(), damage);
            } finally {
                indirectDamage = false;
            }
            awardArcherDeadeyeProof(player, data, target, 36 + arrows * 2, 4L, false, true);
            if (blocked) {
                level.m_5594_(null, target.m_20183_(), ModSounds.UI_DENY.get(), SoundSource.PLAYERS, 1.25f, 0.8f);
                RPGCinematicVfx.playAt(target, "impact", "archer", target.m_20185_(), target.m_20186_(), target.m_20189_(), 28);
            } else {
                level.m_5594_(null, target.m_20183_(), overdrive ? ModSounds.VFX_IMPACT.get() : ModSounds.ULTIMATE_ARCHER.get(), SoundSource.PLAYERS, 1.1f, overdrive ? 0.75f : 1.25f);
                RPGCinematicVfx.playAt(target, "impact", "archer", target.m_20185_(), target.m_20186_(), target.m_20189_(), overdrive ? 44 : 34);
            }
            if (overdrive) {
                archerOrbitDetonation(level, player, target, arrows, lastSkill);
            }
            // Cleanup orbit visual arrows after the Deadeye converges.
            for (Arrow arrow : level.m_6443_(Arrow.class, target.m_20191_().m_82400_(8.0), a -> a.getPersistentData().m_128471_("FFRPG_OrbitArrow")
                    && a.getPersistentData().m_128403_("FFRPG_OrbitTarget")
                    && target.m_20148_().equals(a.getPersistentData().m_128342_("FFRPG_OrbitTarget")))) {
                arrow.m_146870_();
            }
            // The mark data is cleared so the next hit starts a fresh stack from 1.
            target.getPersistentData().m_128473_("FFRPG_ArcherOrbitCount");
            target.getPersistentData().m_128473_("FFRPG_ArcherOrbitOwner");
            target.getPersistentData().m_128473_("FFRPG_ArcherOrbitUntil");
            target.m_21195_(ModEffects.ARCHER_ORBIT_MARK.get());
        }
    }

    private static void archerOrbitDetonation(ServerLevel level, ServerPlayer owner, LivingEntity center, int arrows, boolean lastSkill) {
        // With the last skill and 20 arrows, radius is min(6, 2.6 + 1.6) = 4.2.
        double radius = Math.min(lastSkill ? 6.0 : 4.5, (lastSkill ? 2.6 : 2.0) + arrows * 0.08);
        float damage = (lastSkill ? 6.0f : 3.5f) + arrows * (lastSkill ? 0.35f : 0.18f);
        indirectDamage = true;
        try {
            AABB box = center.m_20191_().m_82400_(radius);
            // The centre target is excluded because it has already taken the converge hit.
            for (LivingEntity e : level.m_6443_(LivingEntity.class, box, x -> x != owner && x != center && x.m_6084_())) {
                e.m_6469_(owner.m_269291_().m_269425_(), damage);
                e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, lastSkill ? 90 : 54, lastSkill ? 1 : 0, true, false, false));
                if (lastSkill) e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 80, 0, true, false, false));
            }
        } finally {
            indirectDamage = false;
        }
        // Effect strength grows 0.22 per arrow up to 14, and size grows 0.08 per arrow up to 6.
        RPGVfx.animeImpact(level, owner, center.m_20185_(), center.m_20186_(), center.m_20189_(), Math.min(14.0f, 4.0f + arrows * 0.22f), Math.min(6.0, 2.4 + arrows * 0.08), "archer");
    }

    private ServerEvents() {}


    private static int stackedSinnedHudCount(PlayerClassData data, long now) {
        if (isSinnedApexSurvivalTrial(data)) {
            return sinnedApexStackCount(data, now);
        }
        if (!sinnedSaintlessSalvation(data)) {
            return 0;
        }
        // Guilt is held within 0..1000. One slot is added per 150 guilt, with floors at 500→4,
        // 750→6 and 900→8. For example, 450 gives 3, 750 gives 6 rather than 5, and 1000 gives 8.
        // Eight is the cap, matching the eight slots that get cleared.
        int guilt = Mth.m_14045_(data.sinnedGuilt(), 0, 1000);
        int count = Math.max(0, guilt / 150);
        if (guilt >= 500) {
            count = Math.max(count, 4);
        }
        if (guilt >= 750) {
            count = Math.max(count, 6);
        }
        if (guilt >= 900) {
            count = Math.max(count, 8);
        }
        return Math.min(8, count);
    }

    private static String stackedSinnedHudOrdeal(int index) {
        // Even indices are remembrance and odd indices are litany.
        return index % 2 == 0 ? "remembrance" : "litany";
    }

    private static String stackedSinnedHudRaw(PlayerClassData data, int index) {
        String ordeal = stackedSinnedHudOrdeal(index);
        if (!"remembrance".equals(ordeal)) {
            return ordeal;
        }
        int remembranceIndex = index / 2;
        // Even slots alternate hands: index 0 is main, 2 offhand, 4 main, 6 offhand.
        String hand = remembranceIndex % 2 == 0 ? "main" : "offhand";
        // The target stays within 3..12 and shifts with every 100 guilt. For example, guilt 450 at
        // index 2 gives 3 + (2 + 4) % 10 = 9, so "remembrance_offhand_9". Crossing a hundred
        // changes raw, which resets the slot above.
        int target = 3 + Math.floorMod(index + data.sinnedGuilt() / 100, 10);
        return "remembrance_" + hand + "_" + target;
    }

    private static long stackedSinnedHudDuration(String raw, String ordeal) {
        return "remembrance".equals(ordeal) ? sinnedRemembranceDuration(raw) : LITANY_END_TICK;
    }

    private static long stackedSinnedHudElapsed(long now, int index, long duration) {
        // Each slot is offset by 29 ticks so stacked slots do not line up. For litany at now=200,
        // slot 1 gives (200 + 29) mod 182 = 47. The max(1, …) guards against a zero duration.
        return Math.floorMod(now + index * 29L, Math.max(1L, duration));
    }

    private static long stackedSinnedHudCycle(long now, int index, long duration) {
        return Math.floorDiv(now + index * 29L, Math.max(1L, duration));
    }

    private static String stackedSinnedHudKey(int index, String suffix) {
        return "FFRPG_SinnedStackedHud" + index + suffix;
    }

    /**
     * Runs up to eight overlapping ordeal slots, each keyed by index in persistent data. It
     * returns true when the rest of the battle tick must be skipped: during the fatal-ordeal grace
     * window, or right after a slot fails.
     */
    private static boolean tickSinnedStackedHudOrdeals(ServerPlayer player, PlayerClassData data, long now) {
        if (now < player.getPersistentData().m_128454_("FFRPG_SinnedFatalOrdealGraceUntil")) {
            return true;
        }
        int count = stackedSinnedHudCount(data, now);
        if (count <= 0) {
            clearSinnedStackedHudState(player);
            return false;
        }
        // Slots at or above the current count are wiped, so a drop in guilt leaves no stale state
        // behind.
        for (int index = count; index < 8; index++) {
            clearSinnedStackedHudSlot(player, index);
        }
        for (int index = 0; index < count; index++) {
            String ordeal = stackedSinnedHudOrdeal(index);
            String raw = stackedSinnedHudRaw(data, index);
            long duration = stackedSinnedHudDuration(raw, ordeal);
            long elapsed = stackedSinnedHudElapsed(now, index, duration);
            long cycle = stackedSinnedHudCycle(now, index, duration);
            String cycleKey = stackedSinnedHudKey(index, "Cycle");
            String cycleSeenKey = stackedSinnedHudKey(index, "CycleSeen");
            String armedKey = stackedSinnedHudKey(index, "Armed");
            String rawKey = stackedSinnedHudKey(index, "Raw");
            String checkedKey = stackedSinnedHudKey(index, "LitanyCheckedEye");
            boolean seen = player.getPersistentData().m_128471_(cycleSeenKey);
            boolean armed = player.getPersistentData().m_128471_(armedKey);
            long previousCycle = player.getPersistentData().m_128454_(cycleKey);
            boolean rawChanged = seen && !raw.equals(player.getPersistentData().m_128461_(rawKey));
            // On a slot's first sighting, or when its raw changes, state is reset to unarmed and
            // the partial cycle is skipped. A slot therefore only judges the player after its
            // first full cycle boundary.
            if (!seen || rawChanged) {
                player.getPersistentData().m_128379_(cycleSeenKey, true);
                player.getPersistentData().m_128379_(armedKey, false);
                player.getPersistentData().m_128359_(rawKey, raw);
                player.getPersistentData().m_128356_(cycleKey, cycle);
                player.getPersistentData().m_128405_(checkedKey, 0);
                continue;
            }
            // A cycle rollover finishes the previous pass. An armed litany that ended with fewer
            // than three eyes fails here, even if the per-tick checks below never ran on its last
            // ticks.
            if (previousCycle != cycle) {
                if (armed && "litany".equals(ordeal) && player.getPersistentData().m_128451_(checkedKey) < 3) {
                    sinnedOrdealFailed(player, data, ordeal);
                    return true;
                }
                armed = true;
                player.getPersistentData().m_128379_(armedKey, true);
                player.getPersistentData().m_128356_(cycleKey, cycle);
                player.getPersistentData().m_128405_(checkedKey, 0);
            }
            if (!armed) {
                continue;
            }
            if ("remembrance".equals(ordeal)) {
                if (elapsed >= sinnedRemembranceFaceStart(raw) && !remembranceRequirementSatisfied(player, raw)) {
                    sinnedOrdealFailed(player, data, ordeal);
                    return true;
                }
                continue;
            }
            int checked = player.getPersistentData().m_128451_(checkedKey);
            int eye = 0;
            if (elapsed >= LITANY_EYE_ONE_TICK && elapsed < LITANY_EYE_ONE_END_TICK) eye = 1;
            else if (elapsed >= LITANY_EYE_TWO_TICK && elapsed < LITANY_EYE_TWO_END_TICK) eye = 2;
            else if (elapsed >= LITANY_EYE_THREE_TICK && elapsed < LITANY_END_TICK) eye = 3;
            // The checked count only rises, and only to the eye of the current window. Crouching
            // outside every window does nothing.
            if (eye > 0 && player.m_6047_() && checked < eye) {
                checked = eye;
                player.getPersistentData().m_128405_(checkedKey, checked);
            }
            // Elapsed runs 0..181 for litany, because floorMod uses duration 182. The third eye
            // can be caught on ticks 180 or 181, and 181 is the last tick checked. Missing eye one
            // is judged from tick 75 and eye two from tick 133.
            if ((elapsed >= LITANY_EYE_ONE_END_TICK && checked < 1)
                    || (elapsed >= LITANY_EYE_TWO_END_TICK && checked < 2)
                    || (elapsed >= 181L && checked < 3)) {
                sinnedOrdealFailed(player, data, ordeal);
                return true;
            }
        }
        return false;
    }

    private static void clearSinnedStackedHudSlot(ServerPlayer player, int index) {
        player.getPersistentData().m_128473_(stackedSinnedHudKey(index, "Cycle"));
        player.getPersistentData().m_128473_(stackedSinnedHudKey(index, "CycleSeen"));
        player.getPersistentData().m_128473_(stackedSinnedHudKey(index, "Armed"));
        player.getPersistentData().m_128473_(stackedSinnedHudKey(index, "Raw"));
        player.getPersistentData().m_128473_(stackedSinnedHudKey(index, "LitanyCheckedEye"));
    }

    private static void clearSinnedStackedHudState(ServerPlayer player) {
        for (int index = 0; index < 8; index++) {
            clearSinnedStackedHudSlot(player, index);
        }
    }

    private static void sinnedBattleTick(ServerPlayer player, PlayerClassData data, long now) {
        boolean active = data.isUltimateActive(now);
        if (!active) {
            player.getPersistentData().m_128379_("FFRPG_SinnedSentenceReversedDone", false);
        }
        if (!active && data.sinnedGuilt() <= 0) player.getPersistentData().m_128379_("FFRPG_SinnedLearnedShameUsed", false);
        // This check comes before the stacked ordeals and guilt drift. A player who fails
        // sinnedCanRunOrdeal gains no guilt and loses none.
        if (!sinnedCanRunOrdeal(player)) return;
        if (tickSinnedStackedHudOrdeals(player, data, now)) return;
        if (tickSinnedCovetSwarm(player, data, now)) return;
        // Guilt changes only while above zero. During the ultimate it gains 2 every 20 ticks;
        // otherwise it loses 1 every 55 ticks.
        if (player.f_19797_ % (active ? 20 : 55) == 0 && data.sinnedGuilt() > 0) data.addSinnedGuilt(active ? 2 : -1);
        if (data.isSkillUnlocked("sinned", 4) && player.m_6047_() && player.m_21254_() && now >= player.getPersistentData().m_128454_("FFRPG_SinnedBloodOathReady")) {
            data.addSinnedGuilt(25);
            player.getPersistentData().m_128379_("FFRPG_SinnedBloodOath", true);
            // The blood oath adds 25 guilt and can fire again only after 360 ticks.
            player.getPersistentData().m_128356_("FFRPG_SinnedBloodOathReady", now + 360L);
            if (player.m_9236_() instanceof ServerLevel level) {
                RPGCinematicVfx.playAt(player, "sinned_blood_oath", "sinned", player.m_20185_(), player.m_20186_() + 0.7, player.m_20189_(), 40);
                level.m_5594_(null, player.m_20183_(), ModSounds.PASSIVE_SIGIL_TICK.get(), SoundSource.PLAYERS, 0.68F, 0.55F);
            }
        }
        String activeOrdeal = data.sinnedActiveOrdeal();
        if (activeOrdeal != null && !activeOrdeal.isBlank()) {
            // trackSinnedOrdeal may end the ordeal itself; that case only needs a resync. Fool has
            // no timed end here. Every other ordeal resolves once sinnedOrdealUntil is reached,
            // using the name captured before tracking.
            trackSinnedOrdeal(player, data, activeOrdeal, now);
            if (data.sinnedActiveOrdeal() == null || data.sinnedActiveOrdeal().isBlank()) {
                NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            } else if (!"fool".equals(baseSinnedOrdeal(data.sinnedActiveOrdeal())) && now >= data.sinnedOrdealUntil()) {
                resolveSinnedOrdeal(player, data, activeOrdeal);
            }
        } else if ((active || data.sinnedGuilt() >= 60) && now >= player.getPersistentData().m_128454_("FFRPG_SinnedNextOrdeal")) {
            String next = nextSinnedOrdeal(player, data, now, active);
            startSinnedOrdeal(player, data, next, now, active);
        } else if (data.sinnedGuilt() >= 60 && player.getPersistentData().m_128454_("FFRPG_SinnedNextOrdeal") <= 0L) {
            player.getPersistentData().m_128356_("FFRPG_SinnedNextOrdeal", now + sinnedNextDelay(player, data, active));
        }
        // Three stains impose a sentence, named after the current ordeal's base, or "sentence"
        // when none is active.
        if (data.sinnedStains() >= 3) sinnedSentence(player, data, data.sinnedActiveOrdeal().isBlank() ? "sentence" : baseSinnedOrdeal(data.sinnedActiveOrdeal()));
    }

    private static boolean sinnedSaintlessSalvation(PlayerClassData data) {
        return data.isSkillUnlocked("sinned", 11);
    }

    private static boolean sinnedCanRunOrdeal(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !player.m_5803_() && !player.m_213877_();
    }

    private static long sinnedNextDelay(ServerPlayer player, PlayerClassData data, boolean active) {
        if (sinnedSaintlessSalvation(data)) {
            int guilt = data.sinnedGuilt();
            // Under Saintless Salvation the delay is base 26/36/52/72 plus a random 0..21 ticks.
            // For example, guilt 700 gives 36..57 ticks.
            int base = guilt >= 850 ? 26 : (guilt >= 650 ? 36 : (guilt >= 400 ? 52 : 72));
            return Math.max(18L, base + player.m_217043_().m_188503_(22));
        }
        if (active) return 190L + player.m_217043_().m_188503_(90);
        int guilt = data.sinnedGuilt();
        // Skill 5 and the blood oath shorten the base. For example, guilt 95 with both gives 260 -
        // 55 - 90 = 115 plus 0..109, raised to at least 170.
        int base = guilt >= 90 ? 260 : (guilt >= 75 ? 360 : 480);
        if (data.isSkillUnlocked("sinned", 5)) base -= 55;
        if (player.getPersistentData().m_128471_("FFRPG_SinnedBloodOath")) base -= 90;
        return Math.max(170L, base + player.m_217043_().m_188503_(110));
    }

    private static String nextSinnedOrdeal(ServerPlayer player, PlayerClassData data, long now, boolean active) {
        if (sinnedSaintlessSalvation(data)) {
            String cravenThreat = data.sinnedGuilt() >= 450 ? "craven_with_fool" : "craven";
            String[] poolNoSorrow = {"remembrance", "litany", "dozer", cravenThreat, "fool", "covet", "covet", "remembrance", "litany", "dozer", "covet"};
            boolean sorrowReady = now >= player.getPersistentData().m_128454_("FFRPG_SinnedSorrowCooldown");
            String[] pool = sorrowReady
                    ? new String[]{"remembrance", "litany", "dozer", cravenThreat, "fool", "covet", "covet", "sorrow", "remembrance", "litany", "dozer", "covet"}
                    : poolNoSorrow;
            // The random term spans the whole pool, so every entry is equally likely whatever the
            // time and guilt terms add. Weight comes only from repeats: covet fills 3 of 11 slots,
            // or 3 of 12 when sorrow is ready.
            int index = Math.floorMod((int) (now / 29L) + data.sinnedGuilt() / 70 + player.m_217043_().m_188503_(pool.length), pool.length);
            return pool[index];
        }
        List<String> normal = new ArrayList<>();
        normal.add("remembrance"); normal.add("litany"); normal.add("dozer"); normal.add("sorrow");
        List<String> severe = new ArrayList<>(normal); severe.add("craven"); severe.add("fool"); severe.add("covet"); severe.add("covet");
        if (data.sinnedGuilt() >= 250) { severe.add("craven_with_fool"); severe.add("covet"); }
        List<String> gate = new ArrayList<>(severe);
        if (active || data.sinnedGuilt() >= 90 || data.isSkillUnlocked("sinned", 8)) gate.add("witness");
        // The gate pool, which adds witness, applies during the ultimate, at 90+ guilt or with
        // skill 8. Otherwise severe applies at 75+ guilt or with skill 5, and normal applies to
        // the rest.
        List<String> pool = (!active && data.sinnedGuilt() < 90 && !data.isSkillUnlocked("sinned", 8)) ? (data.sinnedGuilt() >= 75 || data.isSkillUnlocked("sinned", 5) ? severe : normal) : gate;
        int index = Math.floorMod((int) (now / 37L) + data.sinnedStains() * 2 + data.sinnedGuilt() / 18 + player.m_217043_().m_188503_(pool.size()), pool.size());
        return pool.get(index);
    }

    private static int sinnedRemembranceTarget(String raw) {
        // The target is the number after the last underscore, held to 3..12. It falls back to 8
        // for null, a missing or trailing underscore, or a non-numeric suffix.
        if (raw != null) {
            int idx = raw.lastIndexOf('_');
            if (idx >= 0 && idx + 1 < raw.length()) {
                try { return Mth.m_14045_(Integer.parseInt(raw.substring(idx + 1)), 3, 12); } catch (Exception ignored) {}
            }
        }
        return 8;
    }

    private static final float[] SINNED_REMEMBRANCE_CLICK_TICKS = {3.0F,22.0F,40.0F,45.2F,63.4F,82.8F,101.2F,120.6F,125.6F,144.0F,162.4F,182.2F,201.4F};
    private static final long SINNED_REMEMBRANCE_FACE_HOLD_TICKS = 20L;
    private static final long LITANY_EYE_ONE_TICK = 65L;
    private static final long LITANY_EYE_TWO_TICK = 123L;
    private static final long LITANY_EYE_THREE_TICK = 180L;
    private static final long LITANY_EYE_ONE_END_TICK = 75L;
    private static final long LITANY_EYE_TWO_END_TICK = 133L;
    private static final long LITANY_END_TICK = 182L;
    private static final long CRAVEN_MADNESS_TICKS = 330L;
    private static final long CRAVEN_SNAP_TICKS = 42L;
    private static final long CRAVEN_FREE_TICKS = 120L;
    private static final long CRAVEN_FLASH_JUMP_TICKS = 28L;
    private static final int CRAVEN_FLASHES_TO_SAVE = 10;
    private static final double COVET_LINE_DISTANCE = 50.0D;
    private static final double COVET_LINE_OVERSHOOT = 20.0D;
    private static double covetDashDistance(Vec3 toPlayer) {
        // The dash covers at least 50 blocks and always overshoots the player by 20. For example,
        // a player 45 blocks away gives 65.
        return Math.max(COVET_LINE_DISTANCE, toPlayer.m_82553_() + COVET_LINE_OVERSHOOT);
    }
    private static final int COVET_SWARM_MAX = 10;

    private static long sinnedRemembranceDuration(String raw) {
        return sinnedRemembranceFaceStart(raw) + SINNED_REMEMBRANCE_FACE_HOLD_TICKS;
    }

    /**
     * Clicks run up to the one after the target, with that index capped at 12. Target 3 uses click
     * 4: ceil(54 + 63.4) = 118, so the duration is 138. Targets 11 and 12 both use click 12:
     * ceil(255.4) = 256.
     */
    private static long sinnedRemembranceFaceStart(String raw) {
        int target = sinnedRemembranceTarget(raw);
        int finalClick = Mth.m_14045_(target + 1, 0, SINNED_REMEMBRANCE_CLICK_TICKS.length - 1);
        return (long) Math.ceil(54.0F + SINNED_REMEMBRANCE_CLICK_TICKS[finalClick]);
    } 

    private static void startSinnedOrdeal(ServerPlayer player, PlayerClassData data, String ordeal, long now, boolean active) {
        String raw = ordeal;
        if ("sorrow".equals(ordeal)) player.getPersistentData().m_128356_("FFRPG_SinnedSorrowCooldown", now + (sinnedSaintlessSalvation(data) ? 520L : 360L));
        if ("covet".equals(ordeal)) initCovetState(player, now);
        if ("remembrance".equals(ordeal)) {
            // An offhand target is possible only during the ultimate or at 90+ guilt, and then on
            // a coin flip.
            boolean offhand = (active || data.sinnedGuilt() >= 90) && player.m_217043_().m_188499_();
            int target = 3 + player.m_217043_().m_188503_(10);
            raw = "remembrance_" + (offhand ? "offhand" : "main") + "_" + target;
        } else if ("witness".equals(ordeal)) {
            char[] inputs = {'w','j','s'};
            // Three independent picks from w, j and s, for example "witness_wjs".
            raw = "witness_" + inputs[player.m_217043_().m_188503_(inputs.length)] + inputs[player.m_217043_().m_188503_(inputs.length)] + inputs[player.m_217043_().m_188503_(inputs.length)];
        }
        long duration = sinnedOrdealDuration(baseSinnedOrdeal(raw), active, data);
        // Remembrance replaces the generic duration with one derived from its target, so the HUD
        // and the timeout agree.
        if ("remembrance".equals(baseSinnedOrdeal(raw))) duration = sinnedRemembranceDuration(raw);
        data.setSinnedActiveOrdeal(raw);
        data.setSinnedOrdealUntil(now + duration);
        // Every per-ordeal field is reset here, so fool, craven, litany or witness progress never
        // carries over from an earlier ordeal.
        player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
        player.getPersistentData().m_128356_("FFRPG_SinnedFlashCooldown", 0L);
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolAttacked", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolGlanced", false);
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolYaw", player.m_146908_());
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolSnap", 0);
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolFlashCount", 0);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashWindowStart", 0L);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashImmuneUntil", 0L);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", 0L);
        // Start opposite the direction the player is looking.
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
        player.getPersistentData().m_128405_("FFRPG_SinnedLitanyCheckedEye", 0);
        player.getPersistentData().m_128405_("FFRPG_SinnedWitnessStep", 0);
        player.getPersistentData().m_128379_("FFRPG_SinnedDozerReady", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedWasCrouching", player.m_6047_());
        clearSinnedTarget(player);
        if (player.m_9236_() instanceof ServerLevel level) {
            String base = baseSinnedOrdeal(raw);
            // The effect is capped at 110 ticks. Fool and craven get no effect here; they receive
            // their own state packet after the sync below.
            if (!"fool".equals(base) && !"craven".equals(base)) RPGCinematicVfx.playAt(player, "sinned_ordeal_" + base, "sinned", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), (int)Math.min(110L, duration));
        }
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        if ("fool".equals(baseSinnedOrdeal(raw)) || "craven".equals(baseSinnedOrdeal(raw))) sendFoolState(player, false);
    }

    private static long sinnedOrdealDuration(String ordeal, boolean active, PlayerClassData data) {
        long base = switch (ordeal) {
            case "litany" -> LITANY_END_TICK;
            case "sorrow" -> 170L;
            case "dozer" -> 90L;
            case "craven" -> CRAVEN_MADNESS_TICKS;
            case "witness" -> 90L;
            // That is 2,400,000 ticks, so the timer effectively never ends fool. The battle tick
            // also skips the timed resolve for fool.
            case "fool" -> 40L * 60L * 1000L;
            case "covet" -> 620L;

            default -> 160L;
        };
        // No ordeal lasts less than 60 ticks.
        return Math.max(60L, base);
    }


    private static final double COVET_DASH_MIN_DISTANCE = 50.0D;
    private static final double COVET_DASH_MAX_DISTANCE = 180.0D;
    private static final int MAX_SINNED_COVETS = 10;

    private static RegistryObjectSound sinnedOrdealSound(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> new RegistryObjectSound(ModSounds.SINNED_KOOKOO_STARTUP);
            case "dozer" -> new RegistryObjectSound(ModSounds.SINNED_DOZER_TICK);
            case "litany" -> new RegistryObjectSound(ModSounds.SINNED_LITANY_SOUND);
            case "sorrow" -> new RegistryObjectSound(ModSounds.SINNED_SORROW_RAIN);
            case "craven" -> new RegistryObjectSound(ModSounds.SINNED_CRAVEN_TICKING);
            case "fool" -> new RegistryObjectSound(ModSounds.SINNED_FOOL_TIMER);
            case "witness" -> new RegistryObjectSound(ModSounds.SINNED_LITANY_SOUND);
            // An unknown sin plays the deny sound instead of failing.
            default -> new RegistryObjectSound(ModSounds.UI_DENY);
        };
    }

    /**
     * The registry entry is held unresolved until get() is called, so choosing a sound does not
     * look it up.
     */
    private record RegistryObjectSound(RegistryObject<SoundEvent> sound) {
        SoundEvent get() { return sound.get(); }
    }

    private static float sinnedOrdealPitch(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> 0.68F;
            case "dozer" -> 0.74F;
            case "sorrow" -> 0.42F;
            case "craven" -> 0.76F;
            case "fool" -> 0.78F;
            default -> 0.58F;
        };
    }


    private static SoundEvent sinnedPassSound(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> ModSounds.SINNED_KOOKOO_SURVIVED.get();
            case "sorrow" -> ModSounds.SINNED_SORROW_GONE.get();
            case "dozer" -> ModSounds.SINNED_DOZER_JUMP_TEXT.get();
            case "litany" -> ModSounds.UI_PERFECT_CONFIRM.get();
            case "craven" -> ModSounds.SINNED_FOOL_FREE.get();
            case "fool" -> ModSounds.SINNED_FOOL_FREE.get();
            default -> ModSounds.UI_PERFECT_CONFIRM.get();
        };
    }

    private static float sinnedPassVolume(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance", "fool" -> 0.82F;
            case "craven" -> 0.82F;
            default -> 0.76F;
        };
    }

    private static float sinnedPassPitch(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> 1.0F;
            case "craven" -> 0.86F;
            case "fool" -> 0.86F;
            default -> 0.74F;
        };
    }

    private static SoundEvent sinnedFailSound(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> ModSounds.SINNED_KOOKOO_DIED.get();
            case "litany" -> ModSounds.SINNED_LITANY_DEATH.get();
            case "dozer" -> ModSounds.SINNED_DOZER_DEATH.get();
            case "sorrow" -> ModSounds.SINNED_SORROW_DEATH.get();
            case "craven" -> ModSounds.SINNED_CRAVEN_DEATH.get();
            case "fool" -> ModSounds.SINNED_FOOL_SCREAM.get();
            case "covet" -> ModSounds.SINNED_COVET_JUMPSCARE.get();
            default -> ModSounds.SINNED_EXECUTION_LIMB_RIP.get();
        };
    }

    private static float sinnedFailVolume(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> 0.42F;
            case "craven", "fool", "covet" -> 1.0F;
            default -> 0.92F;
        };
    }

    private static float sinnedFailPitch(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> 1.0F;
            case "craven" -> 1.0F;
            case "fool" -> 0.82F;
            case "covet" -> 0.95F;
            default -> 0.38F;
        };
    }

    private static SoundEvent sinnedSentenceSound(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> ModSounds.SINNED_KOOKOO_DIED.get();
            case "litany" -> ModSounds.SINNED_LITANY_DEATH.get();
            case "dozer" -> ModSounds.SINNED_DOZER_DEATH.get();
            case "sorrow" -> ModSounds.SINNED_SORROW_DEATH.get();
            case "craven" -> ModSounds.SINNED_CRAVEN_DEATH.get();
            case "fool" -> ModSounds.SINNED_FOOL_SCREAM.get();
            case "covet" -> ModSounds.SINNED_COVET_JUMPSCARE.get();
            default -> ModSounds.SINNED_EXECUTION_LIMB_RIP.get();
        };
    }

    private static float sinnedSentenceVolume(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> 0.50F;
            case "craven", "fool", "covet" -> 1.16F;
            // Sentence volumes above 1.0 make the sound carry farther than the fail sound.
            default -> 1.25F;
        };
    }

    private static float sinnedSentencePitch(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> 0.92F;
            case "craven" -> 0.70F;
            case "fool" -> 0.76F;
            case "covet" -> 0.90F;
            default -> 0.28F;
        };
    }

    /**
     * Shorthand for the ordeal's own covet in slot 0.
     */
    static void initCovetState(ServerPlayer player, long now) { initCovetState(player, now, 0); }

    // Slot 0 uses the unnumbered keys; other slots put their number after the prefix.
    private static String covetKey(int slot, String field) {
        return slot <= 0 ? "FFRPG_Covet" + field : "FFRPG_Covet" + slot + field;
    }

    private static boolean covetSlotActive(ServerPlayer player, int slot) {
        return player.getPersistentData().m_128471_(covetKey(slot, "Active"));
    }

    private static boolean hasAnyCovetSlot(ServerPlayer player) {
        for (int i = 0; i < MAX_SINNED_COVETS; i++) if (covetSlotActive(player, i)) return true;
        return false;
    }

    private static int desiredCovetSlots(PlayerClassData data, long now) {
        // The apex survival trial is capped at six covets whatever its own count says.
        if (isSinnedApexSurvivalTrial(data)) return Math.min(6, sinnedApexCovetSlots(data, now));
        if (!sinnedSaintlessSalvation(data)) return 0;
        // One slot per full 100 guilt, clamped to 0..MAX_SINNED_COVETS. Guilt 350 gives 3 slots,
        // negative guilt gives 0, and 1200 is capped at 10.
        return Mth.m_14045_(Math.max(0, data.sinnedGuilt()) / 100, 0, MAX_SINNED_COVETS);
    }

    private static boolean tickSinnedCovetSwarm(ServerPlayer player, PlayerClassData data, long now) {
        String activeOrdeal = baseSinnedOrdeal(data.sinnedActiveOrdeal());
        boolean ordealActive = "covet".equals(activeOrdeal);
        boolean apexSurvivalTrial = isSinnedApexSurvivalTrial(data);
        if (!sinnedSaintlessSalvation(data) && !apexSurvivalTrial) {
            // Slots are left alone while a covet ordeal runs, because slot 0 is still in use by
            // it.
            if (!ordealActive && hasAnyCovetSlot(player)) clearAllCovetSlots(player);
            return false;
        }

        int desired = desiredCovetSlots(data, now);
        int start = ordealActive ? 1 : 0;
        for (int i = 0; i < MAX_SINNED_COVETS; i++) {
            // Slot 0 belongs to the running covet ordeal and is tracked separately.
            if (ordealActive && i == 0) continue;
            // Slot i runs only when i < desired, so desired counts slot 0 even while the ordeal
            // owns it. With an ordeal and desired 3, only slots 1 and 2 belong to the swarm here.
            boolean shouldRun = desired > 0 && i >= start && i < desired;
            if (shouldRun) {
                // Each new slot's timers are offset by 5 ticks per slot, so a fresh swarm does not
                // dash in unison.
                if (!covetSlotActive(player, i)) initCovetState(player, now + i * 5L, i);
                else if (trackCovetSlot(player, data, now, i, false)) return true;
            } else if (covetSlotActive(player, i)) clearCovetSlot(player, i);
        }
        return false;
    }

    private static void initCovetState(ServerPlayer player, long now, int slot) {
        // The random angle is shifted 0.63 rad per slot. The radius for slot 3 falls between 10.30
        // and 12.05 blocks.
        double angle = player.m_217043_().m_188500_() * Math.PI * 2.0D + slot * 0.63D;
        double radius = 7.75D + (slot % 4) * 0.85D + player.m_217043_().m_188500_() * 1.75D;
        double x = player.m_20185_() + Math.cos(angle) * radius;
        double z = player.m_20189_() + Math.sin(angle) * radius;
        // The height is nudged per slot so overlapping covets do not sit at exactly the same
        // height.
        double y = player.m_20186_() + 0.20D + (slot % 3) * 0.03D;
        player.getPersistentData().m_128379_(covetKey(slot, "Active"), true);
        player.getPersistentData().m_128347_(covetKey(slot, "X"), x);
        player.getPersistentData().m_128347_(covetKey(slot, "Y"), y);
        player.getPersistentData().m_128347_(covetKey(slot, "Z"), z);
        player.getPersistentData().m_128347_(covetKey(slot, "Dx"), 0.0D);
        player.getPersistentData().m_128347_(covetKey(slot, "Dy"), 0.0D);
        // The start direction is the unit +Z vector, so the stored direction is never zero before
        // the first aim.
        player.getPersistentData().m_128347_(covetKey(slot, "Dz"), 1.0D);
        player.getPersistentData().m_128405_(covetKey(slot, "Phase"), 0);
        player.getPersistentData().m_128405_(covetKey(slot, "DashCount"), 0);
        player.getPersistentData().m_128356_(covetKey(slot, "NextDash"), now + 20L + slot * 3L + player.m_217043_().m_188503_(12));
        player.getPersistentData().m_128356_(covetKey(slot, "DashStart"), now);
        player.getPersistentData().m_128347_(covetKey(slot, "StartX"), x);
        player.getPersistentData().m_128347_(covetKey(slot, "StartY"), y);
        player.getPersistentData().m_128347_(covetKey(slot, "StartZ"), z);
        player.getPersistentData().m_128347_(covetKey(slot, "DashDistance"), COVET_DASH_MIN_DISTANCE);
        sendCovetState(player, slot);
    }

    private static void trackCovetOrdeal(ServerPlayer player, PlayerClassData data, long now) {
        if (!covetSlotActive(player, 0)) initCovetState(player, now, 0);
        // The hit result is not needed here, since a hit has already failed the ordeal inside
        // trackCovetSlot.
        trackCovetSlot(player, data, now, 0, true);
    }

    private static boolean trackCovetSlot(ServerPlayer player, PlayerClassData data, long now, int slot, boolean ordealCoreTarget) {
        double x = player.getPersistentData().m_128459_(covetKey(slot, "X"));
        double y = player.getPersistentData().m_128459_(covetKey(slot, "Y"));
        double z = player.getPersistentData().m_128459_(covetKey(slot, "Z"));
        double dx = player.getPersistentData().m_128459_(covetKey(slot, "Dx"));
        double dy = player.getPersistentData().m_128459_(covetKey(slot, "Dy"));
        double dz = player.getPersistentData().m_128459_(covetKey(slot, "Dz"));
        int phase = player.getPersistentData().m_128451_(covetKey(slot, "Phase"));
        int dashCount = player.getPersistentData().m_128451_(covetKey(slot, "DashCount"));
        long remaining = data.sinnedOrdealUntil() - now;

        // Only the ordeal's own covet ends the ordeal when its timer runs out. Swarm covets have
        // no timer.
        if (ordealCoreTarget && remaining <= 0L) {
            sinnedOrdealPassed(player, data, "covet");
            clearCovetSlot(player, slot);
            clearSinnedOrdeal(player, data);
            return false;
        }

        // Phase 0: idle until the next dash, 1: winding up, 2: dashing.
        if (phase == 0) {
            if (now >= player.getPersistentData().m_128454_(covetKey(slot, "NextDash"))) {
                // With 45 ticks or less left, no new dash starts and the ordeal passes early. A
                // 20-tick windup plus the dash would outlast the timer.
                if (ordealCoreTarget && remaining <= 45L) {
                    sinnedOrdealPassed(player, data, "covet");
                    clearCovetSlot(player, slot);
                    clearSinnedOrdeal(player, data);
                    return false;
                }
                Vec3 covetPos = new Vec3(x, y + 1.0D, z);
                Vec3 playerPos = new Vec3(player.m_20185_(), player.m_20186_() + 0.80D, player.m_20189_());
                Vec3 toPlayer = playerPos.m_82546_(covetPos);
                // If the player and covet coincide, this falls back to +Z instead of normalizing a
                // zero vector.
                Vec3 dir = toPlayer.m_82556_() > 0.0001D ? toPlayer.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
                double dashDistance = covetDashDistance(toPlayer);
                dx = dir.f_82479_; dy = dir.f_82480_; dz = dir.f_82481_;
                phase = 1;
                player.getPersistentData().m_128405_(covetKey(slot, "Phase"), phase);
                // NextDash is reused as the end of the 20-tick windup.
                player.getPersistentData().m_128356_(covetKey(slot, "NextDash"), now + 20L);
                player.getPersistentData().m_128347_(covetKey(slot, "Dx"), dx);
                player.getPersistentData().m_128347_(covetKey(slot, "Dy"), dy);
                player.getPersistentData().m_128347_(covetKey(slot, "Dz"), dz);
                player.getPersistentData().m_128347_(covetKey(slot, "DashDistance"), dashDistance);
                if (player.m_9236_() instanceof ServerLevel sl) {
                    // Precharge pitch rises 0.018 per slot, so slot 5 plays at 1.03.
                    sl.m_5594_(null, player.m_20183_(), ModSounds.SINNED_COVET_PRECHARGE.get(), SoundSource.PLAYERS, ordealCoreTarget ? 0.95F : 0.72F, 0.94F + slot * 0.018F);
                }
                sendCovetState(player, slot);
            } else if (now % 8L == slot % 8L) {
                sendCovetState(player, slot);
            }
            return false;
        }

        if (phase == 1) {
            if (now >= player.getPersistentData().m_128454_(covetKey(slot, "NextDash"))) {
                phase = 2; dashCount++;
                player.getPersistentData().m_128405_(covetKey(slot, "Phase"), phase);
                player.getPersistentData().m_128405_(covetKey(slot, "DashCount"), dashCount);
                player.getPersistentData().m_128356_(covetKey(slot, "DashStart"), now);
                player.getPersistentData().m_128347_(covetKey(slot, "StartX"), x);
                player.getPersistentData().m_128347_(covetKey(slot, "StartY"), y);
                player.getPersistentData().m_128347_(covetKey(slot, "StartZ"), z);
                if (player.m_9236_() instanceof ServerLevel sl) {
                    sl.m_5594_(null, player.m_20183_(), ModSounds.SINNED_COVET_CHARGE.get(), SoundSource.PLAYERS, ordealCoreTarget ? 1.0F : 0.80F, 0.88F + dashCount * 0.035F + slot * 0.012F);
                }
                sendCovetState(player, slot);
            } else if (now % 4L == slot % 4L) {
                sendCovetState(player, slot);
            }
            return false;
        }

        if (phase == 2) {
            Vec3 dashDir = new Vec3(dx, dy, dz);
            // The stored direction is normalized again before use, so speed is in blocks per tick
            // whatever was saved.
            if (dashDir.m_82556_() < 0.0001D) dashDir = new Vec3(0.0D, 0.0D, 1.0D);
            dashDir = dashDir.m_82541_();
            dx = dashDir.f_82479_; dy = dashDir.f_82480_; dz = dashDir.f_82481_;
            // Speed grows 0.06 per dash, capped at +0.58, plus 0.012 per slot for swarm covets
            // only. The first dash of slot 0 moves 1.00 per tick. Slot 9 on its tenth dash moves
            // 0.94 + 0.58 + 0.108 = 1.628.
            double speed = 0.94D + Math.min(0.58D, dashCount * 0.06D) + (ordealCoreTarget ? 0.0D : slot * 0.012D);
            x += dx * speed; y += dy * speed; z += dz * speed;
            player.getPersistentData().m_128347_(covetKey(slot, "X"), x);
            player.getPersistentData().m_128347_(covetKey(slot, "Y"), y);
            player.getPersistentData().m_128347_(covetKey(slot, "Z"), z);

            Vec3 covetPos = new Vec3(x, y + 1.0D, z);
            Vec3 playerPos = new Vec3(player.m_20185_(), player.m_20186_() + 0.80D, player.m_20189_());
            double distToPlayer = playerPos.m_82554_(covetPos);
            // A hit is either within 1.35 of the player's chest point or inside the player's box
            // grown by 0.45 on every side.
            boolean hitPlayer = distToPlayer <= 1.35D || player.m_20191_().m_82400_(0.45D).m_82390_(covetPos);
            if (hitPlayer) {
                // Every slot is wiped before the fail is reported, so no other covet can hit or
                // resync on the same tick.
                clearAllCovetSlots(player);
                sinnedOrdealFailed(player, data, "covet");
                // The execution starts only outside saintless salvation and only if none is
                // already pending, so one hit cannot queue a second execution.
                if (!sinnedSaintlessSalvation(data) && !sinnedExecutionPending(player, now)) {
                    clearSinnedOrdeal(player, data);
                    beginSinnedExecutionAnimation(player, data, "covet", now);
                }
                return true;
            }

            double sx = player.getPersistentData().m_128459_(covetKey(slot, "StartX"));
            double sy = player.getPersistentData().m_128459_(covetKey(slot, "StartY"));
            double sz = player.getPersistentData().m_128459_(covetKey(slot, "StartZ"));
            double travelled = new Vec3(x - sx, y - sy, z - sz).m_82553_();
            double dashDistance = player.getPersistentData().m_128459_(covetKey(slot, "DashDistance"));
            // A stored distance of 1 or less, including zero, falls back to the minimum. Without
            // it, a dash would end on its first tick.
            if (dashDistance <= 1.0D) dashDistance = COVET_DASH_MIN_DISTANCE;
            boolean reachedLineEnd = travelled >= dashDistance;
            // This cap ends runaway dashes: at 180 blocks travelled or 220 ticks after the dash
            // began, whichever comes first.
            boolean failsafeLongDash = travelled >= COVET_DASH_MAX_DISTANCE || now - player.getPersistentData().m_128454_(covetKey(slot, "DashStart")) >= 220L;
            if (reachedLineEnd || failsafeLongDash) {
                player.getPersistentData().m_128405_(covetKey(slot, "Phase"), 0);
                // Cooldown before the next aim is 20 ticks plus slot % 5, so slot 7 waits 22
                // ticks.
                player.getPersistentData().m_128356_(covetKey(slot, "NextDash"), now + 20L + (slot % 5));
                sendCovetState(player, slot);
                return false;
            }
            sendCovetState(player, slot);
            return false;
        }

        // Any unknown phase value is reset to idle with the normal cooldown.
        player.getPersistentData().m_128405_(covetKey(slot, "Phase"), 0);
        player.getPersistentData().m_128356_(covetKey(slot, "NextDash"), now + 20L + (slot % 5));
        sendCovetState(player, slot);
        return false;
    }

    private static void clearAllCovetSlots(ServerPlayer player) { for (int i = 0; i < MAX_SINNED_COVETS; i++) clearCovetSlot(player, i); }

    private static void clearCovetSlot(ServerPlayer player, int slot) {
        boolean wasActive = covetSlotActive(player, slot);
        // This list must name every key initCovetState writes, or stale values outlive the slot.
        for (String field : new String[] { "Active", "X", "Y", "Z", "Dx", "Dy", "Dz", "Phase", "DashCount", "NextDash", "DashStart", "StartX", "StartY", "StartZ", "DashDistance" }) {
            player.getPersistentData().m_128473_(covetKey(slot, field));
        }
        // The clear packet goes out only for a slot that was active, so clearing an idle slot
        // sends nothing.
        if (wasActive) sendCovetClear(player, slot);
    }

    private static void sendCovetState(ServerPlayer player, int slot) {
        NetworkHandler.sendToPlayer(player, new S2CSinnedCovetStatePacket(
                slot,
                player.getPersistentData().m_128459_(covetKey(slot, "X")),
                player.getPersistentData().m_128459_(covetKey(slot, "Y")),
                player.getPersistentData().m_128459_(covetKey(slot, "Z")),
                player.getPersistentData().m_128459_(covetKey(slot, "Dx")),
                player.getPersistentData().m_128459_(covetKey(slot, "Dy")),
                player.getPersistentData().m_128459_(covetKey(slot, "Dz")),
                player.getPersistentData().m_128451_(covetKey(slot, "Phase")),
                player.getPersistentData().m_128451_(covetKey(slot, "DashCount")),
                player.m_9236_().m_46467_()
        ));
    }

    // Phase -1 tells the client to drop this slot.
    private static void sendCovetClear(ServerPlayer player, int slot) {
        NetworkHandler.sendToPlayer(player, new S2CSinnedCovetStatePacket(slot, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, -1, 0, player.m_9236_().m_46467_()));
    }



    private static void trackSinnedOrdeal(ServerPlayer player, PlayerClassData data, String raw, long now) {
        String ordeal = baseSinnedOrdeal(raw);
        if ("covet".equals(ordeal)) {
            trackCovetOrdeal(player, data, now);
            return;
        }
        if ("remembrance".equals(ordeal)) {
            // Age is clamped to zero, so a start tick later than now counts as a fresh start.
            long age = Math.max(0L, now - player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart"));
            if (age >= sinnedRemembranceFaceStart(raw) && !remembranceRequirementSatisfied(player, raw)) {
                playSinnedRemembranceDeathSound(player);
                sinnedOrdealFailed(player, data, ordeal);
                // While an execution is pending, the ordeal stays active and no sync is sent. It
                // is only cleared and synced once nothing is pending.
                if (!sinnedExecutionPending(player, now)) {
                    clearSinnedOrdeal(player, data);
                    NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                }
                return;
            }
            if (age >= sinnedRemembranceDuration(raw)) {
                sinnedOrdealPassed(player, data, ordeal);
                clearSinnedOrdeal(player, data);
                return;
            }
        }
        if ("litany".equals(ordeal)) {
            long age = now - player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
            int checked = player.getPersistentData().m_128451_("FFRPG_SinnedLitanyCheckedEye");
            int eye = 0;
            // The eye windows cover ticks 65–74, 123–132 and 180–181 after the ordeal start.
            if (age >= 65L && age < 75L) {
                eye = 1;
            } else if (age >= 123L && age < 133L) {
                eye = 2;
            } else if (age >= 180L && age < 182L) {
                eye = 3;
            }
            // The stored checked count makes each eye confirm only once, even though its window
            // spans several ticks.
            if (eye > 0 && player.m_6047_() && checked < eye) {
                player.getPersistentData().m_128405_("FFRPG_SinnedLitanyCheckedEye", eye);
                if (player.m_9236_() instanceof ServerLevel level) {
                    level.m_5594_(null, player.m_20183_(), ModSounds.UI_PERFECT_CONFIRM.get(),
                            SoundSource.PLAYERS, 0.28F, 1.25F + eye * 0.08F);
                }
            }
            // && binds tighter than ||, so these are three separate deadlines. Each eye fails on
            // the first tick after its window closes if it was not confirmed.
            if (age >= 75L && checked < 1 || age >= 133L && checked < 2 || age >= 182L && checked < 3) {
                sinnedOrdealFailed(player, data, ordeal);
                if (!sinnedExecutionPending(player, now)) {
                    clearSinnedOrdeal(player, data);
                }
                return;
            }
            // The tag is read again here so that a confirmation written earlier on this tick is
            // counted.
            if (age >= 182L && player.getPersistentData().m_128451_("FFRPG_SinnedLitanyCheckedEye") >= 3) {
                sinnedOrdealPassed(player, data, ordeal);
                clearSinnedOrdeal(player, data);
                return;
            }
        }
        if ("dozer".equals(ordeal)) {
            long age = now - player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
            boolean still = player.m_20184_().m_165925_() < 0.01;
            // From tick 60 to 89 the condition must hold on every tick, and one miss fails at
            // once. The ready flag records that this window was reached.
            if (age >= 60L && age < 90L) {
                if (!player.m_6047_() || !still) {
                    sinnedOrdealFailed(player, data, ordeal);
                    clearSinnedOrdeal(player, data);
                    return;
                }
                player.getPersistentData().m_128379_("FFRPG_SinnedDozerReady", true);
            }
            if (age >= 90L) {
                // The ready flag makes sure the player was checked during the window, not only at
                // tick 90.
                if (player.getPersistentData().m_128471_("FFRPG_SinnedDozerReady") && player.m_6047_() && still) {
                    sinnedOrdealPassed(player, data, ordeal);
                } else {
                    sinnedOrdealFailed(player, data, ordeal);
                }
                clearSinnedOrdeal(player, data);
                return;
            }
        }
        if ("sorrow".equals(ordeal)) {
            long age = now - player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
            boolean heavy = raw.contains("_safe") || raw.contains("_kill");
            // This uses the player's own tick count, so rain particles appear once a second.
            if (player.f_19797_ % 20 == 0) {
                spawnSorrowRainParticles(player, heavy);
            }
            // A raw id with no _safe or _kill suffix is the first sheltering phase. The suffixed
            // ids are the follow-up phases.
            if (!heavy) {
                // Cover counts from age 1 and penance from age 20. This gives a short grace period
                // at the start of the rain phase.
                boolean shelterByCover = age >= 1L && hasSinnedCover(player);
                boolean shelterByPenance = age >= 20L && data.isSkillUnlocked("sinned", 3)
                        && data.sinnedAbsolution() > 0 && player.m_21254_();
                if (shelterByCover || shelterByPenance) {
                    // Penance costs one absolution only when cover is not already giving shelter.
                    if (shelterByPenance && !shelterByCover) {
                        data.addSinnedAbsolution(-1);
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 70, 1, true, false, false));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 90, 0, true, false, false));
                        if (player.m_9236_() instanceof ServerLevel level) {
                            RPGCinematicVfx.playAt(player, "sinned_penance_ward", "sinned", player.m_20185_(),
                                    player.m_20186_() + 0.7, player.m_20189_(), 42);
                            level.m_5594_(null, player.m_20183_(), ModSounds.DOMAIN_INVOCATION_WALL.get(),
                                    SoundSource.PLAYERS, 0.52F, 0.62F);
                        }
                    }
                    // The safe phase runs until now + 58 but passes at age 56, two ticks before it
                    // expires. Resetting the start tick makes age count from this phase.
                    data.setSinnedActiveOrdeal("sorrow_safe");
                    data.setSinnedOrdealUntil(now + 58L);
                    player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                    NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                    return;
                }
                if (age >= 120L) {
                    data.setSinnedActiveOrdeal("sorrow_kill");
                    // The kill phase likewise fails at age 12, before its 14-tick limit.
                    data.setSinnedOrdealUntil(now + 14L);
                    player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                    NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                    return;
                }
            } else {
                if (raw.contains("_safe") && age >= 56L) {
                    sinnedOrdealPassed(player, data, ordeal);
                    clearSinnedOrdeal(player, data);
                    return;
                }
                if (raw.contains("_kill") && age >= 12L) {
                    sinnedOrdealFailed(player, data, ordeal);
                    clearSinnedOrdeal(player, data);
                    return;
                }
            }
        }
        if ("witness".equals(ordeal)) {
            long age = now - player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
            // The ordeal has three 30-tick windows, numbered 0 to 2. Age 65 gives window 2, and
            // every age of 60 or more stays at 2.
            int current = Math.min(2, (int) (age / 30L));
            int done = player.getPersistentData().m_128451_("FFRPG_SinnedWitnessStep");
            if (done <= current && witnessInputSatisfied(player, raw, current)) {
                player.getPersistentData().m_128405_("FFRPG_SinnedWitnessStep", current + 1);
                if (player.m_9236_() instanceof ServerLevel level) {
                    level.m_5594_(null, player.m_20183_(), ModSounds.UI_PERFECT_CONFIRM.get(),
                            SoundSource.PLAYERS, 0.24F, 1.2F + current * 0.1F);
                }
            } else if (age >= (current + 1L) * 30L && done <= current) {
                sinnedOrdealFailed(player, data, ordeal);
                clearSinnedOrdeal(player, data);
                return;
            }
            if (player.getPersistentData().m_128451_("FFRPG_SinnedWitnessStep") >= 3) {
                sinnedOrdealPassed(player, data, ordeal);
                clearSinnedOrdeal(player, data);
                return;
            }
        }
        if ("craven".equals(ordeal)) {
            updateCravenState(player, data, raw, now);
            return;
        }
        if ("fool".equals(ordeal)) {
            updateFoolState(player, data, raw, now);
            return;
        }
    }
    private static void updateCravenState(ServerPlayer player, PlayerClassData data, String raw, long now) {
        if (raw.startsWith("craven_free")) {
            sendFoolState(player, false);
            long stageUntil = player.getPersistentData().m_128454_("FFRPG_SinnedFoolStageUntil");
            // A stage end of zero or less means unset. It is filled in lazily on the first tick of
            // the stage.
            if (stageUntil <= 0L) {
                stageUntil = now + 120L;
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", stageUntil);
            }
            if (now >= stageUntil) {
                sinnedOrdealPassed(player, data, "craven");
                clearSinnedOrdeal(player, data);
            }
            return;
        }
        if (raw.startsWith("craven_snap")) {
            sendFoolState(player, false);
            long stageUntil = player.getPersistentData().m_128454_("FFRPG_SinnedFoolStageUntil");
            if (stageUntil <= 0L) {
                stageUntil = now + 42L;
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", stageUntil);
            }
            if (now >= stageUntil) {
                data.setSinnedActiveOrdeal(raw.contains("with_fool") ? "craven_chase_with_fool" : "craven_chase");
                // 2,400,000 ticks is about 33 hours, so the chase in practice ends only when the
                // player is caught.
                data.setSinnedOrdealUntil(now + 2400000L);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 2400000L);
                player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", 0);
                // The chase starts at the 0.018 minimum speed that the chase step enforces.
                player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", 0.018f);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", now);
                NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                sendFoolState(player, false);
            }
            return;
        }
        if (raw.startsWith("craven_chase")) {
            updateCravenChasePosition(player, data, now);
            return;
        }
        long start = player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
        long age = Math.max(0L, now - start);
        int count = player.getPersistentData().m_128451_("FFRPG_SinnedCravenCount");
        // Ten flashes move the ordeal to the 120-tick free stage. Surviving that stage passes the
        // ordeal.
        if (count >= 10) {
            storeFoolFixedPosition(player, player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle"), 5.0);
            data.setSinnedActiveOrdeal(raw.contains("with_fool") ? "craven_free_with_fool" : "craven_free");
            data.setSinnedOrdealUntil(now + 120L);
            player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 120L);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            sendFoolState(player, false);
            return;
        }
        if (player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
            player.getPersistentData().m_128379_("FFRPG_SinnedFoolHasFixedPos", false);
        }
        // The snap progress is capped at 330, matching the tick at which the snap stage begins.
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolSnap", (int) Math.min(330L, age));
        if (age >= 330L) {
            storeFoolFixedPosition(player, player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle"), 5.0);
            data.setSinnedActiveOrdeal(raw.contains("with_fool") ? "craven_snap_with_fool" : "craven_snap");
            data.setSinnedOrdealUntil(now + 42L);
            player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 42L);
            if (player.m_9236_() instanceof ServerLevel level) {
                spawnFoolChainBurst(level, player);
            }
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            sendFoolState(player, false);
            return;
        }
        // Fool state is resent on every other tick.
        if (now % 2L == 0L) {
            sendFoolState(player, false);
        }
    }
    private static boolean updateCravenChasePosition(ServerPlayer player, PlayerClassData data, long now) {
        if (!player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
            storeFoolFixedPosition(player, player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle"), 5.0);
        }
        Vec3 pos = getFoolFixedPosition(player);
        Vec3 target = player.m_20182_().m_82520_(0.0, 0.25, 0.0);
        Vec3 delta = target.m_82546_(pos);
        double distance = delta.m_82553_();
        if (distance <= 0.95) {
            failCravenCatch(player, data, now);
            return true;
        }
        long start = player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
        double seconds = Math.max(0.0, (now - start) / 20.0);
        int stepIndex = player.getPersistentData().m_128451_("FFRPG_SinnedFoolChaseStep") + 1;
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", stepIndex);
        // The chaser's top speed and acceleration both grow with the time spent in the chase.
        double currentSpeed = Math.max(0.018, player.getPersistentData().m_128457_("FFRPG_SinnedFoolChaseSpeed"));
        // Top speed is 0.045 plus 0.038 per second of chase, capped at 0.76 from about 18.8 s.
        // Acceleration is 0.0026 plus 0.00075 per second, capped at 0.02 from about 23.2 s. At 5 s
        // the cap is 0.235 and each tick adds 0.00635.
        double maxSpeed = Math.min(0.76, 0.045 + seconds * 0.038);
        double acceleration = Math.min(0.02, 0.0026 + seconds * 0.00075);
        double nextSpeed = Math.min(maxSpeed, currentSpeed + acceleration);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", now + 1L);
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", (float) nextSpeed);
        // The step is limited to the remaining distance, so the chaser never passes the target.
        Vec3 next = pos.m_82549_(delta.m_82541_().m_82490_(Math.min(distance, nextSpeed)));
        setFoolFixedPosition(player, next);
        // The distance is checked again after moving, so a catch ends the chase on the same tick
        // instead of one tick later.
        if (target.m_82554_(next) <= 0.95) {
            failCravenCatch(player, data, now);
            return true;
        }
        sendFoolState(player, false);
        return false;
    }
    private static void failCravenCatch(ServerPlayer player, PlayerClassData data, long now) {
        // The active ordeal is blanked and synced before the death sound and the failure handling.
        // The second sync carries the state after the clear.
        data.setSinnedActiveOrdeal("");
        data.setSinnedOrdealUntil(0L);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), ModSounds.SINNED_CRAVEN_DEATH.get(),
                    SoundSource.PLAYERS, sinnedFailVolume("craven"), sinnedFailPitch("craven"));
            // The sound-played flag is set only when the level is a ServerLevel and the sound was
            // actually played.
            player.getPersistentData().m_128379_("FFRPG_SinnedCravenDeathSoundPlayed", true);
        }
        sinnedOrdealFailed(player, data, "craven");
        clearSinnedOrdeal(player, data);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }
    public static void handleSinnedFlash(ServerPlayer player) {
        PlayerClassData data = PlayerClassData.get(player);
        if (!"sinned".equals(data.classId())) {
            return;
        }
        String raw = data.sinnedActiveOrdeal();
        if (raw == null || raw.isBlank()) {
            return;
        }
        String ordeal = baseSinnedOrdeal(raw);
        // Only the fool ordeal accepts flashes after its end tick. Every other ordeal ignores the
        // lantern once it has expired.
        if (!"fool".equals(ordeal) && player.m_9236_().m_46467_() >= data.sinnedOrdealUntil()) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        // Any accepted flash sets a 5-tick cooldown, so held or repeated input cannot count twice.
        if (now < player.getPersistentData().m_128454_("FFRPG_SinnedFlashCooldown")) {
            return;
        }
        if (!player.m_21205_().m_150930_(ModItems.PENANCE_LANTERN.get())
                && !player.m_21206_().m_150930_(ModItems.PENANCE_LANTERN.get())) {
            return;
        }
        if ("craven".equals(ordeal)) {
            // Flashes do nothing during the free, snap and chase stages.
            if (raw.startsWith("craven_free") || raw.startsWith("craven_snap") || raw.startsWith("craven_chase")) {
                return;
            }
            float angle = player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle");
            if (!playerFlashingTowardFool(player, angle)) {
                sendFoolState(player, false);
                return;
            }
            long immuneUntil = player.getPersistentData().m_128454_("FFRPG_SinnedFoolFlashImmuneUntil");
            if (now < immuneUntil) {
                sendFoolState(player, false);
                return;
            }
            player.getPersistentData().m_128356_("FFRPG_SinnedFlashCooldown", now + 5L);
            // After an accepted flash, further flashes are ignored for 28 ticks. Only the 5-tick
            // cooldown above applies to the lantern itself.
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashImmuneUntil", now + 28L);
            int count = player.getPersistentData().m_128451_("FFRPG_SinnedCravenCount") + 1;
            player.getPersistentData().m_128405_("FFRPG_SinnedCravenCount", count);
            player.getPersistentData().m_128405_("FFRPG_SinnedFoolFlashCount", count);
            player.getPersistentData().m_128405_("FFRPG_SinnedFoolSnap", 0);
            if (player.m_9236_() instanceof ServerLevel level) {
                spawnFoolChainBurst(level, player);
                level.m_5594_(null, player.m_20183_(), ModSounds.SINNED_CRAVEN_FLASH.get(),
                        SoundSource.PLAYERS, 0.82f, 0.96f + Math.min(0.24f, count * 0.025f));
            }
            if (count >= 10) {
                storeFoolFixedPosition(player, angle, 5.0);
                data.setSinnedActiveOrdeal(raw.contains("with_fool") ? "craven_free_with_fool" : "craven_free");
                data.setSinnedOrdealUntil(now + 120L);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 120L);
            } else {
                float side = foolFlashSide(player, angle);
                // When the flash is nearly head-on, the side is too small to pick a direction, so
                // a random side is used.
                if (Math.abs(side) < 0.5f) {
                    side = player.m_217043_().m_188499_() ? 1.0f : -1.0f;
                }
                // Jump size grows by 0.065 per flash and is capped at 1.9. Flash 1 jumps 1.265,
                // and flash 9, the largest before the free stage, jumps 1.785.
                float jump = side * (1.2f + Math.min(0.7f, count * 0.065f));
                angle = normalizeAngle(angle + jump);
                player.getPersistentData().m_128350_("FFRPG_SinnedFoolRelativeAngle", angle);
                player.getPersistentData().m_128379_("FFRPG_SinnedFoolHasFixedPos", false);
                data.setSinnedActiveOrdeal(raw.contains("with_fool") ? "craven_with_fool" : "craven");
                // Each flash restarts the 330-tick snap timer and resets the chase state. This
                // delays the snap stage.
                data.setSinnedOrdealUntil(now + 330L);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", 0L);
                player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", 0.0f);
                player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", 0);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", now + 6L);
            }
            sendFoolState(player, true);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            return;
        }
        if ("fool".equals(ordeal)) {
            if (raw.startsWith("fool_free") || raw.startsWith("fool_chase") || raw.startsWith("fool_snap")) {
                return;
            }
            float angle = player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle");
            if (!playerFlashingTowardFool(player, angle)) {
                sendFoolState(player, false);
                return;
            }
            long immuneUntil = player.getPersistentData().m_128454_("FFRPG_SinnedFoolFlashImmuneUntil");
            if (now < immuneUntil) {
                sendFoolState(player, false);
                return;
            }
            player.getPersistentData().m_128356_("FFRPG_SinnedFlashCooldown", now + 5L);
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashImmuneUntil", now + 10L);
            int count = player.getPersistentData().m_128451_("FFRPG_SinnedFoolFlashCount");
            long window = player.getPersistentData().m_128454_("FFRPG_SinnedFoolFlashWindowStart");
            // Fool flashes count only within a 300-tick window. An unset or stale window restarts
            // the count from this flash.
            if (window <= 0L || now - window > 300L) {
                window = now;
                count = 0;
            }
            count++;
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashWindowStart", window);
            player.getPersistentData().m_128405_("FFRPG_SinnedFoolFlashCount", count);
            player.getPersistentData().m_128405_("FFRPG_SinnedFoolSnap", 0);
            // The burst and any fixed position use the angle the player actually flashed. The new
            // angle applies only to the next flash.
            float flashAngle = angle;
            if (player.m_9236_() instanceof ServerLevel level) {
                spawnFoolChainBurst(level, player, flashAngle);
            }
            // The fool always jumps 0.54 to a random side, unlike the craven jump, which grows
            // with each flash.
            float jump = (player.m_217043_().m_188499_() ? 1.0f : -1.0f) * 0.54f;
            angle = normalizeAngle(angle + jump);
            player.getPersistentData().m_128350_("FFRPG_SinnedFoolRelativeAngle", angle);
            // Ten fool flashes inside one window lead to the 120-tick free stage.
            if (count >= 10) {
                storeFoolFixedPosition(player, flashAngle, 5.0);
                data.setSinnedActiveOrdeal("fool_free");
                long duration = 120L;
                data.setSinnedOrdealUntil(now + duration);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + duration);
            } else if (raw.startsWith("fool_warn")) {
                data.setSinnedActiveOrdeal("fool");
                data.setSinnedOrdealUntil(now + 2400000L);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", 0L);
                player.getPersistentData().m_128379_("FFRPG_SinnedFoolHasFixedPos", false);
                player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", 0.0f);
                player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", 0);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", 0L);
            }
            sendFoolState(player, true);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        }
    }


    /**
     * Drives the fool ordeal one tick at a time, picking the stage from the prefix of raw. The
     * default branch is the orbiting stage. From there the order is fool_warn (80 ticks), then
     * fool_snap (35 ticks), then fool_chase. fool_free passes the ordeal once the stored stage end
     * has been reached.
     */
    private static void updateFoolState(ServerPlayer player, PlayerClassData data, String raw, long now) {
        if (raw.startsWith("fool_free")) {
            sendFoolState(player, false);
            if (now >= player.getPersistentData().m_128454_("FFRPG_SinnedFoolStageUntil")) {
                sinnedOrdealPassed(player, data, "fool");
                clearSinnedOrdeal(player, data);
            }
            return;
        }
        if (raw.startsWith("fool_warn")) {
            sendFoolState(player, false);
            long stageUntil = player.getPersistentData().m_128454_("FFRPG_SinnedFoolStageUntil");
            // A stage end of zero or less counts as unset, so the 80-tick warn window starts from
            // this tick.
            if (stageUntil <= 0L) {
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 80L);
                stageUntil = now + 80L;
            }
            if (now >= stageUntil) {
                // The ordeal deadline and the stored stage end both move to now + 35, so the
                // synced data and the stage timer agree.
                data.setSinnedActiveOrdeal("fool_snap");
                data.setSinnedOrdealUntil(now + 35L);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 35L);
                if (player.m_9236_() instanceof ServerLevel level) {
                    spawnFoolChainBurst(level, player);
                }
                NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                sendFoolState(player, false);
            }
            return;
        }
        if (raw.startsWith("fool_snap")) {
            sendFoolState(player, false);
            long stageUntil = player.getPersistentData().m_128454_("FFRPG_SinnedFoolStageUntil");
            if (stageUntil <= 0L) {
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 35L);
                stageUntil = now + 35L;
            }
            if (now >= stageUntil) {
                data.setSinnedActiveOrdeal("fool_chase");
                // The chase gets a 2,400,000-tick deadline, so this timer is not what ends it.
                // updateFoolChasePosition ends it when the fool closes in.
                data.setSinnedOrdealUntil(now + 2400000L);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 2400000L);
                player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", 1.0F);
                player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", 0);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", now);
                // The chase needs a start point, so the fool is pinned 5 blocks out at its current
                // relative angle if it is not pinned already.
                if (!player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
                    storeFoolFixedPosition(player, player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle"), 5.0D);
                }
                NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                sendFoolState(player, false);
            }
            return;
        }
        if (raw.startsWith("fool_chase")) {
            updateFoolChasePosition(player, data, now);
            return;
        }

        long window = player.getPersistentData().m_128454_("FFRPG_SinnedFoolFlashWindowStart");
        // The flash count only lives for 300 ticks from its window start. After that both the
        // window and the count reset.
        if (window > 0L && now - window > 300L) {
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashWindowStart", 0L);
            player.getPersistentData().m_128405_("FFRPG_SinnedFoolFlashCount", 0);
        }

        float angle = player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle");
        float target = foolAngleFromLook(player);
        // The difference is wrapped into [-π, π] so the orbit always turns the short way round.
        float delta = normalizeAngle(target - angle);
        long nextOrbitJump = player.getPersistentData().m_128454_("FFRPG_SinnedFoolNextOrbitJump");
        if (nextOrbitJump <= 0L) {
            nextOrbitJump = now + 8L;
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextOrbitJump", nextOrbitJump);
        }
        if (now >= nextOrbitJump) {
            // A dead band of 0.035 rad stops jitter. The step is |delta| * 0.24 clamped to [0.055,
            // 0.22]. For example, delta 0.5 gives 0.12, delta 0.1 gives 0.055, and delta 2.0 gives
            // 0.22.
            if (Math.abs(delta) > 0.035F) {
                float step = Math.min(0.22F, Math.max(0.055F, Math.abs(delta) * 0.24F));
                angle = normalizeAngle(angle + Math.signum(delta) * step);
                player.getPersistentData().m_128350_("FFRPG_SinnedFoolRelativeAngle", angle);
                sendFoolState(player, false);
            }
            // The next orbit jump lands 8 ticks later plus a small random extra, so the movement
            // is not perfectly regular.
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextOrbitJump", now + 8L + player.m_217043_().m_188503_(5));
        }

        // Snap only grows while the player looks at the fool and never decays here. So 60 looking
        // ticks in total, not necessarily in a row, trigger the warn stage.
        int snap = player.getPersistentData().m_128451_("FFRPG_SinnedFoolSnap");
        if (playerLookingAtFool(player, angle)) {
            snap++;
        }
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolSnap", snap);
        if (snap >= 60) {
            // The position is pinned before switching stage, so the fool stops following the
            // player's look from now on.
            storeFoolFixedPosition(player, angle, 5.0D);
            data.setSinnedActiveOrdeal("fool_warn");
            data.setSinnedOrdealUntil(now + 80L);
            player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 80L);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            sendFoolState(player, false);
            return;
        }

        // The state is resent every 8 ticks even without a change, which keeps the client in step.
        if (now % 8L == 0L) {
            sendFoolState(player, false);
        }
    }

    private static void storeFoolFixedPosition(ServerPlayer player, float angle, double radius) {
        Vec3 offset = foolOffset(angle, radius);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedX", player.m_20185_() + offset.f_82479_);
        // The fixed Y is the player's feet plus 0.25, the same height the chase aims at.
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedY", player.m_20186_() + 0.25D);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedZ", player.m_20189_() + offset.f_82481_);
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolHasFixedPos", true);
    }

    private static Vec3 getFoolFixedPosition(ServerPlayer player) {
        return new Vec3(
                player.getPersistentData().m_128459_("FFRPG_SinnedFoolFixedX"),
                player.getPersistentData().m_128459_("FFRPG_SinnedFoolFixedY"),
                player.getPersistentData().m_128459_("FFRPG_SinnedFoolFixedZ")
        );
    }

    private static void setFoolFixedPosition(ServerPlayer player, Vec3 pos) {
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedX", pos.f_82479_);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedY", pos.f_82480_);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedZ", pos.f_82481_);
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolHasFixedPos", true);
    }

    private static void updateFoolChasePosition(ServerPlayer player, PlayerClassData data, long now) {
        if (!player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
            storeFoolFixedPosition(player, player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle"), 5.0D);
        }

        Vec3 pos = getFoolFixedPosition(player);
        Vec3 target = player.m_20182_().m_82520_(0.0D, 0.25D, 0.0D);
        Vec3 delta = target.m_82546_(pos);
        double distance = delta.m_82553_();
        // The catch check runs before the jump timer, so closing within 0.78 blocks fails the
        // ordeal even between jumps.
        if (distance <= 0.78D) {
            sinnedOrdealFailed(player, data, "fool");
            clearSinnedOrdeal(player, data);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            return;
        }

        long nextJump = player.getPersistentData().m_128454_("FFRPG_SinnedFoolNextChaseJump");
        if (nextJump > 0L && now < nextJump) {
            return;
        }

        // Each jump covers more ground and comes sooner than the last.
        int stepIndex = player.getPersistentData().m_128451_("FFRPG_SinnedFoolChaseStep") + 1;
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", stepIndex);
        // Steps 1 to 3 jump 1 block. Step 4 jumps 1.72 and step 10 jumps 6.04. From step 30 the
        // jump is capped at 20. The interval is 19 ticks at step 1 and drops to the 3-tick floor
        // from step 17.
        double jumpDistance = stepIndex <= 3 ? 1.0D
                : Math.min(20.0D, 1.0D + (stepIndex - 3) * 0.72D);
        int interval = Math.max(3, 20 - stepIndex);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", now + interval);
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", (float) jumpDistance);

        // The step is clamped to the remaining distance so the fool lands on the target instead of
        // overshooting. The distance here is always above 0.78, so normalizing is safe.
        Vec3 step = delta.m_82541_().m_82490_(Math.min(distance, jumpDistance));
        Vec3 next = pos.m_82549_(step);
        setFoolFixedPosition(player, next);
        sendFoolState(player, false);
    }

    private static boolean playerLookingAtFool(ServerPlayer player, float angle) {
        // This is the strict test: a narrow body, and the look must be within about 16.7° of some
        // sample point (cos ≈ 0.958).
        return foolAimDot(player, angle, 0.62D, 0.2F) >= 0.958D;
    }

    private static boolean playerFlashingTowardFool(ServerPlayer player, float angle) {
        // This is the looser test used for flashes: a wider body, more angle slop, and about 33.4°
        // of tolerance (cos ≈ 0.835).
        return foolAimDot(player, angle, 1.08D, 0.46F) >= 0.835D;
    }

    /**
     * Returns +1 or -1 for which side of the line to the fool the horizontal look points. It
     * returns 0 when the look is near vertical, when the player stands on the fool's spot, or
     * inside a 0.03 dead zone.
     */
    private static float foolFlashSide(ServerPlayer player, float angle) {
        Vec3 look = new Vec3(player.m_20154_().f_82479_, 0.0D, player.m_20154_().f_82481_);
        if (look.m_82556_() < 0.0001D) {
            return 0.0F;
        }
        look = look.m_82541_();

        Vec3 base;
        if (player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
            base = getFoolFixedPosition(player);
        } else {
            Vec3 offset = foolOffset(angle, 5.0D);
            base = player.m_20182_().m_82520_(offset.f_82479_, -0.30D, offset.f_82481_);
        }
        Vec3 toBase = new Vec3(base.f_82479_ - player.m_20185_(), 0.0D, base.f_82481_ - player.m_20189_());
        if (toBase.m_82556_() < 0.0001D) {
            return 0.0F;
        }
        Vec3 side = new Vec3(-toBase.f_82481_, 0.0D, toBase.f_82479_).m_82541_();
        double sideAim = look.m_82526_(side);
        if (Math.abs(sideAim) < 0.03D) {
            return 0.0F;
        }
        return sideAim > 0.0D ? 1.0F : -1.0F;
    }

    // Samples points over the fool's body and returns the best alignment of the player's look with any of them.
    private static double foolAimDot(ServerPlayer player, float angle, double halfWidth, float angleSlop) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        // Starts at -1, the lowest possible dot. It is returned unchanged if every sample point
        // coincides with the eye.
        double best = -1.0D;

        // There are 9 heights times 5 widths times up to 5 angles, so at most 225 points are
        // sampled. The body spans from 0.18 below the base to 4.45 above it.
        double[] ySamples = new double[]{-0.18D, 0.28D, 0.80D, 1.35D, 1.95D, 2.55D, 3.20D, 3.85D, 4.45D};
        double[] xSamples = new double[]{-halfWidth, -halfWidth * 0.45D, 0.0D, halfWidth * 0.45D, halfWidth};
        // A pinned fool does not move with the look, so no angular slop is sampled. An orbiting
        // fool gets slop to cover its jumpy motion.
        double[] angleSamples = player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")
                ? new double[]{0.0D}
                : new double[]{-angleSlop, -angleSlop * 0.5D, 0.0D, angleSlop * 0.5D, angleSlop};

        for (double angleOffset : angleSamples) {
            float sampleAngle = normalizeAngle(angle + (float) angleOffset);
            Vec3 base;
            Vec3 side;
            if (player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
                base = getFoolFixedPosition(player);
                Vec3 toBase = new Vec3(base.f_82479_ - player.m_20185_(), 0.0D, base.f_82481_ - player.m_20189_());
                if (toBase.m_82556_() < 0.0001D) {
                    side = new Vec3(1.0D, 0.0D, 0.0D);
                } else {
                    side = new Vec3(-toBase.f_82481_, 0.0D, toBase.f_82479_).m_82541_();
                }
            } else {
                Vec3 foolOffset = foolOffset(sampleAngle, 5.0D);
                base = player.m_20182_().m_82520_(foolOffset.f_82479_, -0.30D, foolOffset.f_82481_);
                // This is perpendicular to the offset (-sin, cos), so x spreads the samples across
                // the fool's width as seen from the player.
                side = new Vec3(-Math.cos(sampleAngle), 0.0D, -Math.sin(sampleAngle)).m_82541_();
            }

            for (double y : ySamples) {
                for (double x : xSamples) {
                    Vec3 point = new Vec3(
                            base.f_82479_ + side.f_82479_ * x,
                            base.f_82480_ + y,
                            base.f_82481_ + side.f_82481_ * x
                    );
                    Vec3 toFool = point.m_82546_(eye);
                    if (toFool.m_82556_() > 0.0001D) {
                        best = Math.max(best, look.m_82526_(toFool.m_82541_()));
                    }
                }
            }
        }

        return best;
    }

    private static float foolAngleFromLook(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        // This uses the same convention as foolOffset. An offset at this angle points along the
        // horizontal look, so the orbit drifts toward where the player faces.
        return normalizeAngle((float) Math.atan2(-look.f_82479_, look.f_82481_));
    }

    private static Vec3 foolOffset(float angle, double radius) {
        return new Vec3(-Math.sin(angle) * radius, 0.0D, Math.cos(angle) * radius);
    }

    private static float normalizeAngle(float radians) {
        // Loops rather than a single subtraction, so inputs several turns out of range still end
        // up in [-π, π].
        while (radians > Math.PI) {
            radians -= (float) (Math.PI * 2.0D);
        }
        while (radians < -Math.PI) {
            radians += (float) (Math.PI * 2.0D);
        }
        return radians;
    }

    private static void sendFoolState(ServerPlayer player, boolean flashAccepted) {
        boolean fixed = player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos");
        NetworkHandler.sendToPlayer(player, new S2CSinnedFoolStatePacket(
                player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle"),
                player.getPersistentData().m_128451_("FFRPG_SinnedFoolSnap"),
                player.getPersistentData().m_128451_("FFRPG_SinnedFoolFlashCount"),
                player.m_9236_().m_46467_(),
                flashAccepted,
                fixed,
                player.getPersistentData().m_128459_("FFRPG_SinnedFoolFixedX"),
                player.getPersistentData().m_128459_("FFRPG_SinnedFoolFixedY"),
                player.getPersistentData().m_128459_("FFRPG_SinnedFoolFixedZ")
        ));
    }

    private static void spawnFoolChainBurst(ServerLevel level, ServerPlayer player) {
        float relative = player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle");
        // A pinned fool bursts at its stored position. Otherwise the burst is placed at the orbit
        // offset for the current angle.
        if (player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
            Vec3 pos = getFoolFixedPosition(player);
            BlockParticleOption chainBreak = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50184_.m_49966_());
            level.m_8767_(chainBreak, pos.f_82479_, pos.f_82480_ + 1.0D, pos.f_82481_, 46, 0.42D, 0.58D, 0.42D, 0.085D);
        } else {
            spawnFoolChainBurst(level, player, relative);
        }
    }

    private static void spawnFoolChainBurst(ServerLevel level, ServerPlayer player, float relative) {
        Vec3 pos = player.m_20182_().m_82549_(foolOffset(relative, 5.0D));
        BlockParticleOption chainBreak = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50184_.m_49966_());
        level.m_8767_(chainBreak, pos.f_82479_, pos.f_82480_ + 1.0D, pos.f_82481_, 46, 0.42D, 0.58D, 0.42D, 0.085D);
    }

    private static void ensureSinnedLantern(ServerPlayer player) {
        boolean hasLantern = player.m_150109_().m_36063_(new ItemStack(ModItems.PENANCE_LANTERN.get()))
                || player.m_21205_().m_150930_(ModItems.PENANCE_LANTERN.get())
                || player.m_21206_().m_150930_(ModItems.PENANCE_LANTERN.get());
        if (hasLantern) {
            return;
        }
        ItemStack lantern = new ItemStack(ModItems.PENANCE_LANTERN.get());
        // The lantern goes into an empty off hand first and into the inventory only if the off
        // hand is taken.
        if (player.m_21206_().m_41619_()) {
            player.m_21008_(InteractionHand.OFF_HAND, lantern);
        } else {
            player.m_150109_().m_36054_(lantern);
        }
    }

    private static boolean witnessInputSatisfied(ServerPlayer player, String raw, int step) {
        String input = "wasd";
        // Compact form "witness_XYZ": one code per step starting at index 8, with step clamped to
        // 0–2 and the index clamped to the last character. For example, "witness_jsw" at step 1
        // reads 's', which means shift. Unknown codes mean wasd.
        if (raw != null && raw.startsWith("witness_") && raw.length() >= 9 && raw.indexOf('_', 8) < 0) {
            char code = raw.charAt(Math.min(raw.length() - 1, 8 + Mth.m_14045_(step, 0, 2)));
            input = switch (code) {
                case 'j' -> "space";
                case 's' -> "shift";
                default -> "wasd";
            };
        } else {
            // Underscore form: the part after the prefix at position step + 1 names the input. For
            // example, "witness_space_shift" at step 0 gives "space". A missing part means wasd.
            String[] split = raw.split("_");
            input = split.length > step + 1 ? split[step + 1] : "wasd";
        }
        return switch (input) {
            // Jumping counts either as being off the ground or as rising faster than 0.12.
            case "space" -> !player.m_20096_() || player.m_20184_().f_82480_ > 0.12D;
            case "shift" -> player.m_6047_();
            default -> player.m_20184_().m_165925_() > 0.012D;
        };
    }

    private static void spawnSorrowRainParticles(ServerPlayer player, boolean heavy) {
    }

    private static void resolveSinnedOrdeal(ServerPlayer player, PlayerClassData data, String raw) {
        String ordeal = baseSinnedOrdeal(raw);
        // The pass rule depends on the base ordeal name. Any unlisted ordeal passes when the hand
        // named by raw ("off" or main) is empty.
        boolean pass = switch (ordeal) {
            case "dozer" -> player.m_6047_() && player.m_20184_().m_165925_() < 0.01D;
            case "remembrance" -> remembranceRequirementSatisfied(player, raw);
            case "witness" -> player.getPersistentData().m_128451_("FFRPG_SinnedWitnessStep") >= 3;
            case "sorrow" -> raw.contains("_safe");
            case "litany" -> player.getPersistentData().m_128451_("FFRPG_SinnedLitanyCheckedEye") >= 3;
            case "craven" -> player.getPersistentData().m_128451_("FFRPG_SinnedCravenCount") >= 10;
            case "fool" -> player.getPersistentData().m_128451_("FFRPG_SinnedFoolFlashCount") >= 10;
            default -> raw.contains("off") ? player.m_21206_().m_41619_() : player.m_21205_().m_41619_();
        };

        if (pass) {
            sinnedOrdealPassed(player, data, ordeal);
        } else {
            sinnedOrdealFailed(player, data, ordeal);
        }
        // The ordeal is cleared only when no execution is pending, and the data is synced to the
        // client either way.
        if (!sinnedExecutionPending(player, player.m_9236_().m_46467_())) {
            clearSinnedOrdeal(player, data);
        }
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
    }

    /**
     * Plays the remembrance result sound once, after the ordeal has run long enough
     * to reach the face-on moment.
     */
    private static void playSinnedRemembranceResultAtFace(ServerPlayer player, String raw, long now) {
        // The flag makes the result sound play only once per ordeal.
        if (player.getPersistentData().m_128471_("FFRPG_SinnedRemembranceResultSoundPlayed")) {
            return;
        }
        long start = player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
        // Age is clamped at 0, so a start time ahead of now simply waits.
        long age = Math.max(0L, now - start);
        if (age < sinnedRemembranceFaceStart(raw)) {
            return;
        }

        boolean pass = remembranceRequirementSatisfied(player, raw);
        player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceResultSoundPlayed", true);
        if (!pass) {
            // A failed result counts as the death sound too, so playSinnedRemembranceDeathSound
            // will not repeat it.
            player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceDeathSoundPlayed", true);
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), pass ? ModSounds.SINNED_KOOKOO_SURVIVED.get() : ModSounds.SINNED_KOOKOO_DIED.get(), SoundSource.PLAYERS, pass ? sinnedPassVolume("remembrance") : sinnedFailVolume("remembrance"), 1.0F);
        }
    }

    private static void playSinnedRemembranceDeathSound(ServerPlayer player) {
        if (player.getPersistentData().m_128471_("FFRPG_SinnedRemembranceDeathSoundPlayed")) {
            return;
        }
        // Both flags are set, so the result sound also stays silent after a death sound.
        player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceResultSoundPlayed", true);
        player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceDeathSoundPlayed", true);
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), ModSounds.SINNED_KOOKOO_DIED.get(), SoundSource.PLAYERS, sinnedFailVolume("remembrance"), 1.0F);
        }
    }

    private static boolean remembranceRequirementSatisfied(ServerPlayer player, String raw) {
        // The chosen hand passes when it is empty or holds the penance lantern.
        ItemStack stack = raw.contains("off") ? player.m_21206_() : player.m_21205_();
        return stack.m_41619_() || stack.m_150930_(ModItems.PENANCE_LANTERN.get());
    }

    private static boolean spendAbsolutionForShelter(PlayerClassData data) {
        // With nothing left, nothing is spent and the count is left as it is.
        if (data.sinnedAbsolution() <= 0) {
            return false;
        }
        data.addSinnedAbsolution(-1);
        return true;
    }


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
        boolean inTrial = type == PlayerClassData.MASTERY_TRIAL_CLASS || type == PlayerClassData.MASTERY_TRIAL_APEX;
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
            level.m_5594_(null, player.m_20183_(), ModSounds.REWARD_PERFECT.get(),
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
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_FINAL_IMPACT.get(), SoundSource.PLAYERS, 0.96F, 0.42F);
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



    /**
     * Runs each tick. Returns false only when no execution is scheduled (KillAt is 0 or less).
     * Returns true both while waiting and on the tick the execution fires.
     */
    private static boolean tickSinnedExecutionPending(ServerPlayer player, PlayerClassData data, long now) {
        long killAt = player.getPersistentData().m_128454_("FFRPG_SinnedExecutionKillAt");
        if (killAt <= 0L) return false;
        // Read before resetSinnedAfterDeath blanks this tag, so the death screen and animation
        // still get the ordeal name.
        String sin = player.getPersistentData().m_128461_("FFRPG_SinnedExecutionOrdeal");
        player.m_20334_(0.0D, 0.0D, 0.0D);
        player.f_19864_ = true;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 10, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 12, 4, true, false, false));
        // Re-sends the animation every 10 ticks with the original start tick. Late or nearby
        // clients then join at the same point and receive the same seed. If the start tag is
        // missing, now is used instead.
        if (now % 10L == 0L) {
            long start = player.getPersistentData().m_128454_("FFRPG_SinnedExecutionStart");
            broadcastSinnedExecutionAnimation(player, sin, 170, start > 0L ? start : now, false);
        }
        if (now < killAt) return true;
        // Cleared before the kill so that if this runs again during or after death, the execution
        // is not repeated.
        player.getPersistentData().m_128356_("FFRPG_SinnedExecutionKillAt", 0L);
        clearSinnedExecutionAnchor(player);
        player.getPersistentData().m_128379_("FFRPG_SinnedOverwhelmedByGuilt", true);
        sendSinnedDeathScreen(player, sin, now);
        // This resets OverwhelmedByGuilt back to false, undoing the line above. Keep the order if
        // the flag is meant to be visible only in between.
        resetSinnedAfterDeath(player, data, now);
        if (player.f_8924_ != null) {
            player.f_8924_.m_6846_().m_240416_(Component.m_237110_("death.ffrpg.sinned_guilt", player.m_5446_()), false);
        }
        indirectDamage = true;
        try {
            player.m_21195_(MobEffects.f_19606_);
            player.m_21195_(MobEffects.f_19597_);
            player.m_21195_(MobEffects.f_19617_);
            // The flag stays set across the forced death so that damage counts as indirect.
            player.m_7911_(0.0F);
            forceSinnedPlayerDeath(player);
        } finally {
            indirectDamage = false;
        }
        // Sent again after the death so the client sees the reset values.
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        return true;
    }

    /**
     * Does nothing while an execution is still pending, so repeated calls never push back the kill
     * tick. A null or blank ordeal falls back to "sentence".
     */
    private static void beginSinnedExecutionAnimation(ServerPlayer player, PlayerClassData data, String sin, long now) {
        if (player.getPersistentData().m_128454_("FFRPG_SinnedExecutionKillAt") > now) return;
        sin = baseSinnedOrdeal(sin == null || sin.isBlank() ? "sentence" : sin);
        // Kill lands round(122.4) = 122 ticks after the start. That is earlier than the 170-tick
        // animation and the 210-tick effects (150+40+20).
        long killAt = now + Math.max(1, Math.round(122.4F));
        data.setSinnedGuilt(data.sinnedGuiltMax());
        data.setSinnedStains(0);
        data.setSinnedAbsolution(0);
        clearAllCovetSlots(player);
        clearSinnedStackedHudState(player);
        clearSinnedOrdeal(player, data);
        player.getPersistentData().m_128359_("FFRPG_SinnedExecutionOrdeal", sin);
        player.getPersistentData().m_128356_("FFRPG_SinnedExecutionStart", now);
        player.getPersistentData().m_128356_("FFRPG_SinnedExecutionKillAt", killAt);
        // The position and yaw are saved once, so every later broadcast draws the animation where
        // the execution began, even if the player moves.
        player.getPersistentData().m_128379_("FFRPG_SinnedExecutionAnchorSet", true);
        player.getPersistentData().m_128347_("FFRPG_SinnedExecutionAnchorX", player.m_20185_());
        player.getPersistentData().m_128347_("FFRPG_SinnedExecutionAnchorY", player.m_20186_());
        player.getPersistentData().m_128347_("FFRPG_SinnedExecutionAnchorZ", player.m_20189_());
        player.getPersistentData().m_128350_("FFRPG_SinnedExecutionAnchorYaw", player.m_146908_());
        player.getPersistentData().m_128379_("FFRPG_SinnedOverwhelmedByGuilt", true);
        player.m_21195_(MobEffects.f_19610_);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 150 + 40 + 20, 10, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 150 + 40 + 20, 4, true, false, false));
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        int executionDurationTicks = 170;
        broadcastSinnedExecutionAnimation(player, sin, executionDurationTicks, now, false);
        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playAt(player, "sinned_execution_" + sin, "sinned", player.m_20185_(), player.m_20186_() + 0.6D, player.m_20189_(), 110);
            level.m_5594_(null, player.m_20183_(), sinnedSentenceSound(sin), SoundSource.PLAYERS, 1.18F, sinnedSentencePitch(sin));
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_FINAL_IMPACT.get(), SoundSource.PLAYERS, 0.96F, 0.38F);
        }
    }

    /**
     * Two-step kill. The second step runs only if the Float.MAX_VALUE hit left the player alive.
     */
    private static void forceSinnedPlayerDeath(ServerPlayer player) {
        player.m_7911_(0.0F);
        if (player.m_6084_()) player.m_6469_(player.m_269291_().m_287172_(), Float.MAX_VALUE);
        if (player.m_6084_()) {
            player.m_21153_(0.0F);
            player.m_6667_(player.m_269291_().m_287172_());
        }
    }

    private static boolean sinnedExecutionPending(ServerPlayer player, long now) {
        return player.getPersistentData().m_128454_("FFRPG_SinnedExecutionKillAt") > now;
    }

    private static void broadcastSinnedExecutionAnimation(ServerPlayer victim, String sin, int durationTicks, long startTick, boolean preview) {
        // Multiplication binds before XOR: (uuidHash*31) ^ startTick ^ ordealHash. The same
        // victim, start and ordeal always give the same seed.
        int seed = victim.m_20148_().hashCode() * 31 ^ (int) startTick ^ baseSinnedOrdeal(sin).hashCode();
        // Previews never use the saved anchor; they use the live position.
        boolean anchored = !preview && victim.getPersistentData().m_128471_("FFRPG_SinnedExecutionAnchorSet");
        double x = anchored ? victim.getPersistentData().m_128459_("FFRPG_SinnedExecutionAnchorX") : victim.m_20185_();
        double y = anchored ? victim.getPersistentData().m_128459_("FFRPG_SinnedExecutionAnchorY") : victim.m_20186_();
        double z = anchored ? victim.getPersistentData().m_128459_("FFRPG_SinnedExecutionAnchorZ") : victim.m_20189_();
        float yaw = anchored ? victim.getPersistentData().m_128457_("FFRPG_SinnedExecutionAnchorYaw") : victim.m_146908_();
        S2CSinnedExecutionAnimPacket packet = new S2CSinnedExecutionAnimPacket(
                baseSinnedOrdeal(sin), durationTicks, startTick, preview, victim.m_19879_(), x, y, z, yaw, seed);
        if (victim.m_9236_() instanceof ServerLevel level) {
            for (ServerPlayer other : level.m_6907_()) {
                // Compared squared: 96 blocks is 9216.
                if (other.m_20280_(victim) <= 96.0D * 96.0D) {
                    NetworkHandler.sendToPlayer(other, packet);
                }
            }
        } else {
            NetworkHandler.sendToPlayer(victim, packet);
        }
    }

    /**
     * Preview goes only to this player, never to nearby players, and always uses the live
     * position.
     */
    private static void sendSinnedExecutionAnimationPreview(ServerPlayer player, String sin, int durationTicks, long startTick) {
        int seed = player.m_20148_().hashCode() * 31 ^ (int) startTick ^ baseSinnedOrdeal(sin).hashCode();
        NetworkHandler.sendToPlayer(player, new S2CSinnedExecutionAnimPacket(
                baseSinnedOrdeal(sin), durationTicks, startTick, true, player.m_19879_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), seed
        ));
    }

    private static void sendSinnedDeathScreen(ServerPlayer player, String ordeal, long now) {
        NetworkHandler.sendToPlayer(player, new S2CSinnedDeathScreenPacket(baseSinnedOrdeal(ordeal), now, false));
    }

    private static void clearSinnedExecutionAnchor(ServerPlayer player) {
        player.getPersistentData().m_128473_("FFRPG_SinnedExecutionAnchorSet");
        player.getPersistentData().m_128473_("FFRPG_SinnedExecutionAnchorX");
        player.getPersistentData().m_128473_("FFRPG_SinnedExecutionAnchorY");
        player.getPersistentData().m_128473_("FFRPG_SinnedExecutionAnchorZ");
        player.getPersistentData().m_128473_("FFRPG_SinnedExecutionAnchorYaw");
    }

    private static void resetSinnedAfterDeath(ServerPlayer player, PlayerClassData data, long now) {
        data.setSinnedGuilt(0);
        data.setSinnedStains(0);
        data.setSinnedAbsolution(0);
        data.setSinnedGateLocks(0);
        data.setSinnedActiveOrdeal("");
        data.setSinnedOrdealUntil(0L);
        clearAllCovetSlots(player);
        clearSinnedStackedHudState(player);
        clearSinnedOrdeal(player, data);
        clearSinnedExecutionAnchor(player);
        player.getPersistentData().m_128356_("FFRPG_SinnedExecutionKillAt", 0L);
        player.getPersistentData().m_128359_("FFRPG_SinnedExecutionOrdeal", "");
        player.getPersistentData().m_128379_("FFRPG_SinnedBloodOath", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedOverwhelmedByGuilt", false);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    /**
     * Unlike resetSinnedAfterDeath, this keeps guilt, stains, absolution and gate locks. It also
     * schedules the next ordeal from now.
     */
    private static void clearSinnedPostRespawnRuntime(ServerPlayer player, PlayerClassData data, long now) {
        data.setSinnedActiveOrdeal("");
        data.setSinnedOrdealUntil(0L);
        clearAllCovetSlots(player);
        clearSinnedStackedHudState(player);
        clearSinnedExecutionAnchor(player);
        player.getPersistentData().m_128356_("FFRPG_SinnedExecutionKillAt", 0L);
        player.getPersistentData().m_128359_("FFRPG_SinnedExecutionOrdeal", "");
        player.getPersistentData().m_128356_("FFRPG_SinnedExecutionStart", 0L);
        player.getPersistentData().m_128379_("FFRPG_SinnedExecutionAnchorSet", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedOverwhelmedByGuilt", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceResultSoundPlayed", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceDeathSoundPlayed", false);
        player.getPersistentData().m_128405_("FFRPG_SinnedLitanyCheckedEye", 0);
        player.getPersistentData().m_128356_("FFRPG_SinnedNextOrdeal", now + sinnedNextDelay(player, data, data.isUltimateActive(now)));
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    /**
     * Runs at most once per player. The done flag is set before any effect, and only after the
     * level check passes.
     */
    private static void sinnedSentenceReversed(ServerPlayer player, PlayerClassData data) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (player.getPersistentData().m_128471_("FFRPG_SinnedSentenceReversedDone")) return;
        player.getPersistentData().m_128379_("FFRPG_SinnedSentenceReversedDone", true);
        data.setSinnedGuilt(0);
        data.setSinnedStains(0);
        data.setSinnedAbsolution(2);
        data.setSinnedGateLocks(0);
        data.setSinnedActiveOrdeal("");
        data.setSinnedOrdealUntil(0L);
        sinnedPulseDamage(player, 30.0F, 9.5D);
        RPGCinematicVfx.playAt(player, "sinned_sentence_reversed", "sinned", player.m_20185_(), player.m_20186_(), player.m_20189_(), 132);
        level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_OVERDRIVE.get(), SoundSource.PLAYERS, 1.04F, 0.40F);
        level.m_5594_(null, player.m_20183_(), ModSounds.REWARD_PERFECT.get(), SoundSource.PLAYERS, 0.86F, 0.72F);
    }

    private static void handleSinnedAttackPressure(ServerPlayer attacker, LivingEntity target, PlayerClassData data) {
        String ordeal = baseSinnedOrdeal(data.sinnedActiveOrdeal());
        // The fool flag is set only while world time is before sinnedOrdealUntil.
        if ("fool".equals(ordeal) && attacker.m_9236_().m_46467_() < data.sinnedOrdealUntil()) {
            attacker.getPersistentData().m_128379_("FFRPG_SinnedFoolAttacked", true);
        }
        // Has no effect when no target is stored, because closeToSinnedTarget returns false.
        if ("witness".equals(ordeal) && closeToSinnedTarget(attacker, 2.35D)) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 60, 0, true, false, false));
        }
    }

    /**
     * Cooldown of at least 8 ticks, whatever delayTicks is. Pressure is capped at 30 and the
     * awarded score is at least 12. Example: guilt 50, absolution 1, locks 2, stains 1 gives
     * 10+4+6+5 = 25; with score 5 this awards max(12, 30) = 30.
     */
    private static void awardSinnedOrdealProof(ServerPlayer player, PlayerClassData data, int score, long delayTicks) {
        if (player == null || data == null || !"sinned".equals(data.classId())) return;
        long now = player.m_9236_().m_46467_();
        long readyAt = player.getPersistentData().m_128454_("FFRPG_SinnedOrdealProofReady");
        if (now < readyAt) return;
        player.getPersistentData().m_128356_("FFRPG_SinnedOrdealProofReady", now + Math.max(8L, delayTicks));
        int pressure = Math.min(30, data.sinnedGuilt() / 5 + data.sinnedAbsolution() * 4 + data.sinnedGateLocks() * 3 + data.sinnedStains() * 5);
        awardMastery(player, data, Math.max(12, score + pressure), 9, 3);
    }

    private static void sinnedPulseDamage(ServerPlayer player, float amount, double radius) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        indirectDamage = true;
        try {
            // The search box is grown by radius on each axis, so it is a cube and its corners
            // reach past radius. The caster and dead entities are excluded.
            for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius), entity -> entity != player && entity.m_6084_())) {
                target.m_6469_(player.m_269291_().m_269425_(), amount);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 55, 1, true, false, false));
            }
        } finally {
            indirectDamage = false;
        }
    }

    /**
     * Blank bases become "sentence". Ids are cut to 32 characters.
     */
    private static String sinnedCinematicId(String prefix, String ordeal) {
        String base = baseSinnedOrdeal(ordeal);
        String id = prefix + (base == null || base.isBlank() ? "sentence" : base);
        return id.length() <= 32 ? id : id.substring(0, 32);
    }

    /**
     * Maps a variant to its family by prefix. Null gives "", and unknown names pass through
     * unchanged. For "sentence": "sentence" or "sentence__" give "sentence", "sentence_fool" gives
     * "fool", and "sentenceX" has no underscore, so substring(0) returns it whole.
     */
    private static String baseSinnedOrdeal(String raw) {
        if (raw == null) return "";
        if (raw.startsWith("remembrance")) return "remembrance";
        if (raw.startsWith("litany")) return "litany";
        if (raw.startsWith("dozer")) return "dozer";
        if (raw.startsWith("sorrow")) return "sorrow";
        if (raw.startsWith("craven")) return "craven";
        if (raw.startsWith("fool")) return "fool";
        if (raw.startsWith("covet")) return "covet";
        if (raw.startsWith("witness")) return "witness";
        if (raw.startsWith("sentence")) return raw.substring("sentence".length()).replace("_", "").isBlank() ? "sentence" : raw.substring(raw.lastIndexOf('_') + 1);
        return raw;
    }

    private static boolean hasSinnedCover(ServerPlayer player) {
        // Checks the five blocks directly above the player's block, from 1 up.
        for (int i = 1; i <= 5; i++) {
            BlockPos pos = player.m_20183_().m_6630_(i);
            if (player.m_9236_().m_8055_(pos).m_60804_(player.m_9236_(), pos)) return true;
        }
        return false;
    }

    /**
     * Tries up to 20 random spots at whole-block distances from minRadius to maxRadius inclusive.
     * Math.max(1, ...) keeps the bound positive when maxRadius < minRadius. If every spot fails,
     * it returns the player's own block.
     */
    private static BlockPos findSinnedGroundTarget(ServerPlayer player, int minRadius, int maxRadius) {
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0D;
            int radius = minRadius + player.m_217043_().m_188503_(Math.max(1, maxRadius - minRadius + 1));
            int bx = (int) Math.floor(player.m_20185_() + Math.cos(angle) * radius);
            int bz = (int) Math.floor(player.m_20189_() + Math.sin(angle) * radius);
            // Scans from 2 above to 3 below the player's height and takes the highest match.
            for (int dy = 2; dy >= -3; dy--) {
                BlockPos pos = new BlockPos(bx, player.m_146904_() + dy, bz);
                BlockPos below = pos.m_7495_();
                if (player.m_9236_().m_8055_(pos).m_60795_() && player.m_9236_().m_8055_(pos.m_7494_()).m_60795_() && player.m_9236_().m_8055_(below).m_60804_(player.m_9236_(), below)) {
                    return pos;
                }
            }
        }
        return player.m_20183_();
    }

    private static void setSinnedTarget(ServerPlayer player, BlockPos pos) {
        // Stored at the block centre horizontally and 0.15 above its floor.
        player.getPersistentData().m_128347_("FFRPG_SinnedTargetX", pos.m_123341_() + 0.5D);
        player.getPersistentData().m_128347_("FFRPG_SinnedTargetY", pos.m_123342_() + 0.15D);
        player.getPersistentData().m_128347_("FFRPG_SinnedTargetZ", pos.m_123343_() + 0.5D);
        player.getPersistentData().m_128379_("FFRPG_SinnedHasTarget", true);
    }

    private static Vec3 getSinnedTarget(ServerPlayer player) {
        return new Vec3(
                player.getPersistentData().m_128459_("FFRPG_SinnedTargetX"),
                player.getPersistentData().m_128459_("FFRPG_SinnedTargetY"),
                player.getPersistentData().m_128459_("FFRPG_SinnedTargetZ")
        );
    }

    private static boolean hasSinnedTarget(ServerPlayer player) {
        return player.getPersistentData().m_128471_("FFRPG_SinnedHasTarget");
    }

    private static boolean closeToSinnedTarget(ServerPlayer player, double radius) {
        if (!hasSinnedTarget(player)) return false;
        return player.m_20182_().m_82557_(getSinnedTarget(player)) <= radius * radius;
    }

    private static void clearSinnedTarget(ServerPlayer player) {
        // The flag is set to false rather than removed, so hasSinnedTarget reads false after this.
        player.getPersistentData().m_128379_("FFRPG_SinnedHasTarget", false);
        player.getPersistentData().m_128473_("FFRPG_SinnedTargetX");
        player.getPersistentData().m_128473_("FFRPG_SinnedTargetY");
        player.getPersistentData().m_128473_("FFRPG_SinnedTargetZ");
    }

    /**
     * Result is 0 to 180. Example: 350 and 10 give 340, which is above 180, so 20.
     */
    private static float angleDistance(float first, float second) {
        float d = Math.abs(first - second) % 360.0F;
        return d > 180.0F ? 360.0F - d : d;
    }

}
