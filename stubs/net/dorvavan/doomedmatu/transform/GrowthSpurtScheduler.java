// Stand-in for the doomedmatu companion mod's net.dorvavan.doomedmatu.transform.GrowthSpurtScheduler (the transformation clock; ffrpg reads MAX_PROGRESS_TICKS by reflection).
package net.dorvavan.doomedmatu.transform;

import net.dorvavan.doomedmatu.capability.DoomedData;
import net.dorvavan.doomedmatu.capability.DoomedDataUtil;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class GrowthSpurtScheduler {
    /** Seven days of ticks from the ritual to the final transformation. */
    public static final long MAX_PROGRESS_TICKS = 12_096_000L;

    private GrowthSpurtScheduler() {
    }

    /** Transformation stage 0..4 by progress. */
    public static int stageOf(DoomedData data) {
        return (int) Math.min(4L, data.getProgressTicks() * 4L / MAX_PROGRESS_TICKS);
    }

    /** Each server tick a Doomed player's growth advances; the client copy follows each second; at the end the player becomes Corebound. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        DoomedData data = DoomedDataUtil.get(player).orElse(null);
        if (data == null || !data.isActive() || data.isCorebound()) {
            return;
        }
        data.setProgressTicks(data.getProgressTicks() + 1L);
        if (data.getProgressTicks() >= MAX_PROGRESS_TICKS) {
            CoreboundService.complete(player, data);
        } else if (data.getProgressTicks() % 20L == 0L) {
            DoomedDataUtil.sync(player, data);
        }
    }
}
