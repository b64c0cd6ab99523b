/*
 * Empty client request to renounce the current class path. If renouncePath succeeds on a doomed or
 * dragon_class_interface class, the Doomed condition is also cleared through DoomedClassBridge.
 * Attributes are reapplied, and the player gets a sound, effects and a message chosen from three
 * outcomes. A refusal gets an error sound and message, and a data sync follows in both cases.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.RPGVfx;
import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.compat.DoomedClassBridge;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public record C2SRenouncePathPacket() {
    public static void encode(C2SRenouncePathPacket packet, FriendlyByteBuf buf) {
    }

    public static C2SRenouncePathPacket decode(FriendlyByteBuf buf) {
        return new C2SRenouncePathPacket();
    }

    public static void handle(C2SRenouncePathPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            PlayerClassData data = PlayerClassData.get(player);
            // Both values are read before renouncePath. The message and pitch therefore reflect
            // the state before renouncing: pitch 1.2 for a free early reset, 0.82 otherwise.
            boolean early = data.earlyRenounceFree();
            String oldClass = data.classId();
            if (data.renouncePath()) {
                // The Doomed condition is cleared only after a successful renounce of one of these
                // two classes; the && skips the reflective call for any other class.
                boolean doomedPath = "doomed".equals(oldClass) || "dragon_class_interface".equals(oldClass);
                boolean purgedDoomed = doomedPath && DoomedClassBridge.clearDoomedCondition(player);
                ClassAttributeHandler.apply(player);
                // m_21153_ receives the smaller of m_21223_ and m_21233_, read after attributes
                // are reapplied; for example, 30 and 20 give 20.
                player.m_21153_(Math.min(player.m_21223_(), player.m_21233_()));
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.UI_DENY.get(), SoundSource.PLAYERS, 0.55F, early ? 1.2F : 0.82F);
                RPGVfx.classConfirm(player);
                // purgedDoomed takes priority over early when the message is chosen.
                player.m_5661_(Component.m_237113_(purgedDoomed ? "Path renounced. Doomed condition purged." : early ? "Path reset. Choose again." : "Path renounced. Class progress was burned."), true);
            } else {
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.LOCKED_ERROR.get(), SoundSource.PLAYERS, 0.55F, 0.75F);
                player.m_5661_(Component.m_237113_("No active path to renounce."), true);
            }
            // PlayerClassData is fetched again here instead of reusing data.
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(PlayerClassData.get(player), player.m_9236_().m_46467_()));
        }
        context.setPacketHandled(true);
    }
}
