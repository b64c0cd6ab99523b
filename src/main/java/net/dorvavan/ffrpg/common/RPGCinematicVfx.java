/*
 * Sends a cinematic effect to players near a point. play uses the player's own position and
 * delegates to playAt, which works only when the anchor's m_9236_() is a ServerLevel and otherwise
 * sends nothing. playStaticAt needs no entity and puts -1 where playAt puts the anchor's
 * m_19879_() value. Both build one S2CCinematicVfxPacket carrying a seed from seedFor and hand it
 * to broadcast, which sends that single packet to every nearby player.
 */
package net.dorvavan.ffrpg.common;

import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CCinematicVfxPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Server-side helper that sends cinematic VFX packets to nearby players. */
public final class RPGCinematicVfx {
    /**
     * Holds 144 squared, 20736. broadcast compares each player's m_20275_(x, y, z) result against
     * it with <=, so a value of exactly 20736 still receives the packet.
     */
    private static final double VIEW_DISTANCE_SQR = 144.0D * 144.0D;

    private RPGCinematicVfx() {}

    public static void play(ServerPlayer player, String scene, String classId, int durationTicks) {
        playAt(player, scene, classId, player.m_20185_(), player.m_20186_(), player.m_20189_(), durationTicks);
    }

    public static void playAt(Entity anchor, String scene, String classId, double x, double y, double z, int durationTicks) {
        if (!(anchor.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        int seed = seedFor(level, scene, classId, anchor.m_19879_(), x, y, z, durationTicks);
        broadcast(level, new S2CCinematicVfxPacket(scene, classId, anchor.m_19879_(), x, y, z, durationTicks, seed), x, y, z);
    }

    public static void playStaticAt(ServerLevel level, String scene, String classId, double x, double y, double z, int durationTicks) {
        int seed = seedFor(level, scene, classId, -1, x, y, z, durationTicks);
        broadcast(level, new S2CCinematicVfxPacket(scene, classId, -1, x, y, z, durationTicks, seed), x, y, z);
    }

    private static void broadcast(ServerLevel level, S2CCinematicVfxPacket packet, double x, double y, double z) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(x, y, z) <= VIEW_DISTANCE_SQR) {
                NetworkHandler.sendToPlayer(player, packet);
            }
        }
    }

    /**
     * Folds every input into an int with the 31 * seed + value step and lets overflow wrap. Null
     * strings add 0, and coordinates are scaled by 64 and rounded, so x = 10.5 adds 672. Mixing in
     * m_46467_() makes otherwise identical calls produce different seeds when that value differs.
     */
    private static int seedFor(ServerLevel level, String scene, String classId, int entityId, double x, double y, double z, int durationTicks) {
        int seed = 0x5f3759df;
        seed = 31 * seed + (scene == null ? 0 : scene.hashCode());
        seed = 31 * seed + (classId == null ? 0 : classId.hashCode());
        seed = 31 * seed + entityId;
        seed = 31 * seed + (int) Math.round(x * 64.0D);
        seed = 31 * seed + (int) Math.round(y * 64.0D);
        seed = 31 * seed + (int) Math.round(z * 64.0D);
        seed = 31 * seed + durationTicks;
        seed = 31 * seed + (int) level.m_46467_();
        // Math.abs(Integer.MIN_VALUE) stays negative, so that one case maps to 0. The result is
        // therefore always between 0 and Integer.MAX_VALUE.
        return seed == Integer.MIN_VALUE ? 0 : Math.abs(seed);
    }
}
