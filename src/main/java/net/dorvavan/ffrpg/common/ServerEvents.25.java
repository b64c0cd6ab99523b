package net.dorvavan.ffrpg.common;

import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSinnedDeathScreenPacket;
import net.dorvavan.ffrpg.common.network.S2CSinnedExecutionAnimPacket;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

// This file shows one part of the ServerEvents class: the sinned-ordeal logic, covering
// execution animations, death handling, target tracking and related helpers. The members
// below are declared elsewhere in the class and are used by the code shown here:
//   private static void awardMastery(ServerPlayer player, PlayerClassData data, int score, int featBit, int objective)
//   private static void clearSinnedStackedHudState(ServerPlayer player)
//   private static long sinnedNextDelay(ServerPlayer player, PlayerClassData data, boolean active)
//   private static SoundEvent sinnedSentenceSound(String ordeal)
//   private static float sinnedSentencePitch(String ordeal)
//   private static void clearAllCovetSlots(ServerPlayer player)
//   private static void clearSinnedOrdeal(ServerPlayer player, PlayerClassData data)
public final class ServerEvents {
    /**
     * Held true only while this class deals its own damage; every setter resets it in a finally
     * block, so a throwing call cannot leave it stuck.
     */
    private static boolean indirectDamage = false;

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
