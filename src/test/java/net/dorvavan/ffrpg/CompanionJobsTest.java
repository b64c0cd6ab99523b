/*
 * Covers the parts that reach companion mods: the Doomed class bound through a ritual screen, the
 * crafting rule for the Ultimate Control Circuit, and the Engineer's flare calling artillery and
 * then recharging. send posts a client packet and returns the output it caused, and
 * HostSession.run drives the other verbs. Both Doomed tests end by renouncing the path, so later
 * tests do not start with an active Doomed condition.
 */
package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.JobSteps.has;
import static net.dorvavan.ffrpg.JobSteps.send;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.dorvavan.ffrpg.common.network.C2SRenouncePathPacket;
import net.dorvavan.ffrpg.common.network.C2SSelectClassPacket;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import org.junit.jupiter.api.Test;

/** What reaches the companion mods: the Doomed ritual bridge, the Mekanism circuit rule, the Engineer's flare artillery. */
class CompanionJobsTest {
    /**
     * A click at screen point 240, 135. Four of them complete the ritual, which then sends the
     * confirmation packet.
     */
    private static final String SEAL = "click 240 135";

    @Test
    void doomedIsBoundThroughTheRitualAndPurgedOnRenounce() {
        HostSession.run("/ffrpg_debug clearclass");
        has(send(new C2SSelectClassPacket("doomed")), "[screen] open DoomedRitualScreen", "[actionbar] The Doomed ritual has begun.");
        // The last verb is nbt, so the last line holds the bound class.
        List<String> bound = HostSession.run(SEAL, SEAL, SEAL, SEAL, "nbt");
        has(bound, "[packet] C2S doomedmatu ConfirmRitual", "[actionbar] Doomed RPG class bound.");
        assertTrue(bound.get(bound.size() - 1).startsWith("[nbt] {classId:\"doomed\""));
        has(send(new C2SRenouncePathPacket()), "[actionbar] Path renounced. Doomed condition purged.");
    }

    @Test
    void theRitualNeverOverwritesAnotherClassAndAnActiveConditionBindsAtOnce() {
        HostSession.run("/ffrpg_debug clearclass");
        send(new C2SSelectClassPacket("doomed"));
        // The knight class is set while the ritual is open, so sealing accepts the condition but
        // keeps knight.
        has(HostSession.run("/ffrpg_debug class knight", SEAL, SEAL, SEAL, SEAL),
                "[actionbar] Doomed condition accepted, but your RPG class was not overwritten.");
        HostSession.run("/ffrpg_debug clearclass");
        List<String> again = send(new C2SSelectClassPacket("doomed"));
        // The condition from the first ritual is still active, so a new request binds at once and
        // no ritual screen opens.
        has(again, "[actionbar] Doomed RPG class bound.", "[actionbar] The Doomed ritual has begun.");
        assertFalse(again.contains("[screen] open DoomedRitualScreen"));
        has(send(new C2SRenouncePathPacket()), "[actionbar] Path renounced. Doomed condition purged.");
    }

    @Test
    void ultimateControlCircuitNeedsCircuitAuthority() {
        // A knight gets the refusal, and the craft yields 0 circuits.
        has(HostSession.run("/ffrpg_debug class knight", "craft mekanism:ultimate_control_circuit"),
                "[actionbar] Circuit Authority required: only Engineers with Circuit Authority can craft Ultimate Control Circuits.",
                "[host] crafted 0 mekanism:ultimate_control_circuit");
        // As an Engineer with skills 0 to 3 unlocked, the same craft yields 1.
        has(HostSession.run("/ffrpg_debug class engineer", "/ffrpg_debug unlockskill 0", "/ffrpg_debug unlockskill 1",
                "/ffrpg_debug unlockskill 2", "/ffrpg_debug unlockskill 3", "craft mekanism:ultimate_control_circuit"),
                "[host] crafted 1 mekanism:ultimate_control_circuit");
    }

    @Test
    void engineerFlareAuthorizesTheArtilleryThenRecharges() {
        HostSession.run("/ffrpg_debug class engineer");
        // The bound is inclusive, so skills 0 to 5 are unlocked, six in all.
        for (int i = 0; i <= 5; i++) {
            HostSession.run("/ffrpg_debug unlockskill " + i);
        }
        // The player aims 45 degrees upward before firing the flare.
        has(HostSession.run("look 0 -45", "shoot crusty_chunks:flare_projectile"), "[actionbar] Final authorization accepted. Artillery inbound.");
        // The sound must play within 40 ticks of the authorization.
        assertTrue(HostSession.run("tick 40").stream().anyMatch(l -> l.startsWith("[sound] minecraft:f_11932_ at ")));
        // A second flare fired straight after is refused while the link recharges.
        has(HostSession.run("shoot crusty_chunks:flare_projectile"), "[actionbar] Artillery link recharging.");
    }
}
