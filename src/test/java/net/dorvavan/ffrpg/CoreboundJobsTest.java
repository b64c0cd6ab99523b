/*
 * Drives the Corebound reactor actions through the console host and checks the printed lines and
 * the player's stored data. Packets sent straight with NetworkHandler.sendToServer skip the client
 * key logic, and their answers are read from the next run() call. The tests run in method-name
 * order on one shared session, so state such as the selected action carries from one test into the
 * next.
 */
package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.JobSteps.has;
import static net.dorvavan.ffrpg.JobSteps.nbtHas;
import static net.dorvavan.ffrpg.HostSession.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.dorvavan.ffrpg.common.network.C2SCoreboundActionPacket;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Corebound reactor actions (Z tap, hold + scroll + release -> C2SCoreboundActionPacket). */
@TestMethodOrder(MethodOrderer.MethodName.class)
class CoreboundJobsTest {
    @Test
    void a_withNothingUnlockedTheKeyDeniesAndTheServerRefuses() {
        // With the class set but no action unlocked, the client refuses the key: a deny sound
        // plays and no packet leaves.
        List<String> out = run("/ffrpg_debug class dragon_class_interface", "key corebound_interface 0");
        has(out, "[sound] play ffrpg:ui_deny MASTER vol 0.25 pitch 0.72");
        assertFalse(out.contains("[packet] C2S C2SCoreboundActionPacket"));
        // These two requests reach the server directly, so the server's own lock check answers
        // them, not the client's.
        NetworkHandler.sendToServer(new C2SCoreboundActionPacket(C2SCoreboundActionPacket.TOGGLE_LIMITER));
        NetworkHandler.sendToServer(new C2SCoreboundActionPacket(C2SCoreboundActionPacket.MANUAL_OVERRIDE));
        // codes past 4 are dropped without an answer
        NetworkHandler.sendToServer(new C2SCoreboundActionPacket(7));
        List<String> answers = run();
        has(answers, "[actionbar] DR-01: Remove Limiter is still locked.", "[actionbar] DR-01: Manual Override is still locked.");
        // Exactly two syncs: one for each refused known action, and none for code 7.
        assertTrue(answers.stream().filter("[packet] S2C S2CSyncPlayerDataPacket"::equals).count() == 2, () -> String.join("\n", answers));
    }

    @Test
    void b_tapRemovesTheLimiterAndHoldScrollReleaseRunsTheNextAction() {
        run("/ffrpg_debug class dragon_class_interface", "/ffrpg_debug unlockskill 0", "/ffrpg_debug unlockskill 1",
                "/ffrpg_debug unlockskill 2", "/ffrpg_debug unlockskill 3", "/ffrpg_debug unlockskill 4");
        // Skills 0 to 4 are unlocked, so a tap runs Limiter and the server confirms it; nbtHas
        // then sees coreLimiter at 1.
        has(run("key corebound_interface 0"), "[packet] C2S C2SCoreboundActionPacket", "[sound] play ffrpg:ui_confirm MASTER vol 0.42 pitch 1.08");
        nbtHas("coreChaos:17,coreContainment:115,coreSeals:3,coreLimiter:1,");
        // Holding the key down opens the selector, which then takes the wheel instead of the game.
        has(run("key corebound_interface down"), "[sound] play ffrpg:ui_skill_focus MASTER vol 0.38 pitch 1.18");
        has(run("scroll 0 0 1"), "[scroll] taken");
        // scrolling up steps back from Limiter (0) past the locked 4, 3 and 2 to Containment Clamp (1)
        has(run("key corebound_interface up"), "[packet] C2S C2SCoreboundActionPacket", "[actionbar] DR-01: Clamp requires 18 Chaos.");
    }

    @Test
    void c_limiterCapCooldownAndMeltdownRefuseWithTheirMessages() {
        run("/ffrpg_debug class dragon_class_interface", "tick 25");
        // Limiter I is the cap with skill 2 (no skill 6 or 7), so the toggle seals the core back to 0
        NetworkHandler.sendToServer(new C2SCoreboundActionPacket(C2SCoreboundActionPacket.TOGGLE_LIMITER));
        // The second toggle arrives inside the cooldown the first one started, so it is refused
        // with the time left.
        NetworkHandler.sendToServer(new C2SCoreboundActionPacket(C2SCoreboundActionPacket.TOGGLE_LIMITER));
        NetworkHandler.sendToServer(new C2SCoreboundActionPacket(C2SCoreboundActionPacket.RADIUS_STEP));
        has(run(), "[actionbar] DR-01: Limiter ready in 1.0s.", "[actionbar] DR-01: Radius Step is still locked.");
        nbtHas("coreChaos:0,coreContainment:120,coreSeals:3,coreLimiter:0,");
        // Forcing chaos to 175 and ticking once makes the core collapse, which plays the collapse
        // sound at 0.5,64.5,0.5.
        has(run("/ffrpg_debug chaos 175", "tick 1"), "[sound] ffrpg:limit_break_collapse at 0.5,64.5,0.5");
        nbtHas("coreChaos:35,coreContainment:26,coreSeals:3,coreLimiter:0,coreStrain:24,");
        // After the collapse the core is in meltdown debt, so Clamp is refused with that message
        // rather than its own checks.
        NetworkHandler.sendToServer(new C2SCoreboundActionPacket(C2SCoreboundActionPacket.CONTAINMENT_CLAMP));
        has(run(), "[actionbar] DR-01: MELTDOWN DEBT: reactor controls unavailable.");
    }

    @Test
    void d_withEveryNodeTheLimiterClimbsToIIIThenOverrideClampAndReinsertRun() {
        // The class is cleared and chosen again with Limit Break stage 1, then all ten nodes 0 to
        // 9 are unlocked.
        run("/ffrpg_debug clearclass", "/ffrpg_debug class dragon_class_interface", "/ffrpg_debug limitbreak 1");
        for (int i = 0; i <= 9; i++) {
            run("/ffrpg_debug unlockskill " + i);
        }
        // the selection is still Clamp (1) from b: step back to Limiter (0), then tap it twice more
        run("tick 20", "key corebound_interface down", "scroll 0 0 1", "key corebound_interface up",
                "tick 20", "key corebound_interface 0", "tick 20", "key corebound_interface 0");
        // Three taps in all take the limiter to III; the 20 ticks between taps match the 1.0s
        // cooldown seen in c, so no tap is refused.
        nbtHas("coreChaos:76,coreContainment:98,coreSeals:3,coreLimiter:3,coreStrain:13,");
        // from Limiter (0) one step back is Manual Override (4), then forward past 0 to Clamp (1), then Reinsert (2)
        has(run("key corebound_interface down", "scroll 0 0 1", "key corebound_interface up"), "[actionbar] DR-01 manual override: 8s before backlash.");
        // Running Manual Override moves the limiter to 4 and stores its ready time.
        nbtHas("coreLimiter:4,", "coreManualOverrideReady:");
        // Each hold and release runs the action the selection rests on, and the selection carries
        // over between holds.
        run("key corebound_interface down", "scroll 0 0 -1", "scroll 0 0 -1", "key corebound_interface up");
        run("key corebound_interface down", "scroll 0 0 -1", "key corebound_interface up");
        String nbt = run("nbt").get(0);
        // Clamp and Reinsert have both run when neither ready value reads 0L.
        assertTrue(!nbt.contains("coreClampReady:0L") && !nbt.contains("coreReinsertReady:0L"), nbt);
    }
}
