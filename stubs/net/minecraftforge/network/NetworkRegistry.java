// Stand-in for Forge 1.20.1's net.minecraftforge.network.NetworkRegistry (host stand-in: only the members the mod calls).
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    private NetworkRegistry() {
    }

    /** Host hook: every channel built so far. */
    public static synchronized List<SimpleChannel> hostChannels() {
        return Collections.unmodifiableList(new ArrayList<>(CHANNELS));
    }

    /** Host hook: the player connects; every channel checks its protocol version. True when all accept. */
    public static boolean hostConnect() {
        boolean ok = true;
        for (SimpleChannel c : hostChannels()) {
            // Forge's NetworkRegistry has no such method; since &= does not short-circuit, every
            // channel runs its check and prints its line even after an earlier one refuses.
            ok &= c.hostConnect();
        }
        return ok;
    }

    public static class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> version;
        private Predicate<String> clientAccepted;
        private Predicate<String> serverAccepted;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.version = version;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            this.clientAccepted = accepted;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            this.serverAccepted = accepted;
            return this;
        }

        public SimpleChannel simpleChannel() {
            if (version == null || clientAccepted == null || serverAccepted == null) {
                throw new IllegalStateException("Channel " + name + " needs a protocol version and both accepted-version predicates");
            }
            synchronized (NetworkRegistry.class) {
                for (SimpleChannel c : CHANNELS) {
                    if (c.hostName().toString().equals(name.toString())) {
                        throw new IllegalStateException("Network channel " + name + " registered twice");
                    }
                }
                SimpleChannel channel = new SimpleChannel(name, version, clientAccepted, serverAccepted);
                CHANNELS.add(channel);
                return channel;
            }
        }
    }
}
