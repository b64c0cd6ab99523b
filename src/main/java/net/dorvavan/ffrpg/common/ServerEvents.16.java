package net.dorvavan.ffrpg.common;

import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * These are server-side helpers for class abilities. Cooldowns and marks are stored as world-time
 * ticks in persistent entity data.
 */
public final class ServerEvents {
    // True while an ability is dealing secondary damage on the player's behalf.
    private static boolean indirectDamage = false;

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

}
