/*
 * Empty client request to limit break the current class. The handler calls limitBreakClass. On
 * success it plays the limit break sound and effects, sends reward feedback and two messages, the
 * second being the stage rule for the class and its new limit break value. On refusal it reports
 * limitBreakBlockReason. A data sync follows for any non-null sender.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.RPGVfx;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public record C2SLimitBreakPacket() {
    public static void encode(C2SLimitBreakPacket packet, FriendlyByteBuf buf) {
    }

    public static C2SLimitBreakPacket decode(FriendlyByteBuf buf) {
        return new C2SLimitBreakPacket();
    }

    public static void handle(C2SLimitBreakPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            PlayerClassData data = PlayerClassData.get(player);
            if (data.limitBreakClass()) {
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK.get(), SoundSource.PLAYERS, 1.0F, 0.65F);
                RPGVfx.limitBreak(player);
                NetworkHandler.sendToPlayer(player, new S2CRewardFeedbackPacket("limit_break", "feedback.ffrpg.limit.title", "feedback.ffrpg.limit.subtitle", data.classId()));
                player.m_5661_(Component.m_237110_("message.ffrpg.limit_break_success", data.limitBreak()), true);
                // This is read after limitBreakClass, so the rule text matches the value that call
                // left.
                player.m_5661_(Component.m_237113_(PlayerClassData.limitBreakStageRule(data.classId(), data.limitBreak())), false);
            } else {
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.UI_DENY.get(), SoundSource.PLAYERS, 0.5F, 0.75F);
                player.m_5661_(Component.m_237113_("Limit Break sealed: " + data.limitBreakBlockReason()), true);
            }
            // The sync runs after both outcomes, so the client also receives the unchanged state
            // after a refusal.
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
        }
        context.setPacketHandled(true);
    }
}
