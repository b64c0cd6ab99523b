/*
 * Checks the boot output of the shared host session, the written config files, and the first
 * player data and ticks.
 */
package net.dorvavan.ffrpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The mod loads as Forge loads it, and the first ticks run. */
class LoadTest {
    private static long count(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).count();
    }

    @Test
    void loadsRegistersAndSyncsTheLoggedInPlayer() {
        // boot() returns the lines captured the first time the engine started in this JVM,
        // whichever test started it.
        List<String> boot = HostSession.boot();
        assertTrue(boot.containsAll(List.of("[registry] ffrpg item: 2", "[registry] ffrpg creative_mode_tab: 1",
                "[registry] ffrpg sound_event: 164", "[registry] ffrpg mob_effect: 13", "[registry] ffrpg particle_type: 174",
                "[client] particle providers: 174", "[client] shaders: 1", "[client] layer definitions: 1",
                "[level] ffrpg:mastery_trial", "[network] ffrpg:main protocol 23 accepted")), () -> String.join("\n", boot));
        // Twenty packet ids on the main channel, with the client's ultimate request as id 1.
        assertEquals(20, count(boot, "[network] ffrpg:main id "));
        assertTrue(boot.contains("[network] ffrpg:main id 1 PLAY_TO_SERVER C2SUseUltimatePacket"));
        assertEquals(3, count(boot, "[key] key.ffrpg."));
        assertTrue(Files.exists(Path.of("target/run/config/ffrpg-client.toml")));
        assertTrue(Files.exists(Path.of("target/run/config/ffrpg-server.toml")));
        // Boot ends with the sync sent to the logged-in player.
        assertEquals("[packet] S2C S2CSyncPlayerDataPacket", boot.get(boot.size() - 1));

        List<String> nbt = HostSession.run("nbt");
        // A fresh player starts with no class, no rebirths and no unlocked skills.
        assertTrue(nbt.get(0).startsWith("[nbt] {classId:\"none\",selectedOnce:0b,rebirths:0,"), nbt.get(0));
        assertTrue(nbt.get(0).contains("unlockedSkills:[]"));
        List<String> ticks = HostSession.run("tick 40");
        // Within 40 ticks the server sends the player's data again.
        assertTrue(ticks.contains("[packet] S2C S2CSyncPlayerDataPacket"), () -> String.join("\n", ticks));
    }
}
