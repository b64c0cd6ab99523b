// Stand-in for Forge 1.20.1's net.minecraftforge.network.NetworkEvent (host stand-in: only the members the mod calls).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    private NetworkEvent() {
    }

    public static class Context {
        private final ServerPlayer sender;

        /** sender: the ServerPlayer for C2S, null for S2C. */
        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work right away: handlers already run on the one main thread of this host. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        /** Nothing in this one-process host waits on it: each packet is handled the moment it arrives. */
        public void setPacketHandled(boolean handled) {
        }

    }
}
