package net.dorvavan.ffrpg.common;

import java.util.Iterator;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static helpers for class abilities. Per-entity state lives in persistent data under FFRPG_ keys,
 * so indirectDamage is the only state held in a field.
 */
public final class ServerEvents {
    // True while an ability deals follow-up damage.
    private static boolean indirectDamage = false;
    private static final String ENGINEER_ARTILLERY_ORIGIN_X = "FFRPG_EngineerArtilleryX";
    private static final String ENGINEER_ARTILLERY_ORIGIN_Y = "FFRPG_EngineerArtilleryY";
    private static final String ENGINEER_ARTILLERY_ORIGIN_Z = "FFRPG_EngineerArtilleryZ";
    private static final String ENGINEER_ARTILLERY_DIR_X = "FFRPG_EngineerArtilleryDirX";
    private static final String ENGINEER_ARTILLERY_DIR_Z = "FFRPG_EngineerArtilleryDirZ";
    private static final ResourceLocation ENGINEER_ARTILLERY_PROJECTILE_ID = new ResourceLocation("crusty_chunks", "artillery_solid_projectile");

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

}
