package net.dorvavan.ffrpg.common;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class ServerEvents {

    /**
     * This is raised only while cash-out applies its area damage, and a finally block resets it so
     * a failing hurt call cannot leave it set.
     */
    private static boolean indirectDamage = false;
    private static final String[] CARD_SUITS = {"S","H","D","C"};
    private record HandRank(String name, float damageBonus, float critBonus, float critMultiplier) {}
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
}
