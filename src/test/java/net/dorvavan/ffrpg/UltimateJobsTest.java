/*
 * Checks the ultimate key for each listed class: pressing it sends a C2SUseUltimatePacket, the
 * server names the ultimate in the action bar, and the mastery use count in NBT rises by one. It
 * also covers the refusals (no class, recharging, Doomed, a sealed Continuity Breach) and how
 * mastery rank and limit break change the ultimate's window and cooldown, read back as NBT
 * deadlines.
 */
package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.HostSession.run;
import static net.dorvavan.ffrpg.JobSteps.has;
import static net.dorvavan.ffrpg.JobSteps.nbt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.dorvavan.ffrpg.common.network.C2SUseUltimatePacket;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import org.junit.jupiter.api.Test;

/** The U key sends C2SUseUltimatePacket and UltimateHandler.activate fires the class ultimate, or refuses. */
class UltimateJobsTest {
    @Test
    void theKeyFiresEveryClassUltimate() {
        // Pairs of class id and the ultimate name its action bar must show; the loop below steps
        // by two.
        String[] ults = {"knight", "Knight's Banner", "titan", "Annihilation", "runeblade", "Crown of the Runeblade",
                "forgotten", "Black Luna Gate", "rogue", "Knife Cloud", "shade", "Selected Atomization", "cardsharp", "Final Table",
                "archer", "Fantastic Undertale", "engineer", "Supply Cache", "warium_scrapper", "Signal Hijack",
                "saint_knight", "Domain Expansion", "apostle_of_mordred", "Creedbreaker", "sinned", "Seventh Gate",
                "oni_slayer", "Red Verdict"};
        run("tick 1");
        for (int i = 0; i < ults.length; i += 2) {
            // Read before each press, so the check needs no fixed starting count.
            long uses = nbt("masteryUltimateUses");
            has(run("/ffrpg_debug class " + ults[i], "key use_ultimate"), "[packet] C2S C2SUseUltimatePacket",
                    "[actionbar] Ultimate: " + ults[i + 1], "[packet] S2C S2CRewardFeedbackPacket");
            assertEquals(uses + 1, nbt("masteryUltimateUses"), ults[i]);
        }
        // dragon_class_interface fires only after limit break 1 and skill nodes 0 through 9; after
        // a bare class switch the next test gets the sealed message instead.
        run("/ffrpg_debug class dragon_class_interface", "/ffrpg_debug limitbreak 1");
        for (int i = 0; i <= 9; i++) {
            run("/ffrpg_debug unlockskill " + i);
        }
        has(run("key use_ultimate"), "[actionbar] Ultimate: Continuity Breach");
    }

    @Test
    void refusedWithoutClassOnCooldownForDoomedAndForASealedBreach() {
        run("tick 1");
        has(run("/ffrpg_debug clearclass", "key use_ultimate"), "[actionbar] You have no RPG class.");
        has(run("/ffrpg_debug class knight", "/ffrpg_debug resetult", "key use_ultimate"), "[actionbar] Your ultimate is still recharging.");
        // Doomed: the key only plays the deny sound; a request sent anyway is refused by the server.
        List<String> doomed = run("/ffrpg_debug class doomed", "key use_ultimate");
        assertFalse(doomed.contains("[packet] C2S C2SUseUltimatePacket"), () -> String.join("\n", doomed));
        has(doomed, "[sound] play ffrpg:ui_deny MASTER vol 0.25 pitch 0.72");
        // The packet is sent straight through NetworkHandler to reach the server-side refusal; the
        // empty run() then gathers the reply.
        NetworkHandler.sendToServer(new C2SUseUltimatePacket());
        has(run(), "[actionbar] Doomed has no ultimate.");
        has(run("/ffrpg_debug class dragon_class_interface", "key use_ultimate"), "[actionbar] Continuity Breach is sealed.");
    }

    @Test
    void masteryAndLimitBreakLengthenTheWindowAndShortenTheCooldown() {
        run("tick 1", "/ffrpg_debug class knight", "key use_ultimate");
        // The gap between the two deadlines is cooldown minus duration, independent of when the
        // key was pressed: 66000 - 1600 = 64400 with no mastery or limit break set.
        assertEquals(66000 - 1600, nbt("ultimateCooldownUntil") - nbt("ultimateActiveUntil"));
        run("/ffrpg_debug class knight", "/ffrpg_debug mastery 6", "/ffrpg_debug limitbreak 2", "key use_ultimate");
        // duration 1600 + 100 (rank 6) + 200 (stage 2); cooldown 66000 * 90% * 88% = 52272; resolve fills to 100
        assertEquals(52272 - 1900, nbt("ultimateCooldownUntil") - nbt("ultimateActiveUntil"));
        assertEquals(100, nbt("resolve"));
    }
}
