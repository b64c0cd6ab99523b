// Stand-in for the doomedmatu companion mod's net.dorvavan.doomedmatu.transform.CoreboundService (the final transformation; answers back through ffrpg's DoomedClassBridge).
package net.dorvavan.doomedmatu.transform;

import net.dorvavan.doomedmatu.capability.DoomedData;
import net.dorvavan.doomedmatu.capability.DoomedDataUtil;
import net.dorvavan.ffrpg.common.compat.DoomedClassBridge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

public final class CoreboundService {
    private CoreboundService() {
    }

    /** Completes the transformation: the player is Corebound, and ffrpg (when loaded) grants its subclass. */
    public static void complete(ServerPlayer player, DoomedData data) {
        data.setProgressTicks(GrowthSpurtScheduler.MAX_PROGRESS_TICKS);
        data.setCorebound(true);
        DoomedDataUtil.sync(player, data);
        if (ModList.get().isLoaded("ffrpg")) {
            DoomedClassBridge.onDoomedCoreboundGranted(player);
        }
    }
}
