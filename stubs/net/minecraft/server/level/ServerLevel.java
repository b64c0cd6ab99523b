// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel (host stand-in: only the members the mod calls).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import host.Host;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> key) {
        super(key, false);
        this.server = server;
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    /** players in this level */
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : hostEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() {
        return hostEntities();
    }

    /** sendParticles: recorded as one line `[particle] <id> x<count> at x,y,z`; returns the count */
    public <T extends ParticleOptions> int m_8767_(T options, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        Object id = options instanceof ParticleType<?> type ? ForgeRegistries.PARTICLE_TYPES.getKey(type) : null;
        Host.print("[particle] " + (id == null ? options.getClass().getSimpleName() : id) + " x" + count + " at " + hostXyz(x, y, z));
        // Returns the particle count, whereas Minecraft returns how many nearby players were sent
        // the particles.
        return count;
    }
}
