// Stand-in for Forge 1.20.1's net.minecraftforge.network.simple.SimpleChannel (host stand-in: only the members the mod calls).
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Message<?>> byId = new LinkedHashMap<>();
    private final Map<Class<?>, Message<?>> byClass = new LinkedHashMap<>();
    private Boolean accepted; // null until the host connects

    private record Message<M>(int id, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    /** Host view of one registered message. */
    public record HostMessage(int id, Class<?> type, NetworkDirection direction) {
    }

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted,
            Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            return this;
        }

        public void add() {
            if (encoder == null || decoder == null || handler == null) {
                throw new IllegalStateException("Message " + type.getName() + " needs an encoder, a decoder and a consumer");
            }
            channel.add(new Message<>(id, type, direction, encoder, decoder, handler));
        }
    }

    private synchronized void add(Message<?> m) {
        if (byId.containsKey(m.id())) {
            throw new IllegalStateException("Packet id " + m.id() + " on " + name + " already used by " + byId.get(m.id()).type().getName());
        }
        if (byClass.containsKey(m.type())) {
            throw new IllegalStateException("Packet class " + m.type().getName() + " registered twice on " + name);
        }
        byId.put(m.id(), m);
        byClass.put(m.type(), m);
    }

    /** Server to one client. */
    public void send(PacketDistributor.PacketTarget target, Object message) {
        // Only the PLAYER target is handled here and any other throws, while Forge's send takes
        // every distributor target.
        if (target.hostDistributor() != PacketDistributor.PLAYER) {
            throw new UnsupportedOperationException("Packet target " + target.hostDistributor());
        }
        ServerPlayer player = (ServerPlayer) target.hostArgument();
        Message<?> m = lookup(message);
        String label = "S2C " + message.getClass().getSimpleName();
        if (!usable(label) || !rightDirection(m, NetworkDirection.PLAY_TO_CLIENT, label)) {
            return;
        }
        Player local = localPlayer();
        // The handler runs only when the target's UUID matches the local client's player; for
        // anyone else the message is still encoded and decoded, then discarded, where Forge would
        // deliver it to that player.
        if (player == null || local == null || !local.m_20148_().equals(player.m_20148_())) {
            // Encoded all the same, but there is no client on the other end in this one-process host.
            roundTrip(m, message);
            host.Host.print("[packet] " + label + " (no client for " + (player == null ? "null" : player.m_20148_()) + ")");
            return;
        }
        host.Host.print("[packet] " + label);
        // Unlike Forge, which queues the packet on the network, the decoded copy is handled
        // synchronously before send returns, with a context whose sender is null.
        handle(m, roundTrip(m, message), new NetworkEvent.Context(null));
    }

    /** Client to server; the sender is the server's player with the local client's UUID. */
    public void sendToServer(Object message) {
        Message<?> m = lookup(message);
        String label = "C2S " + message.getClass().getSimpleName();
        if (!usable(label) || !rightDirection(m, NetworkDirection.PLAY_TO_SERVER, label)) {
            return;
        }
        host.Host.print("[packet] " + label);
        // The handler runs synchronously before sendToServer returns, not after the packet crosses
        // the network as in Forge.
        handle(m, roundTrip(m, message), new NetworkEvent.Context(findSender()));
    }

    private static ServerPlayer findSender() {
        Player local = localPlayer();
        // With no local player or no server the sender is null, which Forge never gives a
        // server-bound handler.
        if (local == null || host.Host.server == null) {
            return null;
        }
        return host.Host.server.m_6846_().m_11259_(local.m_20148_());
    }

    private static Player localPlayer() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null ? null : mc.f_91074_;
    }

    private synchronized Message<?> lookup(Object message) {
        Message<?> m = byClass.get(message.getClass());
        if (m == null) {
            throw new IllegalArgumentException("Unregistered packet class " + message.getClass().getName() + " on " + name);
        }
        return m;
    }

    private boolean usable(String label) {
        // A refused handshake only drops later sends with a printed line; before hostConnect runs,
        // accepted is null and every packet goes through.
        if (Boolean.FALSE.equals(accepted)) {
            host.Host.print("[packet] dropped " + label + ": channel " + name + " refused the connection");
            return false;
        }
        return true;
    }

    private boolean rightDirection(Message<?> m, NetworkDirection dir, String label) {
        if (m.direction() != dir) {
            host.Host.print("[packet] dropped " + label + ": registered as " + m.direction());
            return false;
        }
        return true;
    }

    /** Encodes id + message into a fresh FriendlyByteBuf and decodes a new message from it. */
    @SuppressWarnings("unchecked")
    private <M> Object roundTrip(Message<M> m, Object message) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.m_130130_(m.id());
            m.encoder().accept((M) message, buf);
            int id = buf.m_130242_();
            Message<?> decodedBy;
            synchronized (this) {
                decodedBy = byId.get(id);
            }
            if (decodedBy == null) {
                throw new IllegalStateException("Unknown packet id " + id + " on " + name);
            }
            Object decoded = decodedBy.decoder().apply(buf);
            int left = buf.readableBytes();
            if (left > 0) {
                host.Host.print("[packet] warning: " + left + " unread bytes after decoding " + m.type().getSimpleName());
            }
            return decoded;
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void handle(Message<M> m, Object decoded, NetworkEvent.Context context) {
        m.handler().accept((M) decoded, () -> context);
    }

    /** Host hook: the player connects; the protocol version is checked against both accepted-version predicates. */
    public boolean hostConnect() {
        String v = version.get();
        boolean ok = clientAccepted.test(v) && serverAccepted.test(v);
        accepted = ok;
        host.Host.print("[network] " + name + " protocol " + v + (ok ? " accepted" : " refused"));
        return ok;
    }

    /** Host hook: the registered messages, in registration order. */
    public synchronized List<HostMessage> hostMessages() {
        List<HostMessage> list = new ArrayList<>();
        for (Message<?> m : byId.values()) {
            list.add(new HostMessage(m.id(), m.type(), m.direction()));
        }
        return list;
    }

    public ResourceLocation hostName() {
        return name;
    }
}
