/*
 * Uses the Frontier Codex and the Penance Lantern through the host and checks the client and
 * server results and the packets each use prints.
 */
package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.JobSteps.has;
import static net.dorvavan.ffrpg.HostSession.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The Frontier Codex and the Penance Lantern. */
class ItemJobsTest {
    @Test
    void codexSyncsThenOpensTheClassScreen() {
        List<String> out = run("hold ffrpg:frontier_codex", "use");
        has(out, "[use] client SUCCESS", "[screen] open ClassScreen", "[sound] ffrpg:ui_open at 0.5,64.5,0.5", "[use] server CONSUME");
        int open = out.indexOf("[packet] S2C S2COpenClassScreenPacket");
        // The sync must come directly before the open-screen packet, so the screen opens on
        // current data.
        assertTrue(open > 0 && out.get(open - 1).equals("[packet] S2C S2CSyncPlayerDataPacket"), () -> String.join("\n", out));
        has(run("esc"), "[screen] close");
    }

    @Test
    void lanternFlashCountsOnlyForASinnedFacingTheFool() {
        run("/ffrpg_debug class knight", "hold ffrpg:penance_lantern");
        List<String> out = run("use");
        has(out, "[packet] C2S C2SSinnedFlashPacket", "[use] server CONSUME");
        // A Knight is not Sinned, so the flash is sent but the server answers nothing.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[packet] S2C")), () -> String.join("\n", out));
        // a forced fool stands at angle 0, in front of a player looking at yaw 0
        run("/ffrpg_debug unlockskill 0", "/ffrpg_debug sinned ordeal fool", "look 180 0");
        // Facing away, the server only reports the fool's state; no sync means the flash did not
        // count.
        List<String> away = run("use");
        has(away, "[packet] S2C S2CSinnedFoolStatePacket");
        assertFalse(away.contains("[packet] S2C S2CSyncPlayerDataPacket"), () -> String.join("\n", away));
        // Looking at yaw 0 faces the fool, so the flash counts: its sound plays and the data is
        // synced.
        has(run("look 0 0", "use"), "[packet] C2S C2SSinnedFlashPacket", "[packet] S2C S2CSinnedFoolStatePacket",
                "[sound] play ffrpg:sinned_fool_flash MASTER vol 0.25 pitch 0.96", "[packet] S2C S2CSyncPlayerDataPacket");
    }
}
