package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.HostSession.run;
import static net.dorvavan.ffrpg.JobSteps.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Client effects. The `hud` verb draws one frame: camera and FOV events, the level stages
 * ("[world] drawn {shader=vertices}"), then the HUD. Sinned ordeals run on while ticking, so the order is fixed
 * and each Sinned test clears its class at the end.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientVfxJobsTest {
    private static boolean any(List<String> lines, String prefix) {
        return lines.stream().anyMatch(l -> l.startsWith(prefix));
    }

    @Test
    @Order(1)
    void theBreachReactorAndUltimateScenesHonourTheCinematicToggle() {
        has(run("/ffrpg_debug clearclass", "/ffrpg_debug corebreach3d"), "[packet] S2C S2CCinematicVfxPacket");
        // the reactor model: 89 cubes, a dark and a glow pass of 24 vertices each, in the mesh shader
        has(run("tick 2", "hud"), "[world] drawn {ffrpg:vfx_position_color_time=4272}");
        run("/ffrpg_debug class knight", "/ffrpg_debug readyult", "key use_ultimate");
        List<String> frame = run("hud");
        assertTrue(any(frame, "[hud] Knight - ULTIMATE @"), () -> String.join("\n", frame));
        has(frame, "[world] drawn {ffrpg:vfx_position_color_time=" + (4272 + 2 * 96) + "}");
        run("config ffrpg-client.toml visuals.cinematicVfx false");
        List<String> off = run("hud");
        run("config ffrpg-client.toml visuals.cinematicVfx true");
        assertFalse(any(off, "[world] drawn") || any(off, "[hud] Knight - ULTIMATE"), () -> String.join("\n", off));
    }

    @Test
    @Order(3)
    void executionCameraFovHiddenBodyAndTheDeathScreenPreview() {
        run("/ffrpg_debug class sinned");
        has(run("/ffrpg_debug sinned preview_execution", "tick 40"), "[packet] S2C S2CSinnedExecutionAnimPacket", "[camera] THIRD_PERSON_BACK");
        List<String> frame = run("hud");
        has(frame, "[fov] 70.00 -> 78.40");
        assertTrue(any(frame, "[camera] yaw ") && frame.stream().anyMatch(l -> l.startsWith("[world] drawn {") && l.contains("position_color=")),
                () -> String.join("\n", frame));
        assertFalse(frame.contains("[render] player hidden"));
        has(run("tick 300"), "[camera] FIRST_PERSON");
        has(run("/ffrpg_debug sinned preview_deathscreen"), "[screen] open SinnedDeathScreen");
        assertTrue(any(run("screen"), "[screen] OVERWHELMED BY GUILT @"));
        has(run("esc"), "[screen] close", "[esc] true");
        // a real execution of this player hides the body and widens the FOV by 1.2 and more
        run("/ffrpg_debug sinned death", "tick 20");
        List<String> real = run("hud");
        has(real, "[render] player hidden");
        assertTrue(any(real, "[fov] 70.00 -> 8"), () -> String.join("\n", real));
    }

    @Test
    @Order(2)
    void bloodRainAndSprayAreBuiltByTheSpriteProviderWithTheirOwnMotion() {
        run("/ffrpg_debug class sinned", "/ffrpg_debug unlockskill 0", "/ffrpg_debug sinned ordeal sorrow", "tick 2");
        // light rain falls every second tick, from the frame drawn in it
        if (!any(run("hud", "tick 1"), "[particle] client ffrpg:sinned_blood_rain x")) {
            assertTrue(any(run("hud", "tick 1"), "[particle] client ffrpg:sinned_blood_rain x"));
        }
        // thrown at -1.04: gravity 0.18 and friction 0.99, then 0.055 more, never slower than -0.72
        List<String> live = run("particles", "/ffrpg_debug clearclass");
        assertTrue(live.get(0).matches("\\[particle\\] live ffrpg:sinned_blood_rain x\\d+, first: RPGSpriteParticle at .* motion "
                + "-?0\\.00\\d,-1\\.092,-?0\\.00\\d age 1/18"), live.get(0));
        // the execution's spray is spawned while the world is drawn
        run("tick 20", "/ffrpg_debug sinned preview_execution", "tick 100", "hud");
        assertTrue(any(run("tick 1"), "[particle] client ffrpg:fool_blood_spray x"));
        assertTrue(any(run("particles"), "[particle] live ffrpg:fool_blood_spray x"));
        run("tick 200");
        assertEquals(List.of(), run("particles"));
    }
}
