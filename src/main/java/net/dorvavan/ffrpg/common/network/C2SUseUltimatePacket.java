package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.common.classsystem.UltimateHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client asks to fire its class ultimate. The packet carries no data. */
public record C2SUseUltimatePacket() {

    public static void encode(C2SUseUltimatePacket msg, FriendlyByteBuf buf) {}

    public static C2SUseUltimatePacket decode(FriendlyByteBuf buf) {
        return new C2SUseUltimatePacket();
    }

    /**
     * UltimateHandler.activate does every check itself (class, cooldown, unlocks). With no sender,
     * nothing runs, but the packet is still marked handled.
     */
    public static void handle(C2SUseUltimatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            UltimateHandler.activate(player);
        }
        context.setPacketHandled(true);
    }
}
