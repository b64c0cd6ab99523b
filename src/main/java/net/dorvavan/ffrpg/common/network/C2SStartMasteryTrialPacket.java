/*
 * Asks the server to open a mastery trial of a given type. The type is first narrowed to apex or
 * class, then three checks run in order: PlayerClassData's block reason, the server-side reason
 * from ServerEvents, and ServerEvents.beginMasteryTrial itself. An empty reason means a check
 * passed. The first non-empty reason is shown to the player, and a data sync stamped with the same
 * game time follows either way.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.ServerEvents;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public record C2SStartMasteryTrialPacket(int type) {
    public static void encode(C2SStartMasteryTrialPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.type);
    }

    public static C2SStartMasteryTrialPacket decode(FriendlyByteBuf buf) {
        return new C2SStartMasteryTrialPacket(buf.readInt());
    }

    public static void handle(C2SStartMasteryTrialPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            PlayerClassData data = PlayerClassData.get(player);
            // Read once, so the block check, the trial start and the sync all use the same time.
            long now = player.m_9236_().m_46467_();
            // Any type other than the apex trial falls back to the class trial
            int type = packet.type() == PlayerClassData.MASTERY_TRIAL_APEX ? PlayerClassData.MASTERY_TRIAL_APEX : PlayerClassData.MASTERY_TRIAL_CLASS;
            String reason = data.startMasteryTrialBlockReason(type, now);
            if (reason.isEmpty()) {
                // Consulted only after the data check passed, so the player sees one reason at a
                // time.
                reason = ServerEvents.masteryTrialServerStartBlockReason(player, type);
            }
            if (reason.isEmpty() && ServerEvents.beginMasteryTrial(player, data, type, now)) {
                NetworkHandler.sendToPlayer(player, new S2CRewardFeedbackPacket("mastery_trial", "feedback.ffrpg.mastery.title", "feedback.ffrpg.mastery.subtitle", data.classId()));
            } else {
                // The reason is still empty here only when beginMasteryTrial returned false, since
                // that call gives no reason of its own.
                if (reason.isEmpty()) {
                    reason = "The trial gate refuses to form.";
                }
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.UI_DENY.get(), SoundSource.PLAYERS, 0.55F, 0.75F);
                player.m_5661_(Component.m_237113_("Gate sealed: " + reason), true);
            }
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        }
        context.setPacketHandled(true);
    }
}
