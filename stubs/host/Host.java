// Console host (stand-in for Minecraft's integrated server and client): the shared output sink and the live sides.
package host;

import java.util.function.Consumer;
import net.minecraft.server.MinecraftServer;

/** What the stand-in records (chat, sounds, particles, packets, screens) goes through here, one line each. */
public final class Host {
    public static Consumer<String> out = System.out::println;
    /** The integrated server, once the console host has started it. */
    public static MinecraftServer server;

    private Host() {
    }

    public static void print(String line) {
        out.accept(line);
    }
}
