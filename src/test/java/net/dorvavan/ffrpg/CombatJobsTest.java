package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.HostSession.run;
import static net.dorvavan.ffrpg.JobSteps.has;
import static net.dorvavan.ffrpg.JobSteps.nbt;
import static net.dorvavan.ffrpg.JobSteps.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Mastery from combat, defense and kills, with the periodic sync; Field Study and the attribute effects. */
class CombatJobsTest {
    @Test
    void hitsHurtsAndKillsEarnMasteryAndTheDataSyncsEachSecond() {
        run("tick 20", "/ffrpg_debug class knight", "/ffrpg_debug masteryscore 0");
        String zombie = spawn("zombie");
        long combat = nbt("masteryCombatActions");
        long defense = nbt("masteryDefenseActions");
        run("attack " + zombie + " 10");
        // ceil(10 * 0.45) = 5; a second hit within 18 ticks earns nothing
        assertEquals(5, nbt("masteryScore"));
        run("attack " + zombie + " 1");
        assertEquals(5, nbt("masteryScore"));
        assertEquals(combat + 1, nbt("masteryCombatActions"));
        // a knight taking 6 or more: ceil(8 * 0.55) = 5 and the "Anchor under pressure" feat (bit 4)
        run("hurt 8 mob_attack by " + zombie);
        assertEquals(16, nbt("masteryFeatMask") & 16);
        assertEquals(10, nbt("masteryScore"));
        assertEquals(defense + 1, nbt("masteryDefenseActions"));
        has(run("tick 20"), "[packet] S2C S2CSyncPlayerDataPacket");
        // the killing hit: ceil(30 * 0.45) = 14 for the hit, 14 for the kill, 96 for the first zombie studied
        run("/ffrpg_debug masteryscore 0", "attack " + zombie + " 30");
        assertEquals(14 + 14 + 96, nbt("masteryScore"));
    }

    @Test
    void elitesCountForTheEliteObjectiveAndClasslessPlayersEarnNothing() {
        run("tick 20", "/ffrpg_debug class knight");
        long elites = nbt("masteryEliteKills");
        run("attack " + spawn("ravager") + " 200");
        assertEquals(elites + 1, nbt("masteryEliteKills"));
        run("tick 20", "/ffrpg_debug clearclass", "/ffrpg_debug masteryscore 0");
        String zombie = spawn("zombie");
        run("attack " + zombie + " 5", "hurt 8 mob_attack by " + zombie);
        assertEquals(0, nbt("masteryScore"));
    }

    @Test
    void theFirstKillOfEachMonsterTypeIsStudied() {
        run("tick 20", "/ffrpg_debug class knight");
        long exp = nbt("fieldStudyExp");
        long points = nbt("universalAttributePoints");
        List<String> first = run("attack " + spawn("skeleton") + " 30");
        has(first, "[sound] ffrpg:reward_overflow at 0.5,64.5,0.5", "[packet] S2C S2CRewardFeedbackPacket");
        assertEquals(exp + 1, nbt("fieldStudyExp"));
        assertEquals(points + 1, nbt("universalAttributePoints"));
        assertTrue(run("nbt").get(0).contains("minecraft:skeleton"));
        // a second skeleton, and a pig (not a monster), teach nothing
        List<String> again = run("attack " + spawn("skeleton") + " 30", "attack " + spawn("pig") + " 30");
        assertFalse(again.contains("[packet] S2C S2CRewardFeedbackPacket"), () -> String.join("\n", again));
        assertEquals(exp + 1, nbt("fieldStudyExp"));
    }

    @Test
    void attributeLevelsRaiseHealthAndResistDamageKinds() {
        run("tick 20", "/ffrpg_debug class knight", "/ffrpg_debug attr health 5", "/ffrpg_debug attr magic 4",
                "/ffrpg_debug attr projectile 0", "heal 100");
        // knight 24 + health 5 = 29; magic 4 takes 10% off a magic hit, an arrow takes it all
        has(run("hurt 10 magic"), "[host] magic Dev for 10.0 health 20.0");
        has(run("hurt 10 arrow"), "[host] arrow Dev for 10.0 health 10.0");
        run("/ffrpg_debug attr health 0", "heal 100");
        has(run("hurt 1"), "[host] generic Dev for 1.0 health 23.0");
    }
}
