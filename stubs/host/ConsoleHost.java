// Console host (stand-in for the Minecraft client and Forge's launcher): the start command's main class.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Boots the engine, then reads one verb a line from standard input until quit or end of input. */
public final class ConsoleHost {
    private ConsoleHost() {
    }

    public static void main(String[] args) throws IOException {
        Engine engine = new Engine(Path.of("run", "config"));
        engine.companions = !java.util.Arrays.asList(args).contains("--no-companions");
        engine.boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            Host.print("> " + line);
            if (!engine.exec(line)) {
                break;
            }
        }
    }
}
