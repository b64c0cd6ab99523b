// Stand-in for the doomedmatu companion mod's net.dorvavan.doomedmatu.network.DoomedNetwork (opens the ritual on the client; its confirmation answers back through ffrpg's DoomedClassBridge).
package net.dorvavan.doomedmatu.network;

import net.dorvavan.doomedmatu.capability.DoomedData;
import net.dorvavan.doomedmatu.capability.DoomedDataUtil;
import net.dorvavan.doomedmatu.client.DoomedRitualScreen;
import net.dorvavan.ffrpg.common.compat.DoomedClassBridge;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

public final class DoomedNetwork {
    private DoomedNetwork() {
    }

    /** Server side: marks the ritual open and sends the player's client the ritual screen. */
    public static void beginRitual(ServerPlayer player, boolean entered) {
        DoomedDataUtil.get(player).ifPresent(data -> data.setRitualOpen(true));
        host.Host.print("[packet] S2C doomedmatu OpenRitual" + (entered ? " (entered)" : ""));
        Minecraft.m_91087_().m_91152_(new DoomedRitualScreen(player.m_20148_(), entered));
    }

    /** Server side, on the client's confirmation: the condition starts, then ffrpg (when loaded) is told. */
    public static void confirmRitual(ServerPlayer player) {
        host.Host.print("[packet] C2S doomedmatu ConfirmRitual");
        DoomedData data = DoomedDataUtil.get(player).orElse(null);
        if (data == null || !data.isRitualOpen()) {
            return;
        }
        data.accept();
        DoomedDataUtil.sync(player, data);
        if (ModList.get().isLoaded("ffrpg")) {
            DoomedClassBridge.onDoomedRitualConfirmed(player);
        }
    }
}
