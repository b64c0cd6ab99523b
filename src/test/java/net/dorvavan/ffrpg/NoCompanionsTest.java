package net.dorvavan.ffrpg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.dorvavan.ffrpg.common.network.C2SSelectClassPacket;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import org.junit.jupiter.api.Test;

/** Started with --no-companions: the code's own "mod absent" refusal of the Doomed class. */
class NoCompanionsTest {
    static {
        System.setProperty("host.noCompanions", "true");
    }

    @Test
    void doomedSelectionNeedsTheDoomedMod() {
        assertTrue(HostSession.boot().stream().noneMatch(l -> l.startsWith("[companions]")));
        NetworkHandler.sendToServer(new C2SSelectClassPacket("doomed"));
        List<String> lines = HostSession.run("nbt");
        assertTrue(lines.contains("[actionbar] The Doomed mod is required for this class."), () -> String.join("\n", lines));
        assertTrue(lines.get(lines.size() - 1).startsWith("[nbt] {classId:\"none\""));
    }
}
