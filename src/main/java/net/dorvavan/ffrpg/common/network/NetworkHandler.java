/*
 * Owns the mod's single Forge SimpleChannel and the table of message types sent over it. register
 * gives each message a numeric id from a counter, in call order, and pairs it with a direction, an
 * encoder, a decoder and a handler run on the main thread. Client and server must register the
 * same types in the same order, because the id, not the class, identifies a message on the wire.
 * sendToServer and sendToPlayer are the send helpers; the packet handlers use sendToPlayer for
 * their replies.
 */
package net.dorvavan.ffrpg.common.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkHandler {
    /**
     * Both sides accept only a version string exactly equal to this one, so a peer reporting any
     * other value is not accepted on this channel.
     */
    private static final String PROTOCOL = "23";
    /**
     * The next id to hand out. It starts at 0 and only nextId advances it, so the first registered
     * message gets 0.
     */
    private static int packetId = 0;

    /**
     * The name ffrpg:main and the version checks below are what both sides match on.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("ffrpg", "main"))
        .networkProtocolVersion(() -> PROTOCOL)
        .clientAcceptedVersions(version -> PROTOCOL.equals(version))
        .serverAcceptedVersions(version -> PROTOCOL.equals(version))
        .simpleChannel();

    private NetworkHandler() {
    }

    /**
     * Ids follow call order: C2SSelectClassPacket gets 0, C2SUseUltimatePacket 1, and so on
     * through C2SStartMasteryTrialPacket at 17, S2CRewardFeedbackPacket at 18 and
     * S2CCinematicVfxPacket at 19. Inserting a message in the middle shifts every id after it.
     */
    public static void register() {
        // PLAY_TO_SERVER entries are handled on the server and PLAY_TO_CLIENT entries on the
        // client. consumerMainThread runs each handler on the main game thread, which lets
        // handlers touch player and world state directly.
        CHANNEL.messageBuilder(C2SSelectClassPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SSelectClassPacket::encode)
            .decoder(C2SSelectClassPacket::decode)
            .consumerMainThread(C2SSelectClassPacket::handle)
            .add();

        CHANNEL.messageBuilder(C2SUseUltimatePacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SUseUltimatePacket::encode)
            .decoder(C2SUseUltimatePacket::decode)
            .consumerMainThread(C2SUseUltimatePacket::handle)
            .add();

        CHANNEL.messageBuilder(C2SCoreboundActionPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SCoreboundActionPacket::encode)
            .decoder(C2SCoreboundActionPacket::decode)
            .consumerMainThread(C2SCoreboundActionPacket::handle)
            .add();

        CHANNEL.messageBuilder(C2SSinnedFlashPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SSinnedFlashPacket::encode)
            .decoder(C2SSinnedFlashPacket::decode)
            .consumerMainThread(C2SSinnedFlashPacket::handle)
            .add();

        CHANNEL.messageBuilder(C2SRequestSyncPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SRequestSyncPacket::encode)
            .decoder(C2SRequestSyncPacket::decode)
            .consumerMainThread(C2SRequestSyncPacket::handle)
            .add();

        // This is the sync packet that every C2S handler in this package sends after acting on a
        // request.
        CHANNEL.messageBuilder(S2CSyncPlayerDataPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CSyncPlayerDataPacket::encode)
            .decoder(S2CSyncPlayerDataPacket::decode)
            .consumerMainThread(S2CSyncPlayerDataPacket::handle)
            .add();

        CHANNEL.messageBuilder(S2CSinnedFoolStatePacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CSinnedFoolStatePacket::encode)
            .decoder(S2CSinnedFoolStatePacket::decode)
            .consumerMainThread(S2CSinnedFoolStatePacket::handle)
            .add();

        CHANNEL.messageBuilder(S2CSinnedCovetStatePacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CSinnedCovetStatePacket::encode)
            .decoder(S2CSinnedCovetStatePacket::decode)
            .consumerMainThread(S2CSinnedCovetStatePacket::handle)
            .add();

        CHANNEL.messageBuilder(S2CSinnedDeathScreenPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CSinnedDeathScreenPacket::encode)
            .decoder(S2CSinnedDeathScreenPacket::decode)
            .consumerMainThread(S2CSinnedDeathScreenPacket::handle)
            .add();

        CHANNEL.messageBuilder(S2CSinnedExecutionAnimPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CSinnedExecutionAnimPacket::encode)
            .decoder(S2CSinnedExecutionAnimPacket::decode)
            .consumerMainThread(S2CSinnedExecutionAnimPacket::handle)
            .add();

        CHANNEL.messageBuilder(S2COpenClassScreenPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2COpenClassScreenPacket::encode)
            .decoder(S2COpenClassScreenPacket::decode)
            .consumerMainThread(S2COpenClassScreenPacket::handle)
            .add();

        CHANNEL.messageBuilder(C2SSpendAttributePacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SSpendAttributePacket::encode)
            .decoder(C2SSpendAttributePacket::decode)
            .consumerMainThread(C2SSpendAttributePacket::handle)
            .add();

        CHANNEL.messageBuilder(C2SSpendSkillPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SSpendSkillPacket::encode)
            .decoder(C2SSpendSkillPacket::decode)
            .consumerMainThread(C2SSpendSkillPacket::handle)
            .add();

        CHANNEL.messageBuilder(C2SClaimMasteryPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SClaimMasteryPacket::encode)
            .decoder(C2SClaimMasteryPacket::decode)
            .consumerMainThread(C2SClaimMasteryPacket::handle)
            .add();

        CHANNEL.messageBuilder(C2SLimitBreakPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SLimitBreakPacket::encode)
            .decoder(C2SLimitBreakPacket::decode)
            .consumerMainThread(C2SLimitBreakPacket::handle)
            .add();

        CHANNEL.messageBuilder(C2SRebirthClassPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SRebirthClassPacket::encode)
            .decoder(C2SRebirthClassPacket::decode)
            .consumerMainThread(C2SRebirthClassPacket::handle)
            .add();

        CHANNEL.messageBuilder(C2SRenouncePathPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SRenouncePathPacket::encode)
            .decoder(C2SRenouncePathPacket::decode)
            .consumerMainThread(C2SRenouncePathPacket::handle)
            .add();

        CHANNEL.messageBuilder(C2SStartMasteryTrialPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SStartMasteryTrialPacket::encode)
            .decoder(C2SStartMasteryTrialPacket::decode)
            .consumerMainThread(C2SStartMasteryTrialPacket::handle)
            .add();

        // Sent by the select, attribute, skill and trial handlers when a request succeeds.
        CHANNEL.messageBuilder(S2CRewardFeedbackPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CRewardFeedbackPacket::encode)
            .decoder(S2CRewardFeedbackPacket::decode)
            .consumerMainThread(S2CRewardFeedbackPacket::handle)
            .add();

        CHANNEL.messageBuilder(S2CCinematicVfxPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CCinematicVfxPacket::encode)
            .decoder(S2CCinematicVfxPacket::decode)
            .consumerMainThread(S2CCinematicVfxPacket::handle)
            .add();
    }

    /**
     * Called on the client side; the packet goes to the connected server.
     */
    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    /**
     * Targets only the given player's connection, and the supplier returns that same player each
     * time.
     */
    public static void sendToPlayer(ServerPlayer player, Object packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Post-increment: returns the current value and then advances the counter.
     */
    private static int nextId() {
        return packetId++;
    }
}
