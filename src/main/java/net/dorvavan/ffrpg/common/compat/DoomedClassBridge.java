/*
 * Connects the RPG class system to the optional doomedmatu mod through reflection, so no
 * doomedmatu class is referenced at compile time. doomedData looks up the other mod's per-player
 * object through DoomedDataUtil.get and unwraps its Optional. The public methods then call
 * isActive, hasEntered, DoomedNetwork.beginRitual, CoreboundService.complete or
 * clearDoomedConditionFromRpg by name. beginDoomedRitualForClass and onDoomedRitualConfirmed share
 * state through two keys in the player's persistent data: a pending flag and a deadline. Both keys
 * are written before the ritual starts and removed on the first confirmation. Each catch handles
 * only ReflectiveOperationException and turns it into false or null.
 */
package net.dorvavan.ffrpg.common.compat;

import java.lang.reflect.Method;
import java.util.Optional;

import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * Soft bridge between FFRPG's class system and Doomedmatu's Doomed path.
 */
public final class DoomedClassBridge {
    /**
     * Mod id checked through ModList before every reflective lookup, either directly or through
     * doomedData.
     */
    public static final String DOOMED_MOD_ID = "doomedmatu";
    /**
     * The pending flag and its deadline key (the next constant) are shared by
     * beginDoomedRitualForClass and onDoomedRitualConfirmed. The flag records that this class
     * opened the ritual, and the deadline limits how late a confirmation can still bind the class.
     */
    private static final String PENDING_DOOMED_CLASS = "FFRPG_PendingDoomedClass";
    private static final String PENDING_DOOMED_CLASS_UNTIL = "FFRPG_PendingDoomedClassUntil";

    private DoomedClassBridge() {
    }

    public static boolean isDoomedModLoaded() {
        return ModList.get().isLoaded(DOOMED_MOD_ID);
    }

    /**
     * Returns false when the mod is absent, the player has no data, isActive is missing or throws,
     * or isActive returns anything other than Boolean true.
     */
    public static boolean isDoomedActive(ServerPlayer player) {
        Object data = doomedData(player);
        if (data == null) {
            return false;
        }
        try {
            Method isActive = data.getClass().getMethod("isActive");
            Object result = isActive.invoke(data);
            return result instanceof Boolean active && active;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * If the player is already active, the keys get a 400 window from m_46467_() and the class is
     * bound at once. Otherwise the keys get a 6000 window, the other mod's ritual is opened, and
     * binding waits for a later onDoomedRitualConfirmed call.
     */
    public static boolean beginDoomedRitualForClass(ServerPlayer player) {
        if (player == null || !isDoomedModLoaded()) {
            return false;
        }
        try {
            Object data = doomedData(player);
            if (data == null) {
                return false;
            }
            Method isActive = data.getClass().getMethod("isActive");
            if (Boolean.TRUE.equals(isActive.invoke(data))) {
                // The keys must be written before onDoomedRitualConfirmed runs, because that
                // method returns early without the flag; it then removes the keys itself.
                player.getPersistentData().m_128379_(PENDING_DOOMED_CLASS, true);
                player.getPersistentData().m_128356_(PENDING_DOOMED_CLASS_UNTIL, player.m_9236_().m_46467_() + 400L);
                onDoomedRitualConfirmed(player);
                return true;
            }

            Method hasEntered = data.getClass().getMethod("hasEntered");
            boolean entered = Boolean.TRUE.equals(hasEntered.invoke(data));
            Class<?> network = Class.forName("net.dorvavan.doomedmatu.network.DoomedNetwork");
            Method beginRitual = network.getMethod("beginRitual", ServerPlayer.class, boolean.class);
            // The keys are set before beginRitual is invoked, so a confirmation finds the flag.
            // Example: if m_46467_() is 1000, the stored deadline is 7000.
            player.getPersistentData().m_128379_(PENDING_DOOMED_CLASS, true);
            player.getPersistentData().m_128356_(PENDING_DOOMED_CLASS_UNTIL, player.m_9236_().m_46467_() + 6000L);
            beginRitual.invoke(null, player, entered);
            return true;
        } catch (ReflectiveOperationException ignored) {
            player.getPersistentData().m_128473_(PENDING_DOOMED_CLASS);
            player.getPersistentData().m_128473_(PENDING_DOOMED_CLASS_UNTIL);
            return false;
        }
    }

    /**
     * Binds the doomed RPG class at most once per pending flag. Both keys are removed before the
     * checks, so a repeated or late call changes nothing. A stored deadline of zero or less
     * disables the expiry check.
     */
    public static void onDoomedRitualConfirmed(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (!player.getPersistentData().m_128471_(PENDING_DOOMED_CLASS)) {
            return;
        }
        long until = player.getPersistentData().m_128454_(PENDING_DOOMED_CLASS_UNTIL);
        player.getPersistentData().m_128473_(PENDING_DOOMED_CLASS);
        player.getPersistentData().m_128473_(PENDING_DOOMED_CLASS_UNTIL);
        // With a deadline of 7000, an m_46467_() value of 7000 still binds and 7001 returns
        // without binding.
        if (until > 0L && player.m_9236_().m_46467_() > until) {
            return;
        }
        PlayerClassData data = PlayerClassData.get(player);
        // An existing class other than doomed is kept, and the player is only resynced. A player
        // who is already doomed passes this check and gets the timers reset again.
        if (data.hasClass() && !"doomed".equals(data.classId())) {
            player.m_5661_(Component.m_237113_("Doomed condition accepted, but your RPG class was not overwritten."), true);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
            return;
        }
        data.debugSetClass("doomed");
        // The timers are zeroed and ClassAttributeHandler.apply runs before the sync packet is
        // built, so the client receives the post-binding state.
        data.setUltimateCooldownUntil(0L);
        data.setUltimateActiveUntil(0L);
        data.setTitanUltimateUntil(0L);
        ClassAttributeHandler.apply(player);
        player.m_5661_(Component.m_237113_("Doomed RPG class bound."), true);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
    }

    /**
     * Moves the player to dragon_class_interface unconditionally: it checks neither the pending
     * keys nor whether the other mod is loaded. It grants access first, then resets the ultimate
     * timers, sets chaos to 0 and containment to 120, applies attributes and syncs.
     */
    public static void onDoomedCoreboundGranted(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlayerClassData data = PlayerClassData.get(player);
        data.grantDragonClassAccess();
        data.debugSetClass("dragon_class_interface");
        data.setUltimateCooldownUntil(0L);
        data.setUltimateActiveUntil(0L);
        data.setTitanUltimateUntil(0L);
        data.setCoreChaos(0);
        data.setCoreContainment(120);
        ClassAttributeHandler.apply(player);
        player.m_5661_(Component.m_237113_("Corebound RPG subclass granted."), true);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
    }

    /**
     * Invokes CoreboundService.complete on the other mod's data. True only means the call finished
     * without a reflective error; its return value is never examined.
     */
    public static boolean completeDoomedCorebound(ServerPlayer player) {
        if (player == null || !isDoomedModLoaded()) {
            return false;
        }
        Object data = doomedData(player);
        if (data == null) {
            return false;
        }
        try {
            Class<?> doomedDataClass = Class.forName("net.dorvavan.doomedmatu.capability.DoomedData");
            Class<?> service = Class.forName("net.dorvavan.doomedmatu.transform.CoreboundService");
            Method complete = service.getMethod("complete", ServerPlayer.class, doomedDataClass);
            complete.invoke(null, player, data);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Returns the Boolean result of clearDoomedConditionFromRpg; a null or non-Boolean result
     * counts as false.
     */
    public static boolean clearDoomedCondition(ServerPlayer player) {
        if (player == null || !isDoomedModLoaded()) {
            return false;
        }
        try {
            Class<?> util = Class.forName("net.dorvavan.doomedmatu.capability.DoomedDataUtil");
            Method clear = util.getMethod("clearDoomedConditionFromRpg", ServerPlayer.class);
            Object result = clear.invoke(null, player);
            return result instanceof Boolean cleared && cleared;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Returns null for a null player, an absent mod, a failed lookup, a non-Optional result or an
     * empty Optional.
     */
    private static Object doomedData(Player player) {
        if (player == null || !isDoomedModLoaded()) {
            return null;
        }
        try {
            Class<?> util = Class.forName("net.dorvavan.doomedmatu.capability.DoomedDataUtil");
            Method get = util.getMethod("get", Player.class);
            Object maybe = get.invoke(null, player);
            if (!(maybe instanceof Optional<?> opt)) {
                return null;
            }
            return opt.orElse(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
