package net.dorvavan.ffrpg.common;

import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/*
 * Card-table handlers for the cardsharp subclass: doubling down, raising the
 * stake, and busting out of a hand.
 */
public final class ServerEvents {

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
}
