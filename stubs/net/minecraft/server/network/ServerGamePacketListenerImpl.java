// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerGamePacketListenerImpl (host stand-in: only the members the mod calls).
package net.minecraft.server.network;

import host.Host;
import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    /** send a vanilla packet to this client: recorded */
    public void m_9829_(Packet<?> packet) {
        Host.print("[packet] S2C " + packet.getClass().getSimpleName());
    }
}
