// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleEngine (host stand-in: builds particles through the registered providers, ticks them, counts spawns).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new IdentityHashMap<>();
    private final List<Particle> live = new ArrayList<>();
    private final Map<String, Integer> spawned = new LinkedHashMap<>();
    private final Map<Particle, String> ids = new IdentityHashMap<>();

    /** Factory from a sprite set to a provider (what RegisterParticleProvidersEvent.registerSpriteSet takes). */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    public <T extends ParticleOptions> void hostRegisterSpriteSet(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(new SpriteSet() {
        }));
    }

    /** Builds a particle through its type's provider and keeps it alive; null when no provider is registered. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Particle hostCreate(ParticleOptions options, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider provider = options instanceof ParticleType<?> type ? providers.get(type) : null;
        Object id = options instanceof ParticleType<?> type ? ForgeRegistries.PARTICLE_TYPES.getKey(type) : null;
        String name = id != null ? id.toString() : options.getClass().getSimpleName();
        spawned.merge(name, 1, Integer::sum);
        Particle particle = provider == null ? null : provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (particle != null) {
            live.add(particle);
            ids.put(particle, name);
        }
        return particle;
    }

    /** Ticks every live particle and drops the removed ones. */
    public void hostTick() {
        for (Iterator<Particle> it = live.iterator(); it.hasNext(); ) {
            Particle particle = it.next();
            particle.m_5989_();
            if (!particle.hostAlive()) {
                it.remove();
                ids.remove(particle);
            }
        }
    }

    /** The live particles, one "[particle] live <id> xN, first: <state>" line per type (the `particles` verb). */
    public List<String> hostLiveReport() {
        Map<String, List<Particle>> byId = new LinkedHashMap<>();
        for (Particle particle : live) {
            byId.computeIfAbsent(ids.get(particle), k -> new ArrayList<>()).add(particle);
        }
        List<String> lines = new ArrayList<>();
        byId.forEach((id, list) -> lines.add("[particle] live " + id + " x" + list.size() + ", first: " + list.get(0)));
        return lines;
    }

    /** Client particles spawned since the last call, one "[particle] client <id> xN" line per type; clears the count. */
    public List<String> hostSpawnReport() {
        List<String> lines = new ArrayList<>();
        spawned.forEach((id, n) -> lines.add("[particle] client " + id + " x" + n));
        spawned.clear();
        return lines;
    }
}
