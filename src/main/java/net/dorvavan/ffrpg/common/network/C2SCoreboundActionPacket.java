/*
 * Client request carrying one Corebound action code. The server checks the code is in range and
 * passes it to ServerEvents.handleCoreboundAction.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.common.ServerEvents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record C2SCoreboundActionPacket(int action) {
    /**
     * The accepted range is 0 to 4. The handler's bounds check uses TOGGLE_LIMITER and
     * MANUAL_OVERRIDE, so a new code above 4 also needs that check changed.
     */
    public static final int TOGGLE_LIMITER = 0;
    public static final int CONTAINMENT_CLAMP = 1;
    public static final int MANUAL_REINSERT = 2;
    public static final int RADIUS_STEP = 3;
    public static final int MANUAL_OVERRIDE = 4;

    public static void encode(C2SCoreboundActionPacket packet, FriendlyByteBuf buf) {
        // The code travels as one byte and is read back unsigned, so values 0 to 255 round-trip;
        // an int of 256 would arrive as 0.
        buf.writeByte(packet.action);
    }

    public static C2SCoreboundActionPacket decode(FriendlyByteBuf buf) {
        return new C2SCoreboundActionPacket(buf.readUnsignedByte());
    }

    public static void handle(C2SCoreboundActionPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        // Out-of-range codes and a missing sender are dropped without any reply.
        if (player != null && packet.action >= TOGGLE_LIMITER && packet.action <= MANUAL_OVERRIDE) {
            ServerEvents.handleCoreboundAction(player, packet.action);
        }
        context.setPacketHandled(true);
    }
}
