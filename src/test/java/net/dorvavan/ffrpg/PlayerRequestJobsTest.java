/*
 * Sends each class-screen request straight to the server with JobSteps.send, which returns what
 * the handling printed, then checks the message, the packets and the stored player data. Each test
 * first sets its own state with debug commands, as every test shares one host session, and each
 * pairs an accepted request with a refused one.
 */
package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.JobSteps.nbtHas;
import static net.dorvavan.ffrpg.JobSteps.send;
import static net.dorvavan.ffrpg.HostSession.run;
import static net.dorvavan.ffrpg.JobSteps.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Engine;
import java.util.List;
import net.dorvavan.ffrpg.common.network.C2SClaimMasteryPacket;
import net.dorvavan.ffrpg.common.network.C2SLimitBreakPacket;
import net.dorvavan.ffrpg.common.network.C2SRebirthClassPacket;
import net.dorvavan.ffrpg.common.network.C2SRenouncePathPacket;
import net.dorvavan.ffrpg.common.network.C2SSelectClassPacket;
import net.dorvavan.ffrpg.common.network.C2SSpendAttributePacket;
import net.dorvavan.ffrpg.common.network.C2SSpendSkillPacket;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import org.junit.jupiter.api.Test;

/** The class screen's requests (select, attributes, skills, mastery, Limit Break, Rebirth, renounce), sent as the screen sends them, handled by the server. */
class PlayerRequestJobsTest {

    @Test
    void selectingAClassEquipsItsRegaliaAndLocksThePath() {
        run("/ffrpg_debug clearclass");
        List<String> out = send(new C2SSelectClassPacket("archer"));
        has(out, "[packet] C2S C2SSelectClassPacket", "[actionbar] Class regalia equipped.", "[packet] S2C S2CRewardFeedbackPacket",
                "[chat] Class selected: Archer");
        // The sync comes last, after the feedback.
        assertEquals("[packet] S2C S2CSyncPlayerDataPacket", out.get(out.size() - 1));
        nbtHas("classId:\"archer\",selectedOnce:1b", "armorGranted_archer:1b");
        // worn where the armour slot is free, else carried
        assertEquals(4, run("inv").stream().filter(l -> l.matches("\\[inv] (armor|slot) \\d: 1 dungeons_and_combat:bounty_hunter_.*")).count());
        // Once a class is chosen, selecting another is refused and the stored class stays.
        has(send(new C2SSelectClassPacket("rogue")), "[actionbar] You cannot select that class right now.");
        nbtHas("classId:\"archer\"");
    }

    @Test
    void renouncingResetsAFreshPathOrBurnsProgress() {
        run("/ffrpg_debug clearclass");
        send(new C2SSelectClassPacket("knight"));
        has(send(new C2SRenouncePathPacket()), "[actionbar] Path reset. Choose again.");
        List<String> again = send(new C2SSelectClassPacket("knight"));
        has(again, "[chat] Class selected: Knight");
        // The regalia is granted once per class, so the second Knight selection skips it.
        assertFalse(again.contains("[actionbar] Class regalia equipped."), "regalia only once per class");
        run("/ffrpg_debug mastery 3");
        // With mastery 3 the renounce burns progress instead of giving the free reset.
        has(send(new C2SRenouncePathPacket()), "[actionbar] Path renounced. Class progress was burned.");
        nbtHas("classId:\"none\",selectedOnce:0b", "classMasteryRank:0");
        // With no class left, a third renounce finds nothing to do.
        has(send(new C2SRenouncePathPacket()), "[actionbar] No active path to renounce.");
    }

    @Test
    void spendingAnAttributePointNeedsAPoint() {
        run("/ffrpg_debug class knight", "/ffrpg_debug attr health 0", "/ffrpg_debug attrpoints 1");
        has(send(new C2SSpendAttributePacket("health")), "[sound] ffrpg:skill_combo_resolve at 0.5,64.5,0.5",
                "[packet] S2C S2CRewardFeedbackPacket");
        nbtHas("universalAttributePoints:0", "attr_health:1");
        // With no point left the spend changes nothing: only the request and a sync are printed,
        // with no sound or feedback.
        assertEquals(List.of("[packet] C2S C2SSpendAttributePacket", "[packet] S2C S2CSyncPlayerDataPacket"),
                send(new C2SSpendAttributePacket("health")));
    }

    @Test
    void unlockingASkillNodeCostsPointsAndExperience() {
        // Taking 100000 XP leaves none, so the 400 XP cost of node 0 cannot be paid.
        run("/ffrpg_debug clearclass", "/ffrpg_debug class knight", "/ffrpg_debug skillpoints 1", "xp -100000");
        has(send(new C2SSpendSkillPacket("knight", 0)), "[actionbar] Skill sealed: Need Minecraft XP 0/400.");
        run("xp 1000");
        has(send(new C2SSpendSkillPacket("knight", 0)), "[actionbar] Skill unlocked: Guarded Advance");
        // Adding 1000 XP after the drain and paying 400 leaves a total of 600, which the xp 0 verb
        // reports.
        has(run("xp 0"), "[host] experience level 20 progress 0.80644983 total 600");
        nbtHas("classSkillPoints:0", "unlockedSkills:[\"knight:0\"]");
        run("xp 1000");
        // Node 1 is refused because the one skill point went to node 0.
        has(send(new C2SSpendSkillPacket("knight", 1)), "[actionbar] Skill sealed: Skill locked. Need points, Mastery, or previous node.");
        // An index with no node gives the invalid-skill message.
        has(send(new C2SSpendSkillPacket("knight", 99)), "[actionbar] Skill sealed: Invalid skill.");
    }

    @Test
    void claimingAMasteryRankNeedsScoreAndProof() {
        run("/ffrpg_debug clearclass", "/ffrpg_debug class knight", "/ffrpg_debug skillpoints 1", "xp 1000");
        // The score is reported before proof: 0 of 1000.
        has(send(new C2SClaimMasteryPacket()), "[actionbar] Mastery sealed: Need Mastery Score 0/1000.");
        send(new C2SSpendSkillPacket("knight", 0));
        run("/ffrpg_debug masteryscore 1000");
        // With the score met, the proof check is reached at 1 of 12.
        has(send(new C2SClaimMasteryPacket()), "[actionbar] Mastery sealed: Need class proof 1/12.");
        run("/ffrpg_debug proof 20");
        has(send(new C2SClaimMasteryPacket()), "[sound] ffrpg:mastery_claim at 0.5,64.5,0.5", "[actionbar] Mastery rank 1 claimed.");
        // The one skill point went to node 0, so the point shown here comes with the claimed rank.
        nbtHas("classMasteryRank:1", "classSkillPoints:1");
    }

    @Test
    void limitBreakNeedsARebirthBeyondItsStages() {
        // The prepared apex trial, feats, score and proof meet the other needs, leaving rebirth as
        // the only block.
        run("/ffrpg_debug clearclass", "/ffrpg trial prepare apex knight", "/ffrpg_debug masteryfeat 14",
                "/ffrpg_debug masteryscore 25000", "/ffrpg_debug proof 600");
        has(send(new C2SLimitBreakPacket()), "[actionbar] Limit Break sealed: Rebirth this class first. Rebirths 0, Limit Breaks 0.");
        run("/ffrpg_debug rebirths 1");
        has(send(new C2SLimitBreakPacket()), "[actionbar] Limit Break stage 1 reached.",
                "[chat] Stage I: Oathguard unlocks lethal Resolve protection and turns the ultimate into a guarded break state.");
        nbtHas("rebirths:1", "limitBreak:1");
    }

    @Test
    void rebirthStartsTheClassAnew() {
        run("/ffrpg_debug clearclass", "/ffrpg trial prepare apex knight", "/ffrpg_debug masteryfeat 14");
        has(send(new C2SRebirthClassPacket()),
                "[actionbar] Rebirth complete. The class begins anew. Rebirth count and Limit Break stages remain.");
        // Rebirth keeps the class and raises the count to 1 but clears the mastery rank and
        // skills.
        nbtHas("classId:\"knight\"", "rebirths:1", "classMasteryRank:0", "unlockedSkills:[]");
        // Mastery is back at 0, so a second rebirth needs rank 7 again.
        has(send(new C2SRebirthClassPacket()), "[actionbar] Rebirth sealed: Reach Mastery 0/7.");
    }
}
