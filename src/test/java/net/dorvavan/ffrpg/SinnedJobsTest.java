/*
 * Drives the Sinned class through debug commands and simulated ticks, checking guilt gains, ordeal
 * passes and failures, stain sentencing, the execution and the Seventh Gate ultimate by the output
 * lines and player NBT each step prints. Tests run in method-name order, so a_ checks that no
 * ordeal starts before b_ unlocks skill node 0, and the later tests start ordeals without
 * unlocking it again. Each ordeal is started on demand with the debug ordeal command, and the
 * tests advance 91 ticks to reach its outcome.
 */
package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.JobSteps.has;
import static net.dorvavan.ffrpg.JobSteps.nbtHas;
import static net.dorvavan.ffrpg.HostSession.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Sinned class (guilt, ordeals, stains, sentence, execution, Seventh Gate). */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SinnedJobsTest {
    @Test
    void a_withoutTheFirstNodeNoOrdealRuns() {
        // The ordeal is requested and a tick runs while skill node 0 is still locked, yet both
        // ordeal fields stay empty.
        run("/ffrpg_debug sinned ordeal dozer", "tick 1");
        nbtHas("classId:\"sinned\"", "sinnedActiveOrdeal:\"\",sinnedOrdealUntil:0L");
        // The empty off hand is the contrast for b_, where the lantern appears once node 0 is
        // unlocked.
        has(run("inv"), "[inv] main hand empty, off hand empty");
    }

    @Test
    void b_hitsDealtAndTakenRaiseGuiltAndTheLanternIsHanded() {
        run("/ffrpg_debug unlockskill 0", "/ffrpg_debug sinned guilt 10", "heal 40");
        // The greedy ".* " pattern strips everything through the last space of the first spawn
        // line, leaving its final word, which attack takes as the pig's handle.
        String pig = run("spawn pig 3 64 0.5").get(0).replaceAll(".* ", "");
        // 10 dealt adds ceil(10 * 0.45) = 5 and killing the pig 18; 3 taken adds max(2, 3) = 3
        run("attack " + pig + " 10");
        // 10 set above + 5 + 18 = 33; the trailing comma stops this from also matching a longer
        // value such as 330.
        nbtHas("sinnedGuilt:33,");
        run("hurt 3");
        // 33 + 3 = 36.
        nbtHas("sinnedGuilt:36,");
        // The lantern shows up only after a tick, and in the off hand.
        has(run("tick 1", "inv"), "[inv] main hand empty, off hand 1 ffrpg:penance_lantern");
    }

    @Test
    void c_dozerPassesCrouchedAndStillAndFailsWithAStain() {
        // The player crouches before the dozer starts, so staying crouched and still through the
        // 91 ticks counts as a pass.
        run("heal 40", "/ffrpg_debug sinned guilt 0", "/ffrpg_debug sinned ordeal dozer", "crouch on");
        // A pass grants resistance 60, raises absolution to 1 and clears the active ordeal without
        // a stain.
        has(run("tick 91"), "[effect] Dev +minecraft:resistance 60");
        nbtHas("sinnedAbsolution:1,sinnedStains:0,sinnedActiveOrdeal:\"\"");
        // The same ordeal run standing fails: slowness 90, stains goes to 1 and absolution stays
        // at 1.
        run("heal 40", "crouch off", "/ffrpg_debug sinned ordeal dozer");
        has(run("tick 91"), "[effect] Dev +minecraft:slowness 90");
        nbtHas("sinnedAbsolution:1,sinnedStains:1,");
    }

    @Test
    void d_theThirdStainSentencesAndTheExecutionKills() {
        // Two stains are preset and crouch is off, so this dozer fails and adds the third.
        run("heal 40", "/ffrpg_debug sinned stains 2", "/ffrpg_debug sinned ordeal dozer");
        // The third stain passes sentence: slowness 210 and the execution animation, guilt pinned
        // at 100, absolution and stains reset to 0.
        has(run("tick 91"), "[effect] Dev +minecraft:slowness 210", "[packet] S2C S2CSinnedExecutionAnimPacket");
        nbtHas("sinnedGuilt:100,sinnedAbsolution:0,sinnedStains:0,");
        // 122 more ticks carry out the execution: the death screen opens and the chat names guilt
        // as the cause, after which guilt reads 0 as well.
        List<String> out = run("heal 40", "tick 122");
        has(out, "[packet] S2C S2CSinnedDeathScreenPacket", "[screen] open SinnedDeathScreen", "[chat] Dev was condemned by their own Guilt");
        nbtHas("sinnedGuilt:0,sinnedAbsolution:0,sinnedStains:0,");
        // Closing the screen and dying still ends in a normal respawn.
        has(run("esc", "die"), "[respawn] Dev");
    }

    @Test
    void e_seventhGateFloorsGuiltStartsOrdealsAndLocksAGateOnAPass() {
        // Guilt starts at 0, so the 88 that follows comes from the ultimate alone.
        run("/ffrpg_debug class sinned", "/ffrpg_debug sinned guilt 0");
        has(run("key use_ultimate"), "[actionbar] Ultimate: Seventh Gate");
        nbtHas("sinnedGuilt:88,sinnedAbsolution:1,");
        // 81 ticks later an ordeal is active with no debug ordeal command; only non-emptiness is
        // asserted, since which ordeal runs is not fixed here.
        run("tick 81");
        String nbt = run("nbt").get(0);
        assertFalse(nbt.contains("sinnedActiveOrdeal:\"\""), nbt);
        // A dozer passed under Seventh Gate locks one gate.
        run("heal 40", "/ffrpg_debug sinned ordeal dozer", "crouch on", "tick 91", "crouch off");
        nbtHas("sinnedGateLocks:1");
    }

    @Test
    void f_theOrdealsSoundsStopWhenItClears() {
        run("heal 40", "/ffrpg_debug sinned ordeal dozer", "tick 1");
        // One tick after the dozer starts, the hud output plays its tick sound at volume 0.25 and
        // pitch 0.88.
        has(run("hud"), "[sound] play ffrpg:sinned_dozer_tick MASTER vol 0.25 pitch 0.88");
        run("crouch on", "tick 91", "crouch off");
        nbtHas("sinnedActiveOrdeal:\"\"");
        has(run("hud"), "[sound] stop ffrpg:sinned_dozer_tick");
    }
}
