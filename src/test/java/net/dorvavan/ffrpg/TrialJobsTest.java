/*
 * Walks the mastery trials end to end through /ffrpg trial commands and ticks: a prepared gate
 * forms, binds once the player has held still, and moves them to the arena, where meeting the
 * goals clears the trial and returns them, while dying fails it without a respawn. Refusal
 * messages and a gate collapsing when the player moves are checked too. The last test shows class
 * and attribute data surviving relog, death and dimension changes, and relogging or leaving the
 * arena dimension ending a running trial. Trials are opened from 0.5, 64, 0.5, which is also where
 * the player is returned.
 */
package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.HostSession.run;
import static net.dorvavan.ffrpg.JobSteps.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Mastery trials (/ffrpg trial: gate, arena, goals, finish, return, death, no drops) and the player's login, logout, respawn and dimension change. */
class TrialJobsTest {
    /**
     * The line printed when the player lands in the arena, used as the sign that the transfer
     * happened.
     */
    private static final String ARENA = "[host] Dev now in ffrpg:mastery_trial at -1663.5,100.0,512.5";

    /**
     * True when any output line is a drop, which a kill outside a trial produces and one inside
     * must not.
     */
    private static boolean dropped(List<String> out) {
        return out.stream().anyMatch(l -> l.startsWith("[drop] "));
    }

    /** Spawns a zombie beside the player and kills it; returns what the kill printed. */
    private static List<String> killZombie() {
        return run("attack " + JobSteps.spawn("zombie") + " 100");
    }

    @Test
    void preparedClassTrialGateBindsAndTakesThePlayerToTheArena() {
        has(run("/ffrpg_debug clearclass", "move 0.5 64 0.5", "/ffrpg trial prepare class knight"),
                "[command] Prepared knight for Class Trial. Use /ffrpg trial class.");
        // Opening starts a 5 second bind during which the player must hold still (see
        // gateRefusalsSayWhy).
        has(run("/ffrpg trial class", "/ffrpg trial status"), "[actionbar] The gate opens. Hold still until it binds.",
                "[command] Opening Class Trial.", "[command] Class Trial gate forming, bind in 5s.");
        // 100 ticks are the 5 seconds at Minecraft's 20 ticks a second, so the gate is bound and
        // the 10 second transfer countdown starts.
        has(run("tick 100", "/ffrpg trial status"), "[command] Class Trial gate bound, transfer in 10s.");
        // 220 ticks are 11 seconds, one more than the transfer needs, which matches 119 of 120
        // seconds left; the quartz block sits under the arena spot.
        has(run("tick 220", "/ffrpg trial status"), "[block] minecraft:quartz at -1664,99,512", "[effect] Dev +minecraft:resistance 60",
                "[actionbar] gain 8 Defense actions, 2 kills in 120s.", ARENA, "[command] Class Trial: Defense 0/8 • kills 0/2 • 119s left.");
        // Leaving returns the player to the spot the gate was opened from.
        has(run("/ffrpg trial leave"), "[command] Trial ended.", "[host] Dev now in minecraft:overworld at 0.5,64.0,0.5");
    }

    @Test
    void reachingTheGoalsClearsTheTrialWithoutDropsAndReturns() {
        // The same kill outside a trial must drop experience, so the no-drop checks below really
        // test the arena.
        assertTrue(dropped(killZombie()), "a kill outside the trial leaves experience");
        // tick 320 covers both the 100 tick bind and the 220 tick transfer.
        has(run("/ffrpg_debug clearclass", "move 0.5 64 0.5", "/ffrpg trial prepare class knight", "/ffrpg trial class", "tick 320"), ARENA);
        // Meets all 8 Defense actions at once, leaving only the 2 kills.
        run("/ffrpg_debug proof 8");
        List<String> first = killZombie();
        assertFalse(dropped(first), "no drops in the trial");
        // The second kill completes both goals, so its output carries the clear messages and the
        // return.
        List<String> second = killZombie();
        assertFalse(dropped(second));
        has(second, "[actionbar] Class Trial cleared. The next gate opens.", "[actionbar] Class Trial cleared. Returning.",
                "[host] Dev now in minecraft:overworld at 0.5,64.0,0.5");
        has(run("/ffrpg trial class"), "[command-fail] Gate sealed: Class Trial already cleared.");
    }

    @Test
    void deathInATrialFailsItAndKeepsThePlayerAlive() {
        run("/ffrpg_debug clearclass", "move 0.5 64 0.5", "/ffrpg trial prepare apex knight", "/ffrpg trial apex", "tick 320");
        // The kill lands with maximum float damage, but the player is left at 8.4 health, sent
        // home and never respawned.
        List<String> out = run("die");
        has(out, "[actionbar] Apex Trial failed. Death ends the trial.", "[host] genericKill Dev for 3.4028235E38 health 8.4",
                "[host] Dev now in minecraft:overworld at 0.5,64.0,0.5");
        assertFalse(out.contains("[respawn] Dev"));
        has(run("/ffrpg trial status"), "[command] No trial gate or trial is active.");
    }

    @Test
    void gateRefusalsSayWhy() {
        has(run("/ffrpg_debug clearclass", "/ffrpg trial class", "/ffrpg trial prepare class nope"),
                "[command-fail] Gate sealed: Select a class first.", "[command-fail] Unknown class: nope");
        // A second open while the first gate is still forming is refused.
        has(run("move 0.5 64 0.5", "/ffrpg trial prepare class knight", "/ffrpg trial class", "/ffrpg trial class"),
                "[command-fail] Gate sealed: Trial gate already opening.");
        // Moving 1.5 blocks 20 ticks into the 100 tick bind collapses the gate.
        has(run("tick 20", "move 2 64 0.5", "tick", "/ffrpg trial status"), "[actionbar] The gate collapses before it can bind.",
                "[command] No trial gate or trial is active.");
    }

    @Test
    void loginLogoutRespawnAndDimensionChangeKeepTheData() {
        run("/ffrpg_debug clearclass", "/ffrpg_debug class knight", "/ffrpg_debug attr health 3");
        // Relog, death, a trip to the arena dimension and back; the class and health attribute set
        // above must survive all of it.
        has(run("relog", "die", "dim ffrpg:mastery_trial", "dim overworld"), "[logout] Dev", "[login] Dev", "[respawn] Dev",
                "[host] Dev now in ffrpg:mastery_trial at 0.5,64.0,0.5", "[packet] S2C S2CSyncPlayerDataPacket");
        String nbt = run("nbt").get(0);
        assertTrue(nbt.contains("classId:\"knight\"") && nbt.contains("attr_health:3"), nbt);
        run("move 0.5 64 0.5", "/ffrpg trial prepare class knight", "/ffrpg trial class", "tick 320");
        // Relogging during a running trial ends it and sends the player home.
        has(run("relog"), "[actionbar] The interrupted trial releases you.", "[host] Dev now in minecraft:overworld at 0.5,64.0,0.5");
        // The knight preparation still holds, so the gate opens again without a new prepare.
        run("/ffrpg trial class", "tick 320");
        // Changing to the overworld from inside the arena ends the trial.
        has(run("dim overworld", "/ffrpg trial status"), "[actionbar] The trial ends as you leave its domain.",
                "[command] No trial gate or trial is active.");
    }
}
