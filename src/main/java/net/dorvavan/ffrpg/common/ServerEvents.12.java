package net.dorvavan.ffrpg.common;

import java.util.ArrayList;
import java.util.List;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class ServerEvents {
    private static final String[] CARD_RANKS = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};
    private static final String[] CARD_SUITS = {"S", "H", "D", "C"};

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
}
