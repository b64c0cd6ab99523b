/*
 * Empty client request to claim the next mastery stage. The server handler calls
 * claimNextMasteryStage. On success it plays the claim sound and effects, sends a reward feedback
 * packet and reports the new rank. On refusal it plays a deny sound and reports
 * nextMasteryBlockReason. Either way a data sync follows.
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

public record C2SClaimMasteryPacket() {
    /**
     * The record has no fields, so nothing is written and decode returns a fresh instance.
     */
    public static void encode(C2SClaimMasteryPacket packet, FriendlyByteBuf buf) {
    }

    public static C2SClaimMasteryPacket decode(FriendlyByteBuf buf) {
        return new C2SClaimMasteryPacket();
    }

    public static void handle(C2SClaimMasteryPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // A null sender skips all work, but the packet is still marked handled.
        ServerPlayer player = context.getSender();
        if (player != null) {
            PlayerClassData data = PlayerClassData.get(player);
            if (data.claimNextMasteryStage()) {
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.MASTERY_CLAIM.get(), SoundSource.PLAYERS, 0.85F, 1.1F);
                RPGVfx.masteryClaim(player);
                NetworkHandler.sendToPlayer(player, new S2CRewardFeedbackPacket("mastery", "feedback.ffrpg.mastery.title", "feedback.ffrpg.mastery.subtitle", data.classId()));
                player.m_5661_(Component.m_237110_("message.ffrpg.mastery_claimed", data.classMasteryRank()), true);
                // Any successful claim that leaves classMasteryRank at 7 or above adds a second,
                // non-overlay message.
                if (data.classMasteryRank() >= 7) {
                    player.m_5661_(Component.m_237113_("Apex mastery achieved. The final node and Apex Trial now decide the next gate."), false);
                }
            } else {
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.UI_DENY.get(), SoundSource.PLAYERS, 0.5F, 0.75F);
                player.m_5661_(Component.m_237113_("Mastery sealed: " + data.nextMasteryBlockReason()), true);
            }
            // The sync runs after both branches, so the client always sees the state
            // claimNextMasteryStage left behind.
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
        }
        context.setPacketHandled(true);
    }
}
