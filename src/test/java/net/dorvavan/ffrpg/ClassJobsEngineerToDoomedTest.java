/*
 * Checks the Engineer's crafting bonus and the passives and ultimates of the classes from Engineer
 * to Doomed by sending text verbs to the host session and reading back the output lines it prints.
 * The companion mods are switched off by a system property before any test runs. Tests run in
 * method-name order and share one static x coordinate. Each setUp moves the player 100 blocks
 * further along x, so mobs spawned by earlier tests stay out of reach. setUp resets and places the
 * player, and spawn puts a mob just east of that spot and returns its id.
 */
package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.JobSteps.has;
import static net.dorvavan.ffrpg.HostSession.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.dorvavan.ffrpg.common.network.C2SSelectClassPacket;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Engineer crafting and the classes Engineer to Doomed (Sinned apart), without the companion mods. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ClassJobsEngineerToDoomedTest {
    static {
        // A static initializer runs when the class is first initialized, which is before any of
        // its tests run a host command, so every test sees the companions switched off.
        System.setProperty("host.noCompanions", "true");
    }

    /**
     * Unlike an exact-line check, this passes when each prefix starts at least one output line.
     * That suits lines that end in a varying position or health value. The failure message names
     * the missing prefix and prints the whole output.
     */
    private static void hasStart(List<String> out, String... prefixes) {
        for (String p : prefixes) {
            assertTrue(out.stream().anyMatch(l -> l.startsWith(p)), () -> p + " in\n" + String.join("\n", out));
        }
    }

    /**
     * Shared arena offset. It starts at 0 and is never reset, so the first setUp puts the player
     * at x 100 and each later setUp adds another 100.
     */
    private static int x;

    /**
     * A fresh body (die: no effects left from earlier tests), the class, 100 blocks on from the mobs of
     * earlier tests, and a mob 2 blocks east; returns its id.
     */
    private static String setUp(String classId, String mob) {
        // The counter is advanced before the move, so this test's player and mob never share
        // ground with an earlier test's mobs.
        x += 100;
        // die comes first so that effects from earlier tests are gone before the class is chosen.
        // Limit Break is reset to 0 and health topped up before the player is moved to (x, 64,
        // 0.5).
        run("die", "/ffrpg_debug class " + classId, "/ffrpg_debug limitbreak 0", "heal 40", "move " + x + " 64 0.5");
        return spawn(mob, 0.5);
    }

    private static String spawn(String mob, double dz) {
        // The mob is placed at x + 2.5, two blocks east of the player. The greedy pattern strips
        // everything up to the last space of the first output line, so a line ending in " 42"
        // yields "42".
        return run("spawn " + mob + " " + (x + 2.5) + " 64 " + dz).get(0).replaceAll(".* ", "");
    }

    /**
     * Each index is unlocked and its confirmation checked before the next one. The final run with
     * no verbs returns whatever output is pending afterwards.
     */
    private static List<String> unlock(int... indexes) {
        for (int i : indexes) {
            has(run("/ffrpg_debug unlockskill " + i), "[command] Unlocked skill index " + i);
        }
        return run();
    }

    @Test
    void onlyEngineersGetExtraOutputOfTheListedItems() {
        // Covers two cases that must not trigger the bonus: ladders crafted by a non-Engineer and
        // an iron sword crafted by an Engineer. The assertion spans all four verbs.
        List<String> out = run("/ffrpg_debug class warium_scrapper", "craft ladder 8", "/ffrpg_debug class engineer", "craft iron_sword");
        assertFalse(out.contains("[actionbar] Efficient Hands produced extra output."), () -> String.join("\n", out));
        // 8 ladders at a 25% chance give exactly 2 more
        has(run("craft ladder 8"), "[actionbar] Efficient Hands produced extra output.", "[host] crafted 8 minecraft:ladder");
        // The inventory holds the first 8 ladders plus the second 8 plus the 2 extra: 8 + 8 + 2 =
        // 18.
        has(run("inv"), "[inv] slot 0: 18 minecraft:ladder");
    }

    @Test
    void engineerRepairsTheHeldItemAndDeploysTheSupplyCache() {
        String pig = setUp("engineer", "pig");
        // Three hits cost the sword 3 durability, and 100 ticks of holding it repair one point,
        // from 3/250 to 2/250.
        run("hold iron_sword", "attack " + pig + " 1", "attack " + pig + " 1", "attack " + pig + " 1");
        has(run("inv"), "[inv] main hand 1 minecraft:iron_sword damage 3/250, off hand empty");
        has(run("tick 100", "inv"), "[inv] main hand 1 minecraft:iron_sword damage 2/250, off hand empty");
        has(run("key use_ultimate"), "[actionbar] Supply Cache deployed.", "[menu] open Engineer Supply Cache", "[actionbar] Ultimate: Supply Cache");
        List<String> cache = run("inv");
        // the companions' slots (0-3, 15-23) stay empty without them
        has(cache, "[inv] menu 4: 24 minecraft:f_41963_", "[inv] menu 26: 8 minecraft:f_42737_");
        assertFalse(cache.stream().anyMatch(l -> l.startsWith("[inv] menu 0:") || l.startsWith("[inv] menu 15:")), () -> String.join("\n", cache));
        // at Limit Break 2 the second cache, deployed while the first one's menu is open, goes to the inventory
        run("esc", "/ffrpg_debug limitbreak 2", "/ffrpg_debug readyult", "key use_ultimate");
        // Checks both spots at once: the second cache's stacks land in inventory slots 1 and 14,
        // while menu slot 4 still shows the first cache's stack.
        has(run("inv"), "[inv] slot 1: 24 minecraft:f_41963_", "[inv] slot 14: 8 minecraft:f_42737_", "[inv] menu 4: 24 minecraft:f_41963_");
    }

    @Test
    void wariumUltimateParriesProjectilesWhileBlocking() {
        setUp("warium_scrapper", "pig");
        unlock(0, 1, 2, 3, 4, 6);
        // Before the ultimate, a blocked arrow still deals damage. The same check with blocking
        // off afterwards shows that the parry needs both the ultimate and a raised shield.
        List<String> hit = run("block on", "hurt 4 arrow");
        assertFalse(hit.get(hit.size() - 1).contains("(no damage)"), () -> String.join("\n", hit));
        has(run("key use_ultimate"), "[actionbar] Ultimate: Signal Hijack");
        hasStart(run("hurt 4 arrow"), "[sound] ffrpg:ultimate_machine at ", "[host] arrow Dev for 4.0 (no damage)");
        List<String> open = run("block off", "hurt 4 arrow");
        assertFalse(open.get(open.size() - 1).contains("(no damage)"), () -> String.join("\n", open));
    }

    @Test
    void saintHealsRejectsUndeadAndPreventsDeath() {
        String zombie = setUp("saint_knight", "zombie");
        run("hurt 4");
        // hurt 0 deals nothing, so its line reports the health left after 80 ticks of the passive
        // healing the earlier 4 damage.
        List<String> healed = run("tick 80", "hurt 0");
        hasStart(healed, "[host] generic Dev for 0.0 (no damage) health ");
        assertTrue(healed.get(healed.size() - 1).endsWith(".5"), () -> String.join("\n", healed));
        unlock(0, 1, 3);
        has(run("/ffrpg_debug limitbreak 1", "key use_ultimate"), "[effect] Dev +ffrpg:death_prevention 560", "[actionbar] Ultimate: Domain Expansion");
        has(run("tick 20"), "[effect] zombie#" + zombie + " +minecraft:weakness 80");
        // While death prevention lasts, 100 damage is absorbed entirely.
        hasStart(run("hurt 100"), "[host] generic Dev for 100.0 (no damage)");
    }

    @Test
    void apostleFocusesWhileStillAndExposesAroundTheUltimate() {
        String zombie = setUp("apostle_of_mordred", "zombie");
        has(run("tick 40"), "[effect] Dev +minecraft:strength 45");
        has(run("key use_ultimate"), "[actionbar] Ultimate: Creedbreaker");
        has(run("tick 20"), "[effect] zombie#" + zombie + " +minecraft:glowing 80");
    }

    @Test
    void oniMarksOnlyCursedPreyUntilTheVerdict() {
        String zombie = setUp("oni_slayer", "zombie");
        // The pig goes 1.5 blocks further along z than the zombie. Hitting it applies no effect,
        // but the ultimate still marks it.
        String pig = spawn("pig", 2.0);
        has(run("attack " + zombie + " 2"), "[effect] zombie#" + zombie + " +minecraft:weakness 100");
        List<String> out = run("attack " + pig + " 2");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[effect] pig#")), () -> String.join("\n", out));
        has(run("key use_ultimate"), "[effect] pig#" + pig + " +ffrpg:selected_atomization 240", "[actionbar] Ultimate: Red Verdict");
    }

    @Test
    void coreboundBreachRunsItsStagesAndVentsToLimiterTwo() {
        setUp("dragon_class_interface", "pig");
        // At Limit Break 0 the ultimate refuses. One Limit Break and ten unlocked skills are
        // needed before the breach opens.
        has(run("key use_ultimate"), "[actionbar] Continuity Breach is sealed.");
        run("/ffrpg_debug limitbreak 1");
        unlock(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        has(run("key use_ultimate"), "[actionbar] Ultimate: Continuity Breach", "[actionbar] DR-01: AUTHORIZATION");
        has(run("tick 900"), "[actionbar] DR-01: CROSS RUPTURE", "[actionbar] DR-01: BREACH", "[actionbar] DR-01: AFTERMATH");
        String nbt = run("nbt").get(0);
        assertTrue(nbt.contains("coreLimiter:2,"), nbt);
        // With 175 chaos the core counts as unstable, and the ultimate refuses even though it is
        // ready.
        has(run("/ffrpg_debug readyult", "/ffrpg_debug chaos 175", "tick 1", "key use_ultimate"),
                "[actionbar] DR-01 is unstable. Continuity Breach refuses to open.");
    }

    @Test
    void doomedNeedsItsCompanionMod() {
        run("/ffrpg_debug clearclass");
        // The class request arrives as a client packet. Without the companion mod it is refused,
        // and the NBT shows the class left at none.
        NetworkHandler.sendToServer(new C2SSelectClassPacket("doomed"));
        has(run(), "[actionbar] The Doomed mod is required for this class.");
        String nbt = run("nbt").get(0);
        assertTrue(nbt.contains("classId:\"none\""), nbt);
    }
}
