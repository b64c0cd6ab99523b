/*
 * Handles an empty client request. The server replies only to the sender, with a sync built from
 * PlayerClassData and the current m_46467_() value; nothing is changed.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client requests a fresh player data sync. */
public record C2SRequestSyncPacket() {

    public static void encode(C2SRequestSyncPacket msg, FriendlyByteBuf buf) {}

    public static C2SRequestSyncPacket decode(FriendlyByteBuf buf) {
        return new C2SRequestSyncPacket();
    }

    public static void handle(C2SRequestSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // A null sender gets no reply, but the packet is still marked handled.
        ServerPlayer player = context.getSender();
        if (player != null) {
            NetworkHandler.sendToPlayer(player,
                new S2CSyncPlayerDataPacket(PlayerClassData.get(player),
                    player.m_9236_().m_46467_()));
        }
        context.setPacketHandled(true);
    }
}
