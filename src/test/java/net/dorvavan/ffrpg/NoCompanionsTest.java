package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.HostSession.run;
import static net.dorvavan.ffrpg.JobSteps.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Started with --no-companions: the code's own "mod absent" paths (the Doomed refusal is in ClassJobsEngineerToDoomedTest). */
class NoCompanionsTest {
    static {
        System.setProperty("host.noCompanions", "true");
    }

    @Test
    void classRegaliaOfAnAbsentArmourModIsNeitherEquippedNorMarkedGranted() {
        assertTrue(HostSession.boot().stream().noneMatch(l -> l.startsWith("[companions]")));
        run("/ffrpg_debug clearclass", "key open_menu", "click 44 46", "scroll 70 200 -10");
        // Engineer in the scrolled class list, its Select Class button, then the modal's confirm
        List<String> out = has(run("click 70 145", "click 415 240", "click 303 166"), "[chat] Class selected: Engineer");
        assertFalse(out.contains("[actionbar] Class regalia equipped."), () -> String.join("\n", out));
        String nbt = run("nbt").get(0);
        assertTrue(nbt.startsWith("[nbt] {classId:\"engineer\"") && !nbt.contains("armorGranted_engineer"), nbt);
    }
}
