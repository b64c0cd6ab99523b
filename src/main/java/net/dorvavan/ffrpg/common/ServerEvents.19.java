package net.dorvavan.ffrpg.common;

import java.util.ArrayList;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side class-skill logic for the titan and archer classes. It is static only and is never
 * instantiated.
 */
public final class ServerEvents {

    /**
     * This is true only while area or converge damage is being dealt. Every setter clears it in a
     * finally block, so a throw cannot leave it set.
     */
    private static boolean indirectDamage = false;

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
        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, (SoundEvent) ModSounds.TITAN_SHOCKWAVE.get(), SoundSource.PLAYERS, 1.04f, 0.25f);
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
        level.m_6263_(null, target.m_20185_(), y, target.m_20189_(), (SoundEvent) ModSounds.ANIME_IMPACT.get(), SoundSource.PLAYERS, 0.32f, 0.36f);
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
        arrow.getPersistentData().m_128362_("FFRPG_ArcherProjectileOwner", player.m_20148_());
        // The flat-flight window is 34 + 5 per limitBreak ticks with skill 0, otherwise 18.
        arrow.getPersistentData().m_128356_("FFRPG_ArcherFlatUntil", now + (data.isSkillUnlocked("archer", 0) ? 34L + data.limitBreak() * 5L : 18L));
        arrow.m_20242_(true);
    }

    private static void tickArcherProjectiles(ServerPlayer player, PlayerClassData data, long now) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        AABB box = player.m_20191_().m_82400_(96.0);
        for (AbstractArrow arrow : level.m_6443_(AbstractArrow.class, box, a -> a.getPersistentData().m_128471_("FFRPG_ArcherProjectile") && a.getPersistentData().m_128403_("FFRPG_ArcherProjectileOwner"))) {
            if (!player.m_20148_().equals(arrow.getPersistentData().m_128342_("FFRPG_ArcherProjectileOwner"))) continue;
            // Until the stored tick passes, the flag set at launch stays on. After that it is
            // cleared each tick.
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
        target.m_7292_(new MobEffectInstance((MobEffect) ModEffects.ARCHER_ORBIT_MARK.get(), (int) dur, Math.min(4, count / 4), true, true, true));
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
            level.m_5594_(null, target.m_20183_(), (SoundEvent) ModSounds.ULTIMATE_ARCHER_CONVERGE.get(), SoundSource.PLAYERS, 0.85f, overdrive ? 0.72f : 1.05f);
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
                level.m_5594_(null, target.m_20183_(), (SoundEvent) ModSounds.UI_DENY.get(), SoundSource.PLAYERS, 1.25f, 0.8f);
                RPGCinematicVfx.playAt(target, "impact", "archer", target.m_20185_(), target.m_20186_(), target.m_20189_(), 28);
            } else {
                level.m_5594_(null, target.m_20183_(), overdrive ? (SoundEvent) ModSounds.VFX_IMPACT.get() : (SoundEvent) ModSounds.ULTIMATE_ARCHER.get(), SoundSource.PLAYERS, 1.1f, overdrive ? 0.75f : 1.25f);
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
            target.m_21195_((MobEffect) ModEffects.ARCHER_ORBIT_MARK.get());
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
}
