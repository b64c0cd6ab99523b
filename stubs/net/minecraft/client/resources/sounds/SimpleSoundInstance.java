// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.SimpleSoundInstance (host stand-in: only the members the mod calls).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps only the sound's id, category, volume and pitch; unlike Minecraft's SimpleSoundInstance,
 * no position, attenuation, looping or randomness is stored.
 */
public class SimpleSoundInstance implements SoundInstance {
    private final String id;
    private final SoundSource source;
    private final float volume;
    private final float pitch;

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch) {
        Object key = ForgeRegistries.SOUND_EVENTS.getKey(sound);
        this.id = String.valueOf(key != null ? key : sound);
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** UI (non-positional) sound at volume 0.25. */
    public static SimpleSoundInstance m_119752_(SoundEvent sound, float pitch) {
        return m_119755_(sound, pitch, 0.25F);
    }

    /** UI (non-positional) sound. */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch);
    }

    @Override
    public String hostId() {
        return id;
    }

    @Override
    public SoundSource hostSource() {
        return source;
    }

    @Override
    public float hostVolume() {
        return volume;
    }

    @Override
    public float hostPitch() {
        return pitch;
    }
}
