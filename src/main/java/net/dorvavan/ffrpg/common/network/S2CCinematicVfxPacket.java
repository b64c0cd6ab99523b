/*
 * Carries a one-shot visual effect request from server to client: a scene and class identifier, an
 * entity id, a world position, a duration and a seed. encode and decode form a mirrored wire
 * format. handle defers the packet to ClientPacketHandler.handleCinematicVfx, which runs only on
 * the client side.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.client.ClientPacketHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CCinematicVfxPacket(String scene, String classId, int entityId,
                                    double x, double y, double z, int durationTicks, int seed) {

    public static void encode(S2CCinematicVfxPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.scene(), 32);
        buffer.m_130072_(packet.classId(), 64);
        buffer.writeInt(packet.entityId());
        buffer.writeDouble(packet.x());
        buffer.writeDouble(packet.y());
        buffer.writeDouble(packet.z());
        // durationTicks goes through m_130130_ rather than writeInt, and decode reads it back with
        // m_130242_, so these two calls must stay paired.
        buffer.m_130130_(packet.durationTicks());
        buffer.writeInt(packet.seed());
    }

    public static S2CCinematicVfxPacket decode(FriendlyByteBuf buffer) {
        return new S2CCinematicVfxPacket(
                buffer.m_130136_(32),
                buffer.m_130136_(64),
                buffer.readInt(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.m_130242_(),
                buffer.readInt()
        );
    }

    /**
     * enqueueWork moves the work off the network thread onto the main thread. The nested supplier
     * keeps the ClientPacketHandler reference inside a branch that only runs on Dist.CLIENT, and
     * setPacketHandled(true) marks the packet as consumed.
     */
    public static void handle(S2CCinematicVfxPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleCinematicVfx(packet)));
        contextSupplier.get().setPacketHandled(true);
    }
}
