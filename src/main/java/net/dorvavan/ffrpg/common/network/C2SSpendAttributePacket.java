/*
 * Lets the client ask the server to spend one attribute point on a named attribute.
 * PlayerClassData.spendAttributePoint decides whether the spend is allowed. Only on success does
 * the server reapply attributes and send sound, effects and reward feedback. A data sync follows
 * whenever there is a sender, so a refused request still refreshes the client.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.RPGVfx;
import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public record C2SSpendAttributePacket(String attributeId) {
    public static void encode(C2SSpendAttributePacket packet, FriendlyByteBuf buf) {
        // The 32 here matches the 32 used in decode.
        buf.m_130072_(packet.attributeId(), 32);
    }

    public static C2SSpendAttributePacket decode(FriendlyByteBuf buf) {
        return new C2SSpendAttributePacket(buf.m_130136_(32));
    }

    public static void handle(C2SSpendAttributePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            PlayerClassData data = PlayerClassData.get(player);
            // This call is both the check and the change. ClassAttributeHandler.apply runs only
            // after the point is recorded, so it picks up the new value.
            if (data.spendAttributePoint(packet.attributeId())) {
                ClassAttributeHandler.apply(player);
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.SKILL_COMBO_RESOLVE.get(), SoundSource.PLAYERS, 0.55F, 1.28F);
                RPGVfx.rewardOverflow(player);
                NetworkHandler.sendToPlayer(player, new S2CRewardFeedbackPacket("attribute", "feedback.ffrpg.attribute.title", "feedback.ffrpg.attribute.subtitle", data.classId()));
            }
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
        }
        context.setPacketHandled(true);
    }
}
