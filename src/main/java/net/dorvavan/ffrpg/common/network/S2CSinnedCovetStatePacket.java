/*
 * Sends one slot's state from server to client: encode writes the ten components, decode rebuilds
 * the record, and handle passes it to ClientPacketHandler on the client's main thread.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.client.ClientPacketHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * State of one covet dasher slot: position, direction, phase, dash count and the server tick.
 * Phase -1 tells the client to drop the slot.
 */
public record S2CSinnedCovetStatePacket(int slot, double x, double y, double z,
                                        double dx, double dy, double dz,
                                        int phase, int dashCount, long serverTick) {
    /**
     * Field order is the wire format; decode reads the same sequence.
     */
    public static void encode(S2CSinnedCovetStatePacket packet, FriendlyByteBuf buffer) {
        // Every field has a fixed width, so each packet is 4 + 6×8 + 4 + 4 + 8 = 68 bytes.
        // Changing one write type means changing the matching read.
        buffer.writeInt(packet.slot);
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeDouble(packet.dx);
        buffer.writeDouble(packet.dy);
        buffer.writeDouble(packet.dz);
        buffer.writeInt(packet.phase);
        buffer.writeInt(packet.dashCount);
        buffer.writeLong(packet.serverTick);
    }

    public static S2CSinnedCovetStatePacket decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so these reads follow the write order exactly.
        return new S2CSinnedCovetStatePacket(buffer.readInt(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readInt(), buffer.readInt(), buffer.readLong());
    }

    public static void handle(S2CSinnedCovetStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // The work is queued to run later on the main thread, and the nested supplier keeps
        // ClientPacketHandler from loading on a dedicated server.
        contextSupplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleSinnedCovetState(packet)));
        // This marks the packet handled at once, before the queued work runs.
        contextSupplier.get().setPacketHandled(true);
    }
}
