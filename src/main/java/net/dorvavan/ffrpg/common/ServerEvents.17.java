package net.dorvavan.ffrpg.common;

import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.UltimateHandler;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class ServerEvents {
    private static boolean indirectDamage = false;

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
            if (data.masteryTrialType() != 0 || active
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
}
