/*
 * Opens the doomedmatu ritual through reflection and reports the outcome as a BeginResult. It
 * writes no persistent data, so the pending-class keys used by DoomedClassBridge are not set on
 * this path.
 */
package net.dorvavan.ffrpg.common.compat;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

public final class DoomedSoftCompat {
    private static final String DOOMED_MOD_ID = "doomedmatu";

    /**
     * NOT_LOADED is returned only when the mod is absent. FAILED covers a null player, a missing
     * or empty data Optional, and anything thrown.
     */
    public enum BeginResult {
        NOT_LOADED,
        OPENED,
        ALREADY_DOOMED,
        FAILED
    }

    private DoomedSoftCompat() {
    }

    public static boolean isDoomedLoaded() {
        return ModList.get().isLoaded(DOOMED_MOD_ID);
    }

    public static BeginResult beginDoomedRitual(ServerPlayer player) {
        if (player == null) {
            return BeginResult.FAILED;
        }
        if (!isDoomedLoaded()) {
            return BeginResult.NOT_LOADED;
        }
        try {
            Class<?> utilClass = Class.forName("net.dorvavan.doomedmatu.capability.DoomedDataUtil");
            Method get = utilClass.getMethod("get", Player.class);
            Object optionalObj = get.invoke(null, player);
            if (!(optionalObj instanceof Optional<?> optional) || optional.isEmpty()) {
                return BeginResult.FAILED;
            }
            Object data = optional.get();
            Class<?> dataClass = data.getClass();
            // Both flags are read before branching. The casts throw if either method returns null
            // or a non-Boolean, and the Throwable catch turns that into FAILED.
            boolean active = (Boolean) dataClass.getMethod("isActive").invoke(data);
            boolean entered = (Boolean) dataClass.getMethod("hasEntered").invoke(data);
            // An already active player gets ALREADY_DOOMED, and beginRitual is not called.
            if (active) {
                return BeginResult.ALREADY_DOOMED;
            }

            Class<?> networkClass = Class.forName("net.dorvavan.doomedmatu.network.DoomedNetwork");
            Method beginRitual = networkClass.getMethod("beginRitual", ServerPlayer.class, boolean.class);
            beginRitual.invoke(null, player, entered);
            return BeginResult.OPENED;
        } catch (Throwable ignored) {
            return BeginResult.FAILED;
        }
    }
}
