/*
 * Asks the client to open the death screen tied to an ordeal, with a server tick and a preview
 * flag. The three fields are written and read in the same order, and handle forwards the packet to
 * ClientPacketHandler.handleSinnedDeathScreen on the client's main thread.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.client.ClientPacketHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CSinnedDeathScreenPacket(String ordeal, long serverTick, boolean preview) {
    public static void encode(S2CSinnedDeathScreenPacket packet, FriendlyByteBuf buffer) {
        // A null ordeal is sent as an empty string, so the decoded packet's ordeal is never null;
        // the cap of 64 matches the read in decode.
        buffer.m_130072_(packet.ordeal == null ? "" : packet.ordeal, 64);
        buffer.writeLong(packet.serverTick);
        buffer.writeBoolean(packet.preview);
    }

    public static S2CSinnedDeathScreenPacket decode(FriendlyByteBuf buffer) {
        return new S2CSinnedDeathScreenPacket(buffer.m_130136_(64), buffer.readLong(), buffer.readBoolean());
    }

    public static void handle(S2CSinnedDeathScreenPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleSinnedDeathScreen(packet)));
        contextSupplier.get().setPacketHandled(true);
    }
}
