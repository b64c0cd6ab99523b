// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.RegisterParticleProvidersEvent (host stand-in: only the members the mod calls).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event; the host reads the registrations back (hostRegistrations / hostApplyTo). */
public class RegisterParticleProvidersEvent extends Event {
    public record SpriteSetRegistration<T extends ParticleOptions>(ParticleType<T> type,
            ParticleEngine.SpriteParticleRegistration<T> registration) {
    }

    private final List<SpriteSetRegistration<?>> registrations = new ArrayList<>();

    public RegisterParticleProvidersEvent() {
    }

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, ParticleEngine.SpriteParticleRegistration<T> registration) {
        if (type == null) {
            throw new NullPointerException("registerSpriteSet with a null particle type");
        }
        // Only recorded here; nothing reaches the particle engine until hostApplyTo runs, whereas
        // Forge's event registers each one with the engine at once.
        registrations.add(new SpriteSetRegistration<>(type, registration));
    }

    public List<SpriteSetRegistration<?>> hostRegistrations() {
        return Collections.unmodifiableList(registrations);
    }

    /** Host hook: hand every registration to the particle engine. */
    public void hostApplyTo(ParticleEngine engine) {
        for (SpriteSetRegistration<?> r : registrations) {
            apply(engine, r);
        }
    }

    private static <T extends ParticleOptions> void apply(ParticleEngine engine, SpriteSetRegistration<T> r) {
        engine.hostRegisterSpriteSet(r.type(), r.registration());
    }
}
