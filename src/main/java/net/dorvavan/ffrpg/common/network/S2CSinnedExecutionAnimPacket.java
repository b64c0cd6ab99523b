package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.client.ClientPacketHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Starts the execution animation of a Sinned victim: the base ordeal, its length, the start tick,
 * the preview flag, the victim's entity id, the anchor position and yaw, and a seed.
 */
public record S2CSinnedExecutionAnimPacket(String ordeal, int durationTicks, long serverTick, boolean preview,
                                           int victimId, double x, double y, double z, float yaw, int seed) {
    public static void encode(S2CSinnedExecutionAnimPacket packet, FriendlyByteBuf buffer) {
        // A null ordeal goes out as an empty string, so the client always decodes a non-null
        // ordeal. Both sides use the same 64-character limit.
        buffer.m_130072_(packet.ordeal == null ? "" : packet.ordeal, 64);
        buffer.writeInt(packet.durationTicks);
        buffer.writeLong(packet.serverTick);
        buffer.writeBoolean(packet.preview);
        buffer.writeInt(packet.victimId);
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeFloat(packet.yaw);
        buffer.writeInt(packet.seed);
    }

    public static S2CSinnedExecutionAnimPacket decode(FriendlyByteBuf buffer) {
        return new S2CSinnedExecutionAnimPacket(buffer.m_130136_(64), buffer.readInt(), buffer.readLong(),
                buffer.readBoolean(), buffer.readInt(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readFloat(), buffer.readInt());
    }

    /**
     * Queued to the main thread. On a dedicated server the client handler never runs, but the
     * packet is still marked handled.
     */
    public static void handle(S2CSinnedExecutionAnimPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleSinnedExecutionAnim(packet)));
        contextSupplier.get().setPacketHandled(true);
    }
}
