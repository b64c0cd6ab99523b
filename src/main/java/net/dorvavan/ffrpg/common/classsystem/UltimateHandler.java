/*
 * Runs a player's class ultimate on the server and the class auras. activate checks the class, the
 * cooldown and the dragon_class_interface locks, then works out the active time and cooldown in
 * ticks from mastery rank and limit-break stage. It stores both timers in PlayerClassData, gives
 * the mastery rewards and dispatches by class id to one activate routine, whose effect lengths
 * come from ultimateActiveUntil minus now. applyLimitBreakActivationBonus then stacks stage-scaled
 * extras on top, and the final sync packet carries the result. State lives in PlayerClassData and
 * in FFRPG_-prefixed persistent-data keys on the caster and on nearby entities; isUltimateActive,
 * isTitanUltimateActive and auraTick read it back.
 */
package net.dorvavan.ffrpg.common.classsystem;

import net.dorvavan.ffrpg.common.ModEffects;
import net.dorvavan.ffrpg.common.ModParticles;
import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.RPGCinematicVfx;
import net.dorvavan.ffrpg.common.RPGVfx;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CRewardFeedbackPacket;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static members, and the private constructor blocks instances, so every entry point is
 * called as UltimateHandler.method(player, ...).
 */
public final class UltimateHandler {
    private static final boolean LEGACY_ULTIMATE_PARTICLES = false;

    /**
     * 20 × 90 = 1800, in the same tick unit that seconds() returns.
     */
    public static final long TITAN_DURATION = 20L * 90L;
    /**
     * Used as the durationFor fallback and as the fixed effect length in activateGeneric, which
     * ignores the stored active time.
     */
    public static final long DEFAULT_DURATION = 20L * 90L;
    /**
     * Skill index passed to isSkillUnlocked for dragon_class_interface; while it is locked,
     * activate refuses with the sealed message before touching any timer.
     */
    private static final int CORE_SKILL_CONTINUITY_BREACH = 9;

    private UltimateHandler() {
    }

    /**
     * The guards run in a fixed order and each returns before the cooldown or mastery state
     * changes: no class, cooldown still running, no definition, class without an ultimate, dragon
     * meltdown, dragon skill sealed. Only the no-ultimate guard writes data and syncs. Past the
     * guards, the timers are stored first, then the class routine runs, then the limit-break
     * layer, and the sync packet goes last.
     */
    public static void activate(ServerPlayer player) {
        PlayerClassData data = PlayerClassData.get(player);
        // Read once and passed down to every routine, so all timers written in one activation
        // share the same base tick.
        long now = player.m_9236_().m_46467_();
        if (!data.hasClass()) {
            player.m_5661_(Component.m_237115_("message.ffrpg.no_class"), true);
            return;
        }
        // The comparison is strict, so an activation on exactly the stored cooldown tick goes
        // through.
        if (now < data.ultimateCooldownUntil()) {
            player.m_5661_(Component.m_237115_("message.ffrpg.ultimate_locked"), true);
            return;
        }

        RPGClassDefinition definition = RPGClasses.get(data.classId());
        if (definition == null) {
            player.m_5661_(Component.m_237115_("message.ffrpg.no_class"), true);
            return;
        }

        // Zeroes both timers before replying, so a class without an ultimate never carries a stale
        // cooldown or active window; the sync packet sends the cleared values to the client.
        if (!RPGClasses.hasUltimate(data.classId())) {
            data.setUltimateCooldownUntil(0L);
            data.setUltimateActiveUntil(0L);
            player.m_5661_(Component.m_237113_("Doomed has no ultimate."), true);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            return;
        }
        // Checked before the skill lock, so while coreMeltdownUntil is still ahead of now the
        // meltdown message wins even if the skill is also sealed.
        if ("dragon_class_interface".equals(data.classId()) && now < data.coreMeltdownUntil()) {
            player.m_5661_(Component.m_237113_("DR-01 is unstable. Continuity Breach refuses to open."), true);
            return;
        }
        if ("dragon_class_interface".equals(data.classId()) && !data.isSkillUnlocked(data.classId(), CORE_SKILL_CONTINUITY_BREACH)) {
            player.m_5661_(Component.m_237113_("Continuity Breach is sealed."), true);
            return;
        }

        // Starts from the per-class base in durationFor. Example: knight at mastery rank 6 with
        // limit break 2 gives 1600 + 100 + min(15, 10)·20 = 1900 ticks. dragon_class_interface
        // skips both bonuses and stays at 900 ticks.
        long duration = durationFor(data.classId());
        if (!"dragon_class_interface".equals(data.classId())) {
            if (data.classMasteryRank() >= 6) duration += seconds(5);
            // The limit-break bonus grows 5 seconds per stage and tops out at 15 seconds, so stage
            // 3 and up all add 300 ticks.
            if (data.limitBreak() > 0) duration += seconds(Math.min(15, data.limitBreak() * 5));
        }

        // Unlike the duration, the cooldown reductions apply to every class. Example with a base
        // of 2400 ticks: rank 6 makes it 2400·90/100 = 2160, and limit break 2 multiplies by
        // max(75, 88)% for 2160·88/100 = 1900 after integer truncation. From stage 5 the factor is
        // held at 75%.
        long cooldown = definition.ultimateCooldownTicks();
        if (data.classMasteryRank() >= 6) cooldown = (cooldown * 90L) / 100L;
        if (data.limitBreak() > 0) cooldown = (cooldown * Math.max(75L, 100L - data.limitBreak() * 6L)) / 100L;

        // The 600-tick floor holds even if the definition returns zero or a negative cooldown.
        data.setUltimateCooldownUntil(now + Math.max(seconds(30), cooldown));
        // Must be written before the switch below, because each class routine derives its effect
        // length from ultimateActiveUntil minus now.
        data.setUltimateActiveUntil(now + duration);
        // Cleared for every class, so isTitanUltimateActive turns false on any new activation;
        // only activateTitan sets it again.
        data.setTitanUltimateUntil(0L);
        // Mastery score, objective and feats are granted on every activation that gets past the
        // guards, before any class effect runs.
        data.addMasteryScore(90);
        data.addMasteryObjective(5, 1);
        data.grantMasteryFeat(11);
        data.grantMasteryFeat(PlayerClassData.classMechanicFeatBit(data.classId()));
        data.recordMasteryTrialUltimate();

        // Ids without a case fall to activateGeneric. activateSaint takes no data argument and
        // fetches PlayerClassData itself.
        switch (data.classId()) {
            case "knight" -> activateKnight(player, data, now);
            case "titan" -> activateTitan(player, data, now);
            case "runeblade" -> activateRuneblade(player, data, now);
            case "forgotten" -> activateForgotten(player, data, now);
            case "rogue" -> activateRogue(player, data, now);
            case "cardsharp" -> activateCardsharp(player, data, now);
            case "shade" -> activateShade(player, data, now);
            case "archer" -> activateArcher(player, data, now);
            case "engineer" -> activateEngineer(player, data, now);
            case "saint_knight" -> activateSaint(player, now);
            case "apostle_of_mordred" -> activateMordred(player, data, now);
            case "sinned" -> activateSinned(player, data, now);
            case "oni_slayer" -> activateOni(player, data, now);
            case "warium_scrapper" -> activateScrapper(player, data, now);
            case "dragon_class_interface" -> activateDragonInterface(player, data, now);
            default -> activateGeneric(player, now);
        }
        // Runs after the class routine, so for stage 1 and up it can raise or overwrite values the
        // routine just set, for example knight resolve or cardsharp credits. It returns at once at
        // stage 0.
        applyLimitBreakActivationBonus(player, data, now);

        // Uses the definition's ultimate key both in the chat component and in the reward feedback
        // packet.
        player.m_5661_(Component.m_237110_("message.ffrpg.ultimate_activated", Component.m_237115_(definition.ultimateKey())), true);
        NetworkHandler.sendToPlayer(player, new S2CRewardFeedbackPacket("ultimate", definition.ultimateKey(), "feedback.ffrpg.ultimate.subtitle", data.classId()));
        // Sent last, so the client snapshot includes the timers, the mastery gains and every
        // change made by the limit-break layer.
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    /**
     * Turns seconds into ticks at 20 per second; seconds(30) = 600.
     */
    private static long seconds(int seconds) {
        return 20L * seconds;
    }

    /**
     * Narrowed to int for effect durations; the callers pass only small second counts.
     */
    private static int effectSeconds(int seconds) {
        return (int) seconds(seconds);
    }

    /**
     * Takes the shorter of the active window and the given seconds. Example: activeTicks 1600 with
     * 25 seconds gives min(1600, 500) = 500.
     */
    private static int cappedEffectTicks(int activeTicks, int seconds) {
        return Math.min(activeTicks, effectSeconds(seconds));
    }

    /**
     * Base active time in ticks before the mastery and limit-break bonuses that activate adds. An
     * unknown id gets DEFAULT_DURATION (1800). A null id throws NullPointerException, as any
     * string switch does.
     */
    public static long durationFor(String classId) {
        return switch (classId) {
            case "knight" -> seconds(80);
            case "titan" -> seconds(90);
            case "runeblade" -> seconds(85);
            case "forgotten" -> seconds(110);
            case "rogue" -> seconds(65);
            case "cardsharp" -> seconds(45);
            case "shade" -> seconds(75);
            case "archer" -> seconds(150);
            case "engineer" -> seconds(80);
            case "warium_scrapper" -> seconds(95);
            case "saint_knight" -> seconds(120);
            case "apostle_of_mordred" -> seconds(90);
            case "sinned" -> seconds(75);
            case "oni_slayer" -> seconds(80);
            case "dragon_class_interface" -> seconds(45);
            default -> DEFAULT_DURATION;
        };
    }

    /**
     * The pattern max(400, ultimateActiveUntil − now) shared by the routines repeats the stored
     * window, with a 20-second floor. oathguard is true with knight skill 5, any limit-break
     * stage, or mastery rank 6 or more.
     */
    private static void activateKnight(ServerPlayer player, PlayerClassData data, long now) {
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        int stage = data.limitBreak();
        boolean oathguard = data.isSkillUnlocked("knight", 5) || stage > 0 || data.classMasteryRank() >= 6;
        // At stage 1 and up resolve becomes 100. Otherwise it is raised to at least 80 with
        // oathguard or 70 without, and a higher current value is kept.
        data.setResolve(stage > 0 ? 100 : Math.max(data.resolve(), oathguard ? 80 : 70));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, stage > 0 ? 1 : 0, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, stage >= 2 ? 1 : 0, true, false, false));
        if (oathguard) {
            // At stage 0 this lasts 8 seconds (160 ticks) at amplifier 1. At stage 2 it lasts 20
            // seconds (400 ticks) at amplifier min(4, 3) = 3. The active duration caps it in both
            // cases.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, Math.min(duration, effectSeconds(stage > 0 ? 12 + stage * 4 : 8)), stage > 0 ? Math.min(4, 1 + stage) : 1, true, false, false));
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            // The "domain" cinematic plays only at stage 0 without oathguard; otherwise "ultimate"
            // plays, for 120 ticks with a limit break and 92 without.
            RPGCinematicVfx.play(player, stage <= 0 && !oathguard ? "domain" : "ultimate", "knight", stage > 0 ? 120 : 92);
            level.m_5594_(null, player.m_20183_(), stage > 0 ? ModSounds.LIMIT_BREAK_OVERDRIVE.get() : ModSounds.CLASS_BANNER_FLARE.get(), SoundSource.PLAYERS, stage > 0 ? 1.1F : 1.0F, stage > 0 ? 0.68F : 0.86F);
        }
        burst(player, "knight");
    }

    /**
     * Writes titanUltimateUntil (cleared earlier in activate), which isTitanUltimateActive checks,
     * and refills grit to titanGritMax before any effect is applied.
     */
    private static void activateTitan(ServerPlayer player, PlayerClassData data, long now) {
        long durationTicks = Math.max(seconds(20), data.ultimateActiveUntil() - now);
        data.setTitanUltimateUntil(now + durationTicks);
        data.setTitanGrit(data.titanGritMax());
        if (data.limitBreak() > 0) {
            data.setTitanGrit(data.titanGritMax());
            // Only with a limit break; the amplifier is 1 + stage up to 5, and f_19605_ follows at
            // stage 2 and up, capped at 18 seconds.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, (int) durationTicks, Math.min(5, 1 + data.limitBreak()), true, false, false));
            if (data.limitBreak() >= 2) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, cappedEffectTicks((int) durationTicks, 18), 0, true, false, false));
            }
        }
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, (int) durationTicks, 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, (int) durationTicks, 1, true, false, false));
        // Amplifier 1 normally, 2 from stage 3; the other effects above use the full window at
        // amplifier 1.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, (int) durationTicks, data.limitBreak() >= 3 ? 2 : 1, true, false, false));
        player.m_7292_(new MobEffectInstance(ModEffects.UNSTOPPABLE_FORCE.get(), (int) durationTicks, 0, true, true, true));
        // Seeds both key groups, the move sample and the footstep sample, with now and the current
        // x/z, so both start at the activation tick and position.
        player.getPersistentData().m_128356_("FFRPG_TitanMoveSampleTick", now);
        player.getPersistentData().m_128347_("FFRPG_TitanMoveSampleX", player.m_20185_());
        player.getPersistentData().m_128347_("FFRPG_TitanMoveSampleZ", player.m_20189_());
        player.getPersistentData().m_128356_("FFRPG_TitanFootstepTick", now);
        player.getPersistentData().m_128347_("FFRPG_TitanFootstepX", player.m_20185_());
        player.getPersistentData().m_128347_("FFRPG_TitanFootstepZ", player.m_20189_());
        titanVow(player);
        burst(player, "titan");
    }

    /**
     * Runes are reset to 3. Resolve is raised to at least 45, or to min(100, 68 + 10·stage) with a
     * limit break, e.g. 88 at stage 2 and 100 from stage 4.
     */
    private static void activateRuneblade(ServerPlayer player, PlayerClassData data, long now) {
        int stage = data.limitBreak();
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        data.setRunes(3);
        data.setResolve(Math.max(data.resolve(), stage > 0 ? Math.min(100, 68 + stage * 10) : 45));
        // Both rune counters go back to 0, and the spend window runs 120 ticks from now.
        player.getPersistentData().m_128405_("FFRPG_RunebladeCrownSpellcuts", 0);
        player.getPersistentData().m_128405_("FFRPG_RunebladeRuneSpendCount", 0);
        player.getPersistentData().m_128356_("FFRPG_RunebladeRuneSpendWindowUntil", now + 120L);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, stage >= 3 ? 2 : 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, stage >= 2 ? 1 : 0, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, stage > 0 ? 1 : 0, true, false, false));
        if (stage >= 2) player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, Math.min(duration, effectSeconds(18)), 0, true, false, false));
        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.play(player, "ultimate", "runeblade", 116);
            // The static domain is placed at the activation coordinates and stays there while the
            // player moves.
            RPGCinematicVfx.playStaticAt(level, "domain", "runeblade", player.m_20185_(), player.m_20186_(), player.m_20189_(), 116);
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_SPELL_RING.get(), SoundSource.PLAYERS, 1.0F, 0.92F);
        }
        burst(player, "runeblade");
    }

    /**
     * Stacks several effects of the same types with different lengths. The 70 + 18·stage tick
     * f_19606_ and the 90 + 30·stage tick f_19617_ are short bursts next to the full-window ones.
     */
    private static void activateForgotten(ServerPlayer player, PlayerClassData data, long now) {
        int stage = data.limitBreak();
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 70 + stage * 18, 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 90 + stage * 30, Math.min(5, 3 + stage), true, false, false));
        // The i-frame window ends at now + 40 + 12·stage, e.g. now + 64 at stage 2. The gate
        // counters are reset for the new window.
        player.getPersistentData().m_128356_("FFRPG_ForgottenIFrameUntil", now + 40L + stage * 12L);
        player.getPersistentData().m_128405_("FFRPG_ForgottenGateExtendedTicks", 0);
        player.getPersistentData().m_128379_("FFRPG_ForgottenGateWasActive", true);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, duration, stage >= 2 ? 2 : 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, duration, 0, true, false, false));
        player.m_7292_(new MobEffectInstance(ModEffects.BLACK_LUNA_GATE.get(), duration, Math.min(2, stage), true, true, true));
        // Forgotten skill 5 adds another full-window f_19606_ and an f_19617_ capped at 360 ticks,
        // with amplifier 2 + stage up to 5.
        if (data.isSkillUnlocked("forgotten", 5)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, 1, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, Math.min(duration, 360), Math.min(5, 2 + stage), true, false, false));
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            // Radius 7 + 1.5·stage, e.g. 10.0 at stage 2. The box query skips the caster and
            // anything m_6084_ rejects, and debuff lengths grow with the stage as well.
            double radius = 7.0 + stage * 1.5;
            for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius), e -> e != player && e.m_6084_())) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 180 + stage * 40, stage >= 2 ? 2 : 1, true, false, false));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 90 + stage * 30, stage >= 3 ? 1 : 0, true, false, false));
            }
            // From stage 3 the same radius also takes pulseDamage of 5.5 + 1.5·stage, i.e. 10.0 at
            // stage 3 over an 11.5 radius.
            if (stage >= 3) {
                pulseDamage(player, 5.5F + stage * 1.5F, radius);
            }
            blackLunaVfx(level, player);
            level.m_5594_(null, player.m_20183_(), ModSounds.RIFT_COLLAPSE.get(), SoundSource.PLAYERS, 1.08F, 0.50F);
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_FORGOTTEN.get(), SoundSource.PLAYERS, 0.72F, 0.56F);
        }
        burst(player, "forgotten");
    }

    /**
     * Marking needs stage 1 or rogue skill 4; the wounded marker picks only low-health targets.
     * The damage pulse always fires: 6.0 damage over a 4.0 radius at stage 0, 9.0 over 5.3 at
     * stage 2.
     */
    private static void activateRogue(ServerPlayer player, PlayerClassData data, long now) {
        int stage = data.limitBreak();
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, stage >= 2 ? 3 : 2, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, stage >= 3 ? 2 : 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, duration, 0, true, false, false));
        if (stage >= 1) {
            markNearby(player, 5.5 + stage * 1.5, 120 + stage * 60);
        }
        if (data.isSkillUnlocked("rogue", 4)) {
            markNearbyWounded(player, 8.0 + stage * 0.75, 120 + stage * 50);
        }
        pulseDamage(player, 6.0F + stage * 1.5F, 4.0 + stage * 0.65);
        rogueVfx(player);
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), ModSounds.ANIME_SLASH_STACK.get(), SoundSource.PLAYERS, 1.0F, 0.68F);
        }
        burst(player, "rogue");
    }

    /**
     * Clears the hand and runtime first, then raises stake and credits to stage-scaled floors.
     * Heat becomes max(0, max(heat, 18 + 6·stage) − 6·stage). Examples: stage 0 with heat 10 gives
     * 18; stage 2 with heat 40 gives 28; stage 3 with heat 0 gives 18.
     */
    private static void activateCardsharp(ServerPlayer player, PlayerClassData data, long now) {
        int stage = data.limitBreak();
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        data.clearCardsharpHand();
        PlayerClassData.resetCardsharpRuntime(player);
        data.setCardsharpStake(Math.max(3 + stage, data.cardsharpStake()));
        data.setCardsharpCredits(Math.max(data.cardsharpCredits(), 45 + stage * 25));
        data.setCardsharpHeat(Math.max(0, Math.max(data.cardsharpHeat(), 18 + stage * 6) - stage * 6));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, stage >= 2 ? 2 : 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, stage >= 3 ? 1 : 0, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, duration, Math.min(4, 2 + stage), true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80 + stage * 20, 1, true, false, false));
        // Each card timer is an offset from now; only the combat window spans the whole ultimate.
        player.getPersistentData().m_128356_("FFRPG_CardDrawReady", now + 8L);
        player.getPersistentData().m_128356_("FFRPG_CardCashReady", now + 18L);
        player.getPersistentData().m_128356_("FFRPG_CardCombatUntil", now + duration);
        player.getPersistentData().m_128356_("FFRPG_CardRaiseReady", now + 18L);
        player.getPersistentData().m_128356_("FFRPG_CardShoveReady", now + 26L);
        player.getPersistentData().m_128356_("FFRPG_CardFinalTablePulse", now + 18L);
        player.getPersistentData().m_128356_("FFRPG_CardFinalVfxReady", now + 10L);
        // Pending final deals: 3 at stage 0, 4 at stage 1, 5 at stage 2 and up.
        player.getPersistentData().m_128405_("FFRPG_CardFinalDealPending", (stage >= 2 ? 5 : stage > 0 ? 4 : 3));
        player.getPersistentData().m_128359_("FFRPG_CardBlackjackPaid", "");
        // Damage is 8 + 1.5·stage within 6.2 blocks; the debuff loop below uses the same 6.2 box.
        pulseDamage(player, 8.0F + data.limitBreak() * 1.5F, 6.2);
        if (player.m_9236_() instanceof ServerLevel level) {
            for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(6.2), entity -> entity != player && entity.m_6084_())) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 110, 0, true, false, false));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 90, 1, true, false, false));
                // The mark always lasts 150 ticks from now, whatever the stage or the window
                // length.
                target.getPersistentData().m_128356_("FFRPG_CardMarkedUntil", now + 150L);
            }
            RPGCinematicVfx.play(player, "ultimate", "cardsharp", 104);
            RPGCinematicVfx.playStaticAt(level, "card_all_in", "cardsharp", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 88);
            RPGCinematicVfx.playStaticAt(level, "domain", "cardsharp", player.m_20185_(), player.m_20186_(), player.m_20189_(), 104);
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_THEATER_OPEN.get(), SoundSource.PLAYERS, 1.0F, 0.76F);
            level.m_5594_(null, player.m_20183_(), ModSounds.REWARD_SLOT_JACKPOT.get(), SoundSource.PLAYERS, 0.82F, 0.84F);
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_STAGE_DROP.get(), SoundSource.PLAYERS, 0.64F, 0.62F);
        }
        burst(player, "cardsharp");
    }

    /**
     * The next-shot mark window matches the active duration. Marking always runs, over a radius of
     * 7.5 + 2·stage for 210 + 80·stage ticks. A damage pulse is added only from stage 1.
     */
    private static void activateShade(ServerPlayer player, PlayerClassData data, long now) {
        int stage = data.limitBreak();
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, duration, 0, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, stage >= 2 ? 2 : 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, duration, 0, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, stage >= 3 ? 1 : 0, true, false, false));
        player.m_7292_(new MobEffectInstance(ModEffects.SELECTED_ATOMIZATION.get(), duration, Math.min(2, stage), true, true, true));
        player.getPersistentData().m_128356_("FFRPG_ShadeNextShotMarkUntil", now + duration);
        markNearby(player, 7.5 + stage * 2.0, 210 + stage * 80);
        if (stage >= 1) {
            pulseDamage(player, 3.5F + stage * 1.25F, 4.5 + stage * 0.75);
        }
        shadeVfx(player);
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), ModSounds.ANIME_FOCUS.get(), SoundSource.PLAYERS, 0.86F, 0.62F);
        }
        burst(player, "shade");
    }

    /**
     * The f_19600_ amplifier is 0 at stage 0, 1 at stages 1–2, and 2 from stage 3. Marking reaches
     * 8 + 2.5·stage blocks for 180 + 70·stage ticks.
     */
    private static void activateArcher(ServerPlayer player, PlayerClassData data, long now) {
        int stage = data.limitBreak();
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, stage >= 2 ? 2 : 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, stage >= 3 ? 2 : stage >= 1 ? 1 : 0, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, duration, 0, true, false, false));
        player.m_7292_(new MobEffectInstance(ModEffects.FANTASTIC_UNDERTALE.get(), duration, Math.min(2, stage), true, true, true));
        markNearby(player, 8.0 + stage * 2.5, 180 + stage * 70);
        if (stage >= 1) {
            pulseDamage(player, 2.5F + stage * 1.1F, 4.0 + stage * 0.6);
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_ARCHER.get(), SoundSource.PLAYERS, 1.35F, 0.92F);
            archerVfx(level, player);
            RPGVfx.archerHeavenGate(level, player);
        }
        burst(player, "archer");
    }

    /**
     * The f_19617_ amplifier is min(4, stage), so it is 0 at stage 0. Its length is 18 + 6·stage
     * seconds, capped by the window. The limit-break layer adds a third kit at stage 3.
     */
    private static void activateEngineer(ServerPlayer player, PlayerClassData data, long now) {
        int stage = data.limitBreak();
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, stage >= 2 ? 1 : 0, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19598_, duration, Math.min(3, 1 + stage), true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, Math.min(duration, effectSeconds(18 + stage * 6)), Math.min(4, stage), true, false, false));
        player.m_7292_(new MobEffectInstance(ModEffects.DEEP_POCKETS.get(), duration, Math.min(2, stage), true, true, true));
        player.m_5661_(Component.m_237115_("message.ffrpg.engineer_supply_cache"), true);
        deployEngineerKit(player);
        // Stage 2 and above deploy a second cache. Each call builds its own new 27-slot container;
        // while a cache menu is already open, the extra cache goes straight to the inventory.
        if (stage >= 2) deployEngineerKit(player);
        engineerVfx(player);
        burst(player, "engineer");
    }

    /**
     * At stage 2 and up the purge runs twice, and the limit-break layer runs it once more. A
     * machine target in range takes the 8 damage and replays the cinematic on each call: two
     * purges at stage 1, three from stage 2.
     */
    private static void activateScrapper(ServerPlayer player, PlayerClassData data, long now) {
        int stage = data.limitBreak();
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, stage >= 3 ? 2 : 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, stage >= 2 ? 1 : 0, true, false, false));
        player.m_7292_(new MobEffectInstance(ModEffects.ANTI_MACHINE_PURGE.get(), duration, Math.min(2, stage), true, true, true));
        antiMachinePurge(player);
        if (stage >= 2) antiMachinePurge(player);
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_MACHINE.get(), SoundSource.PLAYERS, 1.25F, 0.78F);
        }
        burst(player, "warium_scrapper");
    }

    /**
     * The f_19617_ amplifier is 2 at stage 0, then min(5, 3 + stage): 4 at stage 1, 5 from stage
     * 2. Death prevention is limit-break only, for min(duration, (22 + 6·stage)·20) ticks, e.g.
     * 560 at stage 1.
     */
    private static void activateSaint(ServerPlayer player, long now) {
        PlayerClassData data = PlayerClassData.get(player);
        int stage = data.limitBreak();
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, duration, stage >= 2 ? 3 : 2, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, duration, stage > 0 ? Math.min(5, 3 + stage) : 2, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, stage > 0 ? 1 : 0, true, false, false));
        if (stage > 0) {
            player.m_7292_(new MobEffectInstance(ModEffects.DEATH_PREVENTION.get(), Math.min(duration, 20 * (22 + stage * 6)), 0, true, true, true));
        }
        player.m_7292_(new MobEffectInstance(ModEffects.SAINT_DOMAIN.get(), duration, 0, true, true, true));
        // The domain gets the same duration as the effects; saintDomain applies its own 20-tick
        // floor.
        saintDomain(player, data, duration);
        burst(player, "saint_knight");
    }

    /**
     * The kill counter restarts at 0 on each activation. The f_19617_ amplifier is 4 at stage 0
     * and min(5, 3 + stage) after. At stage 2 the f_19596_ is capped at 24 + 4·2 = 32 seconds (640
     * ticks).
     */
    private static void activateMordred(ServerPlayer player, PlayerClassData data, long now) {
        int stage = data.limitBreak();
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        player.getPersistentData().m_128405_("FFRPG_MordredKills", 0);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, duration, stage > 0 ? Math.min(5, 3 + stage) : 4, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, stage >= 3 ? 2 : stage >= 1 ? 1 : 0, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, duration, 0, true, false, false));
        if (stage >= 2) player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, cappedEffectTicks(duration, 24 + stage * 4), 0, true, false, false));
        player.m_7292_(new MobEffectInstance(ModEffects.CREEDBREAKER.get(), duration, Math.min(2, stage), true, true, true));
        mordredBurst(player);
        burst(player, "apostle_of_mordred");
    }

    /**
     * Guilt is raised to at least 88, or 112 + 14·stage with a limit break. Absolution is raised
     * to at least 1, or min(3, 1 + stage). Gate locks and the active ordeal are cleared, and the
     * next ordeal is due 45 ticks from now at stage 2 and up, 80 otherwise.
     */
    private static void activateSinned(ServerPlayer player, PlayerClassData data, long now) {
        int stage = data.limitBreak();
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        data.setSinnedGuilt(Math.max(data.sinnedGuilt(), stage > 0 ? 112 + stage * 14 : 88));
        data.setSinnedAbsolution(Math.max(data.sinnedAbsolution(), stage > 0 ? Math.min(3, 1 + stage) : 1));
        data.setSinnedGateLocks(0);
        data.setSinnedActiveOrdeal("");
        data.setSinnedOrdealUntil(0L);
        player.getPersistentData().m_128379_("FFRPG_SinnedSentenceReversedDone", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedBloodOath", false);
        player.getPersistentData().m_128356_("FFRPG_SinnedNextOrdeal", now + (stage >= 2 ? 45L : 80L));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80 + stage * 20, 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, stage >= 3 ? 2 : 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, stage >= 2 ? 1 : 0, true, false, false));
        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.play(player, "ultimate", "sinned", 132);
            RPGCinematicVfx.playStaticAt(level, "sinned_seventh_gate", "sinned", player.m_20185_(), player.m_20186_(), player.m_20189_(), 132);
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_MORDRED.get(), SoundSource.PLAYERS, 1.08F, 0.48F);
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_THEATER_OPEN.get(), SoundSource.PLAYERS, 0.76F, 0.58F);
            level.m_5594_(null, player.m_20183_(), ModSounds.RIFT_COLLAPSE.get(), SoundSource.PLAYERS, 0.74F, 0.42F);
        }
        burst(player, "sinned");
    }

    /**
     * markNearby and markNearbyOniVerdict get the same radius and ticks, so every target marked by
     * one is also given the verdict keys by the other. The damage pulse always fires: 7.0 over 5.0
     * at stage 0.
     */
    private static void activateOni(ServerPlayer player, PlayerClassData data, long now) {
        int stage = data.limitBreak();
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, stage >= 2 ? 2 : 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, stage >= 3 ? 2 : 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, stage > 0 ? 1 : 0, true, false, false));
        player.m_7292_(new MobEffectInstance(ModEffects.RED_VERDICT.get(), duration, Math.min(2, stage), true, true, true));
        markNearby(player, 8.0 + stage * 2.0, 240 + stage * 80);
        markNearbyOniVerdict(player, data, 8.0 + stage * 2.0, 240 + stage * 80);
        player.getPersistentData().m_128356_("FFRPG_OniLegendExtendedTicks", 0L);
        pulseDamage(player, 7.0F + stage * 1.75F, 5.0 + stage * 0.75);
        oniVfx(player);
        burst(player, "oni_slayer");
    }

    /**
     * Sets the limiter to 4 and raises chaos and containment to stage-scaled floors. Strain then
     * rises by 18, or by 8 from stage 2, where 14 is also taken off with a floor of 0. Seals end
     * at min(3, 1 + stage) or more with a limit break, and at least 1 in every case.
     */
    private static void activateDragonInterface(ServerPlayer player, PlayerClassData data, long now) {
        int stage = data.limitBreak();
        int duration = (int) Math.max(seconds(20), data.ultimateActiveUntil() - now);
        data.setCoreLimiter(4);
        data.setCoreChaos(Math.max(data.coreChaos(), stage > 0 ? 118 + stage * 10 : 105));
        data.setCoreContainment(Math.max(data.coreContainment(), stage > 0 ? 82 + stage * 6 : 70));
        data.addCoreStrain(stage >= 2 ? 8 : 18);
        if (stage > 0) {
            data.setCoreSeals(Math.max(data.coreSeals(), Math.min(3, 1 + stage)));
            if (stage >= 2) data.setCoreStrain(Math.max(0, data.coreStrain() - 14));
        }
        if (data.coreSeals() <= 0) data.setCoreSeals(1);
        // Two f_19606_ instances are applied: a fixed 300-tick one and one for the whole window.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 300, 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, 1, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, stage >= 3 ? 3 : 2, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, stage >= 2 ? 2 : 1, true, false, false));
        if (stage >= 1) player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, duration, 0, true, false, false));
        // Records the breach start tick and origin. auraTick suppresses the dragon aura for 900
        // ticks after FFRPG_CoreBreachStart, the same length as the cinematic below and the fixed
        // 45-second duration. The breach stage starts at −1.
        player.getPersistentData().m_128356_("FFRPG_CoreCombatUntil", now + duration);
        player.getPersistentData().m_128356_("FFRPG_CoreBreachStart", now);
        player.getPersistentData().m_128347_("FFRPG_CoreBreachOriginX", player.m_20185_());
        player.getPersistentData().m_128347_("FFRPG_CoreBreachOriginY", player.m_20186_());
        player.getPersistentData().m_128347_("FFRPG_CoreBreachOriginZ", player.m_20189_());
        player.getPersistentData().m_128405_("FFRPG_CoreBreachStage", -1);
        player.getPersistentData().m_128356_("FFRPG_CoreManualOverrideUntil", now + 300L);
        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.play(player, "ultimate", "dragon_class_interface", 900);
            level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_OVERDRIVE.get(), SoundSource.PLAYERS, 1.18F, 0.34F);
            level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_HEARTBEAT.get(), SoundSource.PLAYERS, 0.82F, 0.42F);
        }
        // Syncs here with the core values set above; activate sends another sync after the
        // limit-break layer changes them again.
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        burst(player, "dragon_class_interface");
    }

    /**
     * Uses the 1800-tick default rather than the stored window, and burst with "none" takes the
     * default sound, pitch and particles.
     */
    private static void activateGeneric(ServerPlayer player, long now) {
        int duration = (int) DEFAULT_DURATION;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, 0, true, false, false));
        burst(player, "none");
    }

    /**
     * Runs only at stage 1 and up. activeTicks is the remaining window clamped to 160..1600 ticks,
     * e.g. 3400 for a long archer window becomes 1600. The mastery score grows 120 + 60·stage, and
     * the class feat is granted again.
     */
    private static void applyLimitBreakActivationBonus(ServerPlayer player, PlayerClassData data, long now) {
        int stage = data.limitBreak();
        if (stage <= 0) {
            return;
        }
        int activeTicks = (int) Math.max(seconds(8), Math.min(seconds(80), data.ultimateActiveUntil() - now));
        data.addMasteryScore(120 + stage * 60);
        data.addMasteryObjective(3, 1);
        data.grantMasteryFeat(PlayerClassData.classMechanicFeatBit(data.classId()));
        player.m_5661_(Component.m_237113_(PlayerClassData.limitBreakStageRule(data.classId(), stage)), true);
        if (player.m_9236_() instanceof ServerLevel level) {
            // Volume rises 0.1 and pitch falls 0.05 per stage: 1.02 and 0.47 at stage 3.
            level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_OVERDRIVE.get(), SoundSource.PLAYERS, 0.72F + stage * 0.1F, 0.62F - stage * 0.05F);
        }

        // All 15 class ids handled in activate have a case; any other id takes the default. An
        // amplifier of min(1, stage) is 1 for every stage reached here.
        switch (data.classId()) {
            case "knight" -> {
                data.setResolve(100);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, cappedEffectTicks(activeTicks, 20 + stage * 5), Math.min(4, 1 + stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, cappedEffectTicks(activeTicks, 16 + stage * 4), Math.min(1, stage), true, false, false));
                if (stage >= 2) player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, cappedEffectTicks(activeTicks, 10), 0, true, false, false));
                if (stage >= 3) pulseDamage(player, 5.0F + stage * 1.5F, 5.5 + stage);
            }
            case "runeblade" -> {
                data.setRunes(3);
                data.setResolve(Math.max(data.resolve(), Math.min(100, 70 + stage * 10)));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, cappedEffectTicks(activeTicks, 18 + stage * 4), Math.min(4, stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, cappedEffectTicks(activeTicks, 26 + stage * 4), Math.min(2, stage), true, false, false));
                if (stage >= 2) player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, cappedEffectTicks(activeTicks, 10), 0, true, false, false));
                if (stage >= 3) pulseDamage(player, 5.5F + stage * 1.6F, 5.5 + stage * 0.75);
            }
            case "forgotten" -> {
                // Keeps the later of the stored end and now + 34 + 10·stage. activateForgotten
                // already wrote now + 40 + 12·stage, which is later for every stage, so the stored
                // value stays.
                player.getPersistentData().m_128356_("FFRPG_ForgottenIFrameUntil", Math.max(player.getPersistentData().m_128454_("FFRPG_ForgottenIFrameUntil"), now + 34L + stage * 10L));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, cappedEffectTicks(activeTicks, 20 + stage * 5), Math.min(5, 2 + stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, cappedEffectTicks(activeTicks, 24 + stage * 5), Math.min(2, stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, cappedEffectTicks(activeTicks, 20), Math.min(1, stage), true, false, false));
                if (stage >= 3) pulseDamage(player, 6.0F + stage * 1.6F, 6.0 + stage);
            }
            case "titan" -> {
                data.setTitanGrit(data.titanGritMax());
                // Unlike most bonus effects, this one runs for the whole clamped activeTicks
                // rather than a capped seconds value.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, activeTicks, Math.min(5, 2 + stage), true, false, false));
                if (stage >= 2) player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, cappedEffectTicks(activeTicks, 18), 1, true, false, false));
                if (stage >= 3) pulseDamage(player, 8.0F + stage * 2.0F, 7.0 + stage);
            }
            case "saint_knight" -> {
                player.m_7292_(new MobEffectInstance(ModEffects.DEATH_PREVENTION.get(), cappedEffectTicks(activeTicks, 22 + stage * 6), 0, true, true, true));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, cappedEffectTicks(activeTicks, 24 + stage * 4), Math.min(5, 2 + stage), true, false, false));
                if (player.m_9236_() instanceof ServerLevel level) {
                    // The query has no caster exclusion, so the saint is healed and protected as
                    // one of the allies. The radius is 10 + 4·stage, death prevention lasts (8 +
                    // 4·stage) seconds, and its owner is recorded on each ally.
                    for (ServerPlayer ally : level.m_6443_(ServerPlayer.class, player.m_20191_().m_82400_(10.0 + stage * 4.0), e -> e.m_6084_())) {
                        ally.m_5634_(4.0F + stage * 2.5F);
                        int deathTicks = effectSeconds(8 + stage * 4);
                        ally.m_7292_(new MobEffectInstance(ModEffects.DEATH_PREVENTION.get(), deathTicks, 0, true, true, true));
                        markSaintProtectionOwner(player, ally, deathTicks);
                        ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_, effectSeconds(18 + stage * 5), Math.min(5, 1 + stage), true, false, false));
                        if (stage >= 2) ally.m_7292_(new MobEffectInstance(MobEffects.f_19606_, effectSeconds(12 + stage * 3), 0, true, false, false));
                    }
                }
            }
            case "dragon_class_interface" -> {
                // Raises containment, chaos, seals and limiter to floors on top of
                // activateDragonInterface's values. From stage 2 another 24 strain is removed,
                // floored at 0.
                data.setCoreContainment(Math.max(data.coreContainment(), 88 + stage * 9));
                data.setCoreChaos(Math.max(data.coreChaos(), 122 + stage * 14));
                data.setCoreSeals(Math.max(data.coreSeals(), Math.min(3, 1 + stage)));
                data.setCoreLimiter(Math.max(data.coreLimiter(), 4));
                if (stage >= 2) data.setCoreStrain(Math.max(0, data.coreStrain() - 24));
                if (stage >= 3) data.setCoreContainment(Math.max(data.coreContainment(), 112));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, cappedEffectTicks(activeTicks, 40), 0, true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, cappedEffectTicks(activeTicks, 22 + stage * 4), Math.min(5, 1 + stage), true, false, false));
            }
            case "cardsharp" -> {
                // Credits rise 55·stage and heat falls 16·stage through a negative add. Stake is
                // raised to at least min(8, 2 + stage).
                data.addCardsharpCredits(55 * stage);
                data.addCardsharpHeat(-16 * stage);
                data.setCardsharpStake(Math.max(data.cardsharpStake(), Math.min(8, 2 + stage)));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, cappedEffectTicks(activeTicks, 40), Math.min(4, 1 + stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, cappedEffectTicks(activeTicks, 18 + stage * 4), Math.min(3, stage), true, false, false));
            }
            case "sinned" -> {
                // Floors rise again here, higher than activateSinned's for every stage, and from
                // stage 2 at least one gate lock is set.
                data.setSinnedAbsolution(Math.max(data.sinnedAbsolution(), Math.min(3, stage + 1)));
                data.setSinnedGuilt(Math.max(data.sinnedGuilt(), 104 + stage * 18));
                if (stage >= 2) data.setSinnedGateLocks(Math.max(data.sinnedGateLocks(), 1));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, cappedEffectTicks(activeTicks, 24 + stage * 4), Math.min(1, stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, cappedEffectTicks(activeTicks, 18 + stage * 4), Math.min(4, stage), true, false, false));
                if (stage >= 3) pulseDamage(player, 3.5F + stage * 1.35F, 4.5 + stage);
            }
            case "rogue" -> {
                // Marks a wider ring than activateRogue: 8.5 + 3·stage blocks for 200 + 90·stage
                // ticks.
                markNearby(player, 8.5 + stage * 3.0, 200 + stage * 90);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, cappedEffectTicks(activeTicks, 34 + stage * 5), Math.min(4, 1 + stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, cappedEffectTicks(activeTicks, 28 + stage * 4), Math.min(2, stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, cappedEffectTicks(activeTicks, 20 + stage * 4), 0, true, false, false));
                if (stage >= 2) player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, cappedEffectTicks(activeTicks, 8), 0, true, false, false));
                if (stage >= 3) pulseDamage(player, 5.0F + stage * 1.65F, 5.5 + stage);
            }
            case "shade" -> {
                markNearby(player, 8.5 + stage * 3.0, 200 + stage * 90);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, cappedEffectTicks(activeTicks, 32 + stage * 4), Math.min(3, stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, cappedEffectTicks(activeTicks, 24 + stage * 4), 0, true, false, false));
                if (stage >= 2) player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, cappedEffectTicks(activeTicks, 18 + stage * 3), 0, true, false, false));
                if (stage >= 3) pulseDamage(player, 4.5F + stage * 1.5F, 5.0 + stage);
            }
            case "archer" -> {
                markNearby(player, 9.0 + stage * 3.0, 220 + stage * 90);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, cappedEffectTicks(activeTicks, 34 + stage * 5), Math.min(3, stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, cappedEffectTicks(activeTicks, 26 + stage * 4), Math.min(2, stage), true, false, false));
                if (stage >= 2) player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, cappedEffectTicks(activeTicks, 35), 0, true, false, false));
                if (stage >= 3) pulseDamage(player, 5.5F + stage * 1.75F, 6.0 + stage);
            }
            case "apostle_of_mordred" -> {
                markNearby(player, 7.0 + stage * 2.5, 180 + stage * 90);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, cappedEffectTicks(activeTicks, 30 + stage * 4), Math.min(2, stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, cappedEffectTicks(activeTicks, 18 + stage * 4), Math.min(4, 1 + stage), true, false, false));
                if (stage >= 2) player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, cappedEffectTicks(activeTicks, 8), 0, true, false, false));
                if (stage >= 3) pulseDamage(player, 4.5F + stage * 1.5F, 5.0 + stage);
            }
            case "oni_slayer" -> {
                markNearby(player, 8.5 + stage * 2.5, 220 + stage * 90);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, cappedEffectTicks(activeTicks, 28 + stage * 5), Math.min(3, stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, cappedEffectTicks(activeTicks, 28 + stage * 5), Math.min(2, stage), true, false, false));
                if (stage >= 2) player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, cappedEffectTicks(activeTicks, 18), 0, true, false, false));
                if (stage >= 3) pulseDamage(player, 6.0F + stage * 1.8F, 6.0 + stage);
            }
            case "engineer" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, cappedEffectTicks(activeTicks, 35), Math.min(1, stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19598_, cappedEffectTicks(activeTicks, 40), Math.min(4, 1 + stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, cappedEffectTicks(activeTicks, 20 + stage * 4), Math.min(4, stage), true, false, false));
                // With the two caches from activateEngineer, stage 3 and up yields three separate
                // caches.
                if (stage >= 3) deployEngineerKit(player);
            }
            case "warium_scrapper" -> {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, cappedEffectTicks(activeTicks, 38 + stage * 4), Math.min(1, stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19598_, cappedEffectTicks(activeTicks, 35), Math.min(3, 1 + stage), true, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, cappedEffectTicks(activeTicks, 18 + stage * 4), Math.min(4, stage), true, false, false));
                // Runs the purge again for every limit-break stage, so targets in range take
                // another 8 damage.
                antiMachinePurge(player);
                if (stage >= 3) pulseDamage(player, 5.0F + stage * 1.75F, 5.5 + stage);
            }
            // Other class ids get a single f_19617_ capped at 30 seconds.
            default -> player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, cappedEffectTicks(activeTicks, 30), Math.min(3, stage), true, false, false));
        }
    }

    /**
     * Asks PlayerClassData with the current level time.
     */
    public static boolean isUltimateActive(ServerPlayer player) {
        PlayerClassData data = PlayerClassData.get(player);
        return data.isUltimateActive(player.m_9236_().m_46467_());
    }

    /**
     * Needs both the titan class and a future titanUltimateUntil; the 0 written by activate for
     * other activations always reads as inactive.
     */
    public static boolean isTitanUltimateActive(ServerPlayer player) {
        PlayerClassData data = PlayerClassData.get(player);
        return data.isTitan() && player.m_9236_().m_46467_() < data.titanUltimateUntil();
    }

    /**
     * Does nothing outside a ServerLevel. Each living entity in the box other than the caster
     * takes the amount once. The test is an axis-aligned box, so diagonal reach is larger than the
     * radius.
     */
    public static void pulseDamage(ServerPlayer player, float amount, double radius) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        AABB box = player.m_20191_().m_82400_(radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, entity -> entity != player && entity.m_6084_())) {
            target.m_6469_(player.m_269291_().m_269425_(), amount);
        }
    }

    /**
     * Applies three effects and stores FFRPG_ExposedUntil as current time plus ticks on each
     * target; an existing key is overwritten even if its value was later.
     */
    private static void markNearby(ServerPlayer player, double radius, int ticks) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius), e -> e != player && e.m_6084_())) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, true, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks, 0, true, false, false));
            target.m_7292_(new MobEffectInstance(ModEffects.SELECTED_ATOMIZATION.get(), ticks, 0, true, true, true));
            target.getPersistentData().m_128356_("FFRPG_ExposedUntil", player.m_9236_().m_46467_() + ticks);
        }
    }

    /**
     * The verdict owner is the caster's UUID string. Power is never lowered: the larger of the
     * stored value and 1, or 2 when oni_slayer skill 3 is unlocked or any limit break is active.
     * The f_19613_ amplifier is 1 with limit break 2+ or skill 3.
     */
    private static void markNearbyOniVerdict(ServerPlayer player, PlayerClassData data, double radius, int ticks) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        long now = player.m_9236_().m_46467_();
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius), e -> e != player && e.m_6084_())) {
            target.getPersistentData().m_128356_("FFRPG_OniVerdictUntil", now + ticks);
            target.getPersistentData().m_128359_("FFRPG_OniVerdictOwner", player.m_20148_().toString());
            target.getPersistentData().m_128405_("FFRPG_OniVerdictPower", Math.max(target.getPersistentData().m_128451_("FFRPG_OniVerdictPower"), !data.isSkillUnlocked("oni_slayer", 3) && data.limitBreak() <= 0 ? 1 : 2));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, true, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks, data.limitBreak() >= 2 || data.isSkillUnlocked("oni_slayer", 3) ? 1 : 0, true, false, false));
        }
    }

    /**
     * Skips targets whose m_21223_ is above 60% of m_21233_; with a value of 20, 12 or less
     * qualifies. At most 5 are marked, in the order the query returns them.
     */
    private static void markNearbyWounded(ServerPlayer player, double radius, int ticks) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        long now = player.m_9236_().m_46467_();
        int marked = 0;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius), e -> e != player && e.m_6084_())) {
            if (target.m_21223_() > target.m_21233_() * 0.60F) continue;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, true, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks, 0, true, false, false));
            target.m_7292_(new MobEffectInstance(ModEffects.CONDEMNED.get(), ticks, 0, true, true, true));
            target.getPersistentData().m_128356_("FFRPG_ExposedUntil", now + ticks);
            marked++;
            if (marked >= 5) break;
        }
    }

    private static void deployEngineerKit(ServerPlayer player) {
        // A 27-slot container, filled from slot 0 through 26. The container is shown to the player
        // as a chest menu, or handed over directly if another menu is already open.
        SimpleContainer cache = new SimpleContainer(27);
        // Each slot tries its id list in order and stays empty if none resolves.
        setRegistryItem(cache, 0, 64, "crusty_chunks:reenforced_concrete");
        setRegistryItem(cache, 1, 32, "createaddition:barbed_wire");
        setRegistryItem(cache, 2, 32, "crusty_chunks:barbed_wire", "crusty_chunsk:barbed_wire");
        setRegistryItem(cache, 3, 32, "crusty_chunks:sand_bags", "crusty_chunsk:sand_bags");
        cache.m_6836_(4, new ItemStack(Items.f_41963_, 24));
        cache.m_6836_(5, new ItemStack(Items.f_42000_, 32));
        cache.m_6836_(6, new ItemStack(Items.f_42768_, 2));
        cache.m_6836_(7, new ItemStack(Items.f_41960_, 1));
        cache.m_6836_(8, new ItemStack(Items.f_42406_, 12));
        cache.m_6836_(9, new ItemStack(Items.f_42580_, 8));
        cache.m_6836_(10, new ItemStack(Items.f_42447_, 1));
        cache.m_6836_(11, new ItemStack(Items.f_42451_, 24));
        cache.m_6836_(12, new ItemStack(Items.f_42416_, 8));
        cache.m_6836_(13, new ItemStack(Items.f_42740_, 1));
        cache.m_6836_(14, new ItemStack(Items.f_42717_, 1));
        setRegistryItem(cache, 15, 1, "crusty_chunks:light_machine_gun");
        setRegistryItem(cache, 16, 1, "crusty_chunks:machine_gun_barrel");
        setRegistryItem(cache, 17, 1, "crusty_chunks:manual_aimer");
        setRegistryItem(cache, 18, 1, "crusty_chunks:aimer");
        setRegistryItem(cache, 19, 4, "crusty_chunks:lmg_magazine");
        setRegistryItem(cache, 20, 64, "crusty_chunks:bullet");
        setRegistryItem(cache, 21, 1, "crusty_chunks:flare_pistol");
        setRegistryItem(cache, 22, 8, "crusty_chunks:flare_charge");
        setRegistryItem(cache, 23, 4, "crusty_chunks:smoke_grenade");
        cache.m_6836_(24, new ItemStack(Items.f_42129_, 6));
        cache.m_6836_(25, new ItemStack(Items.f_42412_, 32));
        cache.m_6836_(26, new ItemStack(Items.f_42737_, 8));
        // Every slot is visited, empty ones included.
        if (player.f_36096_ != player.f_36095_) {
            for (int slot = 0; slot < cache.m_6643_(); slot++) {
                ItemStack stack = cache.m_8020_(slot);
                // A stack that m_36054_ returns false for is passed to m_36176_ instead.
                if (!player.m_150109_().m_36054_(stack)) {
                    player.m_36176_(stack, false);
                }
            }
            return;
        }
        // The menu lambda captures this cache, so the chest menu shows the container that was just
        // filled.
        player.m_5893_(new SimpleMenuProvider((id, inventory, menuPlayer) ->
                ChestMenu.m_39237_(id, inventory, cache),
                Component.m_237115_("container.ffrpg.engineer_supply_cache")));
    }

    /**
     * The first id resolving to an item that is neither null nor Items.f_41852_ fills the slot,
     * with a count of at least 1; later ids are ignored.
     */
    private static void setRegistryItem(SimpleContainer cache, int slot, int count, String... ids) {
        for (String id : ids) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            if (item != null && item != Items.f_41852_) {
                cache.m_6836_(slot, new ItemStack(item, Math.max(1, count)));
                return;
            }
        }
    }

    /**
     * Fixed 10-block radius, separate from the limit-break stage. A target counts as a machine if
     * its entity-type key contains either namespace string or its f_22284_ attribute is at least
     * 8. An unregistered type yields "" and is judged on the attribute alone.
     */
    private static void antiMachinePurge(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        RPGCinematicVfx.play(player, "ultimate", "warium_scrapper", 86);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(10.0), e -> e != player && e.m_6084_())) {
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
            String id = key == null ? "" : key.toString();
            boolean machine = id.contains("crusty_chunks") || id.contains("warium") || target.m_21133_(Attributes.f_22284_) >= 8.0;
            if (machine) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 260, 2, true, false, false));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 260, 1, true, false, false));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 260, 0, true, false, false));
                target.m_7292_(new MobEffectInstance(ModEffects.ANTI_MACHINE_PURGE.get(), 260, 0, true, true, true));
                // Machines also take a flat 8 damage on each purge call, on top of the 260-tick
                // debuffs.
                target.m_6469_(player.m_269291_().m_269425_(), 8.0F);
                ring(level, target.m_20185_(), target.m_20186_() + 0.2, target.m_20189_(), 1.4, ModParticles.ENGINEER_GRID.get(), 32, 0.03);
            }
        }
    }

    /**
     * Null players or a non-positive duration write nothing. The end tick uses the protected
     * player's level time, not the saint's.
     */
    private static void markSaintProtectionOwner(ServerPlayer saint, ServerPlayer protectedPlayer, long durationTicks) {
        if (saint == null || protectedPlayer == null || durationTicks <= 0L) return;
        protectedPlayer.getPersistentData().m_128362_("FFRPG_SaintProtectionOwner", saint.m_20148_());
        protectedPlayer.getPersistentData().m_128356_("FFRPG_SaintProtectionUntil", protectedPlayer.m_9236_().m_46467_() + durationTicks);
    }

    /**
     * Stores the domain centre and an end tick of at least 20 ticks ahead. Two queries run: the
     * inner one (5 + 1.5·stage) grants death prevention and ownership, the outer one (16 +
     * 2·stage) heals. Neither excludes the saint.
     */
    private static void saintDomain(ServerPlayer player, PlayerClassData data, int activeDuration) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        long until = level.m_46467_() + Math.max(20L, activeDuration);
        player.getPersistentData().m_128347_("FFRPG_SaintDomainX", player.m_20185_());
        player.getPersistentData().m_128347_("FFRPG_SaintDomainY", player.m_20186_());
        player.getPersistentData().m_128347_("FFRPG_SaintDomainZ", player.m_20189_());
        player.getPersistentData().m_128356_("FFRPG_SaintDomainUntil", until);
        RPGCinematicVfx.playAt(player, "saint_domain", "saint_knight", player.m_20185_(), player.m_20186_(), player.m_20189_(), 180);
        int stage = data.limitBreak();
        boolean secondDawn = data.isSkillUnlocked("saint_knight", 4) || stage > 0;
        for (ServerPlayer ally : level.m_6443_(ServerPlayer.class, player.m_20191_().m_82400_(5.0 + stage * 1.5), e -> e.m_6084_())) {
            // With saint skill 4 or any limit break, the protection lasts 320 + 80·stage ticks;
            // otherwise it lasts 240.
            int deathTicks = secondDawn ? 320 + stage * 80 : 240;
            ally.m_7292_(new MobEffectInstance(ModEffects.DEATH_PREVENTION.get(), deathTicks, 0, true, true, true));
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_, deathTicks, secondDawn ? Math.min(4, 3 + stage) : 2, true, false, false));
            markSaintProtectionOwner(player, ally, deathTicks);
        }
        for (ServerPlayer ally : level.m_6443_(ServerPlayer.class, player.m_20191_().m_82400_(16.0 + stage * 2.0), e -> e.m_6084_())) {
            // The heal is 5 + missing·rate + 1.5·stage, with rate 0.35 under saint skill 2 and
            // 0.22 without. Example: value 20 with 8 remaining, rate 0.22, stage 1 gives 5 + 2.64
            // + 1.5 = 9.14.
            float missing = Math.max(0.0F, ally.m_21233_() - ally.m_21223_());
            ally.m_5634_(5.0F + missing * (data.isSkillUnlocked("saint_knight", 2) ? 0.35F : 0.22F) + stage * 1.5F);
            // The domain effect lasts at least 320 ticks even when the window is shorter.
            ally.m_7292_(new MobEffectInstance(ModEffects.SAINT_DOMAIN.get(), Math.max(320, activeDuration), 0, true, true, true));
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 260 + stage * 40, data.isSkillUnlocked("saint_knight", 2) ? 2 : 1, true, false, false));
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 190 + stage * 30, stage >= 2 ? 1 : 0, true, false, false));
        }
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_SAINT.get(), SoundSource.PLAYERS, 1.06F, 0.74F);
        level.m_5594_(null, player.m_20183_(), ModSounds.DOMAIN_CHOIR.get(), SoundSource.PLAYERS, 0.72F, 0.78F);
        level.m_5594_(null, player.m_20183_(), ModSounds.HOLY_BEAM_CRESCENDO.get(), SoundSource.PLAYERS, 0.62F, 0.66F);
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_DOMAIN_PULSE.get(), SoundSource.PLAYERS, 0.62F, 0.70F);
        invocationCircle(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), 7.0, 72);
        holyBeam(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), 12.0);
        dome(level, player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_(), 13.0, 96);
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI * 2.0 / 10.0;
        }
    }

    /**
     * Everything within 7 blocks except the caster gets m_20254_(5) and then 6 damage, independent
     * of the limit-break stage.
     */
    private static void mordredBurst(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        RPGCinematicVfx.play(player, "ultimate", "apostle_of_mordred", 92);
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_MORDRED.get(), SoundSource.PLAYERS, 1.05F, 0.58F);
        level.m_5594_(null, player.m_20183_(), ModSounds.RIFT_COLLAPSE.get(), SoundSource.PLAYERS, 0.82F, 0.48F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(), 2.2, ModParticles.BLOOD_SIGIL.get(), 80, 0.035);
        ring(level, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 4.0, ModParticles.VOID_GLYPH.get(), 112, 0.02);
        ring(level, player.m_20185_(), player.m_20186_() + 1.8, player.m_20189_(), 6.2, ModParticles.BLOOD_SIGIL.get(), 144, 0.02);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(7.0), e -> e != player && e.m_6084_())) {
            target.m_20254_(5);
            target.m_6469_(player.m_269291_().m_269425_(), 6.0F);
        }
        RPGVfx.animeImpact(level, player, player.m_20185_(), player.m_20186_(), player.m_20189_(), 7.0F, 4.0, "apostle_of_mordred");
    }

    /**
     * Every class gets soundFor/pitchFor at volume 1.05. titan adds two low sounds instead of the
     * cut-in. dragon_class_interface gets neither the cut-in nor the two rings, since it returns
     * early.
     */
    private static void burst(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), soundFor(classId).get(), SoundSource.PLAYERS, 1.05F, pitchFor(classId));
        if ("titan".equals(classId)) {
            level.m_5594_(null, player.m_20183_(), ModSounds.TITAN_SHOCKWAVE.get(), SoundSource.PLAYERS, 1.05F, 0.28F);
            level.m_5594_(null, player.m_20183_(), ModSounds.ANIME_IMPACT.get(), SoundSource.PLAYERS, 0.58F, 0.30F);
        } else if (!"dragon_class_interface".equals(classId)) {
            RPGVfx.ultimateCutIn(level, player, classId);
        }
        if ("dragon_class_interface".equals(classId)) {
            return;
        }

        ParticleOptions p1 = primaryParticle(classId);
        ParticleOptions p2 = secondaryParticle(classId);
        ring(level, player.m_20185_(), player.m_20186_() + 0.10, player.m_20189_(), 1.65, p1, 38, 0.075);
        ring(level, player.m_20185_(), player.m_20186_() + 0.72, player.m_20189_(), 3.65, p2, 54, 0.026);
    }

    /**
     * sinned and apostle_of_mordred share a sound, and unknown ids such as "none" get
     * TITAN_ULTIMATE_ACTIVATE.
     */
    private static RegistryObject<SoundEvent> soundFor(String classId) {
        return switch (classId) {
            case "knight" -> ModSounds.CLASS_BANNER_FLARE;
            case "runeblade" -> ModSounds.ULTIMATE_SPELL_RING;
            case "cardsharp" -> ModSounds.REWARD_SLOT_JACKPOT;
            case "sinned" -> ModSounds.ULTIMATE_MORDRED;
            case "dragon_class_interface" -> ModSounds.LIMIT_BREAK_OVERDRIVE;
            case "saint_knight" -> ModSounds.ULTIMATE_SAINT;
            case "archer" -> ModSounds.ULTIMATE_ARCHER;
            case "apostle_of_mordred" -> ModSounds.ULTIMATE_MORDRED;
            case "warium_scrapper" -> ModSounds.ULTIMATE_MACHINE;
            case "forgotten" -> ModSounds.ULTIMATE_FORGOTTEN;
            case "rogue" -> ModSounds.ULTIMATE_ROGUE;
            case "shade" -> ModSounds.ULTIMATE_SHADE;
            case "engineer" -> ModSounds.ULTIMATE_ENGINEER;
            case "oni_slayer" -> ModSounds.ULTIMATE_ONI;
            case "titan" -> ModSounds.ULTIMATE_TITAN;
            default -> ModSounds.TITAN_ULTIMATE_ACTIVATE;
        };
    }

    /**
     * Only eight ids have their own pitch; knight, runeblade, cardsharp, rogue, shade, forgotten,
     * engineer and unknown ids use 0.94.
     */
    private static float pitchFor(String classId) {
        return switch (classId) {
            case "dragon_class_interface" -> 0.54F;
            case "apostle_of_mordred" -> 0.72F;
            case "sinned" -> 0.58F;
            case "titan" -> 0.62F;
            case "saint_knight" -> 0.86F;
            case "archer" -> 1.08F;
            case "oni_slayer" -> 0.82F;
            case "warium_scrapper" -> 0.78F;
            default -> 0.94F;
        };
    }

    /**
     * Unknown ids such as "none" from activateGeneric take the LIMIT_STAR default.
     */
    private static ParticleOptions primaryParticle(String classId) {
        return switch (classId) {
            case "knight" -> ModParticles.CLASS_BANNER_FLARE.get();
            case "runeblade" -> ModParticles.ULTIMATE_SPELL_RING.get();
            case "cardsharp" -> ModParticles.REWARD_SLOT_JACKPOT.get();
            case "dragon_class_interface" -> ModParticles.LIMIT_BREAK_OVERDRIVE.get();
            case "titan" -> ModParticles.TITAN_GROUND_CRACK.get();
            case "forgotten" -> ModParticles.VOID_GLYPH.get();
            case "rogue" -> ModParticles.CHROMA_SLASH.get();
            case "shade" -> ModParticles.ECLIPSE_SEAL.get();
            case "archer" -> ModParticles.ARROW_ORBIT.get();
            case "engineer" -> ModParticles.ENGINEER_GRID.get();
            case "warium_scrapper" -> ModParticles.MECHANICAL_RETICLE.get();
            case "saint_knight" -> ModParticles.HOLY_CANDLE_FLAME.get();
            case "apostle_of_mordred" -> ModParticles.BLOOD_SIGIL.get();
            case "sinned" -> ModParticles.BLOOD_SIGIL.get();
            case "oni_slayer" -> ModParticles.ONI_VERDICT.get();
            default -> ModParticles.LIMIT_STAR.get();
        };
    }

    /**
     * Fallback pair for the outer ring; the shade, sinned and oni_slayer cases share SHADOW_CUT.
     */
    private static ParticleOptions secondaryParticle(String classId) {
        return switch (classId) {
            case "knight" -> ModParticles.MASTERY_SEAL.get();
            case "runeblade" -> ModParticles.LIGHTNING_RUNE.get();
            case "cardsharp" -> ModParticles.REWARD_JACKPOT_STAR.get();
            case "dragon_class_interface" -> ModParticles.MANA_FRACTURE.get();
            case "titan" -> ModParticles.ENGINEER_GRID.get();
            case "forgotten" -> ModParticles.FROST_GLYPH.get();
            case "rogue" -> ModParticles.BLOOD_SIGIL.get();
            case "shade" -> ModParticles.SHADOW_CUT.get();
            case "archer" -> ModParticles.HOLY_STAR.get();
            case "engineer" -> ModParticles.MACHINE_SPARK.get();
            case "warium_scrapper" -> ModParticles.LIGHTNING_RUNE.get();
            case "saint_knight" -> ModParticles.DIVINE_BEAM_CORE.get();
            case "apostle_of_mordred" -> ModParticles.FIRE_RUNE.get();
            case "sinned" -> ModParticles.SHADOW_CUT.get();
            case "oni_slayer" -> ModParticles.SHADOW_CUT.get();
            default -> ModParticles.VOID_GLYPH.get();
        };
    }

    /**
     * The stomp cinematic is pinned at the activation position for 88 ticks.
     */
    private static void titanVow(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        RPGCinematicVfx.playStaticAt(level, "titan_stomp", "titan", player.m_20185_(), player.m_20186_(), player.m_20189_(), 88);
        ring(level, player.m_20185_(), player.m_20186_() + 0.08, player.m_20189_(), 3.4, ModParticles.TITAN_RIFT.get(), 96, 0.04);
    }

    /**
     * Takes the level already cast by its caller, so it has no ServerLevel check of its own.
     */
    private static void blackLunaVfx(ServerLevel level, ServerPlayer player) {
        RPGCinematicVfx.play(player, "ultimate", "forgotten", 92);
        ring(level, player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(), 3.2, ModParticles.VOID_GLYPH.get(), 96, 0.03);
        ring(level, player.m_20185_(), player.m_20186_() + 1.1, player.m_20189_(), 5.0, ModParticles.FROST_GLYPH.get(), 128, 0.015);
    }

    /**
     * Six rings stacked upward; the i-th sits 0.25 + 0.24·i above the feet with radius 1.5 +
     * 0.42·i, ending at 1.45 and 3.6 for i = 5.
     */
    private static void rogueVfx(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        RPGCinematicVfx.play(player, "ultimate", "rogue", 74);
        for (int i = 0; i < 6; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.25 + i * 0.24, player.m_20189_(), 1.5 + i * 0.42, ModParticles.SHADOW_CUT.get(), 38, 0.045);
        }
    }

    private static void shadeVfx(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        RPGCinematicVfx.play(player, "ultimate", "shade", 80);
        dome(level, player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(), 5.5, 72, ModParticles.VOID_GLYPH.get());
    }

    /**
     * Like blackLunaVfx, it relies on its caller having checked for a ServerLevel.
     */
    private static void archerVfx(ServerLevel level, ServerPlayer player) {
        RPGCinematicVfx.play(player, "ultimate", "archer", 110);
        ring(level, player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(), 3.0, ModParticles.STARFALL_ARROW.get(), 72, 0.04);
        ring(level, player.m_20185_(), player.m_20186_() + 1.4, player.m_20189_(), 5.0, ModParticles.STARFALL_ARROW.get(), 108, 0.02);
    }

    private static void engineerVfx(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        RPGCinematicVfx.play(player, "ultimate", "engineer", 86);
        ring(level, player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_(), 4.0, ModParticles.ENGINEER_GRID.get(), 84, 0.035);
    }

    /**
     * A ground ring plus five stacked rings, the last at height 0.55 + 0.88 and radius 2.0 + 1.4.
     */
    private static void oniVfx(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        RPGCinematicVfx.play(player, "ultimate", "oni_slayer", 82);
        ring(level, player.m_20185_(), player.m_20186_() + 0.08, player.m_20189_(), 3.8, ModParticles.BLOOD_SIGIL.get(), 96, 0.05);
        for (int i = 0; i < 5; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.55 + i * 0.22, player.m_20189_(), 2.0 + i * 0.35, ModParticles.SHADOW_CUT.get(), 42, 0.04);
        }
    }

    // Legacy particle helpers; they currently spawn nothing.
    private static void ring(ServerLevel level, double x, double y, double z, double radius, ParticleOptions particle, int points, double speed) {
    }

    private static void invocationCircle(ServerLevel level, double x, double y, double z, double radius, int points) {
    }

    private static void holyBeam(ServerLevel level, double x, double y, double z, double height) {
    }

    private static void dome(ServerLevel level, double x, double y, double z, double radius, int points) {
    }

    private static void dome(ServerLevel level, double x, double y, double z, double radius, int points, ParticleOptions particle) {
    }

    /**
     * Picks one branch per class id; engineer, sinned and unknown ids match no branch and do
     * nothing. For dragon_class_interface the aura is skipped while fewer than 900 ticks have
     * passed since FFRPG_CoreBreachStart. A start of 0 (key unset) or a start ahead of the level
     * time never counts as active.
     */
    public static void auraTick(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        double y = player.m_20186_() + 0.16;
        if ("knight".equals(classId)) {
            ring(level, player.m_20185_(), y, player.m_20189_(), 2.4, ModParticles.MASTERY_SEAL.get(), 38, 0.012);
        } else if ("runeblade".equals(classId)) {
            ring(level, player.m_20185_(), y + 0.35, player.m_20189_(), 2.6, ModParticles.LIGHTNING_RUNE.get(), 42, 0.025);
        } else if ("cardsharp".equals(classId)) {
            ring(level, player.m_20185_(), y + 0.10, player.m_20189_(), 2.7, ModParticles.REWARD_JACKPOT_STAR.get(), 44, 0.020);
        } else if ("dragon_class_interface".equals(classId)) {
            long breachStart = player.getPersistentData().m_128454_("FFRPG_CoreBreachStart");
            boolean breachVisualActive = breachStart > 0L && level.m_46467_() - breachStart >= 0L && level.m_46467_() - breachStart < 900L;
            if (breachVisualActive) {
                return;
            }
            ring(level, player.m_20185_(), y, player.m_20189_(), 3.4, ModParticles.MANA_FRACTURE.get(), 58, 0.030);
            // The reactor-state cinematic plays only when f_19797_ is a multiple of 24, and only
            // outside the breach window.
            if (player.f_19797_ % 24 == 0) {
                RPGCinematicVfx.playAt(player, "core_reactor_state", "dragon_class_interface",
                        player.m_20185_(), player.m_20186_(), player.m_20189_(), 34);
            }
        } else if ("saint_knight".equals(classId)) {
            ring(level, player.m_20185_(), y, player.m_20189_(), 2.8, ModParticles.HOLY_RING.get(), 44, 0.005);
            // The saint's wider ring and beam use the same every-24th check on f_19797_.
            if (player.f_19797_ % 24 == 0) {
                ring(level, player.m_20185_(), y + 0.45, player.m_20189_(), 5.2, ModParticles.HOLY_STAR.get(), 64, 0.012);
                holyBeam(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), 7.5);
            }
        } else if ("apostle_of_mordred".equals(classId)) {
            ring(level, player.m_20185_(), y + 0.5, player.m_20189_(), 2.6, ModParticles.BLOOD_SIGIL.get(), 44, 0.015);
        } else if ("rogue".equals(classId)) {
            ring(level, player.m_20185_(), y, player.m_20189_(), 2.4, ModParticles.SHADOW_CUT.get(), 38, 0.025);
        } else if ("titan".equals(classId)) {
            ring(level, player.m_20185_(), y, player.m_20189_(), 2.2, ModParticles.TITAN_RIFT.get(), 38, 0.020);
        } else if ("warium_scrapper".equals(classId)) {
            ring(level, player.m_20185_(), y + 0.35, player.m_20189_(), 3.2, ModParticles.MACHINE_SPARK.get(), 56, 0.025);
        } else if ("archer".equals(classId)) {
            ring(level, player.m_20185_(), player.m_20186_() + 1.1, player.m_20189_(), 2.9, ModParticles.STARFALL_ARROW.get(), 36, 0.020);
        } else if ("forgotten".equals(classId)) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.30, player.m_20189_(), 3.0, ModParticles.VOID_GLYPH.get(), 44, 0.020);
        } else if ("shade".equals(classId)) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.20, player.m_20189_(), 2.6, ModParticles.VOID_GLYPH.get(), 40, 0.030);
        } else if ("oni_slayer".equals(classId)) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.25, player.m_20189_(), 3.1, ModParticles.BLOOD_SIGIL.get(), 44, 0.035);
        }
    }
}
