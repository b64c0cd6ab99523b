/*
 * Tells the client to show reward feedback, carrying a type tag, title and subtitle keys and a
 * class id as four length-capped strings. encode and decode use the same order and caps (32, 128,
 * 128, 64), and handle queues ClientPacketHandler.handleFeedback on the main thread, on the client
 * only.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.client.ClientPacketHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record S2CRewardFeedbackPacket(String type, String titleKey, String subtitleKey, String classId) {
    public static void encode(S2CRewardFeedbackPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.type(), 32);
        buffer.m_130072_(packet.titleKey(), 128);
        buffer.m_130072_(packet.subtitleKey(), 128);
        buffer.m_130072_(packet.classId(), 64);
    }

    /**
     * Java evaluates constructor arguments left to right, so the four reads consume the buffer in
     * the same order encode wrote it.
     */
    public static S2CRewardFeedbackPacket decode(FriendlyByteBuf buffer) {
        return new S2CRewardFeedbackPacket(
                buffer.m_130136_(32),
                buffer.m_130136_(128),
                buffer.m_130136_(128),
                buffer.m_130136_(64)
        );
    }

    public static void handle(S2CRewardFeedbackPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleFeedback(packet)));
        contextSupplier.get().setPacketHandled(true);
    }
}
