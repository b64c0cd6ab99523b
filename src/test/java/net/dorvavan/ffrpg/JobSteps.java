package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.HostSession.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small steps the class, combat and ultimate job tests share: read an nbt number, spawn, check lines. */
final class JobSteps {
    private JobSteps() {
    }

    /** A number in the player's FantasticRPGSystem data. */
    static long nbt(String key) {
        Matcher m = Pattern.compile("[{,]" + key + ":(-?\\d+)").matcher(run("nbt").get(0));
        assertTrue(m.find(), key);
        return Long.parseLong(m.group(1));
    }

    /** Spawns an entity (at "x y z" or beside the player) and returns its id. */
    static String spawn(String entity) {
        List<String> out = run("spawn " + entity);
        String line = out.stream().filter(l -> l.startsWith("[host] spawned ")).findFirst().orElseThrow();
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    /** Parts the player's FantasticRPGSystem data must hold. */
    static void nbtHas(String... parts) {
        String nbt = run("nbt").get(0);
        for (String part : parts) {
            assertTrue(nbt.contains(part), part + " in " + nbt);
        }
    }

    /** A client request sent as the screen or a key sends it; returns what it printed. */
    static List<String> send(Object packet) {
        HostSession.engine();
        NetworkHandler.sendToServer(packet);
        return run();
    }

    static List<String> has(List<String> lines, String... expected) {
        assertTrue(lines.containsAll(List.of(expected)), () -> String.join("\n", lines));
        return lines;
    }
}
