// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel (host stand-in: only the members the mod calls, plus host hooks).
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientLevelData levelData = new ClientLevelData();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public ClientLevelData m_6106_() {
        return levelData;
    }

    /** Spawns a client particle through the registered provider (counted by type). */
    public void m_7106_(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft.m_91087_().hostParticleEngine.hostCreate(options, this, x, y, z, xd, yd, zd);
    }

    /** Entity by network id: the local player, else an entity with that id in this level or the server's level of this dimension (one process). */
    public Entity m_6815_(int id) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == id) {
            return mc.f_91074_;
        }
        Level server = host.Host.server == null ? null : host.Host.server.m_129880_(m_46472_());
        for (Level level : server == null ? List.of(this) : List.of(this, server)) {
            for (Entity entity : level.hostEntities()) {
                if (entity.m_19879_() == id) {
                    return entity;
                }
            }
        }
        return null;
    }

    public static class ClientLevelData {
        /** isHardcore: the host's world is a survival one */
        public boolean m_5466_() {
            return false;
        }

    }
}
