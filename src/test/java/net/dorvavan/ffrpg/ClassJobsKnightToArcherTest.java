/*
 * Checks the passives, class resources and ultimates of eight classes by driving the host with
 * text verbs and reading results from the output lines and the player's NBT. fresh gives each test
 * a new body at its own x coordinate (0, 20, 100, 120 and so on). That way mobs left by other
 * tests stay away, and no test depends on the order in which they run. spawn and nbt come from
 * JobSteps; cards parses the cardsharp hand out of the raw NBT text.
 */
package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.HostSession.run;
import static net.dorvavan.ffrpg.JobSteps.has;
import static net.dorvavan.ffrpg.JobSteps.nbt;
import static net.dorvavan.ffrpg.JobSteps.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The passives, resources and ultimates of knight, titan, runeblade, forgotten, rogue, shade, cardsharp, archer. */
class ClassJobsKnightToArcherTest {
    /** A new body (no effects, empty hands; after a forgotten's 40 invulnerable ticks) at x, at full health in a fresh class. */
    private static void fresh(String classId, int x, String... skills) {
        // The class is cleared and 50 ticks pass before die, which outlasts a forgotten's 40
        // invulnerable ticks so the death actually happens. The class is chosen only after the
        // move and 20 more ticks, and heal 100 fills whatever maximum health it sets.
        run("/ffrpg_debug clearclass", "tick 50", "die", "move " + x + ".5 64 0.5", "tick 20", "/ffrpg_debug class " + classId, "heal 100");
        // Skills are given as index strings and unlocked in the order listed.
        for (String skill : skills) {
            run("/ffrpg_debug unlockskill " + skill);
        }
    }

    private static String cards() {
        String nbt = run("nbt").get(0);
        // The 15 skipped characters are the length of the cardsharpHand:" key, so the result is
        // the comma-separated hand. This only works while the hand field is directly followed by
        // cardsharpDeck in the NBT text. An empty hand yields an empty string.
        return nbt.substring(nbt.indexOf("cardsharpHand:\"") + 15, nbt.indexOf("\",cardsharpDeck"));
    }

    @Test
    void knightGainsResolveFromShieldAndSwordAndItsBannerSlowsMobs() {
        fresh("knight", 0);
        String zombie = spawn("zombie");
        // a raised shield: 14 resolve and 12% off the hit (24 - 4.4)
        has(run("hold iron_sword", "block on", "hurt 5 mob_attack by " + zombie, "block off"), "[host] mob Dev for 5.0 health 19.6");
        // A block alone gives 14 resolve. The next sword hit adds 3, making 17, and the banner
        // ultimate sets resolve to 70.
        assertEquals(14, nbt("resolve"));
        run("attack " + zombie + " 4");
        assertEquals(17, nbt("resolve"));
        has(run("key use_ultimate"), "[effect] Dev +minecraft:resistance 1600", "[actionbar] Ultimate: Knight's Banner");
        assertEquals(70, nbt("resolve"));
        has(run("tick 20"), "[effect] zombie#" + zombie + " +minecraft:slowness 40");
    }

    @Test
    void knightRiposteAndOathguard() {
        fresh("knight", 20, "0", "2");
        String zombie = spawn("zombie");
        // blocking marks the attacker; the next sword hit on it deals 1.35x and adds 8 resolve
        has(run("hold iron_sword", "block on", "hurt 5 mob_attack by " + zombie, "block off"), "[effect] zombie#" + zombie + " +minecraft:glowing 50");
        // The marked zombie takes 4 × 1.35 = 5.4, so its 20 health drops to 14.6.
        has(run("attack " + zombie + " 4"), "[host] player zombie#" + zombie + " for 4.0 health 14.6");
        // Oathguard (skill 5): 80 resolve turns a killing blow into 1 health
        run("/ffrpg_debug unlockskill 1", "/ffrpg_debug unlockskill 3", "/ffrpg_debug unlockskill 5", "/ffrpg_debug resolve 90");
        has(run("hurt 50 mob_attack by " + zombie), "[host] mob Dev for 50.0 (no damage) health 1.0", "[effect] Dev +minecraft:absorption 160");
        // Oathguard takes all 90 resolve, not only the 80 it requires.
        assertEquals(0, nbt("resolve"));
    }

    @Test
    void titanStoresGritAndItsUltimateStompsWhereItWalks() {
        fresh("titan", 100);
        // The zombie stands 2.5 blocks east of the player at 100.5.
        String zombie = spawn("zombie 103 64 0.5");
        run("hurt 8 mob_attack by " + zombie);
        // A hit of 8 stores 15 grit, and the ultimate fills grit to 100.
        assertEquals(15, nbt("titanGrit"));
        has(run("key use_ultimate"), "[effect] Dev +ffrpg:unstoppable_force 1800", "[actionbar] Ultimate: Annihilation");
        assertEquals(100, nbt("titanGrit"));
        // a footprint 0.62 behind the step, once 9 ticks and a block have passed since the last one
        has(run("tick 10", "move 102.5 64 0.5", "tick 1"), "[sound] ffrpg:titan_shockwave at 101.9,64.0,0.5",
                "[effect] zombie#" + zombie + " +minecraft:slowness 24");
    }

    @Test
    void titanHitsBossesHarderAndSpendsGritOnSiegeDoctrine() {
        fresh("titan", 120, "0", "2");
        String wither = spawn("wither");
        run("hurt 8 mob_attack by " + wither);
        // boss 1.15 x doctrine 1.08 = 12.42 damage, one grit spent
        has(run("attack " + wither + " 10"), "[host] player wither#" + wither + " for 10.0 health 287.58");
        assertEquals(14, nbt("titanGrit"));
    }

    @Test
    void runebladeBuildsRunesAndResolveAndItsCrownRefillsThem() {
        fresh("runeblade", 200);
        String zombie = spawn("zombie");
        run("hold iron_sword", "block on", "hurt 5 mob_attack by " + zombie, "block off");
        // block: 10 resolve and a rune; the hit's defense credit: 6 resolve and a rune
        assertEquals(16, nbt("resolve"));
        // The block and the hit taken each add a rune, so 2. The next sword hit adds a third. The
        // crown sets resolve to 45 and leaves runes at 3.
        assertEquals(2, nbt("runes"));
        run("attack " + zombie + " 4");
        assertEquals(3, nbt("runes"));
        has(run("key use_ultimate"), "[actionbar] Ultimate: Crown of the Runeblade");
        assertEquals(45, nbt("resolve"));
        assertEquals(3, nbt("runes"));
    }

    @Test
    void runebladeSpellcutSpendsARuneForMoreDamage() {
        fresh("runeblade", 220, "0", "2");
        String zombie = spawn("zombie");
        // The zombie loses 4 × 1.18 = 4.72 of its 20 health, and float rounding prints the result
        // as 15.280001. No rune is left afterwards.
        has(run("hold iron_sword", "attack " + zombie + " 4"), "[host] player zombie#" + zombie + " for 4.0 health 15.280001");
        assertEquals(0, nbt("runes"));
    }

    @Test
    void forgottenShrugsOffMagicAndItsGateGivesInvulnerability() {
        fresh("forgotten", 300);
        String zombie = spawn("zombie");
        // The magic hit lands reduced. Under the gate, the later zombie hit leaves health at the
        // same 17.5.
        has(run("hurt 10 magic"), "[host] magic Dev for 10.0 health 17.5");
        has(run("key use_ultimate"), "[effect] Dev +ffrpg:black_luna_gate 2200", "[effect] zombie#" + zombie + " +minecraft:weakness 180",
                "[actionbar] Ultimate: Black Luna Gate");
        has(run("hurt 10 mob_attack by " + zombie), "[host] mob Dev for 10.0 (no damage) health 17.5");
    }

    @Test
    void forgottenRegeneratesWhileStandingStill() {
        fresh("forgotten", 320, "0");
        // Standing still for 60 ticks is enough to gain regeneration.
        has(run("tick 60"), "[effect] Dev +minecraft:regeneration 80");
    }

    @Test
    void rogueDrawsFirstBloodAndItsKnifeCloudCutsAround() {
        fresh("rogue", 400, "0");
        String zombie = spawn("zombie");
        // First blood: 4 × 1.22 = 4.88, leaving 15.12 of 20.
        has(run("attack " + zombie + " 4"), "[host] player zombie#" + zombie + " for 4.0 health 15.12");
        has(run("attack " + zombie + " 30"), "[effect] Dev +minecraft:speed 70");
        String next = spawn("zombie");
        has(run("key use_ultimate"), "[effect] Dev +minecraft:invisibility 1400", "[actionbar] Ultimate: Knife Cloud");
        // 6.0 at once, then 0.72 + 18 * 0.02 every 5 ticks
        has(run("tick 20", "attack " + next + " 0"), "[host] player zombie#" + next + " for 0.0 (no damage) health 9.68");
    }

    @Test
    void rogueDodgesRightAfterAKill() {
        fresh("rogue", 420, "0", "1");
        String zombie = spawn("zombie");
        run("attack " + zombie + " 30");
        // The second zombie's hit, right after the kill, is dodged entirely.
        has(run("hurt 5 mob_attack by " + spawn("zombie")), "[host] mob Dev for 5.0 (no damage) health 18.0");
    }

    @Test
    void shadeHidesWhenCrouchedAndMarksWhatItShoots() {
        fresh("shade", 500);
        has(run("crouch on", "tick 40", "crouch off"), "[effect] Dev +minecraft:invisibility 30");
        // The target stands 12 blocks east of the player at 500.5.
        String zombie = spawn("zombie 512.5 64 0.5");
        has(run("shoot " + zombie + " 4"), "[effect] zombie#" + zombie + " +minecraft:weakness 100",
                "[effect] zombie#" + zombie + " +minecraft:glowing 80");
        has(run("shoot " + zombie + " 30"), "[effect] Dev +minecraft:speed 70");
        String next = spawn("zombie");
        has(run("key use_ultimate"), "[actionbar] Ultimate: Selected Atomization",
                "[effect] zombie#" + next + " +ffrpg:selected_atomization 210");
    }

    @Test
    void cardsharpDrawsOnHitsAndTheFinalTableDealsAndCashesOut() {
        fresh("cardsharp", 600);
        String zombie = spawn("zombie");
        run("attack " + zombie + " 2");
        // One hit draws one card into the hand.
        assertEquals(1, cards().split(",").length);
        has(run("key use_ultimate", "tick 1"), "[actionbar] Ultimate: Final Table");
        // the hand is cleared and three cards are dealt, stake at least 3, credits at least 45
        assertEquals(3, cards().split(",").length);
        assertEquals(3, nbt("cardsharpStake"));
        long credits = nbt("cardsharpCredits");
        assertTrue(credits >= 45, "" + credits);
        // crouching with two or more cards cashes the hand in (from 18 ticks into the ultimate)
        run("tick 20", "crouch on", "tick 1", "crouch off");
        assertTrue(nbt("cardsharpCredits") > credits);
    }

    @Test
    void archerArrowsFlyFlatHitHarderFromAfarAndConvergeWhenTheUltimateEnds() {
        fresh("archer", 700);
        // The wither stands 25 blocks from the player at 700.5, inside the 20-block-or-more band.
        String wither = spawn("wither 725.5 64 0.5");
        // 4 x 1.15 x 1.30 (20 blocks or more) x 1.15 (exposed) = 6.877
        has(run("shoot " + wither + " 4"), "[host] arrow wither#" + wither + " for 4.0 health 293.123");
        has(run("key use_ultimate", "shoot " + wither + " 4"), "[effect] wither#" + wither + " +ffrpg:archer_orbit_mark 900");
        // readyult ends the running ultimate, and one tick later the marked arrows converge at the
        // wither's position.
        has(run("/ffrpg_debug readyult", "tick 1"), "[sound] ffrpg:ultimate_archer_converge at 725.5,64.5,0.5");
        // a shot arrow flies flat for its window only, then falls, though its archer has changed class
        String fired = run("look 0 0", "shoot minecraft:arrow").stream().filter(l -> l.startsWith("[host] fired ")).findFirst().orElseThrow();
        run("/ffrpg_debug class knight", "tick 45");
        String at = run("entity " + fired.substring(fired.lastIndexOf(' ') + 1)).get(0);
        // The second comma-separated field of the entity line is its height. Below 60 after 45
        // ticks, the arrow has dropped even though its archer switched to knight.
        assertTrue(Double.parseDouble(at.split(",")[1]) < 60.0, at);
    }
}
