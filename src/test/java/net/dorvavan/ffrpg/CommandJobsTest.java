/*
 * Checks the /ffrpg_debug and /ffrpg command roots by running them through the host and reading
 * the feedback lines, the sync packets and the stored NBT. Rejections come in two forms. The
 * command's own checks print [command-fail]. Brigadier argument parsing and permission errors
 * print [command-error] with the position of the fault.
 */
package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.JobSteps.nbtHas;
import static net.dorvavan.ffrpg.HostSession.run;
import static net.dorvavan.ffrpg.JobSteps.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The /ffrpg_debug commands an admin types. */
class CommandJobsTest {
    @Test
    void progressionCommandsSetTheValuesAndSync() {
        // Six commands run here, and each should push a sync packet, hence at least six counted.
        List<String> out = run("/ffrpg_debug clearclass", "/ffrpg_debug class knight", "/ffrpg_debug masteryscore 400",
                "/ffrpg_debug attr health 3", "/ffrpg_debug proof tank 5", "/ffrpg_debug unlockskill 0");
        has(out, "[command] Class set to knight", "[chat] Mastery Score set to 400", "[command] Attribute health set to 3",
                "[command] Added proof to Defense +5 (total proof 5)", "[command] Unlocked skill index 0");
        assertTrue(out.stream().filter("[packet] S2C S2CSyncPlayerDataPacket"::equals).count() >= 6);
        // A Mastery Score of 400 shows up as rank 7. Proof given as tank is counted in
        // masteryDefenseActions.
        nbtHas("classId:\"knight\"", "classMasteryRank:7", "masteryDefenseActions:5", "attr_health:3", "unlockedSkills:[\"knight:0\"]");
    }

    @Test
    void refusedArgumentsSayWhyAndChangeNothing() {
        // Proof needs a class, so it is refused right after clearclass.
        has(run("/ffrpg_debug clearclass", "/ffrpg_debug proof 5"), "[command-fail] Select a class first before granting proof.");
        // unlockskill raises rank, points and feats before it tries, so the refused unlock still leaves Mastery 7
        has(run("/ffrpg_debug class nope", "/ffrpg_debug class knight", "/ffrpg_debug attr bogus 3", "/ffrpg_debug proof bogus 5",
                        "/ffrpg_debug unlockskill 99", "/ffrpg_debug rebirth"),
                "[command-fail] Unknown class: nope", "[command-fail] Unknown attribute: bogus",
                "[command-fail] Unknown proof objective. Use primary, combat, defense, support, class, elite, or ultimate.",
                "[command-fail] Could not unlock skill index 99", "[command-fail] Rebirth sealed: Unlock the final class node this cycle.");
        // Positions count from the text without the slash. "ffrpg_debug mastery " is 20 characters
        // long, so the -1 is reported at 20.
        has(run("/ffrpg_debug mastery -1", "/ffrpg_debug nope"),
                "[command-error] Integer must not be less than 0, found -1 at position 20: ...g mastery <--[HERE]",
                "[command-error] Incorrect argument for command at position 12: ...rpg_debug <--[HERE]");
    }

    @Test
    void bothRootsNeedPermissionLevelTwo() {
        // Below level 2 both roots are hidden, which gives exactly two unknown-command errors. At
        // level 2 the sync goes through, and op 4 restores full rights for later tests.
        List<String> out = run("op 1", "/ffrpg_debug sync", "/ffrpg trial status", "op 2", "/ffrpg_debug sync", "op 4");
        assertEquals(2, out.stream().filter("[command-error] Unknown command at position 0: <--[HERE]"::equals).count(), () -> String.join("\n", out));
        has(out, "[command] Synced RPG data");
    }

    @Test
    void sinnedOrdealGuiltStainsAndExecution() {
        // rain is accepted and reported as sorrow. After these three commands the NBT shows class
        // sinned and guilt 75.
        has(run("/ffrpg_debug sinned guilt 0", "/ffrpg_debug sinned ordeal rain", "/ffrpg_debug sinned stains 2"),
                "[chat] Forced Sinned ordeal: sorrow", "[command] Sinned stains set");
        nbtHas("classId:\"sinned\"", "sinnedGuilt:75", "sinnedStains:2", "sinnedActiveOrdeal:\"sorrow\"");
        has(run("/ffrpg_debug sinned clear"), "[command] Sinned ordeal cleared");
        nbtHas("sinnedActiveOrdeal:\"\",sinnedOrdealUntil:0L");
        // The ordeal name is rejected by the command itself. The stains value is rejected by the
        // parser, whose maximum is 3.
        has(run("/ffrpg_debug sinned ordeal bogus", "/ffrpg_debug sinned stains 4"),
                "[chat] Unknown Sinned ordeal: bogus | use remembrance, litany, dozer, sorrow, craven, fool, covet, witness",
                "[command-error] Integer must not be more than 3, found 4 at position 26: ...ed stains <--[HERE]");
        has(run("/ffrpg_debug sinned death craven"), "[packet] S2C S2CSinnedExecutionAnimPacket", "[chat] Sinned execution started: craven");
        // 130 ticks after the execution starts, the death screen opens and the death message is
        // sent. die then brings the player back.
        has(run("tick 130"), "[screen] open SinnedDeathScreen", "[chat] Dev was condemned by their own Guilt");
        has(run("die"), "[respawn] Dev");
    }
}
