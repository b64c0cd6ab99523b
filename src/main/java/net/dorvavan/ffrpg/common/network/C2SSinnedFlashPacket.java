package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.common.ServerEvents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent when a Sinned player raises the Penance Lantern. The packet carries no data; the server
 * decides whether the flash counts.
 */
public record C2SSinnedFlashPacket() {

    public static void encode(C2SSinnedFlashPacket msg, FriendlyByteBuf buf) {}

    public static C2SSinnedFlashPacket decode(FriendlyByteBuf buf) {
        return new C2SSinnedFlashPacket();
    }

    /**
     * ServerEvents.handleSinnedFlash checks the class, the ordeal, the cooldown and the lantern in
     * hand. With no sender, nothing runs, but the packet is still marked handled.
     */
    public static void handle(C2SSinnedFlashPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            ServerEvents.handleSinnedFlash(player);
        }
        context.setPacketHandled(true);
    }
}
