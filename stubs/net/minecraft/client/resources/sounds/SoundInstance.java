// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.SoundInstance (host stand-in: what the sound manager needs).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    /** Sound id as "ns:path". */
    String hostId();

    SoundSource hostSource();

    float hostVolume();

    float hostPitch();
}
