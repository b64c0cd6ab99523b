/*
 * Pushes a state snapshot to the client: an angle, a snap value, a flash count, whether a flash
 * was accepted, the server tick and an optional fixed world position. encode and decode mirror
 * each other field for field, and handle passes the result to
 * ClientPacketHandler.handleSinnedFoolState on the client's main thread.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.client.ClientPacketHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CSinnedFoolStatePacket(float angle, int snap, int flashCount,
                                       long serverTick, boolean flashAccepted,
                                       boolean fixedWorldPosition, double worldX, double worldY, double worldZ) {
    public static void encode(S2CSinnedFoolStatePacket packet, FriendlyByteBuf buffer) {
        buffer.writeFloat(packet.angle);
        buffer.writeInt(packet.snap);
        buffer.writeInt(packet.flashCount);
        buffer.writeLong(packet.serverTick);
        buffer.writeBoolean(packet.flashAccepted);
        // The three world coordinates are written whether or not fixedWorldPosition is set, so the
        // payload has a constant size: 4 + 4 + 4 + 8 + 1 + 1 + 3 × 8 = 46 bytes.
        buffer.writeBoolean(packet.fixedWorldPosition);
        buffer.writeDouble(packet.worldX);
        buffer.writeDouble(packet.worldY);
        buffer.writeDouble(packet.worldZ);
    }

    public static S2CSinnedFoolStatePacket decode(FriendlyByteBuf buffer) {
        return new S2CSinnedFoolStatePacket(buffer.readFloat(), buffer.readInt(), buffer.readInt(),
                buffer.readLong(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void handle(S2CSinnedFoolStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleSinnedFoolState(packet)));
        contextSupplier.get().setPacketHandled(true);
    }
}
