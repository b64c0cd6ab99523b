package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.HostSession.run;
import static net.dorvavan.ffrpg.JobSteps.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** What the HUD draws, with the client side of the ultimate and the Corebound keys (the `hud` verb draws one frame and prints its text). */
class HudJobsTest {
    /** The frame drew each text (HUD positions may move with fades). */
    private static List<String> shows(List<String> frame, String... texts) {
        for (String text : texts) {
            assertTrue(frame.stream().anyMatch(l -> l.startsWith("[hud] " + text + " @")), () -> text + " in\n" + String.join("\n", frame));
        }
        return frame;
    }

    @Test
    void ultimateBarClassMeterAndRewardBanner() throws InterruptedException {
        shows(run("/ffrpg_debug class knight", "/ffrpg_debug readyult", "hud"), "READY", "[U]");
        List<String> used = run("key use_ultimate");
        has(used, "[packet] C2S C2SUseUltimatePacket", "[packet] S2C S2CRewardFeedbackPacket");
        Thread.sleep(700); // the reward banner fades in over its first 18 % (of 2.6 s, wall clock)
        shows(run("hud"), "ACTIVE", "KNIGHT'S BANNER", "RESOLVE", "Knight's Banner", "Ultimate unleashed.");
        // no class: nothing of the mod is drawn
        assertTrue(run("/ffrpg_debug clearclass", "hud").stream().noneMatch(l -> l.startsWith("[hud] ") && l.contains(" @")));
    }

    @Test
    void sinnedOrdealOverlaysAndSaintlessHidingTheVanillaBars() {
        run("/ffrpg_debug class sinned", "/ffrpg_debug unlockskill 0", "/ffrpg_debug sinned ordeal sorrow", "tick 2");
        shows(run("hud"), "SINNED", "ORDEAL", "GUILT", "GET UNDER COVER");
        assertFalse(run("hud").contains("[hud] hidden minecraft:player_health"));
        for (int i = 1; i <= 11; i += 2) {
            run("/ffrpg_debug unlockskill " + i);
        }
        has(run("/ffrpg_debug sinned clear", "hud"), "[hud] hidden minecraft:player_health", "[hud] hidden minecraft:food_level");
    }

    @Test
    void theCoreboundSelectorWhileTheKeyIsHeld() {
        run("/ffrpg_debug class dragon_class_interface");
        shows(run("hud"), "[Z] NO ACTIVE FUNCTIONS");
        has(run("key corebound_interface"), "[sound] play ffrpg:ui_deny MASTER vol 0.25 pitch 0.72");
        for (int i = 0; i <= 4; i++) {
            run("/ffrpg_debug unlockskill " + i);
        }
        run("key corebound_interface down");
        shows(run("hud"), "COREBOUND INTERFACE", "> LIMITER", "  CLAMP", "  REINSERT", "LOCKED");
        // wheel up from Limiter skips the three locked actions
        has(run("scroll 240 135 1"), "[scroll] taken");
        shows(run("hud"), "> CLAMP", "  LIMITER");
        has(run("key corebound_interface up"), "[packet] C2S C2SCoreboundActionPacket");
        assertFalse(run("hud").stream().anyMatch(l -> l.startsWith("[hud] COREBOUND INTERFACE")));
        // released, the wheel goes back to the game
        has(run("scroll 240 135 1"), "[scroll] not taken");
    }
}
