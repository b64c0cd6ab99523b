package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.client.ClientPacketHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client to open the class screen. It carries no data; the sync packet sent just before
 * it holds the values the screen shows.
 */
public record S2COpenClassScreenPacket() {

    public static void encode(S2COpenClassScreenPacket msg, FriendlyByteBuf buf) {}

    public static S2COpenClassScreenPacket decode(FriendlyByteBuf buf) {
        return new S2COpenClassScreenPacket();
    }

    /**
     * Queued to the main thread and run only on the client. The nested supplier keeps
     * ClientPacketHandler from loading on a dedicated server.
     */
    public static void handle(S2COpenClassScreenPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.openClassScreen()));
        contextSupplier.get().setPacketHandled(true);
    }
}
