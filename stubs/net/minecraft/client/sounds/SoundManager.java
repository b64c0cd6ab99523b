// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundManager (host stand-in: records plays and stops).
package net.minecraft.client.sounds;

import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        playing.add(sound);
        Host.print("[sound] play " + sound.hostId() + " " + sound.hostSource() + " vol " + sound.hostVolume() + " pitch " + sound.hostPitch());
    }

    /** Stops the playing sounds with this id (a null source means every category); prints only when one was playing. */
    public void m_120386_(ResourceLocation id, SoundSource source) {
        String key = String.valueOf(id);
        if (playing.removeIf(s -> s.hostId().equals(key) && (source == null || s.hostSource() == source))) {
            Host.print("[sound] stop " + key + (source == null ? "" : " " + source));
        }
    }

}
