// Stand-in for the doomedmatu companion mod's net.dorvavan.doomedmatu.capability.DoomedDataUtil (capability lookup and the purge ffrpg calls by reflection).
package net.dorvavan.doomedmatu.capability;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.dorvavan.doomedmatu.client.ClientDoomedData;
import net.dorvavan.doomedmatu.transform.GrowthSpurtScheduler;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class DoomedDataUtil {
    /** The capability attached to every player, kept by the player's id (it outlives relog and respawn). */
    private static final Map<UUID, DoomedData> DATA = new HashMap<>();

    private DoomedDataUtil() {
    }

    public static Optional<DoomedData> get(Player player) {
        return player == null ? Optional.empty() : Optional.of(DATA.computeIfAbsent(player.m_20148_(), id -> new DoomedData()));
    }

    /** Purges the Doomed state, Corebound flag and growth progress; true when the player had any. */
    public static boolean clearDoomedConditionFromRpg(ServerPlayer player) {
        DoomedData data = get(player).orElse(null);
        if (data == null) {
            return false;
        }
        boolean cleared = data.clear();
        sync(player, data);
        return cleared;
    }

    /** Mirrors the data to the player's client, as the mod's sync packet does. */
    public static void sync(ServerPlayer player, DoomedData data) {
        if (Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_20148_().equals(player.m_20148_())) {
            ClientDoomedData.set(data.getProgressTicks(), data.isCorebound(), GrowthSpurtScheduler.stageOf(data));
        }
    }
}
