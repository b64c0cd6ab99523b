package net.dorvavan.ffrpg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Engine;
import host.Host;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** One console-host session per test JVM (Forge loads a mod once); verbs run as typed at the console. */
public final class HostSession {
    private static final List<String> OUTPUT = new ArrayList<>();
    private static Engine engine;
    private static List<String> bootOutput;

    private HostSession() {
    }

    public static synchronized Engine engine() {
        if (engine == null) {
            Host.out = OUTPUT::add;
            engine = new Engine(Path.of("target", "run", "config"));
            // A test class that sets host.noCompanions (in a static block: one JVM per class) boots without them.
            engine.companions = !Boolean.getBoolean("host.noCompanions");
            engine.boot();
            bootOutput = take();
        }
        return engine;
    }

    public static List<String> boot() {
        engine();
        return bootOutput;
    }

    /** Runs the verbs and returns every line they printed; fails on an exception the mod threw. */
    public static List<String> run(String... verbs) {
        Engine e = engine();
        int errors = e.errors.size();
        for (String verb : verbs) {
            e.exec(verb);
        }
        assertEquals(errors, e.errors.size(), () -> "the mod threw: " + e.errors.get(e.errors.size() - 1));
        return take();
    }

    private static List<String> take() {
        List<String> lines = new ArrayList<>(OUTPUT);
        OUTPUT.clear();
        return lines;
    }
}
