package net.dorvavan.ffrpg.common;

import java.util.ArrayList;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.UltimateHandler;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class ServerEvents {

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
}
