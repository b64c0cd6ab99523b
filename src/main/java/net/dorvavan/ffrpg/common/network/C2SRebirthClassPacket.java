/*
 * Empty client request to rebirth the current class. The handler calls rebirthClass. On success it
 * reapplies attributes, calls m_21153_ with m_21233_, and plays two sounds, the gate effect and
 * reward feedback. On refusal it reports rebirthBlockReason with a deny sound. Either way a data
 * sync is sent afterwards.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.RPGVfx;
import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public record C2SRebirthClassPacket() {
    public static void encode(C2SRebirthClassPacket packet, FriendlyByteBuf buf) {
    }

    public static C2SRebirthClassPacket decode(FriendlyByteBuf buf) {
        return new C2SRebirthClassPacket();
    }

    public static void handle(C2SRebirthClassPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            PlayerClassData data = PlayerClassData.get(player);
            // The class id is captured before rebirthClass, so the effects and feedback below use
            // the id held before the call.
            String classId = data.classId();
            if (data.rebirthClass()) {
                // Attributes are reapplied first, so m_21233_ is read only after they are updated.
                ClassAttributeHandler.apply(player);
                player.m_21153_(player.m_21233_());
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.MASTERY_TRIAL_GATE.get(), SoundSource.PLAYERS, 0.95F, 0.82F);
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.REWARD_CASCADE.get(), SoundSource.PLAYERS, 0.7F, 1.04F);
                RPGVfx.limitBreakGate(player, classId);
                NetworkHandler.sendToPlayer(player, new S2CRewardFeedbackPacket("rebirth", "feedback.ffrpg.limit.title", "feedback.ffrpg.limit.subtitle", classId));
                player.m_5661_(Component.m_237113_("Rebirth complete. The class begins anew. Rebirth count and Limit Break stages remain."), true);
            } else {
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.UI_DENY.get(), SoundSource.PLAYERS, 0.55F, 0.75F);
                player.m_5661_(Component.m_237113_("Rebirth sealed: " + data.rebirthBlockReason()), true);
            }
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
        }
        context.setPacketHandled(true);
    }
}
